package com.tallazo.security.view;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The vigilance slider: a strip (the touch listener's view) holding 2 or 3 position layers,
 * secure (0), release (1) and at home (2). The strip is moved sideways so that the chosen
 * layer's centre sits at the strip's own centre, and the chosen layer is marked selected. A drag
 * moves the strip with the finger; on release it snaps to the nearest position and reports it if
 * that layer is enabled and differs from the current one, otherwise it slides back.
 */
public class SlideController implements View.OnTouchListener {
    public interface SlideListener {
        void onSlide(int index);
    }

    private static final long SLIDE_DURATION = 200L;

    private final View[] positions;
    private SlideListener listener = null;
    private int currentIndex = 1;
    private boolean slideEnabled = true;
    private boolean locked = false;
    private boolean dragging = false;
    private float downX = 0.0f;
    private float downTranslation = 0.0f;

    public SlideController(ViewGroup secure, ViewGroup release) {
        this.positions = new View[]{secure, release};
    }

    public SlideController(ViewGroup secure, ViewGroup release, ViewGroup atHome) {
        this.positions = new View[]{secure, release, atHome};
    }

    public void setSlideListener(SlideListener listener) {
        this.listener = listener;
    }

    /**
     * Off while a device connects: touches do not move the strip.
     */
    public void setSlideEnabled(boolean enabled) {
        this.slideEnabled = enabled;
    }

    /**
     * Locked while the controls are disabled: the user cannot drag, but slideTo still moves.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Moves layer (the strip) to position index and marks that position. silent shows a state
     * that is already in force; otherwise onSlide reports index as if the user had slid there. A
     * strip not laid out yet is placed once it is.
     */
    public void slideTo(final View layer, int index, boolean silent) {
        if (index < 0) index = 0;
        if (index >= positions.length) index = positions.length - 1;
        currentIndex = index;
        for (int i = 0; i < positions.length; i++) {
            positions[i].setSelected(i == index);
        }
        if (layer.getWidth() > 0) {
            layer.animate().translationX(getTranslationFor(layer, index)).setDuration(SLIDE_DURATION).start();
        } else {
            final int target = index;
            layer.post(new Runnable() {
                @Override
                public void run() {
                    if (currentIndex == target) layer.setTranslationX(getTranslationFor(layer, target));
                }
            });
        }
        if (!silent && listener != null) {
            listener.onSlide(index);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = slideEnabled && !locked;
                if (dragging) {
                    view.animate().cancel();
                    downX = event.getRawX();
                    downTranslation = view.getTranslationX();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    view.setTranslationX(clampTranslation(view, downTranslation + event.getRawX() - downX));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    int index = findNearest(view, clampTranslation(view, downTranslation + event.getRawX() - downX));
                    if (index != currentIndex && positions[index].isEnabled()) {
                        slideTo(view, index, false);
                    } else {
                        slideTo(view, currentIndex, true);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    slideTo(view, currentIndex, true);
                }
                return true;
        }
        return true;
    }

    /**
     * The translation that puts position index's centre at the strip's centre.
     */
    private float getTranslationFor(View layer, int index) {
        View position = positions[index];
        float center = position.getWidth() * 0.5f;
        View child = position;
        while (child != layer && child.getParent() instanceof View) {
            center += child.getLeft();
            child = (View) child.getParent();
        }
        return layer.getWidth() * 0.5f - center;
    }

    /**
     * A drag stops at the first and last positions.
     */
    private float clampTranslation(View layer, float translation) {
        float first = getTranslationFor(layer, 0);
        float last = getTranslationFor(layer, positions.length - 1);
        return Math.max(Math.min(first, last), Math.min(Math.max(first, last), translation));
    }

    private int findNearest(View layer, float translation) {
        int nearest = currentIndex;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < positions.length; i++) {
            if (positions[i].getVisibility() == View.GONE) continue;
            float distance = Math.abs(getTranslationFor(layer, i) - translation);
            if (distance < best) {
                best = distance;
                nearest = i;
            }
        }
        return nearest;
    }
}
