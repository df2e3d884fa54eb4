package com.tallazo.security.view.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import androidx.documentfile.provider.DocumentFile;

import com.tallazo.security.ui.BitmapUtils;
import com.tallazo.security.utils.SafStorageHelper;

import java.io.InputStream;

/**
 * One thumbnail cell of GalleryTableView: the file it shows, its edit-mode check, the duration
 * label of a video, the loaded thumbnail, and the rest of its pinch-zoom (less/more column)
 * positions.
 */
public class GalleryItem extends AnimatedRect {
    /**
     * Thumbnails are decoded to this size, the source rect GalleryTableView draws them from.
     */
    private static final int THUMB_WIDTH = 480;
    private static final int THUMB_HEIGHT = 270;

    /**
     * Name of the file in the working folder, as SafStorageHelper finds it.
     */
    public String fileName = null;
    /**
     * Selected for deletion in edit mode.
     */
    public boolean checked = false;
    /**
     * Length label of a video; null for an image.
     */
    public String duration = null;
    public volatile Bitmap bitmap = null;
    /**
     * Set when the thumbnail cannot be made, so it is not tried again.
     */
    public volatile boolean broken = false;
    public float lessLeft = 0;
    public float lessWidth = 0;
    public float lessHeight = 0;
    public float moreLeft = 0;
    public float moreWidth = 0;
    public float moreHeight = 0;

    /**
     * Example: start left 0, less left 540 and ratio 0.5 give left 270.
     */
    @Override
    public void scroll(float ratio) {
        if (ratio > 0) {
            left = startLeft + (lessLeft - startLeft) * ratio;
            top = startTop + (lessTop - startTop) * ratio;
            width = startWidth + (lessWidth - startWidth) * ratio;
            height = startHeight + (lessHeight - startHeight) * ratio;
        } else {
            left = startLeft + (moreLeft - startLeft) * -ratio;
            top = startTop + (moreTop - startTop) * -ratio;
            width = startWidth + (moreWidth - startWidth) * -ratio;
            height = startHeight + (moreHeight - startHeight) * -ratio;
        }
    }

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getRight() {
        return left + width;
    }

    public float getBottom() {
        return top + height;
    }

    public boolean isLoaded() {
        return bitmap != null;
    }

    /**
     * Runs on GalleryTableView's image thread. Makes a 480x270 thumbnail, filled and cropped to
     * 16:9: from the image itself, or from the frame at 1 s of an mp4 or avi video. Any failure
     * marks the item broken.
     */
    public void loadImage(Context context, SafStorageHelper storage) {
        if (fileName == null || isLoaded() || broken) return;

        Bitmap thumbnail = null;
        String extension = BitmapUtils.getExtension(fileName);
        try {
            if (!extension.equals("mp4") && !extension.equals("avi")) {
                InputStream is = storage.openInputStreamAt(context, fileName);
                if (is != null) {
                    BitmapFactory.Options options;
                    try {
                        options = BitmapUtils.getStreamBounds(is);
                    } finally {
                        is.close();
                    }
                    is = storage.openInputStreamAt(context, fileName);
                    if (is != null) {
                        try {
                            thumbnail = BitmapUtils.decodeStreamBitmap(is, options, THUMB_WIDTH, THUMB_HEIGHT, BitmapUtils.SCALE_FILL);
                        } finally {
                            is.close();
                        }
                    }
                }
            } else {
                DocumentFile document = storage.findDocument(fileName);
                if (document != null) {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    Bitmap frame;
                    try {
                        retriever.setDataSource(context, document.getUri());
                        frame = retriever.getFrameAtTime(1000 * 1000);
                    } finally {
                        retriever.release();
                    }
                    if (frame != null) thumbnail = BitmapUtils.scaleBitmap(frame, THUMB_WIDTH, THUMB_HEIGHT, BitmapUtils.SCALE_FILL);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (thumbnail == null) broken = true;
        else bitmap = thumbnail;
    }

    /**
     * Frees the thumbnail of an item far from the visible rows; it is loaded again when it comes
     * near. Called on the UI thread, which also draws, so the bitmap can be recycled here.
     */
    public void releaseImage() {
        Bitmap current = bitmap;
        bitmap = null;
        if (current != null) current.recycle();
    }
}
