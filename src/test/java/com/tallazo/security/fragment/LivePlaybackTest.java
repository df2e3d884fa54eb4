/*
 * Drives the live page through recorded playback end to end under Robolectric. LiveSteps starts
 * the app, logs in and reaches the page, and Dra2JniLib seeds recordings for the registered
 * recorder "p2p-shop". The first test picks a date in the calendar dialog and checks that the
 * day's spans reach the timeline. It then changes the rate with the speed bar, seeks by touching
 * the timeline, keeps one channel full screen through the index reload and returns to live. The
 * second test opens playback from an event row on the start page. Both read the playback position
 * from the page's private state by reflection.
 */
package com.tallazo.security.fragment;

import static com.tallazo.security.fragment.LiveSteps.click;
import static com.tallazo.security.fragment.LiveSteps.field;
import static com.tallazo.security.fragment.LiveSteps.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tallazo.security.AppRunner;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.download.Dra2JniLib;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.view.TimelineView;
import com.tallazo.security.view.layout.SingleLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Locale;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
public class LivePlaybackTest {
    /**
     * Searches the view tree depth first and returns the first TextView whose text equals the
     * given string. It returns null when no view matches.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Seconds of the day that playback has reached (the page keeps it from the frames). */
    private static int position(LiveViewFragment page) throws Exception {
        // Entries 3, 4 and 5 of the page's selectedChannels array are read as hour, minute and
        // second. For example, 1, 10 and 0 give 3600 + 600 + 0 = 4200.
        int[] time = field(page, "selectedChannels");
        return time[3] * 3600 + time[4] * 60 + time[5];
    }

    @Test
    public void playbackByDateFromTheCalendarWithTimelineSpeedSeekAndBackToLive() throws Exception {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from zero, so 1 is added before the month is passed to
        // addRecording with the year and day.
        int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH) + 1, day = now.get(Calendar.DAY_OF_MONTH);
        LiveSteps.start("200");
        LiveViewFragment page = LiveSteps.openLive();
        // Today channel 0 recorded all day and channel 1 had an event from 01:00 to 01:30.
        Dra2JniLib.addRecording("p2p-shop", year, month, day, 0, 0, 86400, false);
        Dra2JniLib.addRecording("p2p-shop", year, month, day, 1, 3600, 5400, true);
        DeviceInfo device = AppState.getSelectedDevice();

        click(R.id.calendar_btn);
        Dialog picker = ShadowDialog.getLatestDialog();
        View root = picker.getWindow().getDecorView();
        String ok = RuntimeEnvironment.getApplication().getString(R.string.ok);
        TextView today = find(root, String.valueOf(day));
        // The picker marks today in bold, which also proves the search found the right day cell.
        assertEquals(Typeface.BOLD, today.getTypeface().getStyle());
        // Picks day 1, or day 2 when today is the 1st, so the chosen day is never today and has no
        // recording.
        find(root, String.valueOf(day == 1 ? 2 : 1)).performClick();
        find(root, ok).performClick();
        AppRunner.idle(100);
        // A day without recordings only shows the no_record_data toast, and the dialog stays open
        // for another pick.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_record_data), ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isShowing());
        today.performClick();
        find(root, ok).performClick();
        assertFalse(picker.isShowing());

        // The day's spans reach the timeline and playback runs from the time the picker kept.
        int opened = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
        assertTrue(AppRunner.idleUntil(() -> device.playbackActive && device.reiLoaded, 10000));
        TimelineView timeline = view(R.id.timeline_view);
        assertTrue(AppRunner.idleUntil(() -> {
            try {
                // The reflective read is wrapped because the lambda cannot throw a checked
                // exception, and a failed read counts as "not yet". Index 1 is channel 1, the
                // channel with the event.
                return ((long[][]) field(timeline, "eventData"))[1] != null;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        long[][] records = field(timeline, "recordData"), events = field(timeline, "eventData");
        // Channel 0's all-day span arrives on the timeline as 48 values.
        assertEquals(48, records[0].length);
        // The timeline holds milliseconds, so the event seconds 3600 to 5400 become 3600000 to
        // 5400000.
        assertArrayEquals(new long[] {3600000, 5400000}, events[1]);
        // The position comes from frames, so the test waits for a frame on channel 0 before
        // reading it.
        assertTrue(AppRunner.idleUntil(() -> LiveSteps.render().getChannel(0).streamWidth > 0, 5000));
        int at = position(page);
        assertTrue(at + " from " + opened, at >= opened && at < opened + 30);

        // The speed bar sets the rate: 32x, then paused.
        SeekBar speed = view(R.id.playrate_slider);
        // Progress 16 is the 32x rate. At 32x, 30 s of video passes in about a second, well inside
        // the 3 s wait.
        speed.setProgress(16);
        assertTrue(AppRunner.idleUntil(() -> {
            try {
                return position(page) - at >= 30;
            } catch (Exception e) {
                return false;
            }
        }, 3000));
        // Progress 8 pauses playback, and the page shows its pause mark in toast_text.
        speed.setProgress(8);
        assertEquals("\u275a\u275a", ((TextView) view(R.id.toast_text)).getText().toString());
        // Real-time waits are used because frames arrive on the wall clock, and idle alone would
        // move the app clock on to its timers. After 600 ms to settle, another second must leave
        // the position unchanged.
        LiveSteps.waitReal(600);
        int paused = position(page);
        LiveSteps.waitReal(1000);
        assertEquals(paused, position(page));

        // Seeking on the timeline plays from 01:10, where channel 1 recorded too.
        float x = timeline.getWidth() * 4200f / 86400f;
        // A width of zero would give x = 0, so this proves the timeline was laid out.
        assertTrue(x > 0);
        LiveSteps.touch(timeline, MotionEvent.ACTION_DOWN, x, 10);
        LiveSteps.touch(timeline, MotionEvent.ACTION_UP, x, 10);
        // The seek moves the speed bar to progress 11.
        assertEquals(11, speed.getProgress());
        // Clearing channel 1's width means the next wait only passes on a frame channel 1 sent
        // after the seek.
        LiveSteps.render().getChannel(1).streamWidth = 0;
        assertTrue(AppRunner.idleUntil(() -> LiveSteps.render().getChannel(1).streamWidth > 0, 5000));
        // The position must be within a minute of 01:10, so the seek target was 4200.
        assertTrue(Math.abs(position(page) - 4200) < 60);

        // Full screen on channel 1 stays through the page's 10 s reload of the recording index.
        LiveSteps.draw(800, 600);
        LiveSteps.doubleTap(LiveSteps.render().getChannel(1));
        // 11 s of app time passes the page's 10 s reload.
        AppRunner.idle(11000);
        assertTrue(LiveSteps.render().getRenderModule() instanceof SingleLayout);
        assertEquals(1, LiveSteps.render().getHighResChannel());

        // "Live" goes back to the live streams.
        click(R.id.live_btn);
        // Going back to live clears the playback time state to null.
        assertNull(field(page, "selectedChannels"));
        assertTrue(AppRunner.idleUntil(() -> device.liveActive && !device.playbackActive, 5000));
    }

    @Test
    public void anEventNamingADeviceAndATimeOpensPlaybackAtThatTime() throws Exception {
        Calendar now = Calendar.getInstance();
        // Locale.US keeps the digits ASCII in the yyyy-MM-dd date. The event time, date plus "
        // 01:10:00", is 4200 s into today.
        String date = String.format(Locale.US, "%04d-%02d-%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        AppFlags.proxyEnabled = true;
        // The account holds codes "200" and "300".
        LiveSteps.start("200", "300");
        // The test server stores an event for the Shop device on the camera "CH2", at 01:10 today.
        LiveSteps.server.addEvent(LiveSteps.deviceIx, "2000", "CH2", "Motion", "Motion on CH2", date + " 01:10:00");
        // Start page index 2 is the page whose listview the test expects to show the one event.
        SettingsPrefs.getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("startMenuIndex", 2).commit();
        LiveSteps.login();
        // Channel 1's 01:00 to 01:30 span covers the event time, so playback has frames at 01:10.
        Dra2JniLib.addRecording("p2p-shop", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), 1, 3600, 5400, true);

        ListView events = view(R.id.listview);
        assertTrue(AppRunner.idleUntil(() -> events.getAdapter() != null && events.getAdapter().getCount() == 1, 10000));
        // Taps the only event row.
        events.performItemClick(null, 0, events.getItemIdAtPosition(0));
        AppRunner.idle(300);
        LiveViewFragment page = (LiveViewFragment) LiveSteps.main.getSupportFragmentManager().findFragmentById(R.id.main_contents_layer);
        // The one-element array lets the wait lambda store the selected device it finds.
        DeviceInfo[] device = new DeviceInfo[1];
        assertTrue(AppRunner.idleUntil(() -> (device[0] = AppState.getSelectedDevice()) != null && device[0].playbackActive
                && LiveSteps.render().getChannel(1).streamWidth > 0, 15000));
        // The device opened is the one named by the event.
        assertEquals(LiveSteps.deviceIx, device[0].serverIndex);
        int at = position(page);
        // Playback starts at 4200 s, with under 30 s of frames played by the time of the check.
        assertTrue("at " + at, at >= 4200 && at < 4230);
        // Live streaming is off while the event plays back.
        assertFalse(device[0].liveActive);
    }
}
