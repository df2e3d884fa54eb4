/*
 * Checks SlideController on a strip of three 100 px layers inside a 300 px parent. A drag or a
 * slideTo call moves the strip by translationX so that one layer is centred, marks that layer
 * selected and may report its index. Translation is (1 - index) × 100, so index 0 sits at +100,
 * index 1 at 0 and index 2 at -100. Each action is followed by idling the main looper so
 * animations finish before the assertions read translation and selection.
 */
package com.tallazo.security.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SlideControllerTest {
    /**
     * Indices passed to the slide listener, in order.
     */
    private final List<Integer> reported = new ArrayList<>();
    private LinearLayout strip;
    private FrameLayout[] layers;
    private SlideController slider;

    /** A 300 px strip of three 100 px positions, as the vigilance layout has them, shown at release. */
    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        strip = new LinearLayout(activity);
        layers = new FrameLayout[3];
        for (int i = 0; i < 3; i++) {
            layers[i] = new FrameLayout(activity);
            strip.addView(layers[i], new LinearLayout.LayoutParams(100, 50));
        }
        FrameLayout root = new FrameLayout(activity);
        root.addView(strip, new FrameLayout.LayoutParams(300, 50));
        activity.setContentView(root);
        slider = new SlideController(layers[0], layers[1], layers[2]);
        // Each index the controller reports is appended to reported.
        slider.setSlideListener(reported::add);
        strip.setOnTouchListener(slider);
        // Runs the layout pass, so the views have their sizes before the first slide.
        settle();
        // A silent move to the centre position, so setup itself reports nothing.
        slider.slideTo(strip, 1, true);
        settle();
    }

    private void settle() {
        // Advances the main looper's clock by 500 ms, running the posted work and animation frames
        // due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * One gesture at the strip's centre, x = 150: down, a single move by dx, then up at the same
     * place, 20 ms apart.
     */
    private void drag(float dx) {
        long t = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 25, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150 + dx, 25, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 150 + dx, 25, 0));
        settle();
    }

    /**
     * Index of the first selected layer, or -1 when none is selected.
     */
    private int selected() {
        for (int i = 0; i < 3; i++) if (layers[i].isSelected()) return i;
        return -1;
    }

    @Test
    public void aDragSnapsToTheNearestEnabledPositionAndReportsIt() {
        assertEquals(0f, strip.getTranslationX(), 0.5f);
        // Less than half a position: back to release, nothing reported.
        drag(40);
        assertEquals(0f, strip.getTranslationX(), 0.5f);
        assertEquals(1, selected());
        // More than half: the strip centres secure and reports it once.
        drag(60);
        // 60 px to the right passes half of 100 px, landing on index 0 at +100.
        assertEquals(100f, strip.getTranslationX(), 0.5f);
        assertEquals(0, selected());
        assertEquals(List.of(0), reported);
        // A drag stops at the last position, however far it goes.
        drag(-1000);
        assertEquals(-100f, strip.getTranslationX(), 0.5f);
        assertEquals(List.of(0, 2), reported);

        // A disabled position is not taken: the strip slides back.
        layers[1].setEnabled(false);
        // 100 px to the right would land on the disabled index 1, so the strip stays at index 2
        // and nothing more is reported.
        drag(100);
        assertEquals(2, selected());
        assertEquals(-100f, strip.getTranslationX(), 0.5f);
        // Locked or not enabled, a drag does not move it.
        layers[1].setEnabled(true);
        slider.setLocked(true);
        drag(100);
        slider.setLocked(false);
        slider.setSlideEnabled(false);
        drag(100);
        // Neither drag changed the selection or reported anything.
        assertEquals(2, selected());
        assertEquals(List.of(0, 2), reported);
    }

    @Test
    public void slideToReportsUnlessSilent() {
        // true keeps the listener silent, and false reports the new index.
        slider.slideTo(strip, 0, true);
        settle();
        assertEquals(0, selected());
        assertEquals(100f, strip.getTranslationX(), 0.5f);
        assertTrue(reported.isEmpty());
        slider.slideTo(strip, 2, false);
        settle();
        assertEquals(2, selected());
        assertEquals(-100f, strip.getTranslationX(), 0.5f);
        assertEquals(List.of(2), reported);
    }
}
