/*
 * Drives the Login screen against the server that AppRunner.start returns, and checks where each
 * tap leads: the local checks, a refused login, a successful one, and the warning and notice
 * popups the server can add. Each test builds its own server with accounts, devices, warnings or
 * notices, then opens Login through AccountSteps. Most tests call AccountSteps.receiveToken before
 * logging in, because without a push token the login stops before any server call. Outcomes are
 * read from toasts, dialogs, the shared preferences, AppState and the ordered list of call names
 * the server recorded.
 */
package com.tallazo.security.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.tallazo.security.AppRunner;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.json.NetworkStateReceiver;
import com.tallazo.security.server.ApiServer;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.ui.ConvertUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The application context, used to resolve expected string resources and to reach system
     * services such as connectivity.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Clears the shadow toast first, so the assertion can only match a toast raised by this tap
     * and not one left over from an earlier step. The expected toast is compared by its resolved
     * text.
     */
    private void tapLoginExpecting(Login login, String id, String password, int toast) {
        ShadowToast.reset();
        AccountSteps.logIn(login, id, password);
        assertEquals(context.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checksComeInOrderAndAWrongPasswordShowsTheServersCode() throws Exception {
        ApiServer server = AppRunner.start();
        server.addAccount("12345678", "Secret#123", "Kim", "200");
        Login login = AccountSteps.startToLogin();

        // The checks run in a fixed order: id, password, network, push token. Each call fixes only
        // the previous fault so the next check is reached. A blank id such as " " counts as
        // missing.
        tapLoginExpecting(login, " ", "x", R.string.no_id);
        tapLoginExpecting(login, "12345678", "", R.string.no_pw);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the connectivity check fails even though both fields are now
        // filled.
        shadowOf(cm).setActiveNetworkInfo(null);
        tapLoginExpecting(login, "12345678", "Secret#123", R.string.network_disconnect);
        shadowOf(cm).setActiveNetworkInfo(online);
        // Makes the app's own network state follow the restored connection before the next tap.
        NetworkStateReceiver.updateNetworkType(context);
        // FCM has handed no token yet.
        tapLoginExpecting(login, "12345678", "Secret#123", R.string.google_play_error);
        // None of the four refused taps reached the server.
        assertTrue(server.calls().isEmpty());

        AccountSteps.receiveToken();
        AccountSteps.logIn(login, "12345678", "Wrong#123");
        // A wrong password does reach the server. The server's error code is shown through its
        // string resource in a dialog, no user token is stored, and no next activity is started.
        AlertDialog error = AccountSteps.waitDialog();
        assertEquals(context.getString(R.string.server_error_1102), AccountSteps.message(error));
        assertNull(SettingsPrefs.getPreferences(context).getString("userToken", null));
        assertNull(AppRunner.next());
    }

    @Test
    public void theRightPasswordStoresTheLoginRunsTheStepsAndOpensMain() throws Exception {
        ApiServer server = AppRunner.start();
        server.addAccount("12345678", "Secret#123", "Kim", "100", "200", "300", "310", "401", "402");
        server.addDevice("12345678", "Shop", "1 Main St", false);
        Login login = AccountSteps.startToLogin();
        AccountSteps.receiveToken();

        // The id is trimmed and lowercased as typed.
        AccountSteps.logIn(login, " 12345678 ", "Secret#123");
        // Waits up to 10 s for the activity that Login starts, which here is Main; Login itself is
        // finishing by then.
        Main main = AppRunner.awaitNext(10000);
        assertTrue(login.isFinishing());
        SharedPreferences prefs = SettingsPrefs.getPreferences(context);
        assertEquals("12345678", prefs.getString("userId", null));
        // The stored password is the SHA-256 digest given by ApiServer.sha256, not the typed text.
        assertEquals(ApiServer.sha256("Secret#123"), prefs.getString("securedPw", null));
        // The token kept in the preferences is the same connect token the device store holds after
        // login.
        assertEquals(AppState.getDeviceStore().connectToken, prefs.getString("userToken", null));
        // Only the first three calls are pinned, in this order; later calls such as GetProfile may
        // follow.
        assertEquals(Arrays.asList("LogIn", "GetPermission", "GetUsableDevice"), server.calls().subList(0, 3));
        assertEquals("Shop", AppState.getDevices().get(0).deviceName);
        // Vigilance and the event log are off in this build: their codes are dropped.
        assertTrue(AppState.getDeviceStore().hasError("200"));
        assertTrue(!AppState.getDeviceStore().hasError("100") && !AppState.getDeviceStore().hasError("300"));
        // GetProfile is not part of the login; it comes after Main opens, so the test idles up to
        // 5 s for it.
        AppRunner.idleUntil(() -> server.calls().contains("GetProfile"), 5000);
        assertTrue(main.findViewById(R.id.main_contents_layer) != null);
    }

    /**
     * Reads the text of a TextView by id; used for the title and message of the popups drawn
     * inside Login.
     */
    private String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aWarningFlagShowsItsPopupAndFlagTwoBlocksTheLogin() throws Exception {
        ApiServer server = AppRunner.start();
        server.addAccount("22222222", "Secret#123", "Blocked", "200");
        // Warning level 2 blocks the login; level 1 only informs and lets it go on. Both accounts
        // use the same password.
        server.setWarning("22222222", 2, "Account blocked", "Call the office");
        server.addAccount("11111111", "Secret#123", "Warned", "200");
        server.setWarning("11111111", 1, "Payment due", "Please pay by Friday");
        server.addDevice("11111111", "Shop", "1 Main St", false);
        Login login = AccountSteps.startToLogin();
        AccountSteps.receiveToken();

        AccountSteps.logIn(login, "22222222", "Secret#123");
        // The popup has no activity of its own; it is detected by its close button appearing in
        // Login's view tree.
        AppRunner.idleUntil(() -> login.findViewById(R.id.close_btn) != null, 10000);
        assertEquals("Account blocked", text(login, R.id.title_text));
        assertEquals("Call the office", text(login, R.id.message_text));
        AccountSteps.click(login, R.id.close_btn);
        AppRunner.idle(500);
        // After the level-2 popup is closed, no activity starts, the connect token is cleared, and
        // the popup is removed from Login.
        assertNull(AppRunner.next());
        assertNull(AppState.getDeviceStore().connectToken);
        assertNull(login.findViewById(R.id.close_btn));

        // The same Login instance is reused, which also shows that the blocked attempt left it
        // usable.
        AccountSteps.logIn(login, "11111111", "Secret#123");
        AppRunner.idleUntil(() -> login.findViewById(R.id.close_btn) != null, 10000);
        assertEquals("Payment due", text(login, R.id.title_text));
        AccountSteps.click(login, R.id.close_btn);
        assertTrue(AppRunner.awaitNext(10000) instanceof Main);
    }

    @Test
    public void aWarningThatCanNotBeFetchedSaysSoAndTheLoginGoesOn() throws Exception {
        ApiServer server = AppRunner.start();
        server.addAccount("11111111", "Secret#123", "Warned", "200");
        server.setWarning("11111111", 1, "Payment due", "Please pay by Friday");
        server.addDevice("11111111", "Shop", "1 Main St", false);
        // GetWarningMessage fails, so the level-1 warning cannot be fetched; the login still
        // reaches Main and a network-error toast is left behind.
        server.failCalls("GetWarningMessage");
        Login login = AccountSteps.startToLogin();
        AccountSteps.receiveToken();

        AccountSteps.logIn(login, "11111111", "Secret#123");
        assertTrue(AppRunner.awaitNext(10000) instanceof Main);
        assertEquals(context.getString(R.string.network_error_occur), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theNoticePopupShowsAtLoginUntilDontShowTodayIsTapped() throws Exception {
        ApiServer server = AppRunner.start();
        server.addAccount("12345678", "Secret#123", "Kim", "200");
        // The account has no device, so after the notice the login lands on RequestRegister rather
        // than Main.
        server.addNotice("Maintenance", "Tonight from 2 to 4", true);
        Login login = AccountSteps.startToLogin();
        AccountSteps.receiveToken();

        AccountSteps.logIn(login, "12345678", "Secret#123");
        AppRunner.idleUntil(() -> login.findViewById(R.id.do_not_show_today) != null, 10000);
        assertEquals("Maintenance", text(login, R.id.title_text));
        assertEquals("Tonight from 2 to 4", text(login, R.id.message_text));
        AccountSteps.click(login, R.id.do_not_show_today);
        // The expected value is the start of the next day. toDayStart gives the start of today in
        // milliseconds, and 86,400,000 ms (24 × 60 × 60 × 1000) is added to it.
        long tomorrow = ConvertUtils.toDayStart(System.currentTimeMillis()) + 86400000L;
        assertEquals(tomorrow, SettingsPrefs.getPreferences(context).getLong("hideNoticePopupDate", 0));
        // The stored date lies in the future, so a second login on the same day finds the notice
        // still hidden.
        assertTrue(tomorrow > System.currentTimeMillis());
        // The login continues once the notice is dismissed for the day.
        RequestRegister landing = AppRunner.awaitNext(10000);

        // Logged out and in again the same day: no notice.
        AccountSteps.click(landing, R.id.back_btn);
        Login again = AppRunner.awaitNext(10000);
        AccountSteps.logIn(again, "12345678", "Secret#123");
        assertTrue(AppRunner.awaitNext(10000) instanceof RequestRegister);
        // Over two logins the notice was fetched only once, so the second login skips
        // GetNoticeMessage entirely while the hide date is ahead.
        assertEquals(1, java.util.Collections.frequency(server.calls(), "GetNoticeMessage"));
    }
}
