package com.tallazo.security.view.element;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A channel's picture: lines of text (the sensor readings) drawn over the top-left corner of the
 * tile. A part of a line between two '!' marks is a warning and is drawn red without the marks.
 * The bitmap must fit the 1024x512 texture RenderView reserves for it.
 */
public class PictureView {
    private static final int TEXTURE_WIDTH = 1024;
    private static final int TEXTURE_HEIGHT = 512;
    /**
     * The bitmap is drawn at its own size on a tile this tall and scaled with the tile.
     */
    private static final float REFERENCE_HEIGHT = 720.0f;
    private static final int PADDING = 8;

    public int index = 0;
    public Quad quad;
    private String text = null;
    private volatile Bitmap bitmap = null;
    private final Paint paint;

    public PictureView() {
        this.quad = new Quad();
        this.quad.init();
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setTextSize(32.0f);
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Null until rebuild has drawn a non-empty text, and again after reset. Read on the GL
     * thread, so a new bitmap replaces the old one without recycling it.
     */
    public Bitmap getBitmap() {
        return this.bitmap;
    }

    /**
     * Draws the lines on a half-transparent panel sized to the text, up to 1024x512; what does
     * not fit is cut.
     */
    public void rebuild() {
        String content = this.text;
        if (content == null || content.trim().isEmpty()) {
            this.bitmap = null;
            return;
        }
        String[] lines = content.trim().split("\n");
        float lineHeight = this.paint.getFontSpacing();
        float maxLineWidth = 0.0f;
        for (String line : lines) {
            maxLineWidth = Math.max(maxLineWidth, this.paint.measureText(line.replace("!", "")));
        }
        int width = Math.min(TEXTURE_WIDTH, (int) Math.ceil(maxLineWidth) + PADDING * 2);
        int height = Math.min(TEXTURE_HEIGHT, (int) Math.ceil(lineHeight * lines.length) + PADDING * 2);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(0x80000000);
        float baseline = PADDING - this.paint.ascent();
        for (String line : lines) {
            float x = PADDING;
            boolean warning = false;
            for (String part : line.split("!", -1)) {
                this.paint.setColor(warning ? 0xffff4040 : 0xffffffff);
                canvas.drawText(part, x, baseline, this.paint);
                x += this.paint.measureText(part);
                warning = !warning;
            }
            baseline += lineHeight;
        }
        this.bitmap = result;
    }

    /**
     * Puts the panel at the tile's top-left corner, scaled by tile height / 720 and kept inside
     * the tile, and maps it onto the used part of the texture.
     */
    public void place(CaptureFrame frame) {
        Bitmap current = this.bitmap;
        float tileWidth = frame.getRight() - frame.getLeft();
        float tileHeight = frame.getBottom() - frame.getTop();
        if (current == null || tileWidth <= 0.0f || tileHeight <= 0.0f) {
            this.quad.setRect(frame.getLeft(), frame.getTop(), frame.getLeft(), frame.getTop());
            return;
        }
        float scale = tileHeight / REFERENCE_HEIGHT;
        scale = Math.min(scale, tileWidth / current.getWidth());
        scale = Math.min(scale, tileHeight / current.getHeight());
        this.quad.setRect(frame.getLeft(), frame.getTop(), frame.getLeft() + current.getWidth() * scale, frame.getTop() + current.getHeight() * scale);
        this.quad.setTexTransform(1.0f / TEXTURE_WIDTH, 1.0f / TEXTURE_HEIGHT, current.getWidth(), current.getHeight());
    }

    /**
     * Drops the text and the picture, as when the channel's stream is reset.
     */
    public void reset() {
        this.text = null;
        this.bitmap = null;
    }
}
