/*
 * Draws pan/tilt/zoom feedback over a camera frame. It shows an animated arrow at the frame edge
 * for the current direction, four corner arrows while zoom-scrolling, and in portrait an on-screen
 * joystick knob. Callers pass drag offsets to updateDirection or scrollDirection, which set the
 * direction code, and raw touches to onTouchEvent, which tracks the press origin and clears the
 * direction on release. init must run before draw to build the rotated arrow bitmaps and the Quad,
 * and setRenderView must supply the RenderView every draw helper uses. Each draw call advances the
 * shared scrollOffset animation by one step.
 */
package com.tallazo.security.view.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.tallazo.security.math.Vector2;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.view.RenderView;
import com.tallazo.security.view.element.CaptureFrame;
import com.tallazo.security.view.element.Quad;

import kr.co.hcncctv.surveillance.R;

public class PtzJoystick {
    // Direction codes: bit flags for up/down/left/right, plus the two zoom scroll states
    private static final class PtzDirection {
        static final int NONE = 0;
        static final int UP = 1;
        static final int DOWN = 2;
        static final int LEFT = 4;
        /**
         * Diagonals are the OR of one vertical and one horizontal bit, which is how
         * updateDirection builds them.
         */
        static final int UP_LEFT = 5;
        static final int DOWN_LEFT = 6;
        static final int RIGHT = 8;
        static final int UP_RIGHT = 9;
        static final int DOWN_RIGHT = 10;
        static final int SCROLL_UP = 16;
        static final int SCROLL_DOWN = 32;
    }

    /**
     * Pixel sizes fixed when the class loads; deadZone is both the direction and scroll threshold
     * and the unit that sizes the handle.
     */
    private static final int maxOffset = (int) DisplayHelper.dpToPx(32); // 32dp
    private static final int scrollStep = (int) DisplayHelper.dpToPx(1); // 1dp
    private static final int deadZone = (int) DisplayHelper.dpToPx(30);

    /**
     * Truncated to whole pixels before being stored as a float.
     */
    private float arrowSize = (int) DisplayHelper.dpToPx(32); // 32dp->px
    private Bitmap arrowUp;
    private Bitmap arrowDown;
    private Bitmap arrowLeft;
    private Bitmap arrowRight;
    private Bitmap arrowUpLeft;
    private Bitmap arrowDownLeft;
    private Bitmap arrowUpRight;
    private Bitmap arrowDownRight;

    private Bitmap handleBg;
    private Bitmap handle;

    private Quad renderState;

    /**
     * Animation offset along each arrow's direction, stepping by scrollStep per draw within
     * -maxOffset..0, with at most one step past either end before it wraps.
     */
    private float scrollOffset = 0;

    /**
     * Where the single-finger press began; drawHandle moves the knob by the current touch minus
     * this point.
     */
    private float downX = 0;
    private float downY = 0;
    private float touchX = 0;
    private float touchY = 0;

    /**
     * Holds a PtzDirection code; written by updateDirection, scrollDirection, onTouchEvent and
     * reset.
     */
    public int direction = PtzDirection.NONE;
    private boolean pressed = false;

    /**
     * Scratch vectors filled by positionArrow and read by drawArrow.
     */
    private Vector2 arrowPos = new Vector2();
    private Vector2 arrowDir = new Vector2();

    private RenderView renderView = null;

    /**
     * Returns before touching arrowDir when the bitmap is null, which is how NONE draws nothing.
     */
    private void drawArrow(final Bitmap bitmap) {
        if (bitmap == null) return;
        // shift the arrow along its direction by the animated offset
        arrowDir.scale(scrollOffset);
        // scale changes arrowDir in place, so positionArrow must refill it before every drawArrow
        // call, as each caller does. While scrollOffset is at or below zero, the arrow sits up to
        // maxOffset back from its edge position.
        arrowPos.add(arrowDir);
        renderView.drawBitmapAt(bitmap, renderState, arrowPos.x, arrowPos.y, arrowSize, arrowSize);
    }

    /**
     * The background is a square of side 2·sz, centred horizontally in the viewport, with its
     * centre 2.2 dead zones below the frame bottom.
     */
    private void drawHandle(final CaptureFrame frame, final float viewportWidth, final float viewportHeight, boolean scrollDetected) {
        final float sz = deadZone * 1.5f;
        final float sx = 0.5f * viewportWidth;
        final float sy = frame.getBottom() + (float) deadZone * 2.2f;
        final float hx = sx - sz;
        final float hy = sy - sz;

        final float oy = 0.5f * arrowSize;
        float ox = touchX - downX;
        float oz = touchY - downY;
        // Example with deadZone 30 and arrowSize 32: sz is 45 and oy 16, so the knob centre moves
        // at most 29 px, and a drag of (60, 0) becomes (29, 0).
        float on = (float) Math.sqrt(ox * ox + oz * oz);
        // keep the knob inside the handle background
        if (on > sz - oy) {
            ox = ox / on * (sz - oy);
            oz = oz / on * (sz - oy);
        }

        // Subtracting half the knob size turns a centre offset into a top-left offset, matching
        // how the background is placed at sx - sz.
        ox -= oy;
        oz -= oy;

        renderView.drawBitmapAt(handleBg, renderState, hx, hy, 2.0f * sz, 2.0f * sz);

        // With no press, or while the caller reports a scroll, the knob rests at the centre.
        if (!pressed || scrollDetected) {
            renderView.drawBitmapAt(handle, renderState, sx - oy, sy - oy, arrowSize, arrowSize);
        } else {
            renderView.drawBitmapAt(handle, renderState, sx + ox, sy + oz, arrowSize, arrowSize);
        }
    }

    /**
     * NONE has no case here or in positionArrow, so bitmap stays null and nothing is drawn.
     */
    private void drawDirectionArrow(final CaptureFrame frame) {
        positionArrow(frame, direction);

        Bitmap bitmap = null;
        switch (direction) {
            case PtzDirection.UP:    bitmap = arrowUp;        break;
            case PtzDirection.DOWN:  bitmap = arrowDown;      break;
            case PtzDirection.LEFT:  bitmap = arrowLeft;      break;
            case PtzDirection.RIGHT: bitmap = arrowRight;     break;
            case PtzDirection.UP_LEFT:    bitmap = arrowUpLeft;    break;
            case PtzDirection.UP_RIGHT:   bitmap = arrowUpRight;   break;
            case PtzDirection.DOWN_LEFT:  bitmap = arrowDownLeft;  break;
            case PtzDirection.DOWN_RIGHT: bitmap = arrowDownRight; break;
        }
        drawArrow(bitmap);
    }

    private void drawScrollArrows(final CaptureFrame frame) {
        int dir = direction;

        // corner arrows point outwards when scrolling up, inwards otherwise
        positionArrow(frame, PtzDirection.UP_LEFT);
        // Both branches share the first corner position. For SCROLL_DOWN each corner gets the
        // opposite corner's bitmap while arrowDir still points outwards, and because draw lowers
        // the offset in that mode, those arrows drift inward.
        if(dir == PtzDirection.SCROLL_UP) {
            drawArrow(arrowUpLeft);
            positionArrow(frame, PtzDirection.UP_RIGHT);
            drawArrow(arrowUpRight);
            positionArrow(frame, PtzDirection.DOWN_LEFT);
            drawArrow(arrowDownLeft);
            positionArrow(frame, PtzDirection.DOWN_RIGHT);
            drawArrow(arrowDownRight);
        } else {
            drawArrow(arrowDownRight);
            positionArrow(frame, PtzDirection.UP_RIGHT);
            drawArrow(arrowDownLeft);
            positionArrow(frame, PtzDirection.DOWN_LEFT);
            drawArrow(arrowUpRight);
            positionArrow(frame, PtzDirection.DOWN_RIGHT);
            drawArrow(arrowUpLeft);
        }
    }

    /**
     * Sets arrowPos to the top-left of an arrowSize square on the frame. Edge arrows are centred
     * on their side, and corner arrows are inset by 15% of the width and 10% of the height.
     * arrowDir points outward, and diagonals are normalized. The parameter shadows the direction
     * field, which is left unchanged.
     */
    private void positionArrow(final CaptureFrame frame, int direction) {
        switch (direction) {
            case PtzDirection.UP:
                arrowPos.x = frame.getLeft() + (frame.getWidth() - arrowSize) * 0.5f;
                arrowPos.y = frame.getTop();
                arrowDir.x = 0;
                arrowDir.y = -1.0f;
                break;
            case PtzDirection.DOWN:
                arrowPos.x = frame.getLeft() + (frame.getWidth() - arrowSize) * 0.5f;
                arrowPos.y = frame.getBottom() - arrowSize;
                arrowDir.x = 0;
                arrowDir.y = 1.0f;
                break;
            case PtzDirection.LEFT:
                arrowPos.x = frame.getLeft();
                arrowPos.y = frame.getTop() + (frame.getHeight() - arrowSize) * 0.5f;
                arrowDir.x = -1.0f;
                arrowDir.y = 0.0f;
                break;
            case PtzDirection.RIGHT:
                arrowPos.x = frame.getRight() - arrowSize;
                arrowPos.y = frame.getTop() + (frame.getHeight() - arrowSize) * 0.5f;
                arrowDir.x = 1.0f;
                arrowDir.y = 0.0f;
                break;
            case PtzDirection.UP_LEFT:
                arrowPos.x = frame.getLeft() + frame.getWidth() * 0.15f;
                arrowPos.y = frame.getTop() + frame.getHeight() * 0.1f;
                arrowDir.x = -1.0f;
                arrowDir.y = -1.0f;
                arrowDir.normalize();
                break;
            case PtzDirection.DOWN_LEFT:
                arrowPos.x = frame.getLeft() + frame.getWidth() * 0.15f;
                arrowPos.y = frame.getBottom() - arrowSize - frame.getHeight() * 0.1f;
                arrowDir.x = -1.0f;
                arrowDir.y = 1.0f;
                arrowDir.normalize();
                break;
            case PtzDirection.UP_RIGHT:
                arrowPos.x = frame.getRight() - arrowSize - frame.getWidth() * 0.15f;
                arrowPos.y = frame.getTop() + frame.getHeight() * 0.1f;
                arrowDir.x = 1.0f;
                arrowDir.y = -1.0f;
                arrowDir.normalize();
                break;
            case PtzDirection.DOWN_RIGHT:
                arrowPos.x = frame.getRight() - arrowSize - frame.getWidth() * 0.15f;
                arrowPos.y = frame.getBottom() - arrowSize - frame.getHeight() * 0.1f;
                arrowDir.x = 1.0f;
                arrowDir.y = 1.0f;
                arrowDir.normalize();
                break;
        }
    }

    public void draw(final CaptureFrame frame, final float viewportWidth, final float viewportHeight, boolean scrollDetected) {
        if(frame == null) {
            return;
        }

        // SCROLL_DOWN steps the offset from 0 down and wraps to 0 once below -maxOffset; every
        // other code steps it up and wraps to -maxOffset once above 0. With 32 px and 1 px steps,
        // one cycle takes 33 draws.
        if(direction == PtzDirection.SCROLL_DOWN) {
            scrollOffset -= scrollStep;
            if(scrollOffset < -maxOffset) {
                scrollOffset = 0;
            }
        } else {
            scrollOffset += scrollStep;
            if(scrollOffset > 0) {
                scrollOffset = -maxOffset;
            }
        }

        if(direction == PtzDirection.SCROLL_UP || direction == PtzDirection.SCROLL_DOWN) {
            drawScrollArrows(frame);
        } else {
            drawDirectionArrow(frame);
        }

        // The joystick handle is drawn only when the viewport is taller than it is wide.
        if(viewportWidth < viewportHeight) {
            drawHandle(frame, viewportWidth, viewportHeight, scrollDetected);
        }
    }

    /**
     * Draws the ptz_arrow resource unscaled at the origin of eight transparent 128×128 bitmaps,
     * rotating each canvas about its centre (64, 64). Up is unrotated, and each next direction
     * turns another 45° clockwise: up-right, right, down-right, down, down-left, left, up-left.
     */
    public void init(Context context) {
        final Bitmap temp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ptz_arrow);

        arrowUp        = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        arrowDown      = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        arrowLeft      = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        arrowRight     = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);

        arrowUpLeft    = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        arrowDownLeft  = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        arrowUpRight   = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        arrowDownRight = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);

        arrowUp.eraseColor(0);
        new Canvas(arrowUp).drawBitmap(temp, 0, 0, null);
        arrowDown.eraseColor(0);
        final Canvas cd = new Canvas(arrowDown);
        cd.rotate(180.0f, 64.0f, 64.0f);
        cd.drawBitmap(temp, 0, 0, null);

        arrowLeft.eraseColor(0);
        final Canvas cl = new Canvas(arrowLeft);
        cl.rotate(270.0f, 64.0f, 64.0f);
        cl.drawBitmap(temp, 0, 0, null);
        arrowRight.eraseColor(0);
        final Canvas cr = new Canvas(arrowRight);
        cr.rotate(90.0f, 64.0f, 64.0f);
        cr.drawBitmap(temp, 0, 0, null);

        arrowUpLeft.eraseColor(0);
        final Canvas cul = new Canvas(arrowUpLeft);
        cul.rotate(315.0f, 64.0f, 64.0f);
        cul.drawBitmap(temp, 0, 0, null);
        arrowUpRight.eraseColor(0);
        final Canvas cur = new Canvas(arrowUpRight);
        cur.rotate(45.0f, 64.0f, 64.0f);
        cur.drawBitmap(temp, 0, 0, null);
        arrowDownRight.eraseColor(0);
        final Canvas cdr = new Canvas(arrowDownRight);
        cdr.rotate(135.0f, 64.0f, 64.0f);
        cdr.drawBitmap(temp, 0, 0, null);
        arrowDownLeft.eraseColor(0);
        final Canvas cdl = new Canvas(arrowDownLeft);
        cdl.rotate(225.0f, 64.0f, 64.0f);
        cdl.drawBitmap(temp, 0, 0, null);

        handleBg = BitmapFactory.decodeResource(context.getResources(), R.drawable.ptz_handle_bg);
        handle   = BitmapFactory.decodeResource(context.getResources(), R.drawable.ptz_handle);

        renderState = new Quad();
        renderState.init();
    }

    /**
     * Clears direction and press, leaving scrollOffset and the press origin as they were.
     */
    public void reset() {
        direction = PtzDirection.NONE;
        pressed = false;
    }

    public void setRenderView(RenderView renderView) {
        this.renderView = renderView;
    }

    /**
     * Sets direction from a drag offset and returns a speed. Example at density 1 with deadZone
     * 30: (100, 20) snaps to (100, 0), giving speed 100 / 1 · 0.02 = 2 and direction RIGHT. (-50,
     * -45) does not snap and gives LEFT | UP = 5, which is UP_LEFT.
     */
    public float updateDirection(float dx, float dy) {
        float adx = (dx > 0.0f) ? dx : -dx;
        float ady = (dy > 0.0f) ? dy : -dy;
        // snap to a single axis when the movement is mostly along it
        if (adx > ady && ady < adx * 0.3f) {
            dy = 0;
        } else if (ady > adx && adx < ady * 0.3f) {
            dx = 0;
        }

        // Speed uses the snapped offset divided by density, so it is in density-independent units,
        // while the direction thresholds stay in pixels.
        float speed = (float) Math.sqrt(dx * dx + dy * dy);
        speed /= DisplayHelper.getDensity();
        speed *= 0.02f;

        // A component within ±deadZone adds no bit, so a short drag yields NONE while still
        // returning a non-zero speed.
        int direction = 0;
        if (dx < -deadZone) {
            direction = PtzDirection.LEFT;
        } else if (dx > deadZone) {
            direction = PtzDirection.RIGHT;
        }

        if (dy < -deadZone) {
            direction |= PtzDirection.UP;
        } else if (dy > deadZone) {
            direction |= PtzDirection.DOWN;
        }

        this.direction = direction;
        return speed;
    }

    /**
     * getActionMasked lets secondary-pointer actions match their cases.
     */
    public void onTouchEvent(final MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger going down does not move the press origin.
                if(event.getPointerCount() < 2) {
                    downX = event.getX();
                    downY = event.getY();
                    pressed = true;
                }
                break;
            // Lifting any pointer, even one of several, releases the joystick and clears the
            // direction.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_POINTER_UP:
                pressed = false;
                direction = PtzDirection.NONE;
                break;
        }
    }

    /**
     * Sets a zoom scroll code from x and returns its sign: above +deadZone gives SCROLL_UP and 1,
     * below -deadZone gives SCROLL_DOWN and -1, anything else NONE and 0. It overwrites any pan
     * direction.
     */
    public int scrollDirection(float x) {
        if(x > deadZone) {
            direction = PtzDirection.SCROLL_UP;
            return 1;
        } else if(x < -deadZone) {
            direction = PtzDirection.SCROLL_DOWN;
            return -1;
        }
        direction = PtzDirection.NONE;
        return 0;
    }
}
