/*
 * Covers the sign-up chain Login → Privacy → SignUp, and the checks the form makes. openSignUp
 * walks that chain and keeps the Privacy instance in a field. deliverResult later passes each
 * finished activity's result up by hand, as the system would. One test completes a sign-up and
 * follows the result back to Login, which logs in. The other walks every form check in order, each
 * step fixing only the previous fault so the next check is reached.
 */
package com.tallazo.security.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.tallazo.security.AppRunner;
import com.tallazo.security.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by openSignUp; the first test needs it to pass SignUp's result on to Login.
     */
    private Privacy privacy;

    /** Login -> sign up -> Privacy, terms ticked -> SignUp. */
    private SignUp openSignUp(Login login) throws Exception {
        AccountSteps.click(login, R.id.sign_up_btn);
        privacy = AppRunner.next();
        // Privacy keeps its sign-up button disabled until the agree box is ticked.
        assertFalse(privacy.findViewById(R.id.sign_up_btn).isEnabled());
        AccountSteps.click(privacy, R.id.agree_checkbox);
        assertTrue(privacy.findViewById(R.id.sign_up_btn).isEnabled());
        AccountSteps.click(privacy, R.id.sign_up_btn);
        return AppRunner.next();
    }

    /** The system hands a finished activity's result to the one that started it. */
    private static void deliverResult(Activity from, Activity to) {
        assertTrue(from.isFinishing());
        // The finished activity's own intent tells which startActivityForResult call the result
        // answers; its result code and data are copied from the shadow.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /**
     * Types the five remaining fields; an empty string leaves a field blank so later checks can be
     * reached one by one.
     */
    private void fill(SignUp signUp, String pw, String confirm, String name, String phone, String email) {
        AccountSteps.type(signUp, R.id.pw_input, pw);
        AccountSteps.type(signUp, R.id.confirm_input, confirm);
        AccountSteps.type(signUp, R.id.name_input, name);
        AccountSteps.type(signUp, R.id.phone_input, phone);
        AccountSteps.type(signUp, R.id.email_input, email);
    }

    @Test
    public void aNewAccountSignsUpAndLoginLogsItIn() throws Exception {
        ApiServer server = AppRunner.start();
        Login login = AccountSteps.startToLogin();
        AccountSteps.receiveToken();
        SignUp signUp = openSignUp(login);

        AccountSteps.type(signUp, R.id.id_input, "12345678");
        AccountSteps.click(signUp, R.id.check_duplication_btn);
        // A free id opens a dialog with the valid_id message; accepting it marks the id as
        // checked.
        AlertDialog valid = AccountSteps.waitDialog(signUp);
        assertEquals(context.getString(R.string.valid_id), AccountSteps.message(valid));
        AccountSteps.answer(valid, DialogInterface.BUTTON_POSITIVE);
        fill(signUp, "Secret#123", "Secret#123", "Kim", "01012345678", "kim@mail.example.com");
        AccountSteps.click(signUp, R.id.sign_up_btn);
        // SignUp finishes only after the server has accepted the new account.
        AppRunner.idleUntil(signUp::isFinishing, 10000);

        Map<String, String> stored = server.accountInfo("12345678");
        // The server stores the password as its SHA-256 digest.
        assertEquals(ApiServer.sha256("Secret#123"), stored.get("account_pw"));
        assertEquals("Kim", stored.get("name"));
        // The phone is compared with what the field now shows rather than with the typed digits.
        assertEquals(((EditText) signUp.findViewById(R.id.phone_input)).getText().toString(), stored.get("mobile"));
        assertEquals("kim@mail.example.com", stored.get("email"));

        // Privacy passes RESULT_OK on; Login logs the new account in (no device yet).
        deliverResult(signUp, privacy);
        deliverResult(privacy, login);
        // The new account has no device yet, so the automatic login lands on RequestRegister.
        assertTrue(AppRunner.awaitNext(10000) instanceof RequestRegister);
        assertEquals("12345678", ((EditText) login.findViewById(R.id.id_input)).getText().toString());
        // LogIn is the third call the server recorded, after the ones the form made.
        assertEquals("LogIn", server.calls().get(2));
    }

    /**
     * Resets the toast first so that an older toast cannot satisfy the assertion.
     */
    private void toast(SignUp signUp, int button, int message) {
        ShadowToast.reset();
        AccountSteps.click(signUp, button);
        assertEquals(context.getString(message), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The password checks answer with a dialog rather than a toast. It is dismissed with the
     * positive button so the form can be edited again.
     */
    private void alert(SignUp signUp, int message) {
        AccountSteps.click(signUp, R.id.sign_up_btn);
        AlertDialog dialog = AccountSteps.waitDialog(signUp);
        assertEquals(context.getString(message), AccountSteps.message(dialog));
        AccountSteps.answer(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void theFormChecksIdDuplicatePasswordNamePhoneAndEmail() throws Exception {
        ApiServer server = AppRunner.start();
        server.addAccount("87654321", "Secret#123", "Taken");
        Login login = AccountSteps.startToLogin();
        SignUp signUp = openSignUp(login);

        // Default flags: the id is exactly 8 digits (other characters dropped).
        toast(signUp, R.id.check_duplication_btn, R.string.no_id);
        // Dropping the '-' leaves 7 digits, which is too short; "123456789" has 9 digits, which is
        // too long.
        AccountSteps.type(signUp, R.id.id_input, "1234-567");
        toast(signUp, R.id.check_duplication_btn, R.string.short_id);
        AccountSteps.type(signUp, R.id.id_input, "123456789");
        toast(signUp, R.id.check_duplication_btn, R.string.long_id);
        // The three local id checks made no server call.
        assertTrue(server.calls().isEmpty());
        AccountSteps.type(signUp, R.id.id_input, "87654321");
        AccountSteps.click(signUp, R.id.check_duplication_btn);
        AlertDialog taken = AccountSteps.waitDialog(signUp);
        // The taken id is refused by the server with code 1104.
        assertEquals(context.getString(R.string.server_error_1104), AccountSteps.message(taken));
        AccountSteps.answer(taken, DialogInterface.BUTTON_POSITIVE);
        // An id that failed the duplication check does not count as checked, so sign-up is
        // refused.
        toast(signUp, R.id.sign_up_btn, R.string.no_check_duplication);

        AccountSteps.type(signUp, R.id.id_input, "12345678");
        AccountSteps.click(signUp, R.id.check_duplication_btn);
        AccountSteps.answer(AccountSteps.waitDialog(signUp), DialogInterface.BUTTON_POSITIVE);
        toast(signUp, R.id.sign_up_btn, R.string.no_pw);
        // "Ab#1" is too short, and "Abcd1234" is refused as too easy. The only difference from the
        // accepted "Abcd#1234" is the '#'.
        fill(signUp, "Ab#1", "", "", "", "");
        alert(signUp, R.string.short_pw);
        fill(signUp, "Abcd1234", "", "", "", "");
        alert(signUp, R.string.easy_pw);
        fill(signUp, "Abcd#1234", "", "", "", "");
        toast(signUp, R.id.sign_up_btn, R.string.no_confirm_pw);
        fill(signUp, "Abcd#1234", "Abcd#1235", "", "", "");
        toast(signUp, R.id.sign_up_btn, R.string.not_matched_password);
        fill(signUp, "Abcd#1234", "Abcd#1234", "", "", "");
        toast(signUp, R.id.sign_up_btn, R.string.no_name);
        fill(signUp, "Abcd#1234", "Abcd#1234", "Kim", "", "");
        toast(signUp, R.id.sign_up_btn, R.string.no_phone);
        // "kim@mail" is refused, while the first test's address with a dotted domain passes.
        fill(signUp, "Abcd#1234", "Abcd#1234", "Kim", "01012345678", "kim@mail");
        toast(signUp, R.id.sign_up_btn, R.string.invalid_email);
        // An id edited after its check must be checked again.
        AccountSteps.type(signUp, R.id.id_input, "12345679");
        toast(signUp, R.id.sign_up_btn, R.string.no_check_duplication);
        // No sign-up call was made, and no account exists for the last id typed.
        assertFalse(server.calls().contains("CloudSignUp"));
        assertNull(server.accountInfo("12345679"));
    }
}
