/*
 * Checks that CaptureFrame moves linearly from its start rect to its target rect over
 * activeTimeout ms. The first animate call's time counts as the start. Once idle, the frame is
 * mapped through the given pan and zoom.
 */
package com.tallazo.security.view.element;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptureFrameTest {
    private static void assertRect(CaptureFrame frame, float left, float top, float right, float bottom) {
        assertEquals(left, frame.getLeft(), 0.01f);
        assertEquals(top, frame.getTop(), 0.01f);
        assertEquals(right, frame.getRight(), 0.01f);
        assertEquals(bottom, frame.getBottom(), 0.01f);
    }

    @Test
    public void animatedForItsFullTimeEndsAtItsTargetRect() {
        CaptureFrame frame = new CaptureFrame();
        frame.startX = 100;
        frame.startY = 100;
        frame.startWidth = 200;
        frame.startHeight = 100;
        frame.targetX = 500;
        frame.targetY = 300;
        frame.targetWidth = 400;
        frame.targetHeight = 200;
        frame.activeTimeout = 300;

        // At its first call the frame shows the start rect, with startX and startY as its centre:
        // 100 ± 200/2 and 100 ± 100/2.
        frame.animate(1000, 0, 0, 1);
        assertRect(frame, 0, 50, 200, 150);
        // At 150 of 300 ms, centre and size are halfway: centre (300, 200), size 300 by 150.
        frame.animate(1150, 0, 0, 1);
        assertRect(frame, 150, 125, 450, 275);
        assertEquals(300, frame.activeTimeout);
        frame.animate(1300, 0, 0, 1);
        assertRect(frame, 300, 200, 700, 400);
        assertEquals(-1, frame.activeTimeout);

        // Idle, it stays at its target, mapped through the viewport's pan and zoom.
        frame.animate(5000, -50, 10, 2);
        assertRect(frame, 550, 410, 1350, 810);
        assertEquals(800, frame.viewWidth, 0.01f);
        assertEquals(1, frame.state);
    }
}
