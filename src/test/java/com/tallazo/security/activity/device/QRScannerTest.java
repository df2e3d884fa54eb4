package com.tallazo.security.activity.device;

import static com.tallazo.security.activity.device.DeviceScreens.*;

import com.tallazo.security.server.ApiServer;
import com.tallazo.security.storage.AppFlags;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QRScannerTest {
    @Before
    public void legacy() {
        AppFlags.legacyMode = true;
    }

    @After
    public void reset() {
        AppFlags.legacyMode = false;
    }

    @Test
    public void explore() throws Exception {
        ApiServer server = server("402");
        server.addDevice(USER, "Office", "Seoul", false);
        DeviceManager screen = openFromSettings();
        java.lang.reflect.Field f = DeviceManager.class.getDeclaredField("qrEnabled");
        f.setAccessible(true);
        System.out.println("QRENABLED " + f.get(screen));
    }
}
