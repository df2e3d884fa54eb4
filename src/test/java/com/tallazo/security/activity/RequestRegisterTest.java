/*
 * An account without devices is sent from Login to RequestRegister, which shows its request
 * button. A back press there logs out on the server, removes the stored password digest and token,
 * finishes the screen, and returns to Login with the id still filled in.
 */
package com.tallazo.security.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;

import com.tallazo.security.AppRunner;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
public class RequestRegisterTest {
    @Test
    public void anAccountWithoutDevicesLandsHereAndBackLogsOut() throws Exception {
        ApiServer server = AppRunner.start();
        server.addAccount("12345678", "Secret#123", "Kim", "200");
        Login login = AccountSteps.startToLogin();
        AccountSteps.receiveToken();
        AccountSteps.logIn(login, "12345678", "Secret#123");
        RequestRegister landing = AppRunner.awaitNext(10000);
        assertEquals(View.VISIBLE, landing.findViewById(R.id.request_btn).getVisibility());

        landing.onBackPressed();
        Login back = AppRunner.awaitNext(10000);
        List<String> calls = server.calls();
        // LogOut is the last call the server recorded, so nothing reached it after the logout.
        assertEquals("LogOut", calls.get(calls.size() - 1));
        assertTrue(landing.isFinishing());
        SharedPreferences prefs = SettingsPrefs.getPreferences(RuntimeEnvironment.getApplication());
        // contains checks that the keys are present at all, so the keys must be removed, not just
        // set to empty values.
        assertFalse(prefs.contains("securedPw") || prefs.contains("userToken"));
        assertEquals("12345678", ((android.widget.EditText) back.findViewById(R.id.id_input)).getText().toString());
    }
}
