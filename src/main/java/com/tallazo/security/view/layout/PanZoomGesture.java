/*
 * Turns single-finger drags and two-finger pinches into a pan offset and zoom factor for content
 * drawn inside a view. handleTouch sends each MotionEvent to handleDrag, which updates smoothed
 * drag velocity, or to handlePinch, which calls zoomAt. Touch does not move the translation
 * directly: update decays the velocity and adds it, plus any inertia, to the translation.
 * clampTranslation then bounds the result using view size, content size, scale and margins, so
 * setViewSize, setContentSize and setMargins must hold current values before update or zoomAt give
 * sensible limits.
 */
package com.tallazo.security.view.layout;

import android.view.MotionEvent;

public class PanZoomGesture {
    private float viewWidth = 0.0f;
    private float viewHeight = 0.0f;

    private float contentWidth = 0.0f;
    private float contentHeight = 0.0f;

    /**
     * Smoothed recent movement per axis, reset on each ACTION_DOWN; it decides and keeps the axis
     * lock.
     */
    private float dragX = 0.0f;
    private float dragY = 0.0f;
    /**
     * Pan speed from dragging; update applies it and multiplies it by 0.9 on each call.
     */
    private float velocityX = 0.0f;
    private float velocityY = 0.0f;
    /**
     * Constant offset added on every update; it is zeroed only by setInertia or when
     * clampTranslation hits a bound on that axis.
     */
    private float inertiaX = 0.0f;
    private float inertiaY = 0.0f;

    private float scale = 1.0f;
    /**
     * Finger distance from the previous pinch event, times 0.1; zero means there is no reference
     * yet, so the next event only records one.
     */
    private float lastPinchDistance = 0.0f;

    private float translateX = 0.0f;
    private float translateY = 0.0f;

    private float lastX = 0.0f;
    private float lastY = 0.0f;

    private float marginTop = 0.0f;
    private float marginBottom = 0.0f;

    /**
     * Axis lock: 0 undecided, 1 horizontal, 2 vertical, 3 both; set back to 0 on ACTION_DOWN.
     */
    private int gestureMode = 0;

    /**
     * Set when a second pointer appears and cleared only when handlePinch sees UP, CANCEL or
     * OUTSIDE, so a remaining finger cannot start a drag mid-pinch.
     */
    private boolean isPinching = false;
    /**
     * Set by clampTranslation whenever horizontal velocity survives clamping; cleared only on
     * ACTION_DOWN in handleTouch.
     */
    private boolean edgeHit = false;

    // Locks the drag to one axis (1 = horizontal, 2 = vertical) or both (3)
    private void updateScrollMode()
    {
        float tdx = dragX < 0 ? -dragX : dragX;
        float tdy = dragY < 0 ? -dragY : dragY;

        // While undecided, movement under 10 px on both axes stops velocity; otherwise one axis
        // must exceed twice the other to lock to it. Example: dragX 30 and dragY 5 give mode 1,
        // since 30 > 10.
        if(gestureMode == 0) {
            if(tdx < 10 && tdy < 10) {
                velocityX = 0;
                velocityY = 0;
                return;
            } else if(tdx > tdy * 2) {
                gestureMode = 1;
            } else if(tdy > tdx * 2) {
                gestureMode = 2;
            } else {
                gestureMode = 3;
            }
        }
        // A lock holds while the other axis stays under twice the locked one, and the cross-axis
        // velocity is zeroed so panning follows the lock. If the other axis grows past that (dragY
        // 40 against dragX 10 in mode 1), control falls through to mode 3, which lasts until the
        // next ACTION_DOWN.
        if(gestureMode == 1) {
            if((tdx < 10 && tdy < 10) || !(tdy > tdx * 2)) {
                velocityY = 0;
                return;
            }
        } else if(gestureMode == 2) {
            if((tdx < 10 && tdy < 10) || !(tdx > tdy * 2)) {
                velocityX = 0;
                return;
            }
        }
        gestureMode = 3;
    }

    /**
     * Bounds translateX to viewWidth - scaledWidth..0 and translateY to viewHeight - scaledHeight
     * - marginBottom..marginTop, and zeroes velocity and inertia on any axis that hits a bound.
     */
    private void clampTranslation()
    {
        float cx = translateX;
        float cy = translateY;

        float scaledWidth = contentWidth * scale;
        float scaledHeight = contentHeight * scale;

        float minY = marginTop;
        float maxY = viewHeight - scaledHeight - marginBottom;

        float maxX = 0.0f;
        float minX = viewWidth - scaledWidth;

        // content narrower than the view is centred horizontally
        if (minX > 0) {
            maxX = minX * 0.5f;
            minX = maxX;
        }

        if (cx > maxX) {
            cx = maxX;
            velocityX = 0;
            inertiaX = 0;
        }

        if (cx < minX) {
            cx = minX;
            velocityX = 0;
            inertiaX = 0;
        }

        // The top bound is checked first, so when content is shorter than the space the bottom
        // check wins. Example: view 1000, content 600, margins 0 give a range of 400..0, and any
        // translateY ends at 400.
        if (cy > minY) {
            cy = minY;
            velocityY = 0;
            inertiaY = 0;
        }

        if (cy < maxY) {
            cy = maxY;
            velocityY = 0;
            inertiaY = 0;
        }

        translateX = cx;
        translateY = cy;

        if (velocityX != 0.0f)
            edgeHit = true;
    }

    private void handleDrag(MotionEvent event) {
        float posX = event.getX();
        float posY = event.getY();

        switch (event.getAction()) {
            // ACTION_DOWN has no break and falls into default; lastX and lastY were just set, so
            // its move is zero and it only runs the smoothing and axis checks.
            case MotionEvent.ACTION_DOWN:
                gestureMode = 0;
                lastX = posX;
                lastY = posY;
                velocityX = 0;
                velocityY = 0;
            default:
                float moveX = (posX - lastX);
                float moveY = (posY - lastY);

                // Each value becomes (old + 2·move)·0.33, close to a weighted average of history
                // and the new step; old 0 with move 6 gives 3.96.
                velocityX = (velocityX + moveX + moveX) * 0.33f;
                velocityY = (velocityY + moveY + moveY) * 0.33f;
                dragX = (dragX + moveX + moveX) * 0.33f;
                dragY = (dragY + moveY + moveY) * 0.33f;
                updateScrollMode();

                lastX = posX;
                lastY = posY;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
                break;
        }
    }

    private void handlePinch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_UP:
                isPinching = false;
                lastPinchDistance = 0.0f;
                break;
            default:
                if (event.getPointerCount() < 2) {
                    lastPinchDistance = 0;
                } else {
                    float x1 = event.getX(0);
                    float y1 = event.getY(0);
                    float x2 = event.getX(1);
                    float y2 = event.getY(1);

                    float dx = x1 - x2;
                    float dy = y1 - y2;

                    float dist = (float)Math.sqrt(dx * dx + dy * dy);
                    // Both the stored and the new distance carry the same 0.1 factor, so their
                    // ratio is unchanged.
                    dist *= 0.1f;

                    // The first two-finger event only stores the distance. After that, the ratio
                    // is capped to 0.1..2 per event and multiplied into the scale around the
                    // fingers' midpoint. Example: 200 px then 220 px give 20 then 22, a ratio of
                    // 1.1, so scale 2 becomes 2.2 before zoomAt limits it to 1..6.
                    if (lastPinchDistance != 0.0f) {
                        float pivotX = x2 + (dx * 0.5f);
                        float pivotY = y2 + (dy * 0.5f);
                        float newScale = (dist / lastPinchDistance);
                        if(newScale > 2) newScale = 2;
                        newScale = (newScale < 0.1f) ? 0.1f : newScale;
                        zoomAt(pivotX, pivotY, scale * newScale);
                    }

                    lastPinchDistance = dist;
                }
                break;
        }
    }

    /**
     * Copies only pan and zoom; pz keeps its own sizes, margins, velocities and gesture state.
     */
    public void copyTo(PanZoomGesture pz)
    {
        pz.translateX = translateX;
        pz.translateY = translateY;
        pz.scale = scale;
    }

    /**
     * Returns false for every event handled as a pinch; otherwise it returns true only for UP,
     * CANCEL or OUTSIDE, when a drag has just ended.
     */
    public boolean handleTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dragX = 0;
            dragY = 0;
            edgeHit = false;
        }

        // Zeroing velocity when a second finger lands stops update from carrying the drag's pan
        // into the zoom.
        if (event.getPointerCount() > 1) {
            isPinching = true;
            velocityX = 0;
            velocityY = 0;
        }

        if (isPinching) {
            handlePinch(event);
            return false;
        } else {
            handleDrag(event);
        }

        return event.getAction() == MotionEvent.ACTION_CANCEL ||
                event.getAction() == MotionEvent.ACTION_OUTSIDE ||
                event.getAction() == MotionEvent.ACTION_UP;
    }

    /**
     * Stops only the drag velocity; inertia from setInertia keeps being applied.
     */
    public void cancelFling(MotionEvent event) {
        velocityX = 0.0f;
        velocityY = 0.0f;
    }

    public float getDragX()
    {
        return dragX;
    }

    public float getDragY()
    {
        return dragY;
    }

    public float getTranslateX()
    {
        return translateX;
    }

    public float getTranslateY()
    {
        return translateY;
    }

    public float getScale()
    {
        return scale;
    }

    public boolean isMoving()
    {
        return velocityX != 0.0f || velocityY != 0.0f || inertiaX != 0.0f || inertiaY != 0.0f;
    }

    public boolean isEdgeHit()
    {
        return edgeHit;
    }

    /**
     * Places the content at the left edge and centres it vertically using its unscaled height,
     * then clampTranslation may still move either value.
     */
    public void resetPosition()
    {
        translateX = 0.0f;
        translateY = (viewHeight - contentHeight) * 0.5f;
        if(translateY < 0)
        {
            translateY = 0;
        }
        clampTranslation();
    }

    /**
     * Does not re-clamp the translation; bounds are applied at the next update, zoomAt or
     * resetPosition.
     */
    public void resetScale()
    {
        scale = 1.0f;
    }

    public void setContentSize(float width, float height)
    {
        contentWidth = width;
        contentHeight = height;
    }

    public void setInertia(float x, float y)
    {
        inertiaX = x;
        inertiaY = y;
    }

    /**
     * Clamps the target to 1..6 and keeps the content point under the pivot fixed. Example: pivot
     * 100, translateX 0, scale 1 to 2 gives translateX = 100 - 100·2 = -100, and -100 + 100·2 is
     * 100 again.
     */
    public void zoomAt(float pivotX, float pivotY, float newScale)
    {
        if(newScale < 1.0f)
        {
            newScale = 1.0f;
        } else if(newScale > 6.0f)
        {
            newScale = 6.0f;
        }
        float dx = pivotX - translateX;
        float dy = pivotY - translateY;
        translateX = pivotX - (dx * (newScale / scale));
        translateY = pivotY - (dy * (newScale / scale));
        scale = newScale;
        clampTranslation();
    }

    public void setViewSize(float width, float height)
    {
        viewWidth = width;
        viewHeight = height;
    }

    public void setMargins(float top, float bottom)
    {
        marginTop = top;
        marginBottom = bottom;
    }

    /**
     * Velocity is decayed before it is added, so 10 px moves 9, then 8.1, and so on; inertia is
     * added unchanged on every call.
     */
    public void update() {
        if(velocityX != 0.0f || velocityY != 0.0f) {
            velocityX *= 0.9f;
            velocityY *= 0.9f;

            translateX += velocityX;
            translateY += velocityY;
        }

        translateX += inertiaX;
        translateY += inertiaY;

        clampTranslation();
    }
}
