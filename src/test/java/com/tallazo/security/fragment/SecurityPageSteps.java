package com.tallazo.security.fragment;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.tallazo.security.AppRunner;
import com.tallazo.security.activity.AccountSteps;
import com.tallazo.security.activity.Login;
import com.tallazo.security.activity.Main;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.download.Dra2JniLib;
import com.tallazo.security.server.ApiServer;
import com.tallazo.security.storage.AppState;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import kr.co.hcncctv.surveillance.R;

/**
 * The security and event log pages as a user reaches them: log in (start page Settings), then
 * the side menu. Main is kept under its controller, so it pauses while a screen it started is up
 * and gets that screen's result and resumes when it closes, as on a device.
 */
final class SecurityPageSteps {
    static final String PASSWORD = "secret12";
    static final String RECORDER = "rec.example";
    static ActivityController<Main> main;

    private SecurityPageSteps() {
    }

    /** A fresh app, server and recorder library. */
    static ApiServer start() throws Exception {
        return AppRunner.start();
    }

    /** A device reached at the recorder's public address. */
    static String addDevice(ApiServer server, String owner, String name, boolean standalone) {
        String ix = server.addDevice(owner, name, "Street " + name, standalone);
        server.setDeviceAddress(ix, "", 0, RECORDER, 9000, "");
        return ix;
    }

    /** Logs in; the recorder accepts the new session's cloud login; Main opens on Settings. */
    static Main logIn(String id) throws Exception {
        SettingsPrefs.getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("startMenuIndex", 3).commit();
        Login login = AccountSteps.startToLogin();
        AccountSteps.receiveToken();
        AccountSteps.logIn(login, id, PASSWORD);
        Intent intent = awaitStarted();
        Dra2JniLib.registerRecorder(RECORDER, 9000, AppState.getDeviceStore().getCacheKey(), AppState.getDeviceStore().connectToken,
                "Shop NVR", new String[] {"Door"}, 1);
        main = Robolectric.buildActivity(Main.class, intent).setup();
        return main.get();
    }

    static <T> T page(Class<T> type) {
        return type.cast(main.get().getSupportFragmentManager().findFragmentById(R.id.main_contents_layer));
    }

    /** Opens a side menu item and returns the page's view once it has its views. */
    static <T extends BaseDeviceFragment> T openFromMenu(int menuId, Class<T> type) {
        main.get().openSideMenu(true);
        main.get().findViewById(menuId).performClick();
        AppRunner.idleUntil(() -> type.isInstance(page(BaseDeviceFragment.class)) && page(type).getView() != null, 5000);
        return page(type);
    }

    private static Intent awaitStarted() {
        Application app = RuntimeEnvironment.getApplication();
        AppRunner.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        return intent;
    }

    /** The screen Main started, shown over Main. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T child() throws Exception {
        Intent intent = awaitStarted();
        main.pause();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Main shown again after a screen that returns no result. */
    static void resume() {
        main.resume();
        AppRunner.idle(200);
    }

    /** Hands the closed screen's result to Main and resumes it. */
    static void back(Activity child) {
        shadowOf(main.get()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        main.resume();
        AppRunner.idle(200);
    }
}
