/*
 * Moves a content view along one axis by translation, between minOffset and maxOffset, as the user
 * drags, then animates it to one end. A GestureDetector built in the constructor handles down,
 * scroll, fling and tap. When the listener is enabled and has a content view, onTouch feeds it
 * each event; a release or cancel that no fling handled snaps to the nearer half of the range.
 * Dragged offsets go into a short history, and the fling direction is worked out from it. An
 * optional background view fades with progress across the range, and the callback hears about drag
 * start, taps and settling; setContentView must be called before touches move anything.
 */
package com.tallazo.security.ui;

import android.animation.Animator;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewPropertyAnimator;

import java.util.ArrayList;

/** Touch listener for swipe gestures to move the content view between two edge positions. */
public class SwipeTouchListener implements View.OnTouchListener {

    private boolean disabled = false;
    private boolean vertical = false;
    private float durationFactor = 1.0f;
    /**
     * Stays -1 until setContentView reads the scaled slop, so until then any drag, even a zero
     * one, passes the slop test in onScroll.
     */
    private float touchSlop = -1;
    private float startOffset = 0;
    private float startRawPos = 0;
    private int minOffset = 0;
    private int maxOffset = 0;
    /**
     * Recent clamped offsets, at most six, used by getVelocity to decide a fling's direction.
     */
    private ArrayList<Float> positions = new ArrayList<>();
    private GestureDetector gestureDetector;

    private View contentView = null;
    private View backgroundView = null;
    private SwipeCallback callback = null;

    public SwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // The listener is dropped before cancel so that interrupting a running settle
                // animation does not report onSettled.
                contentView.animate().setListener(null);
                contentView.animate().cancel();
                if (backgroundView != null)
                    backgroundView.animate().cancel();
                if (callback != null)
                    callback.onDragStart();
                // The start translation and raw pointer position are the reference for onScroll;
                // raw screen coordinates do not shift as the view itself moves.
                startOffset = vertical ? contentView.getTranslationY() : contentView.getTranslationX();
                startRawPos = vertical ? e.getRawY() : e.getRawX();
                clearPositions();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The detector's own velocities are ignored in favour of the recorded offsets. A
                // zero sum, for example when no movement got past the slop, returns false, so
                // onTouch falls back to the halfway rule on release.
                float velocity = getVelocity();
                if (velocity == 0) return false;
                boolean shouldDown = velocity > 0;
                animateToEnd(shouldDown);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {}

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                // Example: start offset 100 and pointer moved 50 gives offset 150, which is then
                // clamped into [minOffset, maxOffset].
                float dragDistance = (vertical ? e2.getRawY() : e2.getRawX()) - startRawPos;

                /* Move only if the movement is large enough */
                if (Math.abs(dragDistance) > touchSlop) {
                    float offset = dragDistance + startOffset;
                    offset = (offset < minOffset) ? minOffset : offset;
                    offset = (offset > maxOffset) ? maxOffset : offset;

                    recordPosition(offset);

                    /* Move the content view */
                    if (vertical) {
                        contentView.setTranslationY(offset);
                    } else {
                        contentView.setTranslationX(offset);
                    }

                    /* Update alpha of the background view */
                    if (backgroundView == null) return true;
                    float progress = getProgress(offset);
                    backgroundView.setAlpha(progress);
                    backgroundView.setVisibility(progress > 0 ? View.VISIBLE : View.INVISIBLE);
                } else {
                    // Inside the slop the history is discarded and the view returns to where the
                    // drag began, so tiny jitters neither move it nor count towards a fling.
                    clearPositions();

                    /* Reset the content view */
                    if (vertical) {
                        contentView.setTranslationY(startOffset);
                    } else {
                        contentView.setTranslationX(startOffset);
                    }

                    /* Reset alpha of the background view */
                    if (backgroundView == null) return true;
                    float progress = getProgress(startOffset);
                    backgroundView.setAlpha(progress);
                    backgroundView.setVisibility(progress > 0 ? View.VISIBLE : View.INVISIBLE);
                }

                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {}

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (callback != null) {
                    callback.onTap(isNearEnd());
                }
                return true;
            }
        });
    }

    /**
     * Drops the oldest entry once six are held, so the history covers only the latest movement.
     */
    private void recordPosition(float position) {
        if (positions.size() > 5)
            positions.remove(0);
        positions.add(position);
    }

    /**
     * Maps an offset to 0 at minOffset and 1 at maxOffset; with range 0 to 400, offset 100 gives
     * 0.25.
     */
    private float getProgress(float offset) {
        return ((float) offset - minOffset) / (maxOffset - minOffset);
    }

    private float getVelocity() {
        // Float.MAX_VALUE marks that there is no previous entry yet, so the first position adds
        // nothing.
        float last = Float.MAX_VALUE;
        // The summed differences equal the last position minus the first; for 10, 30, 60 the
        // result is 50, which is positive, so the fling goes to the max end.
        float velocity = 0;
        for (Float position : positions) {
            if (last != Float.MAX_VALUE)
                velocity += position - last;
            last = position;
        }

        return velocity;
    }

    private void clearPositions() {
        positions.clear();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (disabled || (contentView == null))
            return false;

        // Example: with range 0 to 400, a release at 250 is past the midpoint of 200, so the view
        // animates to the max end.
        if (!gestureDetector.onTouchEvent(event))
            if (event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL) {
                float offset = vertical ? contentView.getTranslationY() : contentView.getTranslationX();
                boolean shouldDown = offset > (minOffset + maxOffset) * 0.5f;
                animateToEnd(shouldDown);
            }

        // Consuming every event keeps the rest of the gesture coming to this listener.
        return true;
    }

    /**
     * True when the view is strictly closer to maxOffset; a tie counts as the min end.
     */
    public boolean isNearEnd() {
        float offset = vertical ? contentView.getTranslationY() : contentView.getTranslationX();
        float distance1 = Math.abs(minOffset - offset);
        float distance2 = Math.abs(maxOffset - offset);
        return distance2 < distance1;
    }

    public void animateToEnd(boolean end) {
        if (contentView == null)
            return;

        float offset = end ? maxOffset : minOffset;
        float animLength = Math.abs(offset - (vertical ? contentView.getTranslationY() :
                contentView.getTranslationX()));
        // Pixel distance divided by density gives dp, which scaled by durationFactor becomes
        // milliseconds; 300 px at density 2 with factor 1 lasts 150 ms.
        long durationInMillis = (long) (animLength / DisplayHelper.getDensity() * durationFactor);

        ViewPropertyAnimator animator = contentView.animate().setDuration(durationInMillis);
        if (vertical)
            animator.translationY(offset);
        else
            animator.translationX(offset);
        animator.setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator) {
                if (callback != null)
                    callback.onSettled(isNearEnd());
            }

            @Override
            public void onAnimationRepeat(Animator animator) {}

            @Override
            public void onAnimationStart(Animator animator) {}
        });
        animator.start();

        if (backgroundView != null) {
            // Made visible before fading so a fade-in is seen; the end listener hides it again if
            // the fade reached alpha 0.
            backgroundView.setVisibility(View.VISIBLE);
            backgroundView.animate().alpha(getProgress(offset)).setDuration(durationInMillis)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationCancel(Animator animator) {}

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            if ((backgroundView.getAlpha() == 0))
                                backgroundView.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {}

                        @Override
                        public void onAnimationStart(Animator animator) {}
                    }).start();
        }
    }

    /**
     * The clamping in onScroll and the midpoint test in onTouch both expect min to be no greater
     * than max.
     */
    public void setRange(int min, int max) {
        minOffset = min;
        maxOffset = max;
    }

    public void setCallback(SwipeCallback callback) {
        this.callback = callback;
    }

    public void setBackgroundView(View root) {
        backgroundView = root;
    }

    public void setVertical(boolean value) {
        vertical = value;
    }

    public void setContentView(View content) {
        contentView = content;
        if (content != null) {
            touchSlop = ViewConfiguration.get(content.getContext()).getScaledTouchSlop();
        }
    }

    /**
     * onTap and onSettled both receive isNearEnd(), so true means the view is nearer maxOffset.
     */
    public interface SwipeCallback {
        void onDragStart();
        void onTap(boolean top);
        void onSettled(boolean down);
    }
}
