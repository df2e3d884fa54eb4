/*
 * Shows a single channel, the one at renderView.highResIndex, filling a 16:9 content area fitted
 * to the screen as in PagedLayout, with margins chosen by reserveControls. Presses never start a
 * drag, and any point inside the content resolves to the shown channel, so taps and selection
 * inside it target that channel.
 */
package com.tallazo.security.view.layout;

import android.util.Log;

import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.view.element.CaptureFrame;

public class SingleLayout extends LayoutModule {

    private int selectedChannel = -1;
    /**
     * When true, leftover height is split one third above and two thirds below the content; when
     * false, each margin is half the screen height.
     */
    private boolean reserveControls;

    public SingleLayout(boolean reserveControls) {
        viewport = new PanZoomGesture();
        this.reserveControls = reserveControls;
    }

    @Override
    protected void onChannelPressed(int index, float touchX, float touchY) {
        // Presses only clear zoom and focus, so tick never drags a channel in this layout.
        isZoomed = false;
        focusedChannel = -1;
    }

    public boolean computeLayout() {
        if (screenWidth < 1f || screenHeight < 1f) {
            if (DebugTools.debugMode)
                Log.w("3R_RenderModule", "Invalid screen size: " +
                    screenWidth + ", " + screenHeight);
            return false;
        }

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

        float marginTop = 0f;
        float marginBottom = 0f;

        if (reserveControls) {
            float reserve = screenHeight - contentHeight;
            marginTop = reserve * 0.33f;
            marginBottom = reserve - marginTop;
        } else {
            marginTop = screenHeight * 0.5f;
            marginBottom = marginTop;
        }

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

        // Every point inside the content maps to the one shown channel.
        return selectedChannel;
    }

    @Override
    public boolean hasNextPage() { return false; }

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


        // The shown channel follows highResIndex at each layout, and findChannelAt reads this
        // copy.
        selectedChannel = renderView.highResIndex;

        float totalSpacing = 1f + spacing;
        // One cell covers the content; its height has spacing removed so that layoutChannel's gap
        // of cellHeight * spacing above row 0 keeps the cell inside.
        cellWidth = (int)contentWidth;
        cellHeight = (int)(contentHeight / totalSpacing);

        if (viewport != null && !active) {
            viewport.resetPosition();
        }

        for (int i = 0; i < 32; i++) {
            CaptureFrame video = renderView.getSortedChannel(i);
            captureChannel(video, -1f);
            setChannelActive(video, active);
        }

        // At cell (0, 0) its center is half a cell in, shifted down by cellHeight * spacing; the
        // other slots keep the frozen targets set by the loop above.
        CaptureFrame video = renderView.getSortedChannel(selectedChannel);
        layoutChannel(video, 0, 0, 1f);
    }
}
