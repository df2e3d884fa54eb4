/*
 * Carries one notice's code, parameter, title, message, time, device index and flag, and moves it
 * into and out of an Android Bundle. toBundle and readFromBundle use the same keys, so a notice
 * written by one is restored by the other.
 */
package com.tallazo.security.device;

import android.os.Bundle;

public class Notice {
    public String code = null;
    public String param = null;
    public String title = null;
    public String message = null;
    public String time = null;
    public String deviceIdx = null;
    public boolean noticeFlag = false;

    // Restores a notice from a bundle.
    public boolean readFromBundle(Bundle bundle) {
        // Missing string keys read as null and a missing flag reads as false.
        code = bundle.getString("code");
        param = bundle.getString("param");
        title = bundle.getString("title");
        message = bundle.getString("message");
        time = bundle.getString("time");
        deviceIdx = bundle.getString("deviceIdx");
        noticeFlag = bundle.getBoolean("noticeFlag");
        // Only the code decides validity; every other field may still be null when this returns
        // true.
        if (code != null)
            return true;
        return false;
    }

    // Builds a bundle from this notice.
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("code", code);
        bundle.putString("param", param);
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putString("time", time);
        bundle.putString("deviceIdx", deviceIdx);
        bundle.putBoolean("noticeFlag", noticeFlag);
        return bundle;
    }
}
