/*
 * Robolectric tests of TimelineView. Each test lays the view out at 2400 by 200 px and passes
 * MotionEvents straight to onTouchEvent, or draws the view into a native-graphics Bitmap. The
 * listener logs its callbacks as strings in one list, so one assertion checks the whole order of
 * touching, scrub and select reports. Pixel colours are sampled to check the drawn rows.
 */
package com.tallazo.security.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimelineViewTest {
    /**
     * Filled in call order by the listener from timeline(), and cleared between the gestures of
     * one test.
     */
    private final List<String> reports = new ArrayList<>();

    private TimelineView timeline() {
        TimelineView view = new TimelineView(RuntimeEnvironment.getApplication(), null);
        // 2400 px for the day: 36 s per pixel.
        view.layout(0, 0, 2400, 200);
        view.setOnTimelineListener(new TimelineView.TimelineListener() {
            @Override
            public void onScrubbed(int secondsOfDay) {
                reports.add("scrub " + secondsOfDay);
            }

            @Override
            public void onTimeSelected(int secondsOfDay) {
                reports.add("select " + secondsOfDay);
            }

            @Override
            public void onInteractionChanged(boolean touching) {
                reports.add("touching " + touching);
            }
        });
        return view;
    }

    /**
     * Down time and event time are both now and y is fixed at 50, so only the action and x vary.
     */
    private static void touch(TimelineView view, int action, float x) {
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, action, x, 50, 0));
    }

    @Test
    public void reportsTheTimeUnderAScrubAndChoosesItOnRelease() {
        TimelineView view = timeline();
        // At 36 s per pixel, x 600 gives 21600 s and the move to x 1200 gives 43200 s, the two
        // scrub reports.
        touch(view, MotionEvent.ACTION_DOWN, 600);
        touch(view, MotionEvent.ACTION_MOVE, 1200);
        // The play position does not follow frames while the finger is down.
        view.syncTime(3, 0, 0);
        // Release at x 1230 selects 1230 × 36 = 44280 s, which is 12 h 18 min. The later move to x
        // 2500 adds nothing to the list.
        touch(view, MotionEvent.ACTION_UP, 1230);
        touch(view, MotionEvent.ACTION_MOVE, 2500);
        assertEquals(List.of("touching true", "scrub 21600", "scrub 43200", "select 44280", "touching false"), reports);
        int[] fields = new int[6];
        view.fillTimeParts(fields);
        assertArrayEquals(new int[] {0, 0, 0, 12, 18, 0}, fields);

        // Past the right edge the time stays within the day; a cancel chooses nothing.
        reports.clear();
        // 2600 × 36 = 93600 s is past the day, so the scrub report is clamped to 86399.
        touch(view, MotionEvent.ACTION_DOWN, 2600);
        touch(view, MotionEvent.ACTION_CANCEL, 2600);
        assertEquals(List.of("touching true", "scrub 86399", "touching false"), reports);
    }

    @Test
    public void drawsTheSpansGivenPerChannelRow() {
        TimelineView view = timeline();
        view.setChannelCount(2);
        view.setRecordData(0, new long[] {3600000, 7200000});
        view.setEventData(1, new long[] {18000000, 18060000});
        // No row for a channel past the count.
        view.setRecordData(2, new long[] {0, 86400000});
        Bitmap bitmap = Bitmap.createBitmap(2400, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Rows start under the 14 px hour band: channel 0 at y 60, channel 1 at y 150.
        assertEquals(0xff3c9be6, bitmap.getPixel(150, 60));
        assertEquals(0xff333333, bitmap.getPixel(250, 60));
        assertEquals(0xff333333, bitmap.getPixel(150, 150));
        // The event span of 18000000 to 18060000 ms covers x 500 to about 501.7, so x 500 takes
        // the event colour and x 510 the background.
        assertEquals(0xffe64a3c, bitmap.getPixel(500, 150));
        assertEquals(0xff333333, bitmap.getPixel(510, 150));
    }
}
