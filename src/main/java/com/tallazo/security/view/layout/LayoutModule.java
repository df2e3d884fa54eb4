/*
 * Holds the geometry and touch handling shared by the grid, paged and single-channel layouts,
 * which each supply hit testing, press handling, paging limits and their own layout pass. Callers
 * set the screen size, columns and RenderView, then call layoutChannels, which sets each
 * CaptureFrame's start and target position and size. tick, run each frame, advances the
 * PanZoomGesture viewport and has every channel animate toward its target under the current pan
 * and scale. Touch events go through onTouchAction, onTap, onTouchSelect and onFling, which turn
 * screen points into channel indices via findChannelAt and drive dragging, selection and page
 * turns. Page position is read from and written to renderView.highResIndex.
 */
package com.tallazo.security.view.layout;

import android.util.Log;
import android.view.MotionEvent;

import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.view.RenderView;
import com.tallazo.security.view.element.CaptureFrame;

public abstract class LayoutModule {

    /**
     * Inertia given to the viewport while a dragged channel is within 20% of a screen edge, scaled
     * by display density.
     */
    protected final static float edgeScrollSpeed = 5f * DisplayHelper.getDensity();

    protected RenderView renderView = null;
    protected PanZoomGesture viewport = null;
    protected float screenWidth = 0f;
    protected float screenHeight = 0f;
    protected float contentWidth = 0f;
    protected float contentHeight = 0f;
    protected int columns = 0;
    protected int rows = 0;
    protected int cellWidth = 0;
    protected int cellHeight = 0;
    /**
     * Fraction of a cell height added as a gap per row: 0.18 when enabled, else 0.
     */
    protected float spacing = 0f;
    /**
     * Both are set by onChannelPressed; focusedChannel is the index being dragged, -1 when none.
     */
    protected boolean isZoomed = false;
    protected int focusedChannel = -1;

    /**
     * Last touch position in screen pixels, written by onTouchAction and read by tick to keep
     * dragging the focused channel.
     */
    protected float touchX = 0f;
    protected float touchY = 0f;

    /**
     * Private, but reachable on another instance, so copySettingsFrom can hand its own viewport to
     * the source layout's viewport.
     */
    private void notifyViewport(PanZoomGesture panZoom) {
        if (viewport != null) viewport.copyTo(panZoom);
    }

    public abstract void layoutChannels(boolean active, boolean resetScale);
    public abstract boolean hasNextPage();
    public abstract boolean hasPrevPage();
    protected abstract int findChannelAt(float x, float y);
    protected abstract void onChannelPressed(int index, float x, float y);

    public void tick() {
        if (renderView == null) return;

        // One timestamp is shared by all channels in this frame.
        long time = System.currentTimeMillis();
        // The viewport updates before its translation and scale are read, so this frame's channels
        // animate with its newest transform.
        if (viewport != null) viewport.update();

        // While a press is held, the focused channel is re-targeted to the last touch point every
        // frame, which also drives edge scrolling and reordering.
        if (focusedChannel > -1)
            dragChannel(renderView.getSortedChannel(focusedChannel), touchX, touchY);

        float offsetX = 0f, offsetY = 0f, offsetScale = 0f;

        if (viewport != null) {
            offsetX = viewport.getTranslateX();
            offsetY = viewport.getTranslateY();
            offsetScale = viewport.getScale();

            // All 32 sorted slots are animated regardless of the channel count; null slots are
            // skipped.
            final int numChannels = 32;
            for (int i = 0; i < numChannels; i++) {
                CaptureFrame video = renderView.getSortedChannel(i);
                if (video != null)
                    video.animate(time, offsetX, offsetY, offsetScale);
            }
        }
    }

    public void setColumns(int columns) { this.columns = columns; }
    public int getColumns() { return this.columns; }
    public void setScreenSize(float width, float height) { screenWidth = width; screenHeight = height; }

    public void setSpacingEnabled(boolean enabled) {
        spacing = enabled ? 0.18f : 0f;
    }

    public float getSpacing() { return spacing; }

    public void setRenderView(RenderView renderView) {
        this.renderView = renderView;
    }

    /**
     * Copies the grid, screen and spacing settings from another layout; the viewport step passes
     * this layout's viewport to copyTo on the source layout's viewport.
     */
    public void copySettingsFrom(LayoutModule layout) {
        this.columns = layout.columns;
        this.rows = layout.rows;
        this.screenWidth = layout.screenWidth;
        this.screenHeight = layout.screenHeight;
        this.spacing = layout.spacing;
        if (viewport != null) layout.notifyViewport(viewport);
    }

    public void onTap(MotionEvent event) {
        if (renderView == null) return;

        // Only indices that name an existing channel are forwarded, since findChannelAt can return
        // indices past the end.
        int index = findChannelAt(event.getX(), event.getY());
        if (index > -1 && index < renderView.getChannelCount())
            renderView.onChannelTouch(event, index);
    }

    public void onTouchAction(MotionEvent event, int action) {
        // The touch is stored for every action so tick can follow moves without further calls.
        touchX = event.getX();
        touchY = event.getY();
        // ACTION_DOWN on a channel starts a press and a negative action value ends it with index
        // -1; other actions only update the stored touch.
        if (action == MotionEvent.ACTION_DOWN) {
            int index = findChannelAt(event.getX(), event.getY());
            if (index > -1) onChannelPressed(index, event.getX(), event.getY());
        } else if (action < 0) {
            onChannelPressed(-1, 0f, 0f);
        }
    }

    public void onTouchSelect(MotionEvent event) {
        if (renderView == null) return;

        // A selecting touch stops any fling first.
        if (viewport != null) viewport.cancelFling(event);

        // A channel becomes the high-res one only when none is already set.
        if (!renderView.hasHighResChannel()) {
            int index = findChannelAt(event.getX(), event.getY());
            if (index > -1 && index < renderView.getChannelCount()) {
                renderView.highResIndex = index;
                renderView.requestRender();
            }
        }
    }

    public void onFling(MotionEvent event) {
        if (renderView == null) return;

        if (viewport != null && viewport.handleTouch(event)) {
            float speedX = viewport.getDragX();
            float speedY = viewport.getDragY();
            float absSpeedX = speedX < 0f ? -speedX : speedX;
            float absSpeedY = speedY < 0f ? -speedY : speedY;

            // A fling turns a page only if it is mostly horizontal: faster than 30 and more than
            // twice the vertical speed. Example: speeds 50 and 20 pass, since 50 > 40; speeds 50
            // and 30 do not.
            if (absSpeedX > 30f && absSpeedX > absSpeedY * 2f && renderView.renderListener != null) {
                // When the viewport reports an edge hit, the fling does nothing more.
                if (viewport.isEdgeHit()) {
                    return;
                } else if (speedX > 0f && canZoomIn()) {
                    if (renderView.getHighResChannel() < 0 && hasPrevPage()) {
                        prevPage();
                    } else {
                        renderView.renderListener.setBusy(false);
                    }
                } else if (speedX < 0f && canZoomOut()) {
                    if (renderView.getHighResChannel() < 0 && hasNextPage()) {
                        nextPage();
                    } else {
                        renderView.renderListener.setBusy(true);
                    }
                }
            }
        }
    }

    /**
     * Moves a pressed channel with the finger and, when the finger reaches another cell, moves the
     * channel to that index. Runs each frame from tick.
     */
    private void dragChannel(CaptureFrame channel, float touchX, float touchY) {
        if (channel == null || viewport == null || renderView == null) return;

        final int numChannels = renderView.getChannelCount();
        float scale;
        float relX, relY;
        float offsetX, offsetY;

        scale = 1f / viewport.getScale();
        offsetX = viewport.getTranslateX();
        offsetY = viewport.getTranslateY();
        // Screen to content coordinates, as in findChannelAt, so the channel's center follows the
        // finger.
        relX = (touchX - offsetX) * scale;
        relY = (touchY - offsetY) * scale;

        channel.targetX = relX;
        channel.targetY = relY;

        float dragOffsetX = 0f;
        float dragOffsetY = 0f;

        // In the outer 20% of the screen the viewport gets edgeScrollSpeed as inertia, positive
        // near the left or top edge and negative near the right or bottom; elsewhere it gets 0.
        // Example: width 1000 and touch at 150 < 200 gives +edgeScrollSpeed in X.
        if (touchX < screenWidth * 0.2f) { dragOffsetX = edgeScrollSpeed; }
        else if (touchX > screenWidth * 0.8f) { dragOffsetX = -edgeScrollSpeed; }

        if (touchY < screenHeight * 0.2f) { dragOffsetY = edgeScrollSpeed; }
        else if (touchY > screenHeight * 0.8f) { dragOffsetY = -edgeScrollSpeed; }

        viewport.setInertia(dragOffsetX, dragOffsetY);

        // The hit test takes raw screen coordinates because findChannelAt converts them itself;
        // nothing is reordered while the finger stays over the focused channel or over empty
        // space.
        int newChannel = findChannelAt(touchX, touchY);
        if (newChannel < 0 || newChannel == focusedChannel || newChannel >= numChannels) return;

        int numToLayout = columns * rows;
        if (numToLayout < 1) {
            if (DebugTools.debugMode)
                Log.w("3R_RenderModule", "Invalid size: " +
                        columns + " by " + rows);
            return;
        }

        int i = 0;

        // find the first channel of the page holding the selected channel
        for (i = 0; i < numChannels; i += numToLayout) {
            if (renderView.highResIndex >= i &&
                    renderView.highResIndex < i + numToLayout) {
                break;
            }
        }
        // Example: page size 4 and highResIndex 6 stop the search at 4. If highResIndex lies on no
        // page, the loop ends past the channels and the page starts at 0.
        if (i >= numChannels) i = 0;

        // focusedChannel is updated after the move, so the next tick compares hits against the new
        // cell.
        renderView.moveChannel(focusedChannel, newChannel);
        focusedChannel = newChannel;

        for (int y = 0 ; y < rows ; y++) {
            for (int x = 0 ; x < columns ; x++) {
                if (i >= numChannels) break;

                // The focused index still uses up its grid cell, leaving that cell empty for the
                // dragged channel while the others shrink to 0.8 around it.
                if (i == focusedChannel) {
                    i++;
                    continue;
                }

                CaptureFrame video = renderView.getSortedChannel(i++);
                layoutChannel(video, x, y, 0.8f);
                setChannelActive(video, true);
            }
        }
    }

    public void nextPage() {
        if (renderView == null) return;

        final int numChannels = renderView.getChannelCount();
        int numToLayout = columns * rows;
        // Advances highResIndex by one page. Example: 10 channels at 4 per page give 3 pages and
        // maxIndex 12; 5 goes to 9, 7 goes to 11 and is clamped to 9, and 9 goes to 13 and wraps
        // to 0.
        int maxPages = (int) Math.ceil((float) numChannels / numToLayout);
        int maxIndex = numToLayout * maxPages;

        renderView.highResIndex += numToLayout;
        if (renderView.highResIndex >= maxIndex) {
            renderView.highResIndex = 0;
        } else if (renderView.highResIndex >= numChannels) {
            renderView.highResIndex = numChannels - 1;
        }

        layoutChannels(true, false);
    }

    public void prevPage() {
        if (renderView == null) return;

        final int numChannels = renderView.getChannelCount();
        int numToLayout = columns * rows;

        // Going back past the first page wraps to the last channel, which lies on the last page:
        // with 10 channels at 4 per page, 2 becomes -2 and then 9.
        renderView.highResIndex -= numToLayout;
        if (renderView.highResIndex < 0) {
            renderView.highResIndex = numChannels - 1;
        }

        layoutChannels(true, false);
    }

    /**
     * Busy while a press is held, while any channel still has the active timeout set by
     * setChannelActive, or while the viewport is moving.
     */
    public boolean isBusy() {
        if (isZoomed) return true;
        if (renderView == null) return false;

        final int numChannels = 32;
        for (int i = 0 ; i < numChannels ; i++) {
            CaptureFrame channel = renderView.getSortedChannel(i);
            if (channel != null && channel.activeTimeout > -1)
                return true;
        }

        return viewport != null && viewport.isMoving();
    }

    public void recenter() {
        if (viewport != null) {
            // Portrait screens get a negative vertical inertia of 10 times the density instead of
            // a position reset.
            if (screenWidth < screenHeight) {
                viewport.setInertia(0f, -10f * DisplayHelper.getDensity());
            } else {
                viewport.resetPosition();
            }
        }
    }

    public boolean canZoomIn() {
        if (renderView == null || viewport == null) return false;

        // With a high-res video, zooming in is allowed when its state is 0 or its left edge is
        // past -1. Without one, it is allowed when the X translation is above -1, so the content's
        // left edge is within a pixel of the screen's left edge or to its right.
        CaptureFrame highRes = renderView.getHighresVideo();
        if (highRes != null)
            return highRes.state == 0 ||
                    highRes.getLeft() > -1f;

        return viewport.getTranslateX() > -1f;
    }

    public boolean canZoomOut() {
        if (renderView == null || viewport == null) return false;

        CaptureFrame highRes = renderView.getHighresVideo();
        if (highRes != null)
            return highRes.state == 0 ||
                    highRes.getRight() < screenWidth + 1f;

        // Without a high-res video this is true once the grid's scaled right edge is within a
        // pixel of the screen's right edge. Example: width 1080 and 3 cells of 360 at scale 2 give
        // 2160, so translateX must be below -1079.
        float totalWidth = columns * cellWidth * viewport.getScale();
        float targetOffset = screenWidth - totalWidth;
        return viewport.getTranslateX() < targetOffset + 1f;
    }

    protected void layoutChannel(CaptureFrame channel, int x, int y, float scale) {
        if (channel == null) return;
        // Cell centers are at x + 0.5 cell widths across, and a spacing gap is added above every
        // row, the first included. Example: cellHeight 202, spacing 0.18, row 1 gives 303 + 2 *
        // 36.36 = 375.72.
        float offsetX = cellWidth * 0.5f + x * cellWidth;
        float offsetY = cellHeight * 0.5f + y * cellHeight + ((y + 1) * cellHeight) * spacing;
        animateChannelTo(channel, offsetX, offsetY, scale);
    }

    protected void setChannelActive(CaptureFrame channel, boolean active) {
        if (channel == null) return;
        // Active channels get a timeout of 300 and inactive ones -1, which isBusy reads;
        // lastUpdate is set to -1 on every call.
        final long timeout = 300L;
        channel.activeTimeout = active ? timeout : -1L;
        channel.lastUpdate = -1L;
    }

    protected void animateChannelTo(CaptureFrame channel, float offsetX, float offsetY, float scale) {
        if (channel == null) return;

        float width = channel.getWidth();
        float height = channel.getHeight();

        // A channel that already has a size starts from where it is; one with no size yet starts
        // at its target center with a size of minus one cell.
        if (width > 0f && height > 0f) {
            channel.startX = channel.getX();
            channel.startY = channel.getY();
            channel.startWidth = width;
            channel.startHeight = height;
        } else {
            channel.startX = offsetX;
            channel.startY = offsetY;
            channel.startWidth = -cellWidth;
            channel.startHeight = -cellHeight;
        }

        channel.targetX = offsetX;
        channel.targetY = offsetY;
        channel.targetWidth = cellWidth * scale;
        channel.targetHeight = cellHeight * scale;
    }

    /**
     * Pins the channel at its current position and size and changes only the target size; with
     * scale -1 the target is minus one cell.
     */
    protected void captureChannel(CaptureFrame video, float scale) {
        if (video == null) return;

        float width = video.getWidth();
        float height = video.getHeight();

        video.startX = video.getX();
        video.startY = video.getY();
        video.startWidth = width;
        video.startHeight = height;

        video.targetX = video.getX();
        video.targetY = video.getY();
        video.targetWidth = cellWidth * scale;
        video.targetHeight = cellHeight * scale;
    }
}
