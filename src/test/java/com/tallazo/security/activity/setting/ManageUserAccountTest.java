/*
 * Drives the user-management screen, reached from the settings page, against the ApiServer that
 * AppRunner.start() returns, then checks both what the screen shows and what the server stored or
 * was called with. The first test walks the list, the rule that every action needs a selected row,
 * the password checks and deletion. The second shows that a session the server has ended turns a
 * delete into the 1103 dialog and a return to Login. Both move between screens and dialogs with
 * the SettingsRoute helpers.
 */
package com.tallazo.security.activity.setting;

import static com.tallazo.security.activity.setting.SettingsRoute.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tallazo.security.AppRunner;
import com.tallazo.security.activity.Main;
import com.tallazo.security.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
public class ManageUserAccountTest {
    @Test
    public void listChangePasswordAndDeleteFromSettings() throws Exception {
        ApiServer server = AppRunner.start();
        // The codes after the display name are the admin's grants; with this set the test expects
        // the user-management button to be enabled.
        server.addAccount("admin", "Admin1234!", "Admin", "200", "401", "402");
        server.addDevice("admin", "Office", "Seoul", false);
        // user1 is created under admin, so the list opened from admin's settings holds exactly
        // this one row.
        server.addUser("admin", "user1", "User1234!", "User One", "200");
        Main main = openSettings("admin", "Admin1234!");
        assertTrue(main.findViewById(R.id.manage_user_btn).isEnabled());
        main.findViewById(R.id.manage_user_btn).performClick();
        ManageUserAccount screen = next();
        ListView list = screen.findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());
        // The row is read from a view the adapter builds on demand, so the list does not need a
        // layout pass first; its text is "name (id)".
        assertEquals("User One (user1)", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

        // Every action on a user needs a row selected first.
        for (int button : new int[] {R.id.change_pass_btn, R.id.delete_btn, R.id.device_btn, R.id.permission_btn}) {
            screen.findViewById(button).performClick();
            assertEquals(text(R.string.no_selected_user), message(dialog()));
            // Each refusal dialog is dismissed before the next button is tried, so dialog() on the
            // next pass returns the new dialog rather than this one.
            click(dialog(), AlertDialog.BUTTON_POSITIVE);
        }

        tapRow(list, 0);
        screen.findViewById(R.id.change_pass_btn).performClick();
        Dialog popup = dialog();
        EditText pw = popup.findViewById(R.id.new_pw_input), confirm = popup.findViewById(R.id.confirm_input);
        pw.setText("Abcd1234");
        click(popup, AlertDialog.BUTTON_POSITIVE);
        // A password without a symbol is refused as too easy, and the refusal comes as a dialog,
        // not a toast.
        assertEquals(text(R.string.easy_pw), message(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        pw.setText("Abcd1234!");
        confirm.setText("Abcd1234?");
        click(popup, AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(R.string.not_matched_password), toast());
        // The mismatch is caught on the device, so nothing has reached the server yet.
        assertFalse(server.calls().contains("ChangeUserPassword"));
        confirm.setText("Abcd1234!");
        click(popup, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !popup.isShowing());
        assertEquals(text(R.string.save_user_password), toast());
        // The server keeps the SHA-256 hash of the password, so the check compares hashes rather
        // than plain text.
        assertEquals(ApiServer.sha256("Abcd1234!"), server.accountInfo("user1").get("account_pw"));

        screen.findViewById(R.id.delete_btn).performClick();
        assertEquals(screen.getString(R.string.delete_user_message, "user1"), message(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Waiting only for the empty list could pass while a reload is still running; waiting for
        // the busy state to clear as well makes the following server checks see the finished work.
        waitFor(() -> list.getAdapter().getCount() == 0 && !busy(screen));
        assertNull(server.accountInfo("user1"));
        // The last call after a delete is the list reload.
        assertEquals("GetUserAccount", server.calls().get(server.calls().size() - 1));
    }

    @Test
    public void endedLoginTakesTheUserBackToLogin() throws Exception {
        ApiServer server = AppRunner.start();
        server.addAccount("admin", "Admin1234!", "Admin", "200", "401");
        server.addDevice("admin", "Office", "Seoul", false);
        server.addUser("admin", "user1", "User1234!", "User One", "200");
        Main main = openSettings("admin", "Admin1234!");
        main.findViewById(R.id.manage_user_btn).performClick();
        ManageUserAccount screen = next();
        // Every later request from admin is now answered with code 1103.
        server.endSessions("admin", 1103);
        tapRow(screen.findViewById(R.id.listview), 0);
        screen.findViewById(R.id.delete_btn).performClick();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !busy(screen));
        assertEquals(text(R.string.server_error_1103), message(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        finished();
        assertTrue(next() instanceof com.tallazo.security.activity.Login);
        // The delete was refused, so user1 is still stored.
        assertNotNull(server.accountInfo("user1"));
    }
}
