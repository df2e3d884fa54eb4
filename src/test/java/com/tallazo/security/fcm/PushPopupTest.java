/*
 * Runs the two popups that show incoming push data on older systems and checks what they show and
 * how they close. The PushPopup activity is checked through the AlertDialog it opens, and
 * PushPopupService through the view it adds to the window manager. Each test runs the same path
 * twice. First it builds a "pushData" bundle with payload(), checks the title and body, and
 * advances the clock with AppRunner.idle until the popup closes and leaves one notification. Then
 * a second popup's view button starts Intro with the data, and the test confirms that no further
 * notification appears.
 */
package com.tallazo.security.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tallazo.security.AppRunner;
import com.tallazo.security.activity.Intro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import kr.co.hcncctv.surveillance.R;

/**
 * The popups FcmMessagingService shows on older systems (PushPopup below API 26 with the screen off,
 * PushPopupService below API 21), started with the intents the service sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PushPopupTest {
    /**
     * Builds the string extras a push carries. The event_param value "1" returns under the key
     * "param" in the tapped notification's intent, and notice_flag is added only by the test that
     * needs it.
     */
    private static Bundle payload(String title) {
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("body", "Motion on camera 1");
        data.putString("event_code", "1000");
        data.putString("device_name", "7");
        data.putString("event_param", "1");
        return data;
    }

    /**
     * The shadow of this manager lists every notification posted so far, so counts taken from it
     * are cumulative across each test.
     */
    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void popupClosesIntoSilentNotificationOrViewOpensApp() throws Exception {
        AppRunner.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PushPopup.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("pushData", payload("Motion"));
        // setup() runs the activity through to resumed, so the dialog already exists when the next
        // line reads the latest one.
        ActivityController<PushPopup> popup = Robolectric.buildActivity(PushPopup.class, intent).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Motion", shadowOf(dialog).getTitle().toString());
        assertEquals("Motion on camera 1", shadowOf(dialog).getMessage().toString());
        // After 4500 ms the popup is still open and by 5200 ms it is finishing, so its auto-close
        // delay must fall inside that window for these asserts to hold.
        AppRunner.idle(4500);
        assertFalse(popup.get().isFinishing());
        AppRunner.idle(700);
        assertTrue(popup.get().isFinishing());
        // Closing on its own posts exactly one notification that carries the push title.
        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Motion", shown.get(0).extras.getString(Notification.EXTRA_TITLE));

        // getSavedIntent unwraps the PendingIntent the notification fires when tapped.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals("1", tap.getBundleExtra("pushData").getString("param"));

        // A notice: "view" with no activity running starts the app with it, and the popup closes for good.
        Bundle notice = payload("Door");
        notice.putString("notice_flag", "1");
        // putExtra replaces "pushData" on the same Intent object, so the first popup's intent now
        // carries the notice too; that popup is already finishing by this point.
        ActivityController<PushPopup> second = Robolectric.buildActivity(PushPopup.class, intent.putExtra("pushData", notice)).setup();
        // The positive button is the "view" action.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.idle(100);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intro.class.getName(), opened.getComponent().getClassName());
        assertEquals("Door", opened.getBundleExtra("pushData").getString("title"));
        assertTrue(opened.getBundleExtra("pushData").getBoolean("noticeFlag"));
        assertTrue(second.get().isFinishing());
        // 6000 ms is well past the auto-close window. A count still at 1 shows that viewing posts
        // no notification and that the closed popup posts none later.
        AppRunner.idle(6000);
        assertEquals(1, shadowOf(notifications()).size());
    }

    @Test
    public void overlayClosesIntoSilentNotificationOrViewOpensApp() throws Exception {
        AppRunner.start();
        Application app = RuntimeEnvironment.getApplication();
        // An implicit action limited to this package. The next line checks that the manifest
        // resolves it to PushPopupService.
        Intent intent = new Intent("net.sgsafety.security.PushService").setPackage(app.getPackageName())
                .putExtra("pushData", payload("Motion"));
        assertEquals(PushPopupService.class.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
        // The arguments are start flags 0 and start id 1; the second service below uses id 2.
        ServiceController<PushPopupService> service = Robolectric.buildService(PushPopupService.class, intent).create().startCommand(0, 1);
        assertEquals(1, windows.getViews().size());
        View popup = windows.getViews().get(0);
        assertEquals("Motion", ((TextView) popup.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Motion on camera 1", ((TextView) popup.findViewById(R.id.message_text)).getText().toString());
        // By 3200 ms the overlay is removed, the service has stopped itself and one notification
        // exists, so the overlay's timeout is at most that long.
        AppRunner.idle(3200);
        assertTrue(windows.getViews().isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(1, shadowOf(notifications()).size());

        ServiceController<PushPopupService> second = Robolectric.buildService(PushPopupService.class, intent.putExtra("pushData", payload("Door"))).create().startCommand(0, 2);
        // The first overlay is already gone, so index 0 is the new one. Its show button starts
        // Intro with no idle in between.
        windows.getViews().get(0).findViewById(R.id.show_btn).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intro.class.getName(), opened.getComponent().getClassName());
        assertEquals("Door", opened.getBundleExtra("pushData").getString("title"));
        assertTrue(windows.getViews().isEmpty());
        assertTrue(shadowOf(second.get()).isStoppedBySelf());
        // Waiting past the earlier timeout shows that a viewed overlay leaves no notification
        // behind.
        AppRunner.idle(3500);
        assertEquals(1, shadowOf(notifications()).size());
    }
}
