/*
 * Arranges every channel in one scrolling grid of 16:9 cells. The grid has the set number of
 * columns and as many rows as the channel count needs, and taps are mapped back to channel
 * indices. computeLayout sizes the cells and content and hands them to the pan-zoom viewport;
 * layoutChannels calls it and then moves each channel toward its cell. Pressing a channel lifts it
 * to follow the finger at 1.2 scale while the others shrink to 0.8 in their cells, and release
 * restores the full grid. Both paging checks return false, so onFling never turns pages here.
 */
package com.tallazo.security.view.layout;

import android.util.Log;

import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.view.element.CaptureFrame;

public class GridLayout extends LayoutModule {

    public GridLayout() {
        viewport = new PanZoomGesture();
    }

    @Override
    protected void onChannelPressed(int index, float touchX, float touchY) {
        if (renderView == null || viewport == null) return;

        // Any index of zero or more starts a press; -1, sent by onTouchAction when the action
        // value is negative, releases it.
        isZoomed = index > -1;
        focusedChannel = index;

        final int numChannels = renderView.getChannelCount();
        int i = 0;

        // Walks the grid from channel 0 in the same order as layoutChannels, so x and y are the
        // cell each channel already sits in.
        if (isZoomed) {
            for (int y = 0 ; y < rows ; y++) {
                for (int x = 0 ; x < columns ; x++) {
                    if (i >= numChannels) {
                        return;
                    }

                    CaptureFrame video = renderView.getSortedChannel(i);
                    if (i == focusedChannel) {
                        renderView.setFloatingChannel(video);
                        float scale, offsetX, offsetY;

                        // Touch arrives in screen pixels; undoing the viewport translation and
                        // then its scale gives content coordinates, the space channel targets use.
                        // Example: touch 500 with translate 100 and scale 2 gives 200.
                        scale = 1f / viewport.getScale();
                        offsetX = viewport.getTranslateX();
                        offsetY = viewport.getTranslateY();
                        touchX = (touchX - offsetX) * scale;
                        touchY = (touchY - offsetY) * scale;
                        animateChannelTo(video, touchX, touchY, 1.2f);
                    } else {
                        layoutChannel(video, x, y, 0.8f);
                    }
                    setChannelActive(video, true);
                    i++;
                }
            }
        } else {
            // Release: stop any edge scroll left by dragChannel, then lay every channel back into
            // its cell as active.
            viewport.setInertia(0f, 0f);
            layoutChannels(true, false);
            renderView.notifySortChanged();
            renderView.setFloatingChannel(null);
        }
    }

    public boolean computeLayout() {
        // Returns false until setScreenSize has given both sides at least one pixel; callers then
        // skip layout entirely.
        if (screenWidth < 1f || screenHeight < 1f) {
            if (DebugTools.debugMode)
                Log.w("3R_RenderModule", "Invalid screen size: " +
                    this.screenWidth + ", " +
                    this.screenHeight);
            return false;
        }

        if (columns < 1) { columns = 1; }
        // Enough rows to hold every channel: 10 channels in 3 columns give ceil(3.33) = 4 rows.
        rows = (int) Math.ceil(
                (float)renderView.getChannelCount() / (float)columns);

        cellWidth = (int)(screenWidth / columns);
        // Cells are 16:9. A 1080-wide screen with 3 columns gives 360 by 202 (202.5 truncated);
        // with spacing 0.18 each row takes 202 + 36.36 = 238.36, so 4 rows make 953.44 of content
        // height.
        cellHeight = (int)(cellWidth * 0.5625f);
        float rowHeight = cellHeight + cellHeight * spacing;
        contentWidth = screenWidth;
        contentHeight = rowHeight * rows;

        float margin = screenHeight * 0.5f;

        if (viewport != null) {
            viewport.setContentSize(contentWidth, contentHeight);
            viewport.setViewSize(screenWidth, screenHeight);
            viewport.setMargins(margin, margin);
        }

        return true;
    }

    protected int findChannelAt(float screenX, float screenY) {
        if (viewport == null) return -1;

        float scale = 1f / viewport.getScale();
        float offsetX = viewport.getTranslateX();
        float offsetY = viewport.getTranslateY();

        screenX = (screenX - offsetX) * scale;
        screenY = (screenY - offsetY) * scale;

        // Points outside the content map to -1.
        if (screenX < 0f || screenY < 0f ||
                screenX > contentWidth ||
                screenY > contentHeight) return -1;

        // gridHeight equals rowHeight from computeLayout, so each band includes its spacing.
        // Example: content point (400, 500) with 360-wide cells and 238.36-high rows lands in
        // column 1, row 2, index 2 * 3 + 1 = 7. In a partly filled last row the result can exceed
        // the channel count; onTap and dragChannel check for that.
        float gridWidth = contentWidth / (float)columns;
        float gridHeight = contentHeight / (float)rows;
        int col = (int)Math.floor(screenX / gridWidth);
        int row = (int)Math.floor(screenY / gridHeight);

        return (row * columns + col);
    }

    @Override
    public boolean hasNextPage() {
        return false;
    }

    @Override
    public boolean hasPrevPage() {
        return false;
    }

    @Override
    public void layoutChannels(boolean active, boolean resetScale) {
        if (!computeLayout()) {
            return;
        }

        if (viewport != null && resetScale) {
            viewport.resetScale();
        }

        final int numChannels = renderView.getChannelCount();
        int channelIndex = 0;

        if (viewport != null && !active) {
            viewport.resetPosition();
        }

        // First all 32 sorted slots are frozen where they are, with a target size of minus one
        // cell, and their active flag is set. The grid loop then overwrites the targets of the
        // channels it places, so slots past the channel count keep the negative size.
        for (int i = 0; i < 32; i++) {
            CaptureFrame video = renderView.getSortedChannel(i);
            captureChannel(video, -1f);
            setChannelActive(video, active);
        }

        // Cells are filled row by row in sorted order at full scale; the break only leaves the
        // inner loop, but every later row breaks at once too.
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                if (channelIndex >= numChannels) break;

                CaptureFrame video = renderView.getSortedChannel(channelIndex++);
                layoutChannel(video, x, y, 1f);
            }
        }

        // -1 reports no selection, where PagedLayout passes a bit mask of the shown channel ids.
        if (renderView.renderListener != null) {
            renderView.renderListener.onChannelSelected(-1);
        }
    }
}
