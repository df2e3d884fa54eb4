/*
 * Covers Intro's startup paths: the first-launch push consent, a link that opens a recorder, and a
 * login saved from an earlier session. Each test starts a local server with AppRunner.start,
 * launches Intro through AccountSteps, and follows the activity it starts next. The answers and
 * tokens stored in SettingsPrefs carry over between launches within one test, so later launches
 * check what earlier ones saved.
 */
package com.tallazo.security.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.tallazo.security.AppRunner;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.download.Dra2JniLib;
import com.tallazo.security.server.ApiServer;
import com.tallazo.security.storage.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void freshStartAsksPushConsentThenOpensLoginAndLaterStartsKeepTheChoice() throws Exception {
        AppRunner.start();
        Intro intro = AccountSteps.launch(null);
        // The version line is built from the app's version name.
        assertEquals("Version 1.0", ((TextView) intro.findViewById(R.id.version_text)).getText().toString());

        // Without a stored allowFcm value, Intro asks for push consent and reports the push check
        // step in its progress text.
        AlertDialog consent = AccountSteps.waitDialog();
        assertEquals(context.getString(R.string.fcm_dialog_message), AccountSteps.message(consent));
        assertEquals(context.getString(R.string.intro_step_check_fcm),
                ((TextView) intro.findViewById(R.id.progress_text)).getText().toString());
        AccountSteps.answer(consent, DialogInterface.BUTTON_NEGATIVE);
        // The default of true proves that a stored false was read, not a missing key.
        assertFalse(SettingsPrefs.getPreferences(context).getBoolean("allowFcm", true));

        // No token comes: the 2 s timeout says so and startup goes on to Login.
        Login login = AppRunner.awaitNext(10000);
        // Intro leaves with the slow-network toast and finishes itself.
        assertEquals(context.getString(R.string.network_slowdown), ShadowToast.getTextOfLatestToast());
        assertTrue(intro.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.id_input).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.pw_input).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_btn).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.sign_up_btn).getVisibility());
        // Login keeps the find-password button hidden, so only id, password, login and sign-up
        // show.
        assertEquals(View.GONE, login.findViewById(R.id.find_pw_btn).getVisibility());

        // The stored answer: no dialog the next time.
        ShadowDialog.reset();
        AccountSteps.launch(null);
        assertTrue(AppRunner.awaitNext(10000) instanceof Login);
        // The stored answer means no consent dialog appears on the second launch.
        assertNull(ShadowDialog.getLatestDialog());
    }

    private Intent link(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Resolved through the manifest, as the system does for a tapped link.
        assertEquals(Intro.class.getName(), context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return intent;
    }

    @Test
    public void aLinkWithIdIpAndPortOpensItsRecorderWithItsLoginOneWithoutPortIsNotKept() throws Exception {
        ApiServer server = AppRunner.start();
        server.addAccount("owner", "pw1234", "Owner", "200");
        server.addDevice("owner", "Shop", "12 Main St", false);
        // The recorder at the link's address accepts only the link's id and password.
        Dra2JniLib.registerRecorder("warehouse.recorder.test", 8100, "viewer", "cam#99", "NVR", new String[] {"Dock"}, 0);
        // cam%2399 is the percent-encoded form of cam#99, the password the registered recorder
        // expects.
        Intent good = link("surveillance://open?id=viewer&pw=cam%2399&ip=warehouse.recorder.test&port=8100&name=Warehouse");
        MainTest.login(good, "owner", "pw1234");
        // Both live flags must be set before the recorder counts as connected.
        assertTrue("not connected", AppRunner.idleUntil(() -> AppState.getSelectedDevice() != null
                && AppState.getSelectedDevice().liveConnected && AppState.getSelectedDevice().liveActive, 10000));
        // The link's name parameter is shown with the External device prefix.
        assertEquals("External device: Warehouse", AppState.getSelectedDevice().deviceName);
        assertEquals(8100, AppState.getSelectedDevice().publicPort);
        // The stored link is cleared once it has been used.
        assertNull(AppState.getUri());

        // A fresh server; storing the consent avoids the dialog on this launch.
        AppRunner.start();
        SettingsPrefs.getPreferences(context).edit().putBoolean("allowFcm", true).commit();
        AccountSteps.launch(link("surveillance://open?id=admin&ip=127.0.0.1"));
        assertTrue(AppRunner.awaitNext(10000) instanceof Login);
        // A link without a port is not kept, and startup goes to Login as usual.
        assertNull(AppState.getUri());
    }

    @Test
    public void aSavedLoginLogsInAtStartAndATokenTheServerNoLongerKnowsGoesToLogin() throws Exception {
        ApiServer server = AppRunner.start();
        server.addAccount("12345678", "Secret#123", "Kim", "200");
        server.addDevice("12345678", "Shop", "1 Main St", false);
        Login login = AccountSteps.startToLogin();
        AccountSteps.receiveToken();
        AccountSteps.logIn(login, "12345678", "Secret#123");
        assertTrue(AppRunner.awaitNext(10000) instanceof Main);

        // The next start logs in with the saved token (FCM hands the token again).
        AppRunner.idle(500);
        // Remembers the call count so only the three calls of the next start are compared, in
        // order.
        int before = server.calls().size();
        AccountSteps.launch(null);
        assertTrue(AppRunner.awaitNext(10000) instanceof Main);
        assertEquals(Arrays.asList("InitializedForApp", "GetPermission", "GetUsableDevice"),
                server.calls().subList(before, before + 3));
        assertTrue(AppState.getDeviceStore().success);
        // hasError is true only for 200, the last code given to addAccount above, and false for
        // 100 and 300.
        assertTrue(AppState.getDeviceStore().hasError("200"));
        assertFalse(AppState.getDeviceStore().hasError("100"));
        assertFalse(AppState.getDeviceStore().hasError("300"));

        // A warning the server can't hand out: a toast, and startup goes on.
        server.setWarning("12345678", 1, "Payment due", "Please pay by Friday");
        // Every GetWarningMessage call fails, so the warning set above can't be fetched.
        server.failCalls("GetWarningMessage");
        AccountSteps.launch(null);
        assertTrue(AppRunner.awaitNext(10000) instanceof Main);
        assertEquals(context.getString(R.string.network_error_occur), ShadowToast.getTextOfLatestToast());

        // Ends the account's sessions with code 1103, so the saved token is refused at the next
        // start.
        server.endSessions("12345678", 1103);
        Intro intro = AccountSteps.launch(null);
        AlertDialog error = AccountSteps.waitDialog(intro);
        assertEquals(context.getString(R.string.server_error_1103), AccountSteps.message(error));
        AccountSteps.answer(error, DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppRunner.awaitNext(10000) instanceof Login);
        SharedPreferences prefs = SettingsPrefs.getPreferences(context);
        // After the refusal the saved password and token are removed, but the user id is kept for
        // the login form.
        assertFalse(prefs.contains("securedPw") || prefs.contains("userToken"));
        assertEquals("12345678", prefs.getString("userId", null));
    }
}
