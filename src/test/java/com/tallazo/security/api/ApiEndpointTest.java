/*
 * Checks that the app sends requests to the base URL in the settings file that AppRunner writes,
 * and that the file is read when the app starts. Two local servers hold the same account id with
 * different passwords, so the login outcome shows which server answered. The first start reaches
 * the first server and is rejected. After the second server's URL is written and the app restarts,
 * the same login reaches the second server and succeeds.
 */
package com.tallazo.security.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.tallazo.security.AppRunner;
import com.tallazo.security.activity.AccountSteps;
import com.tallazo.security.activity.Login;
import com.tallazo.security.activity.RequestRegister;
import com.tallazo.security.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
public class ApiEndpointTest {
    @Test
    public void theUrlLineOfDebugTxtDecidesWhereRequestsGo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ApiServer first = AppRunner.start();
        ApiServer second = ApiServer.start();
        try {
            // Same id, different passwords: "Second#123" succeeds only if the request reaches the
            // second server.
            first.addAccount("12345678", "First#123", "Kim");
            second.addAccount("12345678", "Second#123", "Kim");
            Login login = AccountSteps.startToLogin();
            AccountSteps.receiveToken();
            AccountSteps.logIn(login, "12345678", "Second#123");
            AlertDialog failed = AccountSteps.waitDialog(login);
            // The first server rejects the second server's password, and the app shows it as error
            // 1102.
            assertEquals(context.getString(R.string.server_error_1102), AccountSteps.message(failed));
            AccountSteps.answer(failed, DialogInterface.BUTTON_POSITIVE);
            // The rejected login is the only call the first server saw; the second server got
            // none.
            assertEquals(Collections.singletonList("LogIn"), first.calls());
            assertTrue(second.calls().isEmpty());

            // The app reads the file again at its next start.
            AppRunner.writeSettings(context, second.baseUrl());
            login = AccountSteps.startToLogin();
            AccountSteps.logIn(login, "12345678", "Second#123");
            // A successful login moves on to RequestRegister.
            assertTrue(AppRunner.awaitNext(10000) instanceof RequestRegister);
            // The first server's call count stays at one, so no request of the second start went
            // there.
            assertEquals("LogIn", second.calls().get(0));
            assertEquals(1, first.calls().size());
        } finally {
            // The second server was started here, so it is stopped here even when an assertion
            // fails.
            second.stop();
        }
    }
}
