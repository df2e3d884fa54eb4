/*
 * Tests adding a sub-user from the user management screen against the fake ApiServer. openAddUser
 * signs in as an admin with one device, opens the user list and then the add form, and keeps the
 * list and its for-result request so the form's result can be delivered back. One test fills a
 * valid form and checks the stored account and the reloaded list. The other walks the validation
 * order, in which the id must pass the duplicate check before any other field is looked at. Screen
 * helpers such as next, tap, dialog, toast and waitFor come from the statically imported
 * SettingsRoute.
 */
package com.tallazo.security.activity.setting;

import static com.tallazo.security.activity.setting.SettingsRoute.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.tallazo.security.AppRunner;
import com.tallazo.security.activity.Main;
import com.tallazo.security.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
public class AddUserAccountTest {
    private ApiServer server;
    private ManageUserAccount manage;
    private ShadowActivity.IntentForResult request;

    private AddUserAccount openAddUser() throws Exception {
        server = AppRunner.start();
        server.addAccount("admin", "Admin1234!", "Admin", "200", "401");
        server.addDevice("admin", "Office", "Seoul", false);
        Main main = openSettings("admin", "Admin1234!");
        main.findViewById(R.id.manage_user_btn).performClick();
        manage = next();
        manage.findViewById(R.id.add_btn).performClick();
        // peek leaves the request queued; the list starts the form for a result, and the request
        // is kept so the result can be handed back by hand.
        request = shadowOf(manage).peekNextStartedActivityForResult();
        assertEquals(34048, request.requestCode);
        return next();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private void checkId(AddUserAccount add) {
        // The check runs in the background; waiting until the form is no longer busy lets its
        // dialog or toast appear before the test reads it.
        tap(add, R.id.check_duplication_btn);
        waitFor(() -> !busy(add));
    }

    @Test
    public void addUserFromManageUsers() throws Exception {
        AddUserAccount add = openAddUser();
        // The id is trimmed and lowercased, so the account is stored as newuser.
        type(add, R.id.id_input, " NewUser ");
        checkId(add);
        assertEquals(text(R.string.valid_id), message(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        type(add, R.id.pw_input, "Abcd1234!");
        type(add, R.id.confirm_input, "Abcd1234!");
        type(add, R.id.name_input, "New User");
        type(add, R.id.phone_input, "01012345678");
        type(add, R.id.email_input, "new.user@example.com");
        // The phone text is read back after typing, so the server must receive exactly what the
        // field shows.
        String phone = ((TextView) add.findViewById(R.id.phone_input)).getText().toString();
        tap(add, R.id.add_btn);
        waitFor(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        Map<String, String> info = server.accountInfo("newuser");
        assertEquals("admin", info.get("owner"));
        // The server holds the SHA-256 of the password rather than the password itself.
        assertEquals(ApiServer.sha256("Abcd1234!"), info.get("account_pw"));
        assertEquals("New User", info.get("name"));
        assertEquals(phone, info.get("mobile"));
        assertEquals("new.user@example.com", info.get("email"));

        // The result reaches the list, which reloads.
        shadowOf(manage).receiveResult(request.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        finished();
        ListView list = manage.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter().getCount() == 1 && !busy(manage));
        // Each row shows the name followed by the id in parentheses.
        assertEquals("New User (newuser)", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
    }

    @Test
    public void idIsCheckedThenEveryFieldInOrder() throws Exception {
        AddUserAccount add = openAddUser();
        // Three characters is too short and the next id, 33 characters, too long; both are
        // rejected before the server is asked, so CheckOverlapID is never called.
        type(add, R.id.id_input, "abc");
        checkId(add);
        assertEquals(text(R.string.short_id), toast());
        type(add, R.id.id_input, "a123456789012345678901234567890bc");
        checkId(add);
        assertEquals(text(R.string.long_id), toast());
        assertFalse(server.calls().contains("CheckOverlapID"));

        // Admin differs from the existing admin only in case, and the server reports it as taken.
        // The id therefore stays unchecked, and adding is refused.
        type(add, R.id.id_input, "Admin");
        checkId(add);
        assertEquals(text(R.string.server_error_1104), message(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        tap(add, R.id.add_btn);
        assertEquals(text(R.string.no_check_duplication), toast());

        type(add, R.id.id_input, "member");
        checkId(add);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Changing the id after a passed check voids that check; typing the checked id back makes
        // it count again, as the next errors show.
        type(add, R.id.id_input, "member2");
        tap(add, R.id.add_btn);
        assertEquals(text(R.string.no_check_duplication), toast());
        type(add, R.id.id_input, "member");

        // From here each tap reports only the first bad field, in the order password strength,
        // confirmation, name, phone and e-mail. No AddUserAccount call is made until all of them
        // pass.
        type(add, R.id.pw_input, "abcd1234");
        tap(add, R.id.add_btn);
        assertEquals(text(R.string.easy_pw), message(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        type(add, R.id.pw_input, "Abcd1234!");
        tap(add, R.id.add_btn);
        assertEquals(text(R.string.no_confirm_pw), toast());
        type(add, R.id.confirm_input, "Abcd1234!");
        tap(add, R.id.add_btn);
        assertEquals(text(R.string.no_name), toast());
        type(add, R.id.name_input, "Member");
        tap(add, R.id.add_btn);
        assertEquals(text(R.string.no_phone), toast());
        // The short phone number is accepted, so the next rejection is for the e-mail
        // member@example.
        type(add, R.id.phone_input, "5551234");
        type(add, R.id.email_input, "member@example");
        tap(add, R.id.add_btn);
        assertEquals(text(R.string.invalid_email), toast());
        assertFalse(server.calls().contains("AddUserAccount"));

        // E-mail is optional.
        type(add, R.id.email_input, "");
        // An empty e-mail passes validation and is stored as empty text.
        tap(add, R.id.add_btn);
        waitFor(add::isFinishing);
        assertEquals("", server.accountInfo("member").get("email"));
    }
}
