/*
 * Callback contract for download events: every method receives the DeviceInfo it concerns, and
 * some also get an int (error, rate, status, retry count or speed) or a boolean flag.
 */
package com.tallazo.security.download;

import com.tallazo.security.device.DeviceInfo;

public interface DownloadListener {
    void onAdded(DeviceInfo info);

    void onCancelled(DeviceInfo info);

    void onCompleted(DeviceInfo info);

    void onDeleted(DeviceInfo info);

    void onError(DeviceInfo info, int error);

    void onProgress(DeviceInfo info, int rate);

    void onPrepared(DeviceInfo info);

    void onToggled(DeviceInfo info, boolean saved);

    void onStarted(DeviceInfo info);

    void onStopped(DeviceInfo info);

    void onIdle(DeviceInfo info);

    /**
     * Only this callback carries a success flag, a status code and a text message together.
     */
    void onResult(DeviceInfo info, boolean success, int status, String message);

    void onResumed(DeviceInfo info);

    void onPaused(DeviceInfo info);

    void onWaiting(DeviceInfo info);

    void onRetry(DeviceInfo info, int tryCoune);

    void onRemoved(DeviceInfo info);

    void onStatusChanged(DeviceInfo info, int status);

    void onFailed(DeviceInfo info, int error);

    void onFinishedAll(DeviceInfo info);

    void onSpeedChanged(DeviceInfo info, int speed);
}
