package com.tallazo.security.utils;

import com.tallazo.security.AppRunner;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The application Robolectric runs in place of DSApplication (it takes "Test" + the manifest's
 * application class when there is one). The tests of a run share one JVM, so after each test the
 * process ends here as it would on a device, and the next test starts in a fresh one.
 */
public class TestDSApplication extends DSApplication implements TestLifecycleApplication {
    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        try {
            AppRunner.end();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
