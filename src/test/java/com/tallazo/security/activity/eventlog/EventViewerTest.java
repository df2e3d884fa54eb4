/*
 * Opens EventViewer with an event bundle made from a Notice, then checks the labels it shows, the
 * result it returns on close, and its handling of a missing event. open builds the launch intent
 * and runs the activity through setup, text reads one label, and event builds a Notice with fixed
 * fields plus a chosen device index and parameter.
 */
package com.tallazo.security.activity.eventlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.tallazo.security.AppRunner;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.device.Notice;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.storage.Database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
public class EventViewerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static EventViewer open(Notice event) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventViewer.class);
        // With no event the extra is left out, the case checked last in the test.
        if (event != null) intent.putExtra("eventData", event.toBundle());
        // setup runs create, start and resume, so the labels are filled before the test reads
        // them.
        return Robolectric.buildActivity(EventViewer.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Notice event(String deviceIdx, String param) {
        Notice event = new Notice();
        event.code = "3000";
        event.title = "Door";
        event.message = "Front door opened";
        event.time = "2026-03-04 05:06:07";
        event.deviceIdx = deviceIdx;
        event.param = param;
        return event;
    }

    @Test
    public void showsTheEventOfItsBundleAndReturnsAResult() throws Exception {
        // The device list must be in AppState before the viewer opens, because the device label
        // comes from the device whose serverIndex matches the event's device index, here 7 for
        // Shop.
        AppRunner.start();
        Database.init(context);
        AppState.loadResources(context);
        DeviceInfo shop = new DeviceInfo();
        shop.serverIndex = "7";
        shop.deviceName = "Shop";
        List<DeviceInfo> devices = new ArrayList<>();
        devices.add(shop);
        AppState.setDevices(devices);

        EventViewer viewer = open(event("7", "Ch 3 front"));
        assertEquals("Door", text(viewer, R.id.event_title_text));
        assertEquals("Front door opened", text(viewer, R.id.event_message_text));
        assertEquals("2026-03-04 05:06:07", text(viewer, R.id.event_time_text));
        assertEquals("Shop", text(viewer, R.id.event_device_text));
        // Without channel parsing the channel is the event's parameter.
        assertEquals("Ch 3 front", text(viewer, R.id.event_channel_text));
        viewer.findViewById(R.id.close_btn).performClick();
        assertTrue(viewer.isFinishing());
        // Closing finishes with RESULT_OK and a result intent, so the caller always gets an
        // answer.
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        assertNotNull(shadowOf(viewer).getResultIntent());

        // A device the account doesn't know is named by its index; the parsed channel as "CH n".
        AppFlags.regexParsing = true;
        viewer = open(event("9", "Ch 3 front"));
        assertEquals("9", text(viewer, R.id.event_device_text));
        assertEquals("CH 3", text(viewer, R.id.event_channel_text));

        // Without an event there is nothing to show: it closes at once, still with a result.
        viewer = open(null);
        // With no event the viewer finishes during creation, so it is already finishing once setup
        // returns.
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
    }
}
