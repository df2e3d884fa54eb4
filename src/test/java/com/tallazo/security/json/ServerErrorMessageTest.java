/*
 * Checks how a server error's text is chosen from its HTTP status, error code and server message,
 * and which error codes wipe the saved login. Each case builds a fresh ServerErrorMessage through
 * resolve and reads back the message it settled on. The credential cases first write a saved login
 * into the settings preferences, then inspect them afterwards.
 */
package com.tallazo.security.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.tallazo.security.device.SettingsPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
public class ServerErrorMessageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sets the three inputs, lets resolveMessage rewrite message in place using the given context,
     * and returns the rewritten text.
     */
    private String resolve(int httpCode, int errorCode, String message) {
        NetConnect.ServerErrorMessage result = new NetConnect.ServerErrorMessage();
        result.httpCode = httpCode;
        result.errorCode = errorCode;
        result.message = message;
        result.resolveMessage(context);
        return result.message;
    }

    private SharedPreferences savedLogin() {
        SharedPreferences prefs = SettingsPrefs.getPreferences(context);
        // commit writes synchronously, so the login is stored before resolve runs; userId is a
        // control value that must survive.
        prefs.edit().putString("userId", "user1").putString("securedPw", "pw").putString("userToken", "t").commit();
        return prefs;
    }

    @Test
    public void knownCodesGetTheirTextAndUnknownOnesKeepServerText() {
        assertEquals(context.getString(R.string.server_error_1102), resolve(200, 1102, "server text"));
        assertEquals("server text", resolve(200, 4242, "server text"));
        // Unknown code with no server text: the unknown-code string, formatted with the code
        // itself, 4242.
        assertEquals(context.getString(R.string.server_error_unknown, 4242), resolve(200, 4242, null));
        // Status 500 with empty text gives the generic network error instead of the unknown-code
        // text.
        assertEquals(context.getString(R.string.network_error_occur), resolve(500, 4242, ""));
    }

    @Test
    public void codes1009And1103ClearTheSavedCredentialsOthersKeepThem() {
        // Both codes clear password and token but keep the user id; code 1008 afterwards shows
        // that the clearing belongs to these codes only.
        for (int code : new int[] {1009, 1103}) {
            SharedPreferences prefs = savedLogin();
            resolve(200, code, null);
            assertFalse(prefs.contains("securedPw"));
            assertFalse(prefs.contains("userToken"));
            assertEquals("user1", prefs.getString("userId", null));
        }
        SharedPreferences prefs = savedLogin();
        resolve(200, 1008, null);
        assertTrue(prefs.contains("userToken"));
    }
}
