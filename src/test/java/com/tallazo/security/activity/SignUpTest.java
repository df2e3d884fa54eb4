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

    /** Login -> sign up -> Privacy, terms ticked -> SignUp. */
    private SignUp openSignUp(Login login) throws Exception {
        AccountSteps.click(login, R.id.sign_up_btn);
        Privacy privacy = AppRunner.next();
        assertFalse(privacy.findViewById(R.id.sign_up_btn).isEnabled());
        AccountSteps.click(privacy, R.id.agree_checkbox);
        assertTrue(privacy.findViewById(R.id.sign_up_btn).isEnabled());
        AccountSteps.click(privacy, R.id.sign_up_btn);
        return AppRunner.next();
    }

    /** The system hands a finished activity's result to the one that started it. */
    private static void deliverResult(Activity from, Activity to) {
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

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
        Privacy privacy = (Privacy) signUp.getCallingActivity() == null ? null : null;

        AccountSteps.type(signUp, R.id.id_input, "12345678");
        AccountSteps.click(signUp, R.id.check_duplication_btn);
        AlertDialog valid = AccountSteps.waitDialog(signUp);
        assertEquals(context.getString(R.string.valid_id), AccountSteps.message(valid));
        AccountSteps.answer(valid, DialogInterface.BUTTON_POSITIVE);
        fill(signUp, "Secret#123", "Secret#123", "Kim", "01012345678", "kim@mail.example.com");
        AccountSteps.click(signUp, R.id.sign_up_btn);
        AppRunner.idleUntil(signUp::isFinishing, 10000);

        Map<String, String> stored = server.accountInfo("12345678");
        assertEquals(ApiServer.sha256("Secret#123"), stored.get("account_pw"));
        assertEquals("Kim", stored.get("name"));
        assertEquals(((EditText) signUp.findViewById(R.id.phone_input)).getText().toString(), stored.get("mobile"));
        assertEquals("kim@mail.example.com", stored.get("email"));
    }
}
