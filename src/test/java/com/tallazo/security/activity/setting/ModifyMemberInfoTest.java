/*
 * Logs in through the real Login screen, opens the member-info screen from settings, and checks
 * each save rule against the ApiServer from AppRunner.start(). Each test sets up the account
 * before open(), since open() logs in with the fixed id and password. A save ends in a toast, a
 * dialog or the screen finishing, and the two save helpers assert which one. The second test ends
 * the session on the server and follows the forced logout back to Login, twice, with two different
 * server codes.
 */
package com.tallazo.security.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.tallazo.security.AppRunner;
import com.tallazo.security.activity.AccountSteps;
import com.tallazo.security.activity.Login;
import com.tallazo.security.activity.Main;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.server.ApiServer;
import com.tallazo.security.utils.ActivityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
public class ModifyMemberInfoTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by each test before open(), which waits on this server's call log.
     */
    private ApiServer server;
    /**
     * Kept so a test can resume Main after the member screen finishes and watch it move to Login.
     */
    private Main main;

    /** Logs in and opens the screen from the settings page, as a user does. */
    private ModifyMemberInfo open() throws Exception {
        Login login = AccountSteps.startToLogin();
        AccountSteps.receiveToken();
        AccountSteps.logIn(login, "12345678", "Secret#123");
        main = AppRunner.awaitNext(10000);
        // The profile load is awaited first and the app is then given a short idle, so the
        // settings menu is tapped only after Main has finished loading.
        AppRunner.idleUntil(() -> server.calls().contains("GetProfile"), 5000);
        AppRunner.idle(500);
        AccountSteps.click(main, R.id.env_setting_menu);
        // The member button exists only once the settings page has been shown.
        AppRunner.idleUntil(() -> main.findViewById(R.id.member_btn) != null, 5000);
        AccountSteps.click(main, R.id.member_btn);
        return AppRunner.awaitNext(5000);
    }

    private String text(ModifyMemberInfo screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    private void saveExpectingToast(ModifyMemberInfo screen, int message) {
        // Cleared first so the latest toast can only come from this save.
        ShadowToast.reset();
        AccountSteps.click(screen, R.id.save_btn);
        assertEquals(context.getString(message), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Answers the dialog with its positive button so the screen can go on, whether it stays open
     * or finishes.
     */
    private void saveExpectingDialog(ModifyMemberInfo screen, int message) {
        AccountSteps.click(screen, R.id.save_btn);
        AlertDialog dialog = AccountSteps.waitDialog(screen);
        assertEquals(context.getString(message), AccountSteps.message(dialog));
        AccountSteps.answer(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Empty strings clear a field, which is how a test leaves the password section unused.
     */
    private void passwords(ModifyMemberInfo screen, String current, String next, String confirm) {
        AccountSteps.type(screen, R.id.current_pw_input, current);
        AccountSteps.type(screen, R.id.new_pw_input, next);
        AccountSteps.type(screen, R.id.confirm_input, confirm);
    }

    @Test
    public void theProfileAndPasswordAreCheckedThenSaved() throws Exception {
        server = AppRunner.start();
        server.addAccount("12345678", "Secret#123", "Kim", "200");
        server.setProfile("12345678", "010-1234-5678", "kim@mail.example.com");
        server.addDevice("12345678", "Shop", "1 Main St", false);
        ModifyMemberInfo screen = open();
        assertEquals("12345678", text(screen, R.id.id_input));
        assertEquals("Kim", text(screen, R.id.name_input));
        assertEquals("kim@mail.example.com", text(screen, R.id.email_input));
        // With nothing edited, the save stops at a toast.
        saveExpectingToast(screen, R.string.no_setting_changed);

        passwords(screen, "", "New#12345", "New#12345");
        saveExpectingToast(screen, R.string.no_current_pw);
        // Matching but too easy: the refusal is a dialog.
        passwords(screen, "Secret#123", "newpassword", "newpassword");
        saveExpectingDialog(screen, R.string.easy_pw);
        passwords(screen, "Secret#123", "New#12345", "New#1234");
        saveExpectingToast(screen, R.string.not_matched_new_password);
        // The server checks the current password.
        passwords(screen, "Wrong#123", "New#12345", "New#12345");
        // Every local check passes here, so the refusal with code 1102 comes from the server and
        // is shown as a dialog.
        saveExpectingDialog(screen, R.string.server_error_1102);

        // The password fields are cleared so the profile checks below are reached without the
        // password rules getting in the way.
        passwords(screen, "", "", "");
        AccountSteps.type(screen, R.id.name_input, "");
        saveExpectingToast(screen, R.string.no_name);
        AccountSteps.type(screen, R.id.name_input, "Lee");
        AccountSteps.type(screen, R.id.phone_input, "");
        saveExpectingToast(screen, R.string.no_phone);
        AccountSteps.type(screen, R.id.phone_input, "010-9876-5432");
        AccountSteps.type(screen, R.id.email_input, "lee@mail");
        // "lee@mail" has no dot after the @, so it is refused locally.
        saveExpectingToast(screen, R.string.invalid_email);
        // A top-level domain of four or more letters is valid.
        assertFalse(ActivityUtils.isInvalidEmail("lee@mail.example.info"));
        AccountSteps.type(screen, R.id.email_input, "lee@mail.example.com");

        passwords(screen, "Secret#123", "New#12345", "New#12345");
        AccountSteps.click(screen, R.id.save_btn);
        // A full save finishes the screen; the wait allows up to 10 seconds for the server round
        // trip.
        AppRunner.idleUntil(screen::isFinishing, 10000);
        assertTrue(screen.isFinishing());
        Map<String, String> stored = server.accountInfo("12345678");
        assertEquals(ApiServer.sha256("New#12345"), stored.get("account_pw"));
        assertEquals("Lee", stored.get("name"));
        // Compared with what the field shows, not with the typed literal, so any formatting the
        // screen applies to the number is allowed for.
        assertEquals(text(screen, R.id.phone_input), stored.get("mobile"));
        assertEquals("lee@mail.example.com", stored.get("email"));
    }

    @Test
    public void aSessionEndedOnTheServerShowsItsDialogAndLogsOut() throws Exception {
        server = AppRunner.start();
        server.addAccount("12345678", "Secret#123", "Kim", "200");
        server.setProfile("12345678", "010-1234-5678", "");
        server.addDevice("12345678", "Shop", "1 Main St", false);
        ModifyMemberInfo screen = open();

        // Token unknown (1103): the forced-logout dialog, then Main logs out.
        server.endSessions("12345678", 1103);
        AccountSteps.type(screen, R.id.name_input, "Lee");
        saveExpectingDialog(screen, R.string.server_error_1103);
        // After the 1103 dialog is answered, the screen finishes itself rather than staying open.
        assertTrue(screen.isFinishing());
        // Main acts on the ended session only when it is resumed, which is when it opens Login and
        // finishes.
        AccountSteps.resume(main);
        assertTrue(AppRunner.awaitNext(10000) instanceof Login);
        assertTrue(main.isFinishing());
        SharedPreferences prefs = SettingsPrefs.getPreferences(context);
        // The forced logout removes the stored password and token, so the next start cannot log in
        // on its own.
        assertFalse(prefs.contains("securedPw") || prefs.contains("userToken"));

        // Replaced by a newer login (1009): its own dialog, the same way out.
        screen = open();
        server.endSessions("12345678", 1009);
        AccountSteps.type(screen, R.id.name_input, "Lee");
        saveExpectingDialog(screen, R.string.server_error_1009);
        assertTrue(screen.isFinishing());
        AccountSteps.resume(main);
        assertTrue(AppRunner.awaitNext(10000) instanceof Login);
        // The way out for 1009 also ends with a LogOut request to the server.
        assertEquals("LogOut", server.calls().get(server.calls().size() - 1));
    }
}
