package com.tallazo.security.view;

import android.app.Activity;

/**
 * What RenderView and the layout modules report to the screen that hosts them. The post methods
 * are called from gesture or GL-thread code and run the matching callback on the UI thread; a
 * null activity, set when RenderView is detached, drops them.
 */
public abstract class ActivityCallbacks {
    public Activity activity = null;

    public ActivityCallbacks(Activity activity) {
        this.activity = activity;
    }

    /**
     * A single tap at (x, y), with the channel that is active after the tap.
     */
    public abstract void onSeek(int x, int y, int activeIndex);

    /**
     * A double tap at (x, y) on the tile of channelId: show that channel alone.
     */
    public abstract void onTimeChanged(int x, int y, int channelId);

    /**
     * A horizontal fling that turns no page: next is true for a fling to the left.
     */
    public abstract void setBusy(boolean next);

    /**
     * The channels now laid out, one bit per channel id; -1 for all.
     */
    public abstract void onChannelSelected(int channelMask);

    /**
     * A PTZ drag: direction is a PtzJoystick direction code, speed the drag length.
     */
    public abstract void onZoomChanged(int direction, float speed, int channel);

    /**
     * The PTZ touch ended: stop moving the channel's camera.
     */
    public abstract void onModeChanged(int channel);

    /**
     * A PTZ pinch: +1 spreading, -1 closing, 0 inside the dead zone.
     */
    public abstract void onRangeChanged(int direction, int channel);

    /**
     * The surface size changed and the layout was redone.
     */
    public abstract void onReset();

    /**
     * The channel order changed after a drag; sortOrder holds 32 channel ids.
     */
    public abstract void onCursorFields(int[] sortOrder);

    public void postTimeChanged(final float x, final float y, final int channelId) {
        Activity host = this.activity;
        if (host != null) {
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onTimeChanged((int) x, (int) y, channelId);
                }
            });
        }
    }

    public void postReset() {
        Activity host = this.activity;
        if (host != null) {
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onReset();
                }
            });
        }
    }
}
