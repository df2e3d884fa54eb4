package com.tallazo.security.view.gallery;

import android.graphics.RectF;

import com.tallazo.security.ui.DisplayHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A date header of GalleryTableView and the thumbnails under it. Positions are in content
 * pixels, scrolled by the view.
 */
public class ThumbnailGroup {
    /**
     * Header height, the gap GalleryTableView leaves above each group's first row.
     */
    public static float spacing = DisplayHelper.dpToPx(32);
    public static float titlePadding = DisplayHelper.dpToPx(8);
    public static float titleSize = DisplayHelper.dpToPx(14);

    public String title = null;
    public List<GalleryItem> items = new ArrayList<>();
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
    /**
     * Header top in the layouts with one column fewer and one more, for pinch zoom.
     */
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
        if (fraction >= 1)
        {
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
     * more; only the top moves.
     */
    public void scroll(float ratio) {
        if (ratio > 0) top = startTop + (lessTop - startTop) * ratio;
        else top = startTop + (moreTop - startTop) * -ratio;
    }

    /**
     * The header rect moved down by dy (the negated scroll offset).
     */
    public void toRect(RectF rect, float dy) {
        rect.set(left, top + dy, left + width, top + height + dy);
    }
}
