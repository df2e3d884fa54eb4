/*
 * Tests push handling by FcmMessagingService. It checks that a notification is posted only when
 * pushes are allowed and outside the quiet window, with the expected channel, texts and tap
 * intent, and that at most ten are kept. It checks that an SOS sound plays for event codes chosen
 * by the alert options, raises the alarm volume to its maximum and restores it on ending, opening
 * the app or closing the popup. It also checks that a refreshed token is kept in AppState and
 * reaches the server with the next login. push and hoursFromNow are shared with other tests.
 */
package com.tallazo.security.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;
import com.tallazo.security.AppRunner;
import com.tallazo.security.NotiStarter;
import com.tallazo.security.activity.Intro;
import com.tallazo.security.activity.Login;
import com.tallazo.security.activity.Main;
import com.tallazo.security.activity.MainTest;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.server.ApiServer;
import com.tallazo.security.storage.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
public class FcmMessagingServiceTest {
    /** Delivers a data push as the FCM host does. */
    public static void push(String... keyValues) {
        Bundle data = new Bundle();
        // keyValues is read as key/value pairs; an odd count throws on the last key.
        for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
        // Each push goes to a freshly set-up service; the 50 ms idle lets work it posts run before
        // the caller asserts.
        Robolectric.setupService(FcmMessagingService.class).onMessageReceived(new RemoteMessage(data));
        AppRunner.idle(50);
    }

    /** "HH : mm" of the app's clock moved by the given hours, as PushSetting stores times. */
    static String hoursFromNow(int hours) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        // Shifting by hours crosses midnight as a clock does: at 23:30, +1 gives "00 : 30".
        // Locale.ROOT keeps the digits ASCII.
        now.add(Calendar.HOUR_OF_DAY, hours);
        return String.format(Locale.ROOT, "%02d : %02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void receivesPushUnlessOffOrQuiet() throws Exception {
        AppRunner.start();
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = notifications();
        push("title", "Alarm", "body", "Door opened", "contents", "Front door opened at 10:00");
        // allowFcm is not set yet, so nothing is posted.
        assertEquals(0, shadowOf(nm).size());

        // A quiet window from an hour ago to an hour ahead covers now, so the push stays silent.
        SettingsPrefs.getPreferences(app).edit().putBoolean("allowFcm", true).putBoolean("usePrevent", true)
                .putString("preventStart", hoursFromNow(-1)).putString("preventEnd", hoursFromNow(1)).commit();
        push("title", "Alarm", "body", "Door opened", "contents", "Front door opened at 10:00");
        assertEquals(0, shadowOf(nm).size());

        // Moving the window to start an hour ahead leaves now outside it, so the push is shown.
        SettingsPrefs.getPreferences(app).edit().putString("preventStart", hoursFromNow(1))
                .putString("preventEnd", hoursFromNow(2)).commit();
        push("title", "Alarm", "body", "Door opened", "contents", "Front door opened at 10:00");
        assertEquals(1, shadowOf(nm).size());
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        // Notifications use the package name plus ".NOTIFY" as channel, and that channel exists.
        assertEquals(app.getPackageName() + ".NOTIFY", shown.getChannelId());
        assertNotNull(nm.getNotificationChannel(shown.getChannelId()));
        assertEquals("Alarm", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Door opened", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Front door opened at 10:00", shown.extras.getString(Notification.EXTRA_BIG_TEXT));
        // Tapping opens NotiStarter through an immutable PendingIntent whose pushData carries the
        // body as message.
        assertTrue(shadowOf(shown.contentIntent).isImmutable());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(NotiStarter.class.getName(), tap.getComponent().getClassName());
        assertEquals("Door opened", tap.getBundleExtra("pushData").getString("message"));

        // A push missing title or body posts nothing.
        push("body", "No title");
        push("title", "No body");
        assertEquals(1, shadowOf(nm).size());

        for (int i = 0; i < 12; i++) push("title", "Alarm " + i, "body", "Event " + i);
        // Thirteen notifications in all leave ten: the newest is kept and the first "Alarm" is
        // gone.
        assertEquals(10, shadowOf(nm).size());
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(titles.contains("Alarm 11"));
        assertFalse(titles.contains("Alarm"));
    }

    @Test
    public void sosAlarmSoundsWhereItsOptionsSayAndStopsWhenAppOpens() throws Exception {
        AppRunner.start();
        Application app = RuntimeEnvironment.getApplication();
        // Gives the fire sound a 3000 ms length, so playback ends by itself after three seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.fire)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created is collected, so the list size counts the sounds started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Alarm volume 2 is below the maximum, so both the raise and the restore show.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        SettingsPrefs.getPreferences(app).edit().putBoolean("allowFcm", true).commit();

        // Without useSosAlert even code 1000 stays silent.
        push("title", "SOS", "body", "Help", "event_code", "1000");
        assertTrue(players.isEmpty());

        SettingsPrefs.getPreferences(app).edit().putBoolean("useSosAlert", true).commit();
        // With only useSosAlert on, code 5001 is silent while 1000 sounds.
        push("title", "Armed", "body", "Site armed", "event_code", "5001");
        assertTrue(players.isEmpty());
        push("title", "SOS", "body", "Help", "event_code", "1000");
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // The sound ends by itself and gives the alarm volume back.
        AppRunner.idle(3200);
        // 3200 ms passes the 3000 ms length, so the volume is back at 2.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // With useVigilanceAlert and useSosSpecific, code 5001 sounds only inside the sosStartTime
        // to sosEndTime window; a window starting an hour ahead keeps it silent.
        SettingsPrefs.getPreferences(app).edit().putBoolean("useVigilanceAlert", true).putBoolean("useSosSpecific", true)
                .putString("sosStartTime", hoursFromNow(1)).putString("sosEndTime", hoursFromNow(2)).commit();
        push("title", "Armed", "body", "Site armed", "event_code", "5001");
        assertEquals(1, players.size());
        SettingsPrefs.getPreferences(app).edit().putString("sosStartTime", hoursFromNow(-1))
                .putString("sosEndTime", hoursFromNow(1)).commit();
        push("title", "Armed", "body", "Site armed", "event_code", "5001");
        assertEquals(2, players.size());
        assertTrue(players.get(1).isPlaying());

        // Opening the app stops it.
        Robolectric.buildActivity(Intro.class).setup();
        // Starting Intro releases the player (END) and restores the alarm volume.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // So does closing its popup.
        push("title", "Armed", "body", "Site armed", "event_code", "5001");
        assertTrue(players.get(2).isPlaying());
        Bundle sos = new Bundle();
        sos.putString("title", "Armed");
        sos.putString("body", "Site armed");
        // PushPopup is started directly with a pushData bundle as a push would carry it; its
        // negative button closes the popup and releases the third player.
        Robolectric.buildActivity(PushPopup.class, new Intent(app, PushPopup.class).putExtra("pushData", sos)).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRunner.idle(100);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(2)).getState());
    }

    @Test
    public void tokenRefreshIsSentAtNextLogin() throws Exception {
        ApiServer server = AppRunner.start();
        server.addAccount("owner1", "pass1234!", "Owner", "200");
        server.addDevice("owner1", "Shop", "Seoul", false);
        Robolectric.setupService(FcmMessagingService.class).onNewToken("fresh-token");
        // onNewToken stores the token in AppState right away.
        assertEquals("fresh-token", AppState.getFcmToken());
        Main main = MainTest.login(server, "owner1", "pass1234!");
        // Logging in sends the stored token as the account's only mobile key.
        assertEquals(Collections.singletonList("fresh-token"), server.mobileKeys("owner1"));

        // A refresh while logged in goes out with the next login.
        Robolectric.setupService(FcmMessagingService.class).onNewToken("newer-token");
        // A refresh while logged in sends nothing yet.
        assertEquals(Collections.singletonList("fresh-token"), server.mobileKeys("owner1"));
        // The menu key opens the side menu, then Settings, where logout returns to Login.
        MainTest.key(main, KeyEvent.KEYCODE_MENU);
        MainTest.click(main, R.id.env_setting_menu);
        MainTest.click(main, R.id.logout_btn);
        Login login = AppRunner.awaitNext(5000);
        ((EditText) login.findViewById(R.id.pw_input)).setText("pass1234!");
        login.findViewById(R.id.login_btn).performClick();
        assertTrue(AppRunner.idleUntil(() -> !server.mobileKeys("owner1").isEmpty(), 5000));
        // The newer token replaces the earlier one, leaving it as the only key.
        assertEquals(Collections.singletonList("newer-token"), server.mobileKeys("owner1"));
    }
}
