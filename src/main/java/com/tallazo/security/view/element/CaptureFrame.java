package com.tallazo.security.view.element;

/**
 * One channel's tile in RenderView. The layout modules give it a target in content pixels (x and
 * y are the tile centre), and animate moves it there and maps it onto the surface through the
 * viewport's pan and zoom. getX, getY, getWidth and getHeight are the content-space centre and
 * size; getLeft, getTop, getRight and getBottom, viewWidth and viewHeight are the same tile on
 * the surface. A negative size means the tile is hidden.
 */
public class CaptureFrame {
    /**
     * Slot index, which RenderView keeps equal to the channel number.
     */
    public int channelId = 0;
    /**
     * Size of the decoded frames; 0 until the first frame and after a reset.
     */
    public int streamWidth = 0;
    public int streamHeight = 0;
    /**
     * Size-settling counter kept by RenderView.updateChannelState; -1 once the size has settled.
     */
    public int lastWidth = 0;
    public int lastHeight = 0;
    public int stableFrames = 0;
    /**
     * Border colour mode for RenderView.drawBorder: 1 green, negative red, otherwise none.
     */
    public int borderMode = 0;
    /**
     * 0 while the viewport shows content at scale 1, 1 while it is zoomed in, so the tile can be
     * larger than the surface.
     */
    public int state = 0;
    public Quad quad;
    public float viewWidth = 0.0f;
    public float viewHeight = 0.0f;
    public float startX = 0.0f;
    public float startY = 0.0f;
    public float startWidth = 0.0f;
    public float startHeight = 0.0f;
    public float targetX = 0.0f;
    public float targetY = 0.0f;
    public float targetWidth = 0.0f;
    public float targetHeight = 0.0f;
    /**
     * Animation length in ms; -1 when idle, so the tile sits at its target.
     */
    public long activeTimeout = -1L;
    /**
     * Start time of the running animation; -1 makes the next animate call take its time as the
     * start.
     */
    public long lastUpdate = -1L;
    private float x = 0.0f;
    private float y = 0.0f;
    private float width = 0.0f;
    private float height = 0.0f;
    private float left = 0.0f;
    private float top = 0.0f;
    private float right = 0.0f;
    private float bottom = 0.0f;

    public CaptureFrame() {
        this.quad = new Quad();
        this.quad.init();
    }

    /**
     * Moves the tile from start to target, linearly over activeTimeout ms from lastUpdate, and
     * ends the animation (activeTimeout -1) at the target. An idle tile sits at its target. The
     * result is mapped onto the surface as content * scale + offset and written into quad.
     * Example: target centre (200, 100), size 400x225, offset (-50, 0) and scale 2 give the
     * surface rect 0..800 by -25..425.
     */
    public void animate(long time, float offsetX, float offsetY, float scale) {
        if (this.activeTimeout > -1L) {
            if (this.lastUpdate < 0L) {
                this.lastUpdate = time;
            }
            float fraction = this.activeTimeout > 0L ? (float) (time - this.lastUpdate) / (float) this.activeTimeout : 1.0f;
            if (fraction >= 1.0f) {
                fraction = 1.0f;
                this.activeTimeout = -1L;
            }
            this.x = this.startX + (this.targetX - this.startX) * fraction;
            this.y = this.startY + (this.targetY - this.startY) * fraction;
            this.width = this.startWidth + (this.targetWidth - this.startWidth) * fraction;
            this.height = this.startHeight + (this.targetHeight - this.startHeight) * fraction;
        } else {
            this.x = this.targetX;
            this.y = this.targetY;
            this.width = this.targetWidth;
            this.height = this.targetHeight;
        }
        this.state = scale > 1.0f ? 1 : 0;
        this.viewWidth = this.width * scale;
        this.viewHeight = this.height * scale;
        float centerX = this.x * scale + offsetX;
        float centerY = this.y * scale + offsetY;
        this.left = centerX - this.viewWidth * 0.5f;
        this.top = centerY - this.viewHeight * 0.5f;
        this.right = centerX + this.viewWidth * 0.5f;
        this.bottom = centerY + this.viewHeight * 0.5f;
        this.quad.setRect(this.left, this.top, this.right, this.bottom);
    }

    /**
     * True once frames of a settled size arrive, so the YUV textures hold this stream's picture;
     * until then RenderView draws the no-signal image.
     */
    public boolean isYuv() {
        return this.streamWidth > 0 && this.streamHeight > 0 && this.stableFrames < 0;
    }

    public float getX() {
        return this.x;
    }

    public float getY() {
        return this.y;
    }

    public float getWidth() {
        return this.width;
    }

    public float getHeight() {
        return this.height;
    }

    public float getLeft() {
        return this.left;
    }

    public float getTop() {
        return this.top;
    }

    public float getRight() {
        return this.right;
    }

    public float getBottom() {
        return this.bottom;
    }
}
