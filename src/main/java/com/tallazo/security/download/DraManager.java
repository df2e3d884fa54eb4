/*
 * Runs one shared manager that connects a device's live, search and play sessions and tears them
 * down again. connectDevice and disconnectDevice set request flags on a DeviceInfo and then call
 * scheduleConnect or scheduleDisconnect. Each of those picks at most one missing step and posts it
 * to WorkerCallback. The native library answers through the EventListener methods, which find the
 * device by handle, update its flags and post a typed message to MainCallback. MainCallback turns
 * that message into a listener notification or the next schedule call. Most other public methods
 * return early, without a native call, when the device is null or the session they need is not
 * connected.
 */
package com.tallazo.security.download;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.device.ScheduleTimes;
import com.tallazo.security.device.UserAccount;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.ui.DebugTools;

/**
 * Singleton that drives the live, search and playback sessions of a device as a state machine
 * built on device flags. Native connect, stop and delete calls run on the worker thread, while
 * flag decisions and listener callbacks run on the main handler. Each step posts one message and
 * returns. The next step is taken when a status callback or a posted result calls scheduleConnect
 * or scheduleDisconnect again. liveHandle holds the live handle, searchHandle the search
 * handle and playHandle the play handle, and zero means no handle. liveConnected, searchConnected
 * and playConnected become true only on a successful connect status for live, search and play.
 */
public class DraManager implements Dra2JniLib.EventListener {
    /**
     * Last device passed to connectDevice or disconnectDevice. Each native callback passes it to
     * the AppState lookup along with the handle.
     */
    private DeviceInfo currentDevice = null;
    private DownloadListener listener;
    /**
     * Created without an explicit looper, so it is bound to the looper of the thread that first
     * calls getInstance. MainCallback handles its messages, so listener notifications and schedule
     * decisions happen there.
     */
    private Handler mainHandler;
    /**
     * Delivers WorkerCallback messages on the dedicated HandlerThread, so native connect, stop and
     * delete calls run off the main handler.
     */
    private Handler workerHandler;

    /**
     * release sets this to null, so the next getInstance builds a new manager with a new worker
     * thread and a new native init.
     */
    private static DraManager instance;

    /**
     * Usage flags checked by release: getInstance sets internalUse, each release call clears one
     * flag, and teardown happens only when both are false.
     */
    private boolean internalUse = false;
    private boolean externalUse = false;

    /**
     * The thread and both handlers exist before native init and listener registration, so any
     * callback that arrives after setEventListener can already post to mainHandler.
     */
    private DraManager() {
        HandlerThread handlerThread = new HandlerThread("3R_DraUtil");

        handlerThread.start();

        workerHandler = new Handler(handlerThread.getLooper(), new WorkerCallback());

        mainHandler = new Handler(new MainCallback());

        // The native library is initialised once for each manager instance; release undoes this
        // with draExit.
        Dra2JniLib.draInit();

        Dra2JniLib.setEventListener(this);
    }

    /**
     * Worker-side stop of the playback session. It runs only when no connect or disconnect is in
     * progress and either a playback reset is pending or a disconnect was asked for while playback
     * is not requested. After a successful draPlayStop, disconnectInProgress stays true until
     * onPlayStatus reports the close.
     */
    private void disconnectPlay(DeviceInfo device) {
        if(device == null || device.connectInProgress || device.disconnectInProgress) return;

        // A newer playback request cancels a disconnect request. The flag is dropped, and the stop
        // continues only if a reset is also pending.
        if(device.playbackDisconnectRequested) {
            if(device.playbackRequested) {
                device.playbackDisconnectRequested = false;

                if(!device.playbackResetPending) return;
            }
        }
        else if(!device.playbackResetPending) {
            return;
        }

        // Display and audio are turned off before any connected check, so the view is hidden even
        // when play never connected.
        stopDisplay(device);

        device.reiLoaded = false;

        // Nothing to stop without a connected session, and no message is posted from this branch.
        if(!device.playConnected) {
            return;
        }

        device.disconnectInProgress = true;

        int result = Dra2JniLib.draPlayStop(device.playHandle);

        // On a nonzero result the flags are cleared here and play-disconnected is posted straight
        // away, so MainCallback can choose the next step without waiting for a callback.
        if(result != 0) {
            Log.w("3R_DraUtil", "Failed to disconnect play: " + device.deviceName + " (" + result + ")");

            device.disconnectInProgress = false;
            device.playConnected = false;
            device.reiLoaded = false;
            device.playbackActive = false;

            Message message = Message.obtain(mainHandler, MainCallback.TYPE_PLAY_DISCONNECTED);
            message.obj = device;
            message.sendToTarget();
        }
    }

    /**
     * Search counterpart of disconnectPlay, with the same gate on the request and reset flags.
     * Unlike disconnectPlay it does not stop the display. After a successful draSearchDisconnect,
     * disconnectInProgress stays true until onSearchStatus reports the close.
     */
    private void disconnectSearch(DeviceInfo device) {
        if(device == null || device.connectInProgress || device.disconnectInProgress) return;

        if(device.playbackDisconnectRequested) {
            if(device.playbackRequested) {
                device.playbackDisconnectRequested = false;

                if(!device.playbackResetPending) return;
            }
        }
        else if(!device.playbackResetPending) {
            return;
        }

        device.reiLoaded = false;

        if(!device.searchConnected) {
            return;
        }

        device.disconnectInProgress = true;

        int result = Dra2JniLib.draSearchDisconnect(device.searchHandle);

        // A failed disconnect clears the search flags here and posts search-disconnected, so the
        // chain can continue.
        if(result != 0) {
            Log.w("3R_DraUtil", "Failed to disconnect search: " + device.deviceName + " (" + result + ")");

            device.disconnectInProgress = false;
            device.searchConnected = false;
            device.reiLoaded = false;
            device.playbackActive = false;

            Message message = Message.obtain(mainHandler, MainCallback.TYPE_SEARCH_DISCONNECTED);
            message.obj = device;
            message.sendToTarget();
        }
    }

    /**
     * Creates the singleton on first use; that first call also decides which looper mainHandler is
     * bound to. Every call marks internal use, which release(false) clears.
     */
    public static DraManager getInstance() {
        if(instance == null) instance = new DraManager();

        instance.internalUse = true;

        return instance;
    }

    /**
     * Reads the native reason for handle idx into a 512-character buffer and stores it on the
     * device. A native code of 0 is replaced by -1 and "Unknown", so a reason stored here is never
     * 0. With a null device or a zero idx, the previous values stay as they were.
     */
    private void logDraReason(DeviceInfo device, long idx) {
        if(device == null || idx == 0) return;

        StringBuffer reasonBuffer = new StringBuffer(512);

        device.reasonCode = Dra2JniLib.draGetReason(idx, reasonBuffer, 512);
        device.reasonText = reasonBuffer.toString();

        if(device.reasonCode == 0) {
            device.reasonCode = -1;
            device.reasonText = "Unknown";
        }

        Log.w("3R_DraUtil", "DRA reason: (" + device.reasonCode + ") " + device.reasonText);
    }

    /**
     * Frees the native live handle if one exists and zeroes it, then posts live-disconnected so
     * MainCallback looks at the device again. The message is sent even when the handle was already
     * 0.
     */
    private void deleteLive(DeviceInfo device) {
        if(device == null) return;

        device.liveActive = false;

        if(device.liveHandle != 0) Dra2JniLib.draLiveDelete(device.liveHandle);

        device.liveConnected = false;
        device.liveHandle = 0;

        Message message = Message.obtain(mainHandler, MainCallback.TYPE_LIVE_DISCONNECTED);
        message.obj = device;
        message.sendToTarget();
    }

    /**
     * Play counterpart of deleteLive. It also clears reiLoaded and playbackActive, so
     * startPlayback must wait for a fresh search load.
     */
    private void deletePlay(DeviceInfo device) {
        if(device == null) return;

        device.reiLoaded = false;
        device.playbackActive = false;

        if(device.playHandle != 0) Dra2JniLib.draPlayDelete(device.playHandle);

        device.playConnected = false;
        device.playHandle = 0;

        Message message = Message.obtain(mainHandler, MainCallback.TYPE_PLAY_DISCONNECTED);
        message.obj = device;
        message.sendToTarget();
    }

    /**
     * Run for TYPE_DELETE_SEARCH. It frees and zeroes the search handle, clears the
     * playback-related flags and posts search-disconnected.
     */
    private void resetSearch(DeviceInfo device) {
        if(device == null) return;

        device.reiLoaded = false;
        device.playbackActive = false;

        if(device.searchHandle != 0) Dra2JniLib.draSearchDelete(device.searchHandle);

        device.searchConnected = false;
        device.searchHandle = 0;

        Message message = Message.obtain(mainHandler, MainCallback.TYPE_SEARCH_DISCONNECTED);
        message.obj = device;
        message.sendToTarget();
    }

    /**
     * Forced teardown, used by the 12-second watchdog and by notifyNetworkBroken. It clears the
     * in-progress and connected flags without any native stop and sets both reset flags.
     * scheduleDisconnect then only deletes handles that are still nonzero. If live or playback is
     * still requested afterwards, the final disconnected message sends MainCallback back into
     * scheduleConnect, which reconnects.
     */
    private void resetConnection(DeviceInfo device) {
        if(DebugTools.debugMode) Log.w("3R_DraUtil","[CONN] DRA connection forced reset");

        // Drops any other queued reset for this device, so the watchdog cannot run twice.
        mainHandler.removeMessages(MainCallback.TYPE_RESET_CONNECTION, device);

        device.connectInProgress = false;
        device.disconnectInProgress = false;
        device.liveResetPending = true;
        device.playbackResetPending = true;
        device.liveConnected = false;
        device.searchConnected = false;
        device.playConnected = false;

        scheduleDisconnect(device, 0);
    }

    /**
     * Picks the next connect step in the fixed order live, search, play, and posts at most one
     * worker message per call. When everything requested is connected, it clears the request flags
     * and calls onIdle. Example: playback alone is requested, search is connected and play is not.
     * The live branches are skipped, playbackDisconnectRequested is cleared and TYPE_CONNECT_PLAY
     * is posted.
     */
    private void scheduleConnect(DeviceInfo device) {
        if(device == null || (!device.liveRequested && !device.playbackRequested)) {
            if(DebugTools.debugMode) Log.w("3R_DraUtil", "Device has no connect flag");
            return;
        }

        // Pending resets come first. Once scheduleDisconnect clears both reset flags, its
        // TYPE_DISCONNECTED message brings MainCallback back here while a request is still set.
        if(device.liveResetPending || device.playbackResetPending) {
            if(DebugTools.debugMode) Log.w("3R_DraUtil", "Device has pre disconnect flag, waiting for");

            return;
        }

        // A new decision replaces any watchdog armed earlier for this device.
        mainHandler.removeMessages(MainCallback.TYPE_RESET_CONNECTION, device);

        // While a native step is running, a reset is armed for 12 seconds instead. If the step
        // reports first, the next schedule call or MainCallback removes it before it fires.
        if(device.connectInProgress || device.disconnectInProgress) {
            if(DebugTools.debugMode) Log.i("3R_DraUtil", new StringBuilder().append(device.deviceName).append(" device process ").append(device.connectInProgress ? "connecting" : "disconnecting").append(". Wait for connect.").toString());

            Message message = Message.obtain();

            message.what = MainCallback.TYPE_RESET_CONNECTION;
            message.obj = device;

            mainHandler.sendMessageDelayed(message, 12000L);

            return;
        }

        if (!device.liveConnected && device.liveRequested) {
            Message message = Message.obtain(workerHandler, WorkerCallback.TYPE_CONNECT_LIVE);
            message.obj = device;
            message.sendToTarget();
            return;
        }

        // Live is connected, so an earlier live disconnect request is dropped and a later
        // scheduleDisconnect will not stop it.
        if (device.liveRequested) {
            device.liveDisconnectRequested = false;
        }

        // Search comes before play because connectPlay builds its handle from the search handle's
        // client id and starts against searchHandle.
        if (!device.searchConnected && device.playbackRequested) {
            Message message = Message.obtain(workerHandler, WorkerCallback.TYPE_CONNECT_SEARCH);
            message.obj = device;
            message.sendToTarget();
            return;
        }

        if (device.playbackRequested) {
            device.playbackDisconnectRequested = false;
        }

        if (!device.playConnected && device.playbackRequested) {
            Message message = Message.obtain(workerHandler, WorkerCallback.TYPE_CONNECT_PLAY);
            message.obj = device;
            message.sendToTarget();
            return;
        }

        // Every requested session is up. Clearing the request flags keeps MainCallback's tail from
        // calling scheduleConnect again for this device.
        device.connectInProgress = false;
        device.liveRequested = false;
        device.playbackRequested = false;

        if (listener == null) {
            return;
        }

        listener.onIdle(device);

    }

    /**
     * Picks the next teardown step in the fixed order: play stop, play delete, search stop, search
     * delete, live stop, live delete. It posts at most one worker message per call. The playback
     * flags are cleared before live is touched, and the live flags once nothing is left. result is
     * only carried into the final TYPE_DISCONNECTED message.
     */
    private void scheduleDisconnect(DeviceInfo device, int result) {
        if(device == null) return;

        if(!device.liveResetPending && !device.liveDisconnectRequested && !device.playbackResetPending && !device.playbackDisconnectRequested) {
            if(DebugTools.debugMode) Log.w("3R_DraUtil","Device has no disconnect flag");
            return;
        }

        mainHandler.removeMessages(MainCallback.TYPE_RESET_CONNECTION, device);

        // Same 12-second watchdog as in scheduleConnect. If the running step never reports,
        // resetConnection forces the teardown.
        if(device.connectInProgress || device.disconnectInProgress) {
            if(DebugTools.debugMode) Log.i("3R_DraUtil", new StringBuilder().append(device.deviceName).append(" device process ").append(device.connectInProgress ? "connecting" : "disconnecting").append(". Wait for disconnect.").toString());

            Message message = Message.obtain();

            message.what = MainCallback.TYPE_RESET_CONNECTION;
            message.obj = device;

            mainHandler.removeMessages(MainCallback.TYPE_RESET_CONNECTION, device);
            mainHandler.sendMessageDelayed(message, 12000L);

            return;
        }

        // Example: disconnectDevice on a device with only live connected and no play or search
        // handle skips the four playback branches, clears the playback flags and posts
        // TYPE_DISCONNECT_LIVE. The live close, deleteLive and two more passes follow, and the
        // last pass sends TYPE_DISCONNECTED with arg1 0.
        if (device.playConnected && (device.playbackResetPending || device.playbackDisconnectRequested)) {
            Message message = Message.obtain(workerHandler, WorkerCallback.TYPE_DISCONNECT_PLAY);
            message.obj = device;
            message.sendToTarget();
            return;
        }

        // Play is stopped but its handle is still held, so it is freed before search is touched.
        if ((device.playbackResetPending || device.playbackDisconnectRequested) && device.playHandle != 0) {
            Message message = Message.obtain(workerHandler, WorkerCallback.TYPE_DELETE_PLAY);
            message.obj = device;
            message.sendToTarget();
            return;
        }

        if (device.searchConnected && (device.playbackResetPending || device.playbackDisconnectRequested)) {
            Message message = Message.obtain(workerHandler, WorkerCallback.TYPE_DISCONNECT_SEARCH);
            message.obj = device;
            message.sendToTarget();
            return;
        }

        // Search is disconnected but its handle remains, so it is freed before the playback flags
        // are cleared.
        if ((device.playbackResetPending || device.playbackDisconnectRequested) && device.searchHandle != 0) {
            Message message = Message.obtain(workerHandler, WorkerCallback.TYPE_DELETE_SEARCH);
            message.obj = device;
            message.sendToTarget();
            return;
        }

        // Reached only when no playback teardown is requested or pending, or when play and search
        // are neither connected nor holding handles.
        device.playbackResetPending = false;

        device.playbackDisconnectRequested = false;

        if (device.liveConnected && (device.liveResetPending || device.liveDisconnectRequested)) {
            Message message = Message.obtain(workerHandler, WorkerCallback.TYPE_DISCONNECT_LIVE);
            message.obj = device;
            message.sendToTarget();
            return;
        }

        // Live is stopped or was never connected, but its handle still exists, so deleteLive frees
        // it.
        if ((device.liveResetPending || device.liveDisconnectRequested) && device.liveHandle != 0) {
            Message message = Message.obtain(workerHandler, WorkerCallback.TYPE_DELETE_LIVE);
            message.obj = device;
            message.sendToTarget();
            return;
        }

        // Nothing is pending any more. arg1 decides between onDeleted and
        // onError.
        device.disconnectInProgress = false;

        device.liveResetPending = false;

        device.liveDisconnectRequested = false;

        // The caller supplies result: resetConnection and disconnectDevice pass 0, and
        // MainCallback passes arg1 from the message that triggered the pass.
        Message message = Message.obtain(mainHandler, MainCallback.TYPE_DISCONNECTED);
        message.arg1 = result;
        message.obj = device;
        message.sendToTarget();

    }

    /**
     * Worker-side start of the live session. After the guards it checks for any address. It lets
     * the device move to another connect type while the current one lacks data. It requires a
     * login id for devices that are not cloud-registered. Then it configures the handle and calls
     * draLiveStart. The outcome arrives later through onLiveStatus, which clears
     * connectInProgress.
     */
    private void connectLive(DeviceInfo device) {
        if (device == null) return;

        if (!device.liveRequested) return;

        if(device.connectInProgress || device.disconnectInProgress) return;

        if (device.liveResetPending || device.playbackResetPending) return;

        // A cloud-registered device needs the credentials that connectDevice copies from the user
        // account. Without them this step is dropped and no message is posted.
        if (device.cloudRegistered && (device.loginId == null || device.loginPassword == null)) return;

        device.liveDisconnectRequested = false;

        // No address at all: cloud devices are reported as missing login info and the others as
        // missing address. MainCallback turns these into onStarted and onPaused.
        if(device.hasAnyAddress() == false) {
            device.connectInProgress = false;

            Message message;

            if (device.cloudRegistered)
                message = Message.obtain(mainHandler, MainCallback.TYPE_LOGIN_INFO_MISSING);
            else
                message = Message.obtain(mainHandler, MainCallback.TYPE_ADDRESS_MISSING);

            message.obj = device;
            message.sendToTarget();

            return;
        }

        // When the current type lacks its connect info and nextConnectType returns true, this step
        // is posted to the worker again. When it returns false, the address-missing path is used.
        if(device.isConnectInfoMissing()) {
            Message message;

            if(device.nextConnectType()) {
                message = Message.obtain(workerHandler, WorkerCallback.TYPE_CONNECT_LIVE);
            }
            else {
                device.connectInProgress = false;

                message = Message.obtain(mainHandler, MainCallback.TYPE_ADDRESS_MISSING);
            }

            message.obj = device;
            message.sendToTarget();

            return;
        }

        // Devices that are not cloud-registered need a non-empty loginId; otherwise the listener
        // is asked for login info through onStarted.
        if(!device.cloudRegistered && (device.loginId == null || device.loginId.isEmpty())) {
            Message message = Message.obtain(mainHandler, MainCallback.TYPE_LOGIN_INFO_MISSING);
            message.obj = device;
            message.sendToTarget();

            return;
        }

        // The native handle is created once and reused across reconnects; only deleteLive frees it
        // and sets it back to 0.
        if(device.liveHandle == 0) device.liveHandle = Dra2JniLib.draLiveNew(0, 0);

        // Returns before connectInProgress is set, so a repeated request never restarts the
        // session and no callback is awaited.
        if(device.liveConnected) {
            // Already connected
            return;
        }

        // Set before the native setup, so both schedule methods wait, and arm their watchdog,
        // until onLiveStatus clears it.
        device.connectInProgress = true;

        if(DebugTools.debugMode) {
            switch(device.connectType) {
                case 1:
                    Log.i("3R_DraUtil", "Connect live by magic IP: " + device.magicIp);
                    break;

                case 0:
                    Log.i("3R_DraUtil", "Connect live by public IP: " + device.publicIp + ":" + device.publicPort);
                    break;

                case 4:
                    Log.i("3R_DraUtil", "Connect live by relay: " + device.magicIp);
                    break;

                case 3:
                    Log.i("3R_DraUtil", "Connect live by local IP: " + device.localIp + ":" + device.localPort);
                    break;
            }
        }

        // An embedded login holds the id and the password on separate lines. It always uses the
        // public address, whatever connectType is.
        if(device.useEmbeddedLogin) {
            String[] strArr = device.embeddedLogin.split("\n");

            Dra2JniLib.draSetLogin(device.liveHandle, device.publicIp, device.publicPort, strArr[0], strArr[1], 10);
        }
        else {
            // Types 1 and 4 both log in through the P2P master by magicIp with port 0, differing
            // only in the P2P connect type passed (1 or 2). Type 0 uses the public host and type 3
            // the local address. Any other value fails the connect.
            switch(device.connectType) {
                case 1:
                    Dra2JniLib.draSetP2PMaster(device.liveHandle, "p2p.master.example", 9120, "cab/GetIPT-NetForClient");
                    Dra2JniLib.draSetP2PConnectType(device.liveHandle, 1);
                    Dra2JniLib.draSetLogin(device.liveHandle, device.magicIp, 0, device.loginId, device.loginPassword, 10);
                    break;

                case 0:
                    Dra2JniLib.draSetLogin(device.liveHandle, device.publicIp, device.publicPort, device.loginId, device.loginPassword, 10);
                    break;

                case 4:
                    Dra2JniLib.draSetP2PMaster(device.liveHandle, "p2p.master.example", 9120, "cab/GetIPT-NetForClient");
                    Dra2JniLib.draSetP2PConnectType(device.liveHandle, 2);
                    Dra2JniLib.draSetLogin(device.liveHandle, device.magicIp, 0, device.loginId, device.loginPassword, 10);
                    break;

                case 3:
                    // The local address passes 5 as the last login argument, where the other types
                    // pass 10.
                    Dra2JniLib.draSetLogin(device.liveHandle, device.localIp, device.localPort, device.loginId, device.loginPassword, 5);
                    break;

                // Any other connectType ends the attempt with TYPE_CONNECT_FAILED, which
                // MainCallback retries while retriesLeft is positive.
                default:
                    Log.e("3R_DraUtil", "Unknown connection type: " + device.connectType);

                    device.connectInProgress = false;

                    Message message = Message.obtain(mainHandler, MainCallback.TYPE_CONNECT_FAILED);
                    message.obj = device;
                    message.sendToTarget();

                    return;
            }
        }

        // Decoder mode and the callbacks are set on the handle before draLiveStart starts the
        // session.
        Dra2JniLib.draLiveDecodeInstance(device.liveHandle, 1, 0);
        Dra2JniLib.draSetCb(device.liveHandle, 0);
        Dra2JniLib.draLiveSetAvCb(device.liveHandle);
        Dra2JniLib.draLiveSetEventCb(device.liveHandle);
        Dra2JniLib.draLiveSetDecMode(device.liveHandle, 0);
        Dra2JniLib.draLiveStart(device.liveHandle);
    }

    /**
     * Worker-side start of playback on top of the search session. The play handle is created from
     * the client id of searchHandle and started against searchHandle. Unlike connectSearch it
     * checks no address or login. Only connect types 1 and 4 add P2P master and type settings.
     */
    private void connectPlay(DeviceInfo device) {
        if (device == null) return;

        if (!device.playbackRequested) return;

        // With no search handle there is no client id to build the play handle from, so the step
        // is skipped.
        if(device.searchHandle == 0) return;

        if(device.connectInProgress || device.disconnectInProgress) return;

        if (device.liveResetPending || device.playbackResetPending) return;

        device.playbackDisconnectRequested = false;

        // Created only when missing, and freed only by deletePlay, so a reconnect reuses the
        // existing handle.
        if(device.playHandle == 0) device.playHandle = Dra2JniLib.draPlayNew(Dra2JniLib.draClientId(device.searchHandle));

        // Returns before connectInProgress is set, so an already connected play session is left
        // untouched.
        if(device.playConnected) {
            // Already connected
            return;
        }

        device.connectInProgress = true;

        if(DebugTools.debugMode) Log.i("3R_DraUtil","Connect playback");

        if(device.connectType == 1) {
            Dra2JniLib.draSetP2PMaster(device.playHandle, "p2p.master.example", 9120, "cab/GetIPT-NetForClient");
            Dra2JniLib.draSetP2PConnectType(device.playHandle, 1);
        }
        else if(device.connectType == 4) {
            Dra2JniLib.draSetP2PMaster(device.playHandle, "p2p.master.example", 9120, "cab/GetIPT-NetForClient");
            Dra2JniLib.draSetP2PConnectType(device.playHandle, 2);
        }

        Dra2JniLib.draPlayDecodeInstance(device.playHandle, 1);
        Dra2JniLib.draSetCb(device.playHandle,2);
        Dra2JniLib.draPlaySetAvCb(device.playHandle);
        Dra2JniLib.draPlaySetEventCb(device.playHandle);
        Dra2JniLib.draPlaySetDecMode(device.playHandle, 0);
        // eventRecordOnly is sent as 1 or 0, the same value connectSearch uses for its filter.
        Dra2JniLib.draPlaySetErecOnly(device.playHandle, device.eventRecordOnly ? 1 : 0);

        Dra2JniLib.draPlayStart(device.playHandle, device.searchHandle);

    }

    /**
     * Same guards and fallbacks as connectLive. Types 0 and 3 finish their setup inside the switch
     * and return. Types 1 and 4 only set the P2P options and fall through to the shared magicIp
     * login.
     */
    private void connectSearch(DeviceInfo device) {
        if (device == null) return;

        if (!device.playbackRequested) return;

        if(device.connectInProgress || device.disconnectInProgress) return;

        if (device.liveResetPending || device.playbackResetPending) return;

        // Same credential guard as connectLive: a cloud device without copied credentials is
        // skipped silently.
        if (device.cloudRegistered && (device.loginId == null || device.loginPassword == null)) return;

        device.playbackDisconnectRequested = false;

        if(device.hasAnyAddress() == false) {
            device.connectInProgress = false;

            Message message;

            if (device.cloudRegistered)
                message = Message.obtain(mainHandler, MainCallback.TYPE_LOGIN_INFO_MISSING);
            else
                message = Message.obtain(mainHandler, MainCallback.TYPE_ADDRESS_MISSING);

            message.obj = device;
            message.sendToTarget();

            return;
        }

        // When nextConnectType returns true, the search step is posted again for the new type.
        // When it returns false, it ends as address-missing.
        if(device.isConnectInfoMissing()) {
            Message message;

            if(!device.nextConnectType()) {
                device.connectInProgress = false;

                message = Message.obtain(mainHandler, MainCallback.TYPE_ADDRESS_MISSING);
            }
            else {
                message = Message.obtain(workerHandler, WorkerCallback.TYPE_CONNECT_SEARCH);
            }

            message.obj = device;
            message.sendToTarget();

            return;
        }

        if(!device.cloudRegistered && (device.loginId == null || device.loginId.isEmpty())) {
            Message message = Message.obtain(mainHandler, MainCallback.TYPE_LOGIN_INFO_MISSING);
            message.obj = device;
            message.sendToTarget();
            return;
        }

        // Created with argument 0 and kept across reconnects; resetSearch frees it and zeroes it.
        if(device.searchHandle == 0) device.searchHandle = Dra2JniLib.draSearchNew(0);

        // Already connected: returns before connectInProgress is set, so no status callback is
        // awaited.
        if(device.searchConnected) return;

        device.connectInProgress = true;

        if(DebugTools.debugMode) {
            switch(device.connectType) {
                case 1:
                    Log.i("3R_DraUtil", "Connect search by magic IP: " + device.magicIp);
                    break;

                case 0:
                    Log.i("3R_DraUtil", "Connect search by public IP: " + device.publicIp + ":" + device.publicPort);
                    break;

                case 4:
                    Log.i("3R_DraUtil", "Connect search by relay: " + device.magicIp);
                    break;

                case 3:
                    Log.i("3R_DraUtil", "Connect search by local IP: " + device.localIp + ":" + device.localPort);
                    break;
            }
        }

        // The embedded login path configures and connects here and never reaches the connectType
        // switch.
        if(device.useEmbeddedLogin) {
            String[] strArr = device.embeddedLogin.split("\n");

            Dra2JniLib.draSetLogin(device.searchHandle, device.publicIp, device.publicPort, strArr[0], strArr[1], 10);

            Dra2JniLib.draSetCb(device.searchHandle, 1);

            Dra2JniLib.draSearchSetFilterRei(device.searchHandle, device.eventRecordOnly ? 1 : 0);
            Dra2JniLib.draSearchConnect(device.searchHandle);
        }
        else {
            switch(device.connectType) {
                case 1:
                    Dra2JniLib.draSetP2PMaster(device.searchHandle, "p2p.master.example", 9120, "cab/GetIPT-NetForClient");
                    Dra2JniLib.draSetP2PConnectType(device.searchHandle, 1);
                    break;

                case 0:
                    Dra2JniLib.draSetLogin(device.searchHandle, device.publicIp, device.publicPort, device.loginId, device.loginPassword, 10);
                    Dra2JniLib.draSetCb(device.searchHandle, 1);
                    Dra2JniLib.draSearchSetFilterRei(device.searchHandle, device.eventRecordOnly ? 1 : 0);
                    Dra2JniLib.draSearchConnect(device.searchHandle);
                    return;

                case 4:
                    Dra2JniLib.draSetP2PMaster(device.searchHandle, "p2p.master.example", 9120, "cab/GetIPT-NetForClient");
                    Dra2JniLib.draSetP2PConnectType(device.searchHandle, 2);
                    break;

                case 3:
                    Dra2JniLib.draSetLogin(device.searchHandle, device.localIp, device.localPort, device.loginId, device.loginPassword, 5);
                    Dra2JniLib.draSetCb(device.searchHandle, 1);
                    Dra2JniLib.draSearchSetFilterRei(device.searchHandle, device.eventRecordOnly ? 1 : 0);
                    Dra2JniLib.draSearchConnect(device.searchHandle);
                    return;

                default:
                    Log.e("3R_DraUtil", "Unknown connection type: " + device.connectType);

                    device.connectInProgress = false;

                    Message message = Message.obtain(mainHandler, MainCallback.TYPE_CONNECT_FAILED);
                    message.obj = device;
                    message.sendToTarget();

                    return;
            }

            // Shared tail for types 1 and 4: log in by magicIp with port 0 after the P2P options
            // set in the switch.
            Dra2JniLib.draSetLogin(device.searchHandle, device.magicIp, 0, device.loginId, device.loginPassword, 10);
            Dra2JniLib.draSetCb(device.searchHandle, 1);
            Dra2JniLib.draSearchSetFilterRei(device.searchHandle, device.eventRecordOnly ? 1 : 0);

            Dra2JniLib.draSearchConnect(device.searchHandle);
        }
    }

    /**
     * Live counterpart of disconnectPlay. It uses the same gate on liveDisconnectRequested,
     * liveRequested and liveResetPending and stops the display first. After a successful
     * draLiveStop it waits for onLiveStatus to clear disconnectInProgress. A failed stop clears
     * the flags itself and posts live-disconnected.
     */
    private void disconnectLive(DeviceInfo device) {
        if(device == null || device.connectInProgress || device.disconnectInProgress) return;

        if(device.liveDisconnectRequested) {
            if(device.liveRequested) {
                device.liveDisconnectRequested = false;

                if(!device.liveResetPending) return;
            }
        }
        else if(!device.liveResetPending) {
            return;
        }

        stopDisplay(device);

        if(!device.liveConnected) {
            return;
        }

        device.disconnectInProgress = true;

        int result = Dra2JniLib.draLiveStop(device.liveHandle);

        if(result != 0) {
            Log.w("3R_DraUtil", "Failed to disconnect live: " + device.deviceName + " (" + result + ")");

            device.disconnectInProgress = false;
            device.liveConnected = false;
            device.liveActive = false;

            Message message = Message.obtain(mainHandler, MainCallback.TYPE_LIVE_DISCONNECTED);
            message.obj = device;
            message.sendToTarget();
        }
    }

    /**
     * Returns null when live is not connected; otherwise position goes straight to the native
     * camera-name query.
     */
    public String getCamName(DeviceInfo device, int position) {
        if(device == null || !device.liveConnected) return null;

        return Dra2JniLib.byteArrToString(Dra2JniLib.draGetCamName(device.liveHandle, position));
    }

    /**
     * Replaces deviceName with the name read from the live handle. Returns false, leaving the name
     * unchanged, when live is not connected.
     */
    public boolean fetchDeviceName(DeviceInfo device) {
        if(device == null || !device.liveConnected) {
            Log.w("3R_DraUtil", "Failed to set device name: device not logged in");
            return false;
        }

        device.deviceName = Dra2JniLib.byteArrToString(Dra2JniLib.draGetDvrName(device.liveHandle));

        return true;
    }

    /**
     * Only sends the request to the live handle; the native return value is ignored.
     */
    public void requestVigilanceMode(DeviceInfo device) {
        if(device == null || !device.liveConnected) {
            Log.w("3R_DraUtil", "Failed to get vigilance mode: device not logged in");
            return;
        }

        Dra2JniLib.draLiveSgGetMode(device.liveHandle);

    }

    /**
     * MainCallback calls this as soon as search connects. onSearchStatus forwards a type 131075
     * result of 0 as TYPE_SEARCH_DATA_INFO, which reaches onCompleted.
     */
    public void loadSearchData(DeviceInfo device) {
        if(device == null || !device.searchConnected) return;

        Dra2JniLib.draSearchLoadDataInfo(device.searchHandle);
    }

    /**
     * onSearchStatus turns a type 131091 result of 0 into reiLoaded = true, and startPlayback
     * requires that flag.
     */
    public void loadSearchRei(DeviceInfo device, int year, int month, int day, int hour) {
        if(device == null || !device.searchConnected) return;

        Dra2JniLib.draSearchLoadRei(device.searchHandle, month, year, day, hour);
    }

    /**
     * First finds the month's index. A negative index leaves monthBitmask untouched. The channel
     * and day counts go into one-element arrays that are not returned, so only monthBitmask is
     * filled for the caller.
     */
    public void getSearchMonth(DeviceInfo device, int month, int year, int[] monthBitmask) {
        if(device == null || !device.searchConnected) return;

        int[] channels = {0};
        int[] totalDays = {0};

        int res = Dra2JniLib.draSearchMonthIndex(device.searchHandle, month, year);

        if(res > -1) Dra2JniLib.draSearchGetMonth(device.searchHandle, res, channels, totalDays, monthBitmask);

    }

    /**
     * Skips the native call when the three values equal the last accepted ones. After a 0 result
     * they are stored in device.index, maxChannels and channelOffset for that check. Example:
     * setPtz(d, 2, 5, 1) twice in a row sends only once if the first call returned 0. The native
     * argument order is position, index, action.
     */
    public void setPtz(DeviceInfo device, int index, int position, int action) {
        if(device == null || !device.liveConnected) return;

        if(index == device.index && position == device.maxChannels && action == device.channelOffset) return;

        int result = Dra2JniLib.draLivePtz(device.liveHandle, position, index, action);

        if(result == 0) {
            device.index = index;
            device.maxChannels = position;
            device.channelOffset = action;
        }
    }

    /**
     * Like setPtz, but it always sends and keeps no record of the values.
     */
    public void controlPtz(DeviceInfo device, int index, int position, int action) {
        if(device == null || !device.liveConnected) return;

        Dra2JniLib.draLivePtz(device.liveHandle, position, index, action);

    }

    /**
     * Builds one ScheduleTimes per channel from the native data for each of the 24 hours. The two
     * 60-character buffers are reused for every call and parsed at once. channelCount comes from
     * the live connect result, so a count of 0 gives an empty array. Returns null when search is
     * not connected.
     */
    public ScheduleTimes[] getSearchHours(DeviceInfo device) {

        if(device == null || !device.searchConnected) return null;

        char[] cArr = new char[60];
        char[] cArr2 = new char[60];
        ScheduleTimes[] searchHours = new ScheduleTimes[device.channelCount];

        for(int i = 0; i < device.channelCount; i++) {
            searchHours[i] = new ScheduleTimes();

            for(int j = 0; j < 24; j++) {
                Dra2JniLib.draSearchGetReiHour(device.searchHandle, j, i, cArr, cArr2);

                searchHours[i].parseSchedule(j, cArr, cArr2);
            }
        }

        return searchHours;
    }

    /**
     * Returns -1 when live is not connected, otherwise the native result.
     */
    public int rebootDvr(DeviceInfo device) {
        if(device == null || !device.liveConnected) return -1;

        return Dra2JniLib.draLiveRebootDvr(device.liveHandle);
    }

    /**
     * external true clears externalUse and false clears internalUse. Only when both are clear does
     * it drop the singleton and listener, quit the worker looper and exit the native library. A
     * later getInstance then builds a new manager.
     */
    public void release(boolean external) {
        if(external) {
            externalUse = false;
        }
        else {
            internalUse = false;
        }

        if(internalUse || externalUse) {
            Log.v("3R_DraUtil", "DRA release requested, but still used in "
                    + (internalUse ? "internal" : "") + (externalUse ? "external" : "") + " viewer");

            return;
        }

        instance = null;
        listener = null;

        Dra2JniLib.resetStreamListener(null);
        // Quitting the looper discards worker messages still queued, so pending connect or delete
        // steps do not run.
        workerHandler.getLooper().quit();
        Dra2JniLib.draExit();
    }

    /**
     * Clears the listener only when it is the one given, so an older caller cannot remove a newer
     * listener.
     */
    public void removeListener(DownloadListener listener) {
        if(this.listener == listener) this.listener = null;
    }

    /**
     * Does nothing unless live is connected; the buffer and size are passed unchanged to the
     * native talk request.
     */
    public void requestTalk(DeviceInfo device, int index, byte[] buf, int size) {
        if(device == null || !device.liveConnected) return;

        Dra2JniLib.draLiveRequestDVRTALKProtocol(device.liveHandle, index, buf, size);
    }

    /**
     * Enabling sends index as the value, disabling sends 0.
     */
    public void setAlarm(DeviceInfo device, int index, boolean enable) {
        if(device == null || !device.liveConnected) return;

        Dra2JniLib.draLiveAlarm(device.liveHandle, index, enable ? index : 0);
    }

    /**
     * Toggles: selecting the current channel again turns audio off (-1). Example: with audioChannel
     * 2, setAudio(2) gives -1 and setAudio(3) gives 3, while setAudio(-1) always ends at -1. A
     * shown live session takes precedence over playback.
     */
    public void setAudio(DeviceInfo device, int index) {
        if(device == null) return;

        device.audioChannel = (device.audioChannel == index) ? -1 : index;

        if(device.liveActive && device.liveConnected) {
            Dra2JniLib.draLiveAudio(device.liveHandle, device.audioChannel);
        }
        else if(device.playbackActive && device.playConnected) {
            Dra2JniLib.draPlayAudio(device.playHandle, device.audioChannel);
        }
    }

    /**
     * Returns false only when live is not connected. Otherwise the name is sent, stored on the
     * device and true is returned.
     */
    public boolean setDeviceName(DeviceInfo device, String name) {
        if(device == null || !device.liveConnected) {
            Log.w("3R_DraUtil", "Failed to set device name: device not logged in");
            return false;
        }

        Dra2JniLib.draLiveSetDvrName(device.liveHandle, name);

        device.deviceName = name;

        return true;
    }

    /**
     * Sends 0x80000000 as the index and either 0x80000000 or 0 as the value. True only when live
     * is connected and the native call returns 0.
     */
    public boolean setAlarmEnabled(DeviceInfo device, boolean enable) {
        return device != null && device.liveConnected
                && Dra2JniLib.draLiveAlarm(device.liveHandle, 0x80000000, enable ? 0x80000000 : 0) == 0;
    }

    /**
     * Passes code to each connected session and then forces a reset. If live or playback is still
     * requested, resetConnection leads to a reconnect.
     */
    public void notifyNetworkBroken(DeviceInfo device, int code) {
        if(device == null) return;

        if(device.liveConnected) {
            Dra2JniLib.draLiveNetworkBroken(device.liveHandle, code);
        }

        if(device.playConnected) {
            Dra2JniLib.draPlayNetworkBroken(device.playHandle, code);
        }

        resetConnection(device);
    }

    /**
     * Native play callback; the device is found by play handle, with currentDevice as a hint. Type
     * 65537 ends a connect attempt, and results 0, 138 and 139 all count as success. Cases that do
     * not set message.what return before the send at the end.
     */
    @Override
    public void onPlayStatus(long idx, int type, int result) {
        DeviceInfo device = AppState.findDeviceByPlayHandle(idx, currentDevice);

        if(device == null) return;

        Message message = Message.obtain();

        message.obj = device;

        switch(type) {
            case 65537:
                device.connectInProgress = false;

                if(result == 0 || result == 138 || result == 139) {
                    device.playConnected = true;
                    device.reasonCode = 0;
                    device.reasonText = null;

                    message.what = MainCallback.TYPE_PLAY_CONNECTED;

                    break;
                }

                // While the device still has a connect order, a failure is only logged and its
                // reason stored. No message is posted and no flag other than connectInProgress
                // changes.
                if(device.hasConnectOrder()) {
                    Log.v("3R_DraUtil", "Failed to connect by " + device.getConnectTypeName());

                    logDraReason(device, idx);

                    return;
                }

                if(DebugTools.debugMode) {
                    Log.e("3R_DraUtil", "Failed to connect play: " + device.deviceName);

                    logDraReason(device, idx);
                }

                // Final failure: playback is no longer requested and a disconnect request is set.
                // MainCallback's TYPE_CONNECT_FAILED then retries or tears down.
                device.playbackRequested = false;
                device.playbackDisconnectRequested = true;
                device.playConnected = false;
                device.reiLoaded = false;
                device.playbackActive = false;

                logDraReason(device, idx);

                message.what = MainCallback.TYPE_CONNECT_FAILED;

                break;

            case 65538:
                // Type 65538 reports a close. If no reset or disconnect flag asked for it,
                // playback is marked as no longer requested and as disconnect-requested, so it is
                // not started again.
                if(!device.playbackResetPending && !device.playbackDisconnectRequested) {
                    if(DebugTools.debugMode) {
                        Log.w("3R_DraUtil", "Disconnect play without disconnect flag: " + device.deviceName);

                        logDraReason(device, idx);
                    }

                    device.connectInProgress = false;
                    device.playbackRequested = false;
                    device.playbackDisconnectRequested = true;
                }

                device.disconnectInProgress = false;
                device.playConnected = false;

                message.what = MainCallback.TYPE_PLAY_DISCONNECTED;
                message.arg1 = result;

                break;

            // The speed report goes straight to the listener, not through mainHandler.
            case 196611:
                if(listener != null) listener.onSpeedChanged(device, result);
                return;

            case 196612:
                message.what = MainCallback.TYPE_PLAY_DATA_FINISHED;
                break;

            default:
                return;
        }

        mainHandler.sendMessage(message);
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Search counterpart of onPlayStatus, with the same success results. A final failure whose
     * reasonCode is 49 also clears visible, and connectDevice then keeps playback unrequested for
     * this device.
     */
    @Override
    public void onSearchStatus(long idx, int type, int result) {
        DeviceInfo device = AppState.findDeviceBySearchHandle(idx, currentDevice);

        if(device == null) return;

        Message message = Message.obtain();

        message.obj = device;

        switch(type) {
            case 65537:
                device.connectInProgress = false;

                if(result == 0 || result == 138 || result == 139) {
                    device.searchConnected = true;
                    device.reasonCode = 0;
                    device.reasonText = null;

                    message.what = MainCallback.TYPE_SEARCH_CONNECTED;

                    break;
                }

                // Same as in onPlayStatus: while a connect order remains, the failure is only
                // logged and no message is posted.
                if(device.hasConnectOrder()) {
                    Log.v("3R_DraUtil", "Failed to connect search by " + device.getConnectTypeName());

                    logDraReason(device, idx);

                    return;
                }

                if(DebugTools.debugMode) Log.e("3R_DraUtil", "Failed to connect search: " + device.deviceName);

                device.searchConnected = false;
                device.playbackRequested = false;
                device.playbackDisconnectRequested = true;
                device.reiLoaded = false;
                device.playbackActive = false;

                logDraReason(device, idx);
                
                if (device.reasonCode == 49)
                    device.visible = false;

                message.what = MainCallback.TYPE_CONNECT_FAILED;

                break;

            case 65538:
                // A close without a disconnect flag while playback is still requested counts as a
                // failed connect. If the device is streamable and nextConnectType returns true,
                // TYPE_RETRY_CONNECT follows after 1 second. Otherwise the search is marked failed
                // and arg1 carries reasonCode.
                if(!device.playbackResetPending && !device.playbackDisconnectRequested) {
                    if(device.playbackRequested) {
                        if(DebugTools.debugMode) Log.i("3R_DraUtil", "Failed to connect search by " + device.getConnectTypeName() + ": " + device.deviceName);

                        if(device.isStreamable() && device.nextConnectType()) {
                            if(DebugTools.debugMode) Log.i("3R_DraUtil", "Retry connect to " + device.getConnectTypeName());

                            device.connectInProgress = false;
                            message.what = MainCallback.TYPE_RETRY_CONNECT;

                            // MainCallback handles the retry in its shared tail, which calls
                            // scheduleConnect because playbackRequested is still true.
                            mainHandler.sendMessageDelayed(message, 1000L);

                            return;
                        }

                        if(DebugTools.debugMode) Log.e("3R_DraUtil", "Failed to connect search: " + device.deviceName);

                        device.searchConnected = false;
                        device.playbackRequested = false;
                        device.playbackDisconnectRequested = true;
                        device.reiLoaded = false;
                        device.playbackActive = false;

                        logDraReason(device, idx);

                        if (device.reasonCode == 49)
                            device.visible = false;

                        message.what = MainCallback.TYPE_CONNECT_FAILED;
                        message.arg1 = device.reasonCode;

                        break;
                    }

                    if(DebugTools.debugMode) {
                        Log.w("3R_DraUtil", "Disconnect search without disconnecting flag: " + device.deviceName);

                        logDraReason(device, idx);
                    }

                    // Close not requested and playback not wanted: a disconnect request is set, so
                    // MainCallback continues the teardown.
                    device.connectInProgress = false;
                    device.playbackRequested = false;
                    device.playbackDisconnectRequested = true;
                }

                device.disconnectInProgress = false;
                device.searchConnected = false;

                message.what = MainCallback.TYPE_SEARCH_DISCONNECTED;
                message.arg1 = result;

                break;

            // Types 131075 and 131091 are forwarded only for result 0. 131091 also sets reiLoaded,
            // which startPlayback requires.
            case 131075:
                if(result == 0) {
                    message.what = MainCallback.TYPE_SEARCH_DATA_INFO;

                    break;
                }

                return;

            case 131091:
                if(result == 0) {
                    device.reiLoaded = true;

                    message.what = MainCallback.TYPE_SEARCH_REI_LOADED;

                    break;
                }

                return;

            default:
                return;
        }

        mainHandler.sendMessage(message);
    }

    /**
     * time must hold at least six entries; indices 3, 4 and 5 are used as hours, minutes and
     * seconds. Example: 1, 2, 3 gives 3723 seconds. The seek is sent only while playback is shown
     * and connected.
     */
    public void seekPlay(DeviceInfo device, int[] time) {
        if(device == null) return;

        double seconds = time[3] * 3600 + time[4] * 60 + time[5];

        if(device.playbackActive && device.playConnected) Dra2JniLib.draPlayPos(device.playHandle, seconds);

    }

    /**
     * Live counterpart of the status callbacks. A successful connect also reads the alarm and
     * camera counts. getSearchHours and the alarm case of onLiveMessage size their arrays from
     * these counts. It then calls validateSort.
     */
    @Override
    public void onLiveStatus(long idx, int type, int result) {
        DeviceInfo device = AppState.findDeviceByLiveHandle(idx, currentDevice);

        if(device == null) return;

        Message message = Message.obtain();

        message.obj = device;

        switch(type) {
            case 65537:
                device.connectInProgress = false;

                if(result == 0 || result == 138 || result == 139) {
                    device.alarmCount = Dra2JniLib.draNumAlarm(idx);
                    device.channelCount = Dra2JniLib.draNumCam(idx);
                    device.liveConnected = true;
                    device.reasonCode = 0;
                    device.reasonText = null;

                    device.validateSort();

                    message.what = MainCallback.TYPE_LIVE_CONNECTED;

                    break;
                }

                // While a connect order remains, the failure is only logged and no message is
                // posted.
                if(device.hasConnectOrder()) {
                    Log.v("3R_DraUtil", "Failed to connect live by " + device.getConnectTypeName()); 

                    logDraReason(device, idx);

                    return;
                }

                if(DebugTools.debugMode) Log.e("3R_DraUtil", "Failed to connect live: " + device.deviceName);

                device.liveConnected = false;
                device.liveRequested = false;
                device.liveDisconnectRequested = true;

                device.liveActive = false;

                logDraReason(device, idx);

                message.what = MainCallback.TYPE_CONNECT_FAILED;

                break;

            case 65538:
                // Same rules as the search close: an unrequested close while live is requested is
                // retried after 1 second when another connect type exists, and otherwise reported
                // as a failed connect.
                if(!device.liveResetPending && !device.liveDisconnectRequested) {
                    if(device.liveRequested) {
                        if(DebugTools.debugMode) {
                            Log.i("3R_DraUtil", "Failed to connect live by " + device.getConnectTypeName() + ": " + device.deviceName);
                        }

                        if(device.isStreamable() && device.nextConnectType()) {
                            if(DebugTools.debugMode) Log.i("3R_DraUtil", "Retry connect to " + device.getConnectTypeName());

                            device.connectInProgress = false;
                            message.what = MainCallback.TYPE_RETRY_CONNECT;

                            mainHandler.sendMessageDelayed(message, 1000L);

                            return;
                        }

                        if(DebugTools.debugMode) Log.e("3R_DraUtil", "Failed to connect live: " + device.deviceName);

                        device.liveConnected = false;
                        device.liveRequested = false;
                        device.liveDisconnectRequested = true;
                        device.liveActive = false;

                        logDraReason(device, idx);

                        message.what = MainCallback.TYPE_CONNECT_FAILED;

                        break;
                    }

                    if(DebugTools.debugMode) {
                        Log.w("3R_DraUtil", "Disconnect live without disconnecting flag: " + device.deviceName);

                        logDraReason(device, idx);
                    }

                    device.connectInProgress = false;
                    device.liveRequested = false;
                    device.liveDisconnectRequested = true;
                }

                device.disconnectInProgress = false;
                device.liveConnected = false;

                message.what = MainCallback.TYPE_LIVE_DISCONNECTED;
                message.arg1 = result;

                break;

            // 458786 and 458787 go straight to onResumed and onStopped. 458800 and 458801 become
            // TYPE_BACKUP_STATUS with arg1 1 or 0, which MainCallback passes to onToggled as true
            // or false.
            case 458786:
                if(listener != null) listener.onResumed(device);
                return;

            case 458787:
                if(listener != null) listener.onStopped(device);
                return;

            case 458800:
                message.what = MainCallback.TYPE_BACKUP_STATUS;
                message.arg1 = 1;
                break;

            case 458801:
                message.what = MainCallback.TYPE_BACKUP_STATUS;
                message.arg1 = 0;
                break;

            // Reloads deviceName from the device before MainCallback reports onResumed.
            case 458805:
                fetchDeviceName(device);
                message.what = MainCallback.TYPE_DEVICE_NAME_SET;
                break;

            case 458849:
                // 458849 with result 0 only asks for the mode again through TYPE_GET_ALERT_MODE. A
                // nonzero result goes on to the 458848 comparison.
                if(result == 0) {
                    message.what = MainCallback.TYPE_GET_ALERT_MODE;
                    break;
                }

                // Otherwise handled like a set-mode result
            case 458848:
                // levelB holds the mode last sent by setAlertMode, and a matching result is copied
                // into levelA. Example: after setAlertMode with mode 2, result 2 gives
                // TYPE_ALERT_MODE_SET and result 3 gives TYPE_ALERT_MODE_FAILED with arg1 3.
                if(device.levelB == result) {
                    device.levelA = result;
                    message.what = MainCallback.TYPE_ALERT_MODE_SET;

                    break;
                }

                logDraReason(device, idx);

                message.what = MainCallback.TYPE_ALERT_MODE_FAILED;
                message.arg1 = result;

                break;

            default:
                return;
        }

        mainHandler.sendMessage(message);
    }

    /**
     * Acts only while playback is shown; the rate goes unchanged to the play handle.
     */
    public void setPlayRate(DeviceInfo device, double playRate) {
        if(device == null || !device.playbackActive) return;

        Dra2JniLib.draPlayRate(device.playHandle, playRate);
    }

    /**
     * Native live message. Every case except 8 calls the listener directly and returns, with no
     * message posted to mainHandler.
     */
    @Override
    public void onLiveMessage(long idx, int msg, int position, String detail) {
        DeviceInfo device = AppState.findDeviceByLiveHandle(idx, currentDevice);

        if(device == null) {
            return;
        }

        // Detail values other than empty, "0", "1" or "2" are only logged; handling still
        // continues by msg.
        if(detail != null && !detail.isEmpty() && !detail.equals("0") && !detail.equals("1") && !detail.equals("2")) {
            Log.e("3R_DraUtil", "This may crash before (live event: " + detail + ")");
        }

        switch(msg) {
            case 1:
                if(listener == null) return;

                listener.onStatusChanged(device, position);

                return;

            case 2:
                if(listener == null) return;

                listener.onFailed(device, position);

                return;

            case 3:
                if(listener == null) return;

                listener.onResult(device, true, position, detail);

                return;

            case 4:
            case 6:
            case 7:
                if(listener == null) return;

                // Cases 4, 6 and 7 report 1 shifted left by position. Example: position 3 gives 8.
                listener.onSpeedChanged(device, 1 << position);

                return;

            // Packs one bit per alarm output, with output i at bit i. Example: three outputs with
            // status {1, 0, 1} give 5. Each entry is taken as 0 or 1, and position 31 triggers no
            // read.
            case 8:
                if(position != 31) {
                    int alarmCount = device.alarmCount;
                    int[] statusArr = new int[alarmCount];

                    Dra2JniLib.draLiveGetAlarmStatus(idx, statusArr);

                    // One bit per alarm output
                    int value = 0;

                    for(int i = 0; i < alarmCount; i++) {
                        value += statusArr[i] << i;
                    }

                    device.alarmOutputs = value;

                    // The packed value is stored before posting. MainCallback calls onWaiting only
                    // when no live reset or disconnect is pending.
                    Message message = Message.obtain();

                    message.what = MainCallback.TYPE_ALARM_STATUS_SET;
                    message.obj = device;

                    mainHandler.sendMessage(message);
                }

                return;

            // Case 12 reports the same position to onStatusChanged and then to onFailed.
            case 12:
                if(listener == null) return;

                listener.onStatusChanged(device, position);
                listener.onFailed(device, position);

                return;

            default:
                return;
        }
    }

    /**
     * Stores mode in levelB before sending, so onLiveStatus can match the later result against it.
     * account must not be null. Returns -1 when live is not connected, otherwise the native
     * result.
     */
    public int setAlertMode(DeviceInfo device, UserAccount account, int mode) {
        if(device == null || !device.liveConnected) {
            Log.w("3R_DraUtil", "Failed to set alert mode: device not logged in");
            return -1;
        }

        device.levelB = mode;

        return Dra2JniLib.draLiveSgSetMode(device.liveHandle, mode, account.userId);
    }

    /**
     * Only msg 1 reaches the listener, as onResult with false for playback, where onLiveMessage
     * passes true.
     */
    @Override
    public void onPlayMessage(long idx, int msg, int result, String detail) {
        DeviceInfo targetDevice = AppState.findDeviceByPlayHandle(idx, currentDevice);

        if(targetDevice == null) return;

        if(detail != null && !detail.isEmpty()) {
            Log.e("3R_DraUtil", "This may crash before (play event: " + detail + ")");
        }

        if(msg != 1 || listener == null) return;

        listener.onResult(targetDevice, false, result, detail);
    }

    /**
     * Without highResolution, a positive mode is ORed into result and mode becomes 0. Example:
     * mode 2 and result 1 give mode 0 and result 3. A shown live session is used before playback.
     */
    public void setDisplayMode(DeviceInfo device, int mode, int result) {
        if(device == null) return;

        if(!device.highResolution && mode > 0) {
            result |= mode;
            mode = 0;
        }

        if(device.liveActive && device.liveConnected) {
            Dra2JniLib.draLiveShowEx(device.liveHandle, mode, result, 0);
        }
        else if(device.playbackActive && device.playConnected) {
            Dra2JniLib.draPlayShowEx(device.playHandle, mode, result);
        }
    }

    /**
     * stopDisplay resets audioChannel to -1 through setAudio, so the channel is saved first and
     * restored afterwards. Then audio, skip, decoder and view settings are applied to the live
     * handle with the same mode folding as setDisplayMode.
     */
    public void startLive(DeviceInfo device, int mode, int result) {
        if(device == null || !device.liveConnected) return;

        int status = device.audioChannel;

        stopDisplay(device);

        device.liveActive = true;
        device.audioChannel = status;

        if(!device.highResolution && mode > 0) {
            result |= mode;
            mode = 0;
        }

        Dra2JniLib.draLiveAudio(device.liveHandle, device.audioChannel);
        Dra2JniLib.draLiveSetSkipp(device.liveHandle, -1, device.connecting ? 1 : 0);
        Dra2JniLib.draLiveSetDecMode(device.liveHandle, 0);
        Dra2JniLib.draLiveShowEx(device.liveHandle, mode, result, 0);
    }

    /**
     * Requires search, play and the loaded REI data. Like startLive, it keeps audioChannel across
     * stopDisplay and folds the mode. It then reads the date id from search. Only when that
     * returns 0 are audio, skip, decoder, view, date, rate and position sent to the play handle.
     */
    public void startPlayback(DeviceInfo device, int mode, int result, int[] time, double playRate) {
        if(device == null || !device.searchConnected || !device.playConnected || !device.reiLoaded) return;

        double seconds = time[3] * 3600 + time[4] * 60 + time[5];
        int status = device.audioChannel;

        stopDisplay(device);

        device.playbackActive = true;
        device.audioChannel = status;

        if(!device.highResolution && mode > 0) {
            result |= mode;
            mode = 0;
        }

        int[] dateId = new int[1];

        int resSearch = Dra2JniLib.draSearchGetDateId(device.searchHandle, dateId);

        if(resSearch == 0) {
            Dra2JniLib.draPlayAudio(device.playHandle, device.audioChannel);
            Dra2JniLib.draPlaySetSkipp(device.playHandle, -1, device.connecting ? 1 : 0);
            Dra2JniLib.draPlaySetSkipMode(device.playHandle, device.enhancedSearch ? 1 : 0);
            Dra2JniLib.draPlaySetDecMode(device.playHandle, 0);
            Dra2JniLib.draPlayShowEx(device.playHandle, mode, result);
            Dra2JniLib.draPlaySetDate(device.playHandle, dateId[0]);
            Dra2JniLib.draPlayRate(device.playHandle, playRate);
            Dra2JniLib.draPlayPos(device.playHandle, seconds);
        }
    }

    /**
     * Names the backup file first and starts the backup only if naming returned 0. Returns true
     * only when both native calls return 0.
     */
    public boolean startBackup(DeviceInfo device, String filename) {
        if(device == null || !device.liveConnected) return false;

        int result0 = Dra2JniLib.draLiveSetBackupName(device.liveHandle, null, filename);

        if(result0 != 0) return false;

        int result1 = Dra2JniLib.draLiveStartBackup(device.liveHandle, 1);

        return result1 == 0;
    }

    /**
     * Does nothing unless live is connected.
     */
    public void stopBackup(DeviceInfo device) {
        if(device == null || !device.liveConnected) return;

        Dra2JniLib.draLiveStopBackup(device.liveHandle);
    }

    /**
     * Turns audio off through setAudio(-1) and hides whichever session is shown, clearing its
     * active flag. The sessions stay connected.
     */
    public void stopDisplay(DeviceInfo device) {
        if(device == null) return;

        setAudio(device, -1);

        if(device.liveActive && device.liveConnected) {
            device.liveActive = false;
            Dra2JniLib.draLiveShowEx(device.liveHandle, 0, 0, 0);
        }

        if(device.playbackActive && device.playConnected) {
            device.playbackActive = false;
            Dra2JniLib.draPlayShowEx(device.playHandle, 0, 0);
        }
    }

    /**
     * Entry point for a connect. It chooses credentials, calls onCancelled, clears the reason and
     * sets the request flags. Then it either asks the listener for connect data through onStarted
     * or starts the chain with scheduleConnect.
     */
    public void connectDevice(DeviceInfo device, UserAccount userAccount, boolean live, boolean playback) {
        if(DebugTools.debugMode) {
            StringBuilder messageBuilder = new StringBuilder();

            messageBuilder.append("[CONN] Connect device: ");

            if(device == null) {
                messageBuilder.append("null").append(live ? " live" : "").append(playback ? " playback" : "");
            }
            else {
                messageBuilder.append(device.deviceName).append(live ? " live (" + device.liveConnected + ")" : "")
                        .append(playback ? " playback (" + device.playConnected + ")" : "").append(device.visible ? "" : " - no storage");
            }

            Log.i("3R_DraUtil", messageBuilder.toString());
        }

        if(device == null || userAccount == null) return;

        currentDevice = device;

        // Cloud devices log in with the account's cache key and token. Other devices use defaultId
        // and defaultPassword when loginId is empty, and their stored password otherwise.
        if(device.cloudRegistered) {
            device.loginId = userAccount.getCacheKey();
            device.loginPassword = userAccount.connectToken;
        }
        else {
            if(device.loginId == null || device.loginId.isEmpty()) {
                device.loginId = device.defaultId;
                device.loginPassword = device.defaultPassword;
            }
            else {
                device.loginPassword = device.password;
            }
        }

        if(listener != null) listener.onCancelled(device);

        device.reasonCode = 0;
        device.reasonText = null;

        device.liveRequested = live;
        // Playback is requested only for visible devices; a search failure with reasonCode 49
        // clears visible.
        device.playbackRequested = playback && device.visible;

        // A streamable device restarts its connect order from its current type. A cloud device
        // with no type yet, or without connect info, stops here with onStarted instead of
        // connecting.
        if(device.isStreamable()) {
            device.resetConnectOrder(device.connectType);

            if((device.connectType < 0 || device.isConnectInfoMissing()) && device.cloudRegistered) {
                if(listener == null) return;

                listener.onStarted(device);

                return;
            }
        }

        scheduleConnect(device);
    }

    /**
     * Turns every request into a disconnect request and starts the teardown chain. onRemoved is
     * called first, and a null device is ignored.
     */
    public void disconnectDevice(DeviceInfo device) {
        if(DebugTools.debugMode) Log.i("3R_DraUtil", "[CONN] Disconnect device: " + (device == null ? "null" : device.deviceName));

        if(device == null) return;

        currentDevice = device;

        if(listener != null) listener.onRemoved(device);

        device.liveRequested = false;
        device.playbackRequested = false;
        device.liveDisconnectRequested = true;
        device.playbackDisconnectRequested = true;

        scheduleDisconnect(device, 0);
    }

    /**
     * Handles the main-side messages. Its values overlap WorkerCallback's, but each set is only
     * posted to its own handler.
     */
    private class MainCallback implements Handler.Callback {
        static final int TYPE_RESET_CONNECTION = 13568;
        static final int TYPE_DEVICE_NAME_SET = 17696;
        static final int TYPE_ALARM_STATUS_SET = 17712;
        static final int TYPE_PLAY_DATA_FINISHED = 17728;
        static final int TYPE_SEARCH_DATA_INFO = 17824;
        static final int TYPE_SEARCH_REI_LOADED = 17825;
        static final int TYPE_LIVE_CONNECTED = 17856;
        static final int TYPE_PLAY_CONNECTED = 17857;
        static final int TYPE_SEARCH_CONNECTED = 17858;
        static final int TYPE_RETRY_CONNECT = 17865;
        static final int TYPE_CONNECT_FAILED = 17871;
        static final int TYPE_LIVE_DISCONNECTED = 17872;
        static final int TYPE_PLAY_DISCONNECTED = 17873;
        static final int TYPE_SEARCH_DISCONNECTED = 17874;
        static final int TYPE_DISCONNECTED = 17887;
        static final int TYPE_BACKUP_STATUS = 34304;
        static final int TYPE_LOGIN_INFO_MISSING = 60672;
        static final int TYPE_ADDRESS_MISSING = 60673;
        static final int TYPE_ALERT_MODE_SET = 65280;
        static final int TYPE_GET_ALERT_MODE = 65292;
        static final int TYPE_ALERT_MODE_FAILED = 65295;

        @Override
        public boolean handleMessage(Message message) {
            DeviceInfo device = (DeviceInfo)message.obj;

            if(device == null) {
                Log.w("3R_DraUtil", "No device info: " + message.what);
                return false;
            }

            // Drops queued copies of the same type for this device, including a delayed reset when
            // a reset is handled, so a burst is handled once.
            mainHandler.removeMessages(message.what, message.obj);

            switch(message.what) {
                case TYPE_RESET_CONNECTION:
                    resetConnection(device);
                    return false;

                case TYPE_DEVICE_NAME_SET:
                    if(listener != null) listener.onResumed(device);
                    return false;

                case TYPE_ALARM_STATUS_SET:
                    if(listener != null && !device.liveResetPending && !device.liveDisconnectRequested) listener.onWaiting(device);
                    return false;

                case TYPE_PLAY_DATA_FINISHED:
                    if(listener != null && !device.playbackResetPending && !device.playbackDisconnectRequested) listener.onFinishedAll(device);
                    return false;

                case TYPE_SEARCH_DATA_INFO:
                    if(listener != null && !device.playbackResetPending && !device.playbackDisconnectRequested) listener.onCompleted(device);
                    return false;

                case TYPE_SEARCH_REI_LOADED:
                    if(listener != null && !device.playbackResetPending && !device.playbackDisconnectRequested) listener.onAdded(device);
                    return false;

                // These go on to the shared tail below, which chooses between further teardown and
                // further connecting.
                case TYPE_LIVE_CONNECTED:
                case TYPE_PLAY_CONNECTED:
                case TYPE_RETRY_CONNECT:
                    break;

                // Search data is requested as soon as search connects; the tail then continues
                // toward the play step.
                case TYPE_SEARCH_CONNECTED:
                    loadSearchData(device);
                    break;

                case TYPE_CONNECT_FAILED:
                    // With live up, the failure is torn down through scheduleDisconnect, with arg1
                    // as the result.
                    if(device.liveConnected) {
                        scheduleDisconnect(device, message.arg1);
                        return false;
                    }

                    // Retry while attempts remain
                    if(device.retriesLeft > 0) {
                        Message retryMessage = Message.obtain();

                        retryMessage.what = TYPE_RETRY_CONNECT;
                        retryMessage.obj = device;

                        mainHandler.sendMessageDelayed(retryMessage, 1000L);

                        device.retriesLeft--;

                        return false;
                    }

                    if(listener != null) listener.onPrepared(device);

                    disconnectDevice(device);

                    return false;

                case TYPE_LIVE_DISCONNECTED:
                case TYPE_PLAY_DISCONNECTED:
                case TYPE_SEARCH_DISCONNECTED:
                case TYPE_DISCONNECTED:
                    // Order for every disconnected message: pending reset, then requests still
                    // open, then disconnect requests. Only when none remain does the listener get
                    // onError for a nonzero arg1, or onDeleted.
                    if(device.liveResetPending || device.playbackResetPending) {
                        scheduleDisconnect(device, message.arg1);
                        return false;
                    }

                    if(device.liveRequested || device.playbackRequested) {
                        scheduleConnect(device);
                        return false;
                    }

                    if(device.liveDisconnectRequested || device.playbackDisconnectRequested) {
                        scheduleDisconnect(device, message.arg1);
                        return false;
                    }

                    if(listener != null) {
                        if(message.arg1 != 0) {
                            listener.onError(device, message.arg1);
                            return false;
                        }

                        listener.onDeleted(device);
                    }

                    return false;

                case TYPE_BACKUP_STATUS:
                    if(listener != null) listener.onToggled(device, message.arg1 == 1);
                    return false;

                case TYPE_LOGIN_INFO_MISSING:
                    if(listener != null) listener.onStarted(device);
                    return false;

                case TYPE_ADDRESS_MISSING:
                    if(listener != null) listener.onPaused(device);
                    return false;

                case TYPE_ALERT_MODE_SET:
                    if(listener != null) listener.onRetry(device, message.arg1);
                    return false;

                case TYPE_GET_ALERT_MODE:
                    requestVigilanceMode(device);
                    return false;

                case TYPE_ALERT_MODE_FAILED:
                    if(listener != null) listener.onProgress(device, message.arg1);
                    return false;

                default:
                    return false;
            }

            // Shared tail: the same order as the disconnected cases but with no listener call.
            // With nothing requested and nothing to disconnect it simply returns.
            if(device.liveResetPending || device.playbackResetPending) {
                scheduleDisconnect(device, 0);
                return false;
            }

            if(!device.liveRequested && !device.playbackRequested) {
                if(device.liveDisconnectRequested || device.playbackDisconnectRequested) {
                    scheduleDisconnect(device, 0);
                }

                return false;
            }

            scheduleConnect(device);

            return false;
        }
    }

    /**
     * Runs on the HandlerThread and maps each type to one native step; its first six values equal
     * MainCallback's connected and disconnected types.
     */
    private class WorkerCallback implements Handler.Callback {
        static final int TYPE_CONNECT_LIVE = 17856;
        static final int TYPE_CONNECT_PLAY = 17857;
        static final int TYPE_CONNECT_SEARCH = 17858;
        static final int TYPE_DISCONNECT_LIVE = 17872;
        static final int TYPE_DISCONNECT_PLAY = 17873;
        static final int TYPE_DISCONNECT_SEARCH = 17874;
        static final int TYPE_DELETE_LIVE = 17888;
        static final int TYPE_DELETE_PLAY = 17889;
        static final int TYPE_DELETE_SEARCH = 17890;

        @Override
        public boolean handleMessage(Message message) {
            DeviceInfo device = (DeviceInfo)message.obj;

            // Merges duplicate steps for the same device still waiting in the worker queue, so
            // each step runs once per burst.
            workerHandler.removeMessages(message.what, message.obj);

            switch(message.what) {
                case TYPE_CONNECT_LIVE: connectLive(device); break;
                case TYPE_CONNECT_PLAY: connectPlay(device); break;
                case TYPE_CONNECT_SEARCH: connectSearch(device); break;

                case TYPE_DISCONNECT_LIVE: disconnectLive(device); break;
                case TYPE_DISCONNECT_PLAY: disconnectPlay(device); break;
                case TYPE_DISCONNECT_SEARCH: disconnectSearch(device); break;

                case TYPE_DELETE_LIVE: deleteLive(device); break;
                case TYPE_DELETE_PLAY: deletePlay(device); break;
                case TYPE_DELETE_SEARCH: resetSearch(device); break;
            }

            return false;
        }
    }

}
