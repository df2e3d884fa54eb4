/*
 * Touch handler that lets a row be dragged sideways to uncover the views passed in, then settles
 * it fully open or closed. onTouch filters events by the shared flags and the edge insets, and
 * feeds a GestureDetector for long-press and single-tap callbacks. On down it records the start
 * offset; on move it clamps the drag between 0 and the reveal width; on up it animates through
 * snapToNearest or animateTo. The static fields are shared by all instances, so dragging one row
 * closes the row opened before it.
 */
package com.tallazo.security.ui;

import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

public class SwipeRevealTouchListener implements View.OnTouchListener {
    /**
     * Row last dragged past the slop by any instance; a drag on a different row animates this one
     * closed.
     */
    @SuppressLint("StaticFieldLeak")
    public static View openedView = null;
    /**
     * When true, every instance returns false from onTouch, leaving events unconsumed.
     */
    public static boolean touchDisabled = false;
    /**
     * When true, events still reach the gesture detector and are consumed, but no dragging or
     * snapping happens.
     */
    public static boolean gestureLocked = false;

    private boolean dragging = false;
    private boolean swipeLeft = true;  //  true for left swipe, false for right swipe.
    /**
     * Set from ViewConfiguration in setViews. It stays 0 when no views are given, and then any
     * movement counts as a drag.
     */
    private float touchSlop = 0;
    private float downRawX = 0;
    private float startTranslationX = 0;

    /**
     * Nothing in this class changes the insets from 0, so the zone is the view's width minus its
     * exact edges.
     */
    private float rightEdgeInset = 0;
    private float leftEdgeInset = 0;

    private SwipeListener listener = null;
    private GestureDetector gestureDetector = null;

    private View[] views = null;
    private View currentView = null;

    public SwipeRevealTouchListener(View... views) {
        this(true, views);
    }

    public SwipeRevealTouchListener(boolean swipeLeft, View... views) {
        if (views != null && views.length > 0) {
            // Built from the first view's context; setViews builds one too if this step was
            // skipped.
            gestureDetector = new GestureDetector(views[0].getContext(), new GestureListener());
            gestureDetector.setOnDoubleTapListener(new DoubleTapListener());
        }

        setViews(views);
        setSwipeLeft(swipeLeft);
    }

    private class GestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (listener != null) {
                listener.onLongPress2();
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }

    private class DoubleTapListener implements GestureDetector.OnDoubleTapListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A tap is reported only when the row was closed at the last down event.
            if (listener != null && startTranslationX == 0) {
                listener.onSingleTap(currentView);
            }

            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    }

    public interface SwipeListener {
        void onLongPress2();

        void onSingleTap(View view);

        //  Called after the snap animation has been started
        void onAnimated(View view);

        //  Called for each handled touch event
        void onSwiped(View view, boolean swiped);
    }

    private void snapToNearest(View view, MotionEvent event) {
        // Example: with a reveal width of 300, the threshold is 100. On a left swipe from 0, a
        // drag of -150 opens the row, while a drag of -50 gives false and closes it.
        int mReveal = getRevealWidth() / 3;
        float mDeltaX = view.getTranslationX() - startTranslationX;
        boolean mLeftCondition;

        //  Past a third of the reveal width follow the drag direction, otherwise reverse it, and
        //  keep the start state when the row did not move
        if (Math.abs(mDeltaX) > mReveal) {
            mLeftCondition = mDeltaX < 0;
        } else if (mDeltaX != 0) {
            mLeftCondition = mDeltaX > 0;
        } else {
            // With no movement the row keeps its state: an open row on a left swipe gives true and
            // stays open.
            mLeftCondition = swipeLeft == (startTranslationX != 0);
        }

        animateTo(view, mLeftCondition);
    }

    private boolean isInSwipeZone(View view, float x) {
        float mLeftEdge = leftEdgeInset;
        float mRightEdge = view.getWidth() - rightEdgeInset;

        return x > mLeftEdge && x < mRightEdge;
    }

    /**
     * Sums each view's width plus its left and right margins. The layout params must be
     * MarginLayoutParams, or the cast throws.
     */
    private int getRevealWidth() {
        int result = 0;
        View mView;
        ViewGroup.MarginLayoutParams mParams;

        if (views == null) {
            return 0;
        }

        for (View value : views) {
            mView = value;
            mParams = (ViewGroup.MarginLayoutParams) mView.getLayoutParams();
            result += mView.getWidth() + mParams.leftMargin + mParams.rightMargin;
        }

        return result;
    }

    /**
     * left means "toward the left": on a left swipe it opens the row, on a right swipe it closes
     * it.
     */
    public void animateTo(View view, boolean left) {
        long duration;
        TimeInterpolator interpolator = new DecelerateInterpolator();

        int mRevealWidth = getRevealWidth();
        float mEnd = swipeLeft ? -mRevealWidth : mRevealWidth;

        if (swipeLeft && !left || !swipeLeft && left) {
            mEnd = 0;
        }

        // The duration in ms equals the distance in dp: 300 px at density 2 gives 150 ms, and no
        // distance gives 0.
        duration = (long) (Math.abs(mEnd - view.getTranslationX()) / DisplayHelper.getDensity());

        view.animate()
                .translationX(mEnd)
                .setInterpolator(interpolator)
                .setDuration(duration)
                .start();

        if (listener != null) {
            // Called right after the animation starts, not when it ends.
            listener.onAnimated(view);
        }
    }

    public void setViews(View... views) {
        // A null or empty array leaves views null, so onTouch ignores every event.
        if (views == null || views.length < 1) {
            this.views = null;
        } else {
            this.views = views;
        }

        // The detector is made only once, so later calls keep the first context.
        if (this.views != null && gestureDetector == null) {
            gestureDetector = new GestureDetector(this.views[0].getContext(), new GestureListener());
            gestureDetector.setOnDoubleTapListener(new DoubleTapListener());
        }

        if (this.views != null && this.views.length > 0) {
            touchSlop = ViewConfiguration.get(this.views[0].getContext()).getScaledTouchSlop();
        }
    }

    public void setListener(SwipeListener listener) {
        this.listener = listener;
    }

    public void setSwipeLeft(boolean swipeLeft) {
        this.swipeLeft = swipeLeft;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int mAction = event.getAction();
        float mDeltaX;
        int mRevealWidth;
        float mTranslation;

        if (views == null || touchDisabled) {
            return false;
        }

        // Events outside the zone are not consumed and change no state.
        if (!isInSwipeZone(view, event.getX())) {
            return false;
        }

        currentView = view;
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }

        if (gestureLocked) {
            return true;
        }

        switch (mAction) {
            case MotionEvent.ACTION_DOWN:
                // The start offset is kept so that dragging an already open row continues from
                // where it is, and a running settle animation stops there.
                view.animate().cancel();
                startTranslationX = view.getTranslationX();
                downRawX = event.getRawX();
                dragging = false;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    // A tap or a move within the slop always closes the row, for either direction.
                    animateTo(view, !swipeLeft);
                } else {
                    snapToNearest(view, event);
                }

                break;

            case MotionEvent.ACTION_MOVE:
                // Raw screen X is used so the delta does not shift as the view's own translation
                // changes.
                mDeltaX = event.getRawX() - downRawX;

                if (Math.abs(mDeltaX) > touchSlop) {
                    dragging = true;

                    // Closes a row left open, even one owned by another instance.
                    if (openedView != null && openedView != view) {
                        animateTo(openedView, !swipeLeft);
                    }

                    openedView = view;
                    mRevealWidth = getRevealWidth();
                    mTranslation = startTranslationX + mDeltaX;

                    // Example: on a left swipe with a reveal width of 200 from 0, a delta of -250
                    // clamps to -200 and +30 clamps to 0.
                    if (swipeLeft) {
                        if (mTranslation > 0) {
                            mTranslation = 0;
                        }

                        if (mTranslation < - mRevealWidth) {
                            mTranslation = - mRevealWidth;
                        }
                    } else {
                        if (mTranslation < 0) {
                            mTranslation = 0;
                        }

                        if (mTranslation > mRevealWidth) {
                            mTranslation = mRevealWidth;
                        }
                    }

                    view.setTranslationX(mTranslation);
                }

                break;
        }

        if (listener != null) {
            // dragging tells whether this gesture has passed the slop since its down event.
            listener.onSwiped(view, dragging);
        }

        // Consuming every event in the zone keeps the following move and up events coming to this
        // listener.
        return true;
    }
}
