/*
 * Checks where a tapped push notification leads, from a cold start and with Main already running.
 * tapNewest sends the content intent of the last posted notification, and start builds NotiStarter
 * from that intent and returns what it launched. One test walks the whole sequence: an event push
 * into Intro and login, a notice and an event while Main runs, an event while another screen sits
 * on Main, and a push carrying a link. Main and its controller are shared through MainTest's
 * static members, so each step relies on the state the earlier one left.
 */
package com.tallazo.security;

import static com.tallazo.security.activity.MainTest.content;
import static com.tallazo.security.fcm.FcmMessagingServiceTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.tallazo.security.activity.Intro;
import com.tallazo.security.activity.Main;
import com.tallazo.security.activity.MainTest;
import com.tallazo.security.activity.setting.NoticeList;
import com.tallazo.security.activity.setting.PushSetting;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.fragment.EventLogFragment;
import com.tallazo.security.fragment.SettingFragment;
import com.tallazo.security.server.ApiServer;
import com.tallazo.security.storage.AppFlags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import kr.co.hcncctv.surveillance.R;

/**
 * Fixes a phone-sized screen of 411 x 891 dp for the layouts Main inflates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class NotiStarterTest {
    /** Taps the newest notification as the system does; returns the intent it sent. */
    private static Intent tapNewest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // The last notification in the list is taken as the newest; with no notification posted,
        // get(-1) throws.
        shown.get(shown.size() - 1).contentIntent.send();
        // getNextStartedActivity removes the intent from the queue, so a later call sees only what
        // starts after this.
        return shadowOf(app).getNextStartedActivity();
    }

    /** NotiStarter started by a tap; returns the activity it started, if any. */
    private static Intent start(Intent tap) {
        Application app = RuntimeEnvironment.getApplication();
        // NotiStarter only forwards the tap: it must already be finishing right after setup.
        assertTrue(Robolectric.buildActivity(NotiStarter.class, tap).setup().get().isFinishing());
        AppRunner.idle(500);
        // After the tap is handled, no notification may be left in the shade.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        // Null when NotiStarter started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tapOpensTheAppAtTheEventOrNotice() throws Exception {
        AppFlags.proxyEnabled = true;
        ApiServer server = AppRunner.start();
        server.addAccount("owner1", "pass1234!", "Owner", "200", "300", "310", "401");
        // The returned key is used both as the push's device_name and as the deviceIdx Main's
        // event log must receive.
        String shop = server.addDevice("owner1", "Shop", "Seoul", false);
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the consent is stored before the pushes arrive.
        SettingsPrefs.getPreferences(app).edit().putBoolean("allowFcm", true).commit();

        // No activity runs: the tap starts Intro with the push, and after login Main shows the event log.
        push("title", "Motion", "body", "Motion on camera 1", "event_code", "1000", "device_name", shop,
                "event_time", "2026-01-02 03:04:05", "event_param", "1");
        // Two event pushes are posted; tapNewest picks the second, which has no event_time, and
        // its event_code 1000 must reach Intro as the pushData bundle's code.
        push("title", "Motion", "body", "Motion on camera 2", "event_code", "1000", "device_name", shop);
        Intent intro = start(tapNewest());
        assertEquals(Intro.class.getName(), intro.getComponent().getClassName());
        assertEquals("1000", intro.getBundleExtra("pushData").getString("code"));
        // Logs in through the Intro intent that carries the push, so Main opens on the event log.
        Main main = MainTest.login(intro, "owner1", "pass1234!");
        AppRunner.idle(500);
        assertTrue(content(main) instanceof EventLogFragment);
        assertEquals(shop, content(main).getArguments().getString("deviceIdx"));

        // With Main running, a notice opens the notice list and an event the event log.
        push("title", "Notice", "body", "Service check tonight", "notice_flag", "1");
        // A push with notice_flag starts NoticeList, while Main itself switches to the settings
        // tab.
        assertEquals(NoticeList.class.getName(), start(tapNewest()).getComponent().getClassName());
        assertTrue(content(main) instanceof SettingFragment);

        // Another screen on top of Main closes, and Main shows the event.
        MainTest.controller.pause().resume();
        MainTest.click(main, R.id.push_setting_btn);
        // Builds the PushSetting activity Main started from the button click, which now sits on
        // top of Main.
        ActivityController<PushSetting> setting = MainTest.next(MainTest.controller, PushSetting.class);
        push("title", "Motion", "body", "Motion on camera 1", "event_code", "1000", "device_name", shop);
        start(tapNewest());
        // The tap must finish the screen over Main instead of stacking a new one.
        assertTrue(setting.get().isFinishing());
        // Mimics the system order for a finished top activity: pause it, resume Main, then stop
        // and destroy it.
        setting.pause();
        MainTest.controller.resume();
        setting.stop().destroy();
        AppRunner.idle(500);
        assertTrue(content(main) instanceof EventLogFragment);

        // A push with a scheme opens that link.
        push("title", "Camera", "body", "Open the camera", "scheme", "surveillance://open?id=admin&ip=10.0.0.5&port=9000");
        // A push with a scheme is not sent through NotiStarter: the tap starts a view intent whose
        // data is the link itself.
        Intent link = tapNewest();
        assertEquals("surveillance://open?id=admin&ip=10.0.0.5&port=9000", link.getDataString());
        ResolveInfo target = app.getPackageManager().resolveActivity(link, 0);
        // The manifest must route that link to Intro.
        assertEquals(Intro.class.getName(), target.activityInfo.name);
    }
}
