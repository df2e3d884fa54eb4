package com.tallazo.security.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.tallazo.security.AppRunner;
import com.tallazo.security.device.SettingsPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FcmMessagingServiceTest {
    /** Delivers a data push as the FCM host does. */
    static void push(String... keyValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
        Robolectric.setupService(FcmMessagingService.class).onMessageReceived(new RemoteMessage(data));
        AppRunner.idle(50);
    }

    @Test
    public void receivesPush() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppRunner.start();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        push("title", "Alarm", "body", "Door opened", "contents", "Front door opened at 10:00");
        assertEquals(0, shadowOf(nm).size());
        SettingsPrefs.getPreferences(app).edit().putBoolean("allowFcm", true).commit();
        push("title", "Alarm", "body", "Door opened", "contents", "Front door opened at 10:00");
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        System.out.println("CH " + n.getChannelId() + " " + n.extras);
    }
}
