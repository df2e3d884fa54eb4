/*
 * Exercises Main as reached through a full login: Intro launched from the launcher intent, Login
 * filled in and tapped, Main opened. The static helpers here are meant for reuse. They move
 * between activities as the system would: wait for the next queued start, pause the current
 * activity, build and set up the next one, and stop and destroy the current one only if it is
 * finishing. The tests cover the start page picked from the stored startMenuIndex and the
 * account's permissions, the order of the checks after login, a failing profile check, back
 * presses with the side menu, network changes, a restart after the process state is lost, and the
 * support call buttons. All tests run on a fixed 411 by 891 dp screen.
 */
package com.tallazo.security.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.tallazo.security.AppRunner;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.fcm.FcmMessagingService;
import com.tallazo.security.fragment.GalleryFragment;
import com.tallazo.security.fragment.SettingFragment;
import com.tallazo.security.server.ApiServer;
import com.tallazo.security.json.NetworkStateReceiver;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.utils.DSApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MainTest {
    /** The controller of the Main that login() opened (to pause and resume it as the system does). */
    public static ActivityController<Main> controller;

    /** Starts the app as the launcher does and logs in through Login; returns the Main it opens. */
    public static Main login(ApiServer server, String id, String password) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Uses the package's launch intent, the same one a tap on the app icon sends, then
        // continues with the intent-based overload.
        return login(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), id, password);
    }

    /** Starts Intro with the given intent, logs in through Login; returns the Main it opens. */
    public static Main login(Intent intro, String id, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Push is enabled and committed synchronously before Intro reads it. A token is handed
        // over only if AppState has none yet, so a token a test set earlier is kept.
        SettingsPrefs.getPreferences(app).edit().putBoolean("allowFcm", true).commit();
        if (AppState.getFcmToken() == null)
            Robolectric.setupService(FcmMessagingService.class).onNewToken("push-token-1");
        // Intro is fully set up, and next then waits for it to start Login.
        ActivityController<Login> login = next(Robolectric.buildActivity(Intro.class, intro).setup(), Login.class);
        ((EditText) login.get().findViewById(R.id.id_input)).setText(id);
        ((EditText) login.get().findViewById(R.id.pw_input)).setText(password);
        // The click runs on the main thread, and next waits until Login has started Main before it
        // builds Main.
        login.get().findViewById(R.id.login_btn).performClick();
        controller = next(login, Main.class);
        return controller.get();
    }

    /** Waits for the activity to start the next one, shows that one and ends the first if it finished, as the system does. */
    public static <T extends Activity> ActivityController<T> next(ActivityController<? extends Activity> current, Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        // peekNextStartedActivity leaves the intent queued, so the loop only waits for it;
        // getNextStartedActivity below then takes it off the queue.
        AppRunner.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Fails if the activity that was started is not the one the caller expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The current activity is paused before the next is set up, matching the system's order.
        // It is stopped and destroyed only if it called finish, so an activity left on the back
        // stack stays paused.
        current.pause();
        ActivityController<T> next = Robolectric.buildActivity(type, intent).setup();
        if (current.get().isFinishing())
            current.stop().destroy();
        return next;
    }

    public static Fragment content(Main main) {
        // The page fragment currently held in the content container, or null if none has been
        // added.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_contents_layer);
    }

    public static void key(Activity activity, int code) {
        // A down and an up event make one key press. The 400 ms idle lets the handlers and any
        // animation they start run before the caller checks the result.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        AppRunner.idle(400);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppRunner.idle(400);
    }

    /** The side menu shows (slid in, page dimmed). */
    public static boolean menuOpen(Main main) {
        // The menu counts as open only when it has slid fully in (translation 0) and the dimming
        // layer is visible, so a menu still sliding counts as closed.
        View menu = main.getSupportFragmentManager().findFragmentById(R.id.main_side_menu).getView();
        return menu.getTranslationX() == 0 && main.findViewById(R.id.main_dimmed_layer).getVisibility() == View.VISIBLE;
    }

    public static void drag(View view, float fromX, float toX) {
        // Builds a horizontal drag at y = 100: a down at fromX, five moves 20 ms apart at each
        // fifth of the distance, then an up at toX after 120 ms. For example, a drag from 0 to 500
        // moves through 100, 200, 300, 400 and 500. The 600 ms idle lets the view settle
        // afterwards.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        for (int i = 1; i <= 5; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX, 100, 0));
        AppRunner.idle(600);
    }

    @Test
    public void opensAfterLoginWithProfileCheckAndStartPage() throws Exception {
        ApiServer server = AppRunner.start();
        server.addAccount("owner1", "pass1234!", "Owner", "200", "401", "402");
        server.addDevice("owner1", "Shop", "Seoul", false);
        // With start index 4 and permission codes 401 and 402, the first page shown is
        // GalleryFragment, as the last assertion checks.
        SettingsPrefs.getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("startMenuIndex", 4).commit();
        Main main = login(server, "owner1", "pass1234!");
        // GetProfile has not been called yet when Main opens. It comes within 5 s, and after a
        // further 500 ms it has still been called only once.
        assertFalse(server.calls().contains("GetProfile"));
        assertTrue(AppRunner.idleUntil(() -> server.calls().contains("GetProfile"), 5000));
        AppRunner.idle(500);
        assertEquals(1, server.calls().stream().filter("GetProfile"::equals).count());
        assertFalse(server.calls().contains("GetUrgentMessage"));
        assertTrue(content(main) instanceof GalleryFragment);
    }

    @Test
    public void startPageFallsBackByPermissionAndFlagsAddChecks() throws Exception {
        // These AppFlags are static and set before the server and activities start. With both set,
        // the checks after login grow to GetProfile, then GetUrgentMessage, then GetEventPlayTime.
        AppFlags.wifiOnly = true;
        AppFlags.previewEnabled = true;
        ApiServer server = AppRunner.start();
        server.addAccount("viewer", "pass1234!", "Viewer", "401");
        server.addDevice("viewer", "Shop", "Seoul", false);
        // Index 1 is asked for, but the account only has code 401, so Main falls back to
        // SettingFragment.
        SettingsPrefs.getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("startMenuIndex", 1).commit();
        Main main = login(server, "viewer", "pass1234!");
        assertTrue(content(main) instanceof SettingFragment);
        assertTrue(AppRunner.idleUntil(() -> server.calls().contains("GetEventPlayTime"), 5000));
        int profile = server.calls().indexOf("GetProfile");
        assertTrue(profile >= 0 && profile < server.calls().indexOf("GetUrgentMessage")
                && server.calls().indexOf("GetUrgentMessage") < server.calls().indexOf("GetEventPlayTime"));
        // This run shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void profileCheckErrorShowsItsMessage() throws Exception {
        ApiServer server = AppRunner.start();
        server.addAccount("owner1", "pass1234!", "Owner", "200");
        server.addDevice("owner1", "Shop", "Seoul", false);
        SettingsPrefs.getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("startMenuIndex", 4).commit();
        Main main = login(server, "owner1", "pass1234!");
        // Ending the session with code 1008 after Main opens makes the profile check fail with
        // that code.
        server.endSessions("owner1", 1008);
        String message = main.getString(R.string.server_error_1008);
        // The gallery page asks for its folder first; the check's dialog comes on top.
        assertTrue(AppRunner.idleUntil(() -> message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 5000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button dismisses the dialog. A failed profile check goes no further, so
        // GetUrgentMessage is never called.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.idle(100);
        assertFalse(dialog.isShowing());
        assertFalse(server.calls().contains("GetUrgentMessage"));
    }

    @Test
    public void backClosesMenuThenAsksForSecondPress() throws Exception {
        ApiServer server = AppRunner.start();
        server.addAccount("owner1", "pass1234!", "Owner", "200");
        server.addDevice("owner1", "Shop", "Seoul", false);
        Main main = login(server, "owner1", "pass1234!");
        // The MENU key opens the side menu.
        key(main, KeyEvent.KEYCODE_MENU);
        assertTrue(menuOpen(main));
        ShadowToast.reset();
        // While the menu is open, the first back press only closes it and shows no toast.
        key(main, KeyEvent.KEYCODE_BACK);
        assertFalse(menuOpen(main));
        assertNull(ShadowToast.getTextOfLatestToast());
        // The next back press only shows the exit prompt; the activity stays open.
        key(main, KeyEvent.KEYCODE_BACK);
        assertEquals(main.getString(R.string.press_back_for_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // After 2 s the window for a second press has passed. The next back press shows the prompt
        // again instead of exiting, and only the press right after it finishes Main.
        AppRunner.idle(2000);
        ShadowToast.reset();
        key(main, KeyEvent.KEYCODE_BACK);
        assertEquals(main.getString(R.string.press_back_for_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        key(main, KeyEvent.KEYCODE_BACK);
        assertTrue(main.isFinishing());
    }

    @Test
    public void networkChangeUpdatesDevicesAndPage() throws Exception {
        ApiServer server = AppRunner.start();
        server.addAccount("owner1", "pass1234!", "Owner", "200");
        server.addDevice("owner1", "Shop", "Seoul", false);
        Main main = login(server, "owner1", "pass1234!");
        // The 1.5 s idle gives Main time to request live video for the selected device, so the
        // test can watch that flag change.
        AppRunner.idle(1500);
        DeviceInfo device = AppState.getSelectedDevice();
        assertTrue(device.liveRequested);
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Clearing the active network and sending the connectivity broadcast sets the receiver's
        // state to 54799 and drops the live request.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRunner.idle(300);
        assertEquals(54799, NetworkStateReceiver.state);
        assertFalse(device.liveRequested);

        // GetDeviceConnectInfo calls are counted before reconnecting, so the last assertion can
        // prove that at least one new call followed.
        long connects = server.calls().stream().filter("GetDeviceConnectInfo"::equals).count();
        // Both the NetworkInfo and the NetworkCapabilities of the active network are made to
        // report Wi-Fi before the broadcast is sent.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRunner.idle(1500);
        assertEquals(54786, NetworkStateReceiver.state);
        assertTrue(device.liveRequested);
        assertTrue(server.calls().stream().filter("GetDeviceConnectInfo"::equals).count() > connects);
    }

    @Test
    public void lostProcessStateSchedulesIntroAndExits() throws Exception {
        AppRunner.start();
        DSApplication app = (DSApplication) RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The previous security manager is kept and put back in finally. The replacement allows
        // every permission check but turns System.exit into a SecurityException, so the app's exit
        // surfaces without ending the test JVM.
        SecurityManager system = System.getSecurityManager();
        // Stands in for the process end the app asks for, so the test run goes on.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The system brings back Main in a new process: the app's state from Intro and login is gone.
            Main restored = Robolectric.buildActivity(Main.class).create().get();
            assertTrue(restored.isFinishing());
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
            // The alarm's PendingIntent targets Intro, is immutable, and fires later than now.
            assertEquals(Intro.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
            assertTrue(shadowOf(alarm.operation).isImmutable());
            assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
            assertFalse(app.isDataLoaded());

            // An activity started after the application's data was cleared does the same.
            alarms.cancel(alarm.operation);
            Login login = Robolectric.buildActivity(Login.class).create().get();
            assertTrue(login.isFinishing());
            assertEquals(Intro.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        } finally {
            System.setSecurityManager(system);
        }
    }

    @Test
    public void callSupportButtonsDial() throws Exception {
        ApiServer server = AppRunner.start();
        // The account has no permission codes and no devices.
        server.addAccount("newbie", "pass1234!", "New");
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.setupService(FcmMessagingService.class).onNewToken("push-token-1");
        SettingsPrefs.getPreferences(app).edit().putBoolean("allowFcm", true).commit();
        ActivityController<Login> login = next(Robolectric.buildActivity(Intro.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup(), Login.class);
        click(login.get(), R.id.cs_btn);
        // The dial intent is taken off the queue; its number comes from the cs_tel_no resource.
        Intent dial = shadowOf((Application) app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + app.getString(R.string.cs_tel_no), dial.getDataString());
        // Pausing and resuming Login mimics coming back from the dialer before the login goes on.
        login.pause().resume();

        ((EditText) login.get().findViewById(R.id.id_input)).setText("newbie");
        ((EditText) login.get().findViewById(R.id.pw_input)).setText("pass1234!");
        click(login.get(), R.id.login_btn);
        // With no device, the login lands on RequestRegister, and its request button dials the
        // same number.
        RequestRegister landing = AppRunner.awaitNext(10000);
        click(landing, R.id.request_btn);
        dial = shadowOf((Application) app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + app.getString(R.string.cs_tel_no), dial.getDataString());
    }
}
