package com.tallazo.security.view.element;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A channel's OSD: its name label and the hh:mm:ss digit row, drawn in the strip above the tile
 * (or over the tile's top edge when the layout has no spacing). The label bitmap must fit the
 * 512x64 texture RenderView reserves for it. The digits come from the osd_texture atlas: a 512x64
 * image of sixteen 32x64 cells holding '0' to '9' in cells 0 to 9 and ':' in cell 10.
 */
public class TextOverlay {
    private static final int TEXTURE_WIDTH = 512;
    private static final int TEXTURE_HEIGHT = 64;
    private static final int ATLAS_CELLS = 16;
    private static final int SEPARATOR_CELL = 10;
    private static final int DIGIT_COUNT = 8;
    /**
     * Glyph width over height, the 32x64 cell of the atlas.
     */
    private static final float GLYPH_ASPECT = 0.5f;
    /**
     * Strip height as a share of the tile height when the layout has no spacing.
     */
    private static final float INNER_STRIP = 0.1f;
    private static final int PADDING = 6;

    public int index = 0;
    public String text = null;
    /**
     * Hour, minute and second of the last frame; -1 hides the digit row.
     */
    public int firstValue = -1;
    public int secondValue = -1;
    public int thirdValue = -1;
    public Quad quad;
    private volatile Bitmap bitmap = null;
    private float labelTexels = 0.0f;
    private final Paint paint;

    public TextOverlay() {
        this.quad = new Quad();
        this.quad.init();
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setColor(0xffffffff);
        this.paint.setTextSize(TEXTURE_HEIGHT * 0.6f);
    }

    /**
     * Null until rebuild has drawn a non-empty text. Called on the GL thread, while rebuild runs
     * on the UI thread, so a new bitmap replaces the old one without recycling it.
     */
    public Bitmap getBitmap() {
        return this.bitmap;
    }

    /**
     * Draws text white on a half-transparent band, 64 px tall and as wide as the text, up to
     * 512 px; a longer text is cut at the right.
     */
    public void rebuild() {
        String label = this.text;
        if (label == null || label.isEmpty()) {
            this.bitmap = null;
            return;
        }
        int width = (int) Math.ceil(this.paint.measureText(label)) + PADDING * 2;
        if (width > TEXTURE_WIDTH) {
            width = TEXTURE_WIDTH;
        }
        Bitmap result = Bitmap.createBitmap(width, TEXTURE_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(0x80000000);
        float baseline = (TEXTURE_HEIGHT - this.paint.ascent() - this.paint.descent()) * 0.5f;
        canvas.drawText(label, PADDING, baseline, this.paint);
        this.bitmap = result;
    }

    /**
     * Puts the label at the left of the strip, as tall as the strip and keeping the bitmap's
     * aspect. The label stops where the digit row starts; a wider label is cut, not squeezed.
     */
    public void place(CaptureFrame frame, float spacing) {
        Bitmap current = this.bitmap;
        float stripHeight = getStripHeight(frame, spacing);
        float top = getStripTop(frame, spacing);
        if (current == null || stripHeight <= 0.0f) {
            this.labelTexels = 0.0f;
            this.quad.setRect(frame.getLeft(), top, frame.getLeft(), top);
            return;
        }
        float maxWidth = frame.getRight() - frame.getLeft();
        if (frame.isYuv() && this.firstValue >= 0 && this.secondValue >= 0 && this.thirdValue >= 0) {
            maxWidth -= DIGIT_COUNT * stripHeight * GLYPH_ASPECT;
        }
        if (maxWidth < 0.0f) {
            maxWidth = 0.0f;
        }
        float width = stripHeight * current.getWidth() / current.getHeight();
        this.labelTexels = current.getWidth();
        if (width > maxWidth) {
            this.labelTexels = current.getWidth() * maxWidth / width;
            width = maxWidth;
        }
        this.quad.setRect(frame.getLeft(), top, frame.getLeft() + width, top + stripHeight);
    }

    /**
     * Maps the label quad onto the part of the 512x64 texture that place left visible.
     */
    public void update() {
        Bitmap current = this.bitmap;
        float height = current == null ? 0.0f : current.getHeight();
        this.quad.setTexTransform(1.0f / TEXTURE_WIDTH, 1.0f / TEXTURE_HEIGHT, this.labelTexels, height);
    }

    /**
     * Cell i of the 8-glyph row hh:mm:ss, right-aligned in the strip.
     */
    public void placeDigit(CaptureFrame frame, int i, float spacing) {
        float stripHeight = getStripHeight(frame, spacing);
        float top = getStripTop(frame, spacing);
        float glyphWidth = stripHeight * GLYPH_ASPECT;
        float left = frame.getRight() - (DIGIT_COUNT - i) * glyphWidth;
        this.quad.setRect(left, top, left + glyphWidth, top + stripHeight);
    }

    /**
     * digit 0 to 9 selects that glyph, -1 the ':' separator.
     */
    public void setDigit(int digit) {
        int cell = digit < 0 ? SEPARATOR_CELL : digit;
        this.quad.setTexRect((float) cell / ATLAS_CELLS, 0.0f, (float) (cell + 1) / ATLAS_CELLS, 1.0f);
    }

    /**
     * The band RenderView.drawBorder adds above the tile: tile height times spacing.
     */
    private float getStripHeight(CaptureFrame frame, float spacing) {
        float tileHeight = frame.getBottom() - frame.getTop();
        return spacing > 0.0f ? tileHeight * spacing : tileHeight * INNER_STRIP;
    }

    private float getStripTop(CaptureFrame frame, float spacing) {
        return spacing > 0.0f ? frame.getTop() - getStripHeight(frame, spacing) : frame.getTop();
    }
}
