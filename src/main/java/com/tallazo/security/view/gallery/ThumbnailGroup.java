package com.tallazo.security.view.gallery;

import com.tallazo.security.ui.DisplayHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A date header of GalleryTableView and the thumbnails under it.
 */
public class ThumbnailGroup extends AnimatedRect {
    /**
     * Header height, the gap GalleryTableView leaves above each group's first row.
     */
    public static float spacing = DisplayHelper.dpToPx(32);
    public static float titlePadding = DisplayHelper.dpToPx(8);
    public static float titleSize = DisplayHelper.dpToPx(14);

    public String title = null;
    public List<GalleryItem> items = new ArrayList<>();

    /**
     * Only the top moves.
     */
    @Override
    public void scroll(float ratio) {
        if (ratio > 0) top = startTop + (lessTop - startTop) * ratio;
        else top = startTop + (moreTop - startTop) * -ratio;
    }
}
