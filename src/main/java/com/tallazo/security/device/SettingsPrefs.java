/*
 * Reads and edits the app's private "settings" SharedPreferences file; clearCredentials removes
 * the two stored login keys.
 */
package com.tallazo.security.device;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsPrefs {
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("settings", 0);
    }

    public static void clearCredentials(Context context) {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit()
                .remove("securedPw")
                .remove("userToken")
                .apply();
    }
}
