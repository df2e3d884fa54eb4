/*
 * Shows channels a page at a time in a square grid of at least 2 by 2, fitted at 16:9 inside the
 * screen. layoutChannels picks the page that holds renderView.highResIndex and records it in
 * currentPage. It then places that page's channels and reports their channel ids to the render
 * listener as a bit mask. findChannelAt adds the page offset so indices stay absolute, which the
 * press, drag and paging code in LayoutModule rely on.
 */
package com.tallazo.security.view.layout;

import android.util.Log;

import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.view.element.CaptureFrame;

public class PagedLayout extends LayoutModule {

    /**
     * Index of the shown page, set only by layoutChannels; -1 before the first layout.
     */
    private int currentPage = -1;

    public PagedLayout() {
        viewport = new PanZoomGesture();
    }


    @Override
    protected void onChannelPressed(int index, float touchX, float touchY) {
        if (renderView == null || viewport == null) return;

        // index is absolute, page offset included, so it is compared below against the absolute i.
        isZoomed = index > -1;
        focusedChannel = index;

        final int numChannels = renderView.getChannelCount();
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
        // Example: 4 per page and highResIndex 5 stop the loop at i = 4, so only channels 4 to 7
        // are walked.
        if (i >= numChannels) i = 0;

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
            // On release, stop the edge scroll and lay out the current page again as active.
            viewport.setInertia(0f, 0f);
            layoutChannels(true, false);
            renderView.notifySortChanged();
        }
    }

    public boolean computeLayout() {
        if (screenWidth < 1f || screenHeight < 1f) {
            if (DebugTools.debugMode)
                Log.w("3R_RenderModule", "Invalid screen size: " +
                    screenWidth + ", " + screenHeight);
            return false;
        }

        // rows always equals columns, so a page holds columns squared channels: 2 columns give 4.
        if (columns < 2) { columns = 2; }
        rows = columns;

        // Content is fitted to 16:9 (1.7777778 = 16/9, 0.5625 = 9/16). It loses width to spacing
        // when height limits and gains height when width limits. Example: 1920 by 1080 with
        // spacing 0.18 gives 1574.4 by 1080; 1080 by 1920 with no spacing gives 1080 by 607.5.
        float widthReserve = 1f - spacing;
        float targetWidth = screenHeight * 1.7777778f * widthReserve;
        float matchedHeight = screenWidth * 0.5625f;
        matchedHeight = matchedHeight + (matchedHeight * spacing);

        if (targetWidth > screenWidth) {
            contentWidth = screenWidth;
            contentHeight = matchedHeight;
        } else {
            contentWidth = targetWidth;
            contentHeight = screenHeight;
        }

        // Unused height is split one third above and two thirds below: 1920 - 607.5 = 1312.5 gives
        // 433.125 and 879.375.
        float reserve = screenHeight - contentHeight;
        float marginTop = reserve * 0.33f;
        float marginBottom = reserve - marginTop;

        if (viewport != null) {
            viewport.setContentSize(contentWidth, contentHeight);
            viewport.setViewSize(screenWidth, screenHeight);
            viewport.setMargins(marginTop, marginBottom);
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

        if (screenX < 0f || screenY < 0f ||
            screenX > contentWidth ||
            screenY > contentHeight) return -1;

        float gridWidth = contentWidth / (float)columns;
        float gridHeight = contentHeight / (float)rows;
        int col = (int)Math.floor(screenX / gridWidth);
        int row = (int)Math.floor(screenY / gridHeight);

        // Adds the page offset: with 2 columns, row 1, column 0 on page 1 gives 4 + 2 = 6.
        int numChannels = rows * columns;
        return (currentPage * numChannels) + (row * columns + col);
    }

    @Override
    public boolean hasNextPage() {
        int numChannels = renderView.getChannelCount();
        int numToLayout = columns * rows;
        int maxPages = (int) Math.ceil((float) numChannels / numToLayout);
        // Pages run from 0 to maxPages - 1: 10 channels at 4 per page give 3 pages, so page 2 is
        // the last.
        return currentPage < maxPages - 1;
    }

    @Override
    public boolean hasPrevPage() {
        return currentPage > 0;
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
        int numToLayout = columns * rows;

        // currentPage counts the pages skipped before the one holding highResIndex. Example:
        // highResIndex 5 at 4 per page skips page 0, and page 1 starts at channel 4. If no page
        // holds it, currentPage runs past the end and is reset to 0, with channelIndex still 0.
        currentPage = 0;
        int channelIndex = 0;

        for (int i = 0; i < numChannels; i += numToLayout) {
            if (renderView.highResIndex >= i &&
                    renderView.highResIndex < i + numToLayout) {
                channelIndex = i;
                break;
            } else {
                currentPage++;
            }
        }

        if (currentPage * numToLayout >= numChannels) currentPage = 0;

        float totalSpacing = 1f + spacing;

        // The cell height undoes the spacing folded into contentHeight by computeLayout, so the
        // row gaps that layoutChannel adds fit inside the content.
        cellWidth = (int)(contentWidth / (float)columns);
        cellHeight = (int)((contentHeight / totalSpacing) / rows);

        if (viewport != null && !active) {
            viewport.resetPosition();
        }

        // All 32 slots are frozen with a minus-one-cell target size, as in GridLayout, before this
        // page is placed.
        for (int i = 0 ; i < 32 ; i++) {
            CaptureFrame video = renderView.getSortedChannel(i);
            captureChannel(video, -1f);
            setChannelActive(video, active);
        }

        int selectedChannels = 0;

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                if (channelIndex >= numChannels) break;

                CaptureFrame video = renderView.getSortedChannel(channelIndex++);
                if (video != null) {
                    layoutChannel(video, x, y, 1f);
                    // One bit per video.channelId. Java masks the shift count, so only ids 0 to 31
                    // map to distinct bits.
                    selectedChannels |= 1 << video.channelId;
                }
            }
        }

        // The mask holds the ids of the channels placed on the shown page.
        if (renderView.renderListener != null) {
            renderView.renderListener.onChannelSelected(selectedChannels);
        }
    }

}
