package com.tallazo.security.view.gallery;

import android.graphics.RectF;

/**
 * The position GalleryTableView gives a date header or a thumbnail, in content pixels, with the
 * start and target positions it animates between and the top it has in the layouts with one
 * column fewer and one more (pinch zoom).
 */
public abstract class AnimatedRect {
    public float left = 0;
    public float top = 0;
    public float width = 0;
    public float height = 0;
    public float startLeft = 0;
    public float startTop = 0;
    public float startWidth = 0;
    public float startHeight = 0;
    public float targetLeft = 0;
    public float targetTop = 0;
    public float targetWidth = 0;
    public float targetHeight = 0;
    public float lessTop = 0;
    public float moreTop = 0;
    /**
     * -1 when idle; otherwise the animation length in ms.
     */
    public long animDuration = -1;
    /**
     * -1 makes the next animate call take its time as the start.
     */
    public long animStartTime = -1;

    /**
     * Moves linearly from start to target over animDuration ms and goes idle at the target.
     */
    public void animate(long now) {
        if (animDuration < 0) return;
        if (animStartTime < 0) animStartTime = now;

        float fraction = animDuration > 0 ? (float) (now - animStartTime) / animDuration : 1;
        if (fraction >= 1) {
            fraction = 1;
            animDuration = -1;
        }
        left = startLeft + (targetLeft - startLeft) * fraction;
        top = startTop + (targetTop - startTop) * fraction;
        width = startWidth + (targetWidth - startWidth) * fraction;
        height = startHeight + (targetHeight - startHeight) * fraction;
    }

    /**
     * ratio 0 is the start position, 1 the layout with one column fewer and -1 the one with one
     * more.
     */
    public abstract void scroll(float ratio);

    /**
     * The rect moved down by dy (the negated scroll offset).
     */
    public void toRect(RectF rect, float dy) {
        rect.set(left, top + dy, left + width, top + height + dy);
    }
}
