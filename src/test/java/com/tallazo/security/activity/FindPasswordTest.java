/*
 * Walks the password-reset screen through every guard a user can hit, then proves the new password
 * is the only one that works. The screen opens from Login with the account id as an extra, and the
 * request, verify and change buttons unlock one after another. Each rejected step is checked
 * through its toast or error dialog, and the server's stored hash confirms the change. Finally
 * Login is brought back to show that the old password fails and the new one passes.
 */
package com.tallazo.security.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.tallazo.security.AppRunner;
import com.tallazo.security.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
public class FindPasswordTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Clearing toasts first makes the latest toast come from this click alone; toastShown then
     * compares its text with the string resource.
     */
    private void clickExpectingToast(FindPassword screen, int button, int message) {
        ShadowToast.reset();
        AccountSteps.click(screen, button);
        assertTrue(AccountSteps.toastShown(message));
    }

    @Test
    public void aVerifiedCodeSetsANewPasswordThatReplacesTheOldOne() throws Exception {
        ApiServer server = AppRunner.start();
        server.addAccount("12345678", "Old#12345", "Kim", "200");
        // Gives the account the phone number the code request needs.
        server.setProfile("12345678", "010-1234-5678", "");
        Login login = AccountSteps.startToLogin();
        // Delivers the push token before the reset screen sends any request.
        AccountSteps.receiveToken();

        // Login hides its button: the screen is started by its intent.
        login.startActivity(new Intent(login, FindPassword.class).putExtra("accountId", "12345678"));
        // Takes the FindPassword activity started above; its accountId extra pre-fills the id
        // field.
        FindPassword screen = AppRunner.next();
        assertEquals("12345678", ((EditText) screen.findViewById(R.id.id_input)).getText().toString());
        // Verify stays disabled until a code has been requested.
        assertFalse(screen.findViewById(R.id.verify_btn).isEnabled());

        clickExpectingToast(screen, R.id.request_btn, R.string.auth_key_requested);
        // A sent request disables itself and unlocks verify.
        assertFalse(screen.findViewById(R.id.request_btn).isEnabled());
        assertTrue(screen.findViewById(R.id.verify_btn).isEnabled());
        // With no code typed yet, verify is refused by a toast and no server call.
        clickExpectingToast(screen, R.id.verify_btn, R.string.no_auth_key);
        // The extra leading x makes the code wrong, so the server rejects it and the screen shows
        // that error as a dialog.
        AccountSteps.type(screen, R.id.auth_key_input, "x" + server.approvalCodeFor("12345678"));
        AccountSteps.click(screen, R.id.verify_btn);
        AlertDialog wrong = AccountSteps.waitDialog(screen);
        assertEquals(context.getString(R.string.server_error_1106), AccountSteps.message(wrong));
        AccountSteps.answer(wrong, DialogInterface.BUTTON_POSITIVE);
        // Changing the password before a code is verified is refused.
        clickExpectingToast(screen, R.id.change_pass_btn, R.string.key_does_not_verified);

        AccountSteps.type(screen, R.id.auth_key_input, server.approvalCodeFor("12345678"));
        // The real code is accepted and unlocks the password field.
        clickExpectingToast(screen, R.id.verify_btn, R.string.valid_auth_key);
        assertTrue(screen.findViewById(R.id.pw_input).isEnabled());
        AccountSteps.type(screen, R.id.pw_input, "newpassword");
        // A password with only lowercase letters is refused as too easy.
        clickExpectingToast(screen, R.id.change_pass_btn, R.string.easy_pw);
        AccountSteps.type(screen, R.id.pw_input, "New#12345");
        // The confirmation differs by its last character, so the mismatch check fires.
        AccountSteps.type(screen, R.id.confirm_input, "New#1234");
        clickExpectingToast(screen, R.id.change_pass_btn, R.string.not_matched_password);
        AccountSteps.type(screen, R.id.confirm_input, "New#12345");
        clickExpectingToast(screen, R.id.change_pass_btn, R.string.password_reset_success);
        assertTrue(screen.isFinishing());
        // The server keeps a SHA-256 hash, so the new password is compared by hashing it the same
        // way.
        assertEquals(ApiServer.sha256("New#12345"), server.accountInfo("12345678").get("account_pw"));
        // FindPassword finished itself; Login must be resumed as the system would.
        AccountSteps.resume(login);

        // The old password is now rejected with the server's 1102 message.
        AccountSteps.logIn(login, "12345678", "Old#12345");
        AlertDialog failed = AccountSteps.waitDialog(login);
        assertEquals(context.getString(R.string.server_error_1102), AccountSteps.message(failed));
        AccountSteps.answer(failed, DialogInterface.BUTTON_POSITIVE);
        AccountSteps.logIn(login, "12345678", "New#12345");
        // The new password passes and leads on to the next screen.
        assertTrue(AppRunner.awaitNext(10000) instanceof RequestRegister);
    }
}
