/*
 * Tracks the device's connection type in one static state value, read through isOffline, isOnline
 * and isHighSpeedNetwork, for example by NetConnect before each request. register computes the
 * state once and subscribes an instance to connectivity broadcasts. Each broadcast recomputes the
 * state in onReceive, which sends message 54784 to an optional Handler when the value changed.
 * Until updateNetworkType first runs, state is 0, which counts as neither online nor offline and
 * is named "unknown".
 */
package com.tallazo.security.json;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.tallazo.security.ui.DebugTools;

public class NetworkStateReceiver extends BroadcastReceiver {
    // 54785 cellular, 54786 Wi-Fi, 54787 ethernet, 54788 VPN, 54799 offline
    public static int state;
    /**
     * Receives the change message; unregister clears it so no message follows.
     */
    private Handler handler = null;

    /**
     * Stores the new value in state and returns it. When the ConnectivityManager is unavailable,
     * 54799 is returned but state keeps its old value.
     */
    public static int updateNetworkType(Context appContext) {
        ConnectivityManager connMgr = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connMgr == null) {
            return 54799;
        }

        // Before API 23 the legacy NetworkInfo type decides; any type other than Wi-Fi, VPN or
        // ethernet, such as mobile, counts as cellular.
        if (Build.VERSION.SDK_INT < 23) {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            if (networkInfo == null)
                state = 54799;
            else
                switch (networkInfo.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        state = 54786;
                        break;
                    case ConnectivityManager.TYPE_VPN:
                        state = 54788;
                        break;
                    case ConnectivityManager.TYPE_ETHERNET:
                        state = 54787;
                        break;
                    default:
                        state = 54785;
                        break;
                }
        }
        else {
            Network network = connMgr.getActiveNetwork();

            if (network == null) {
                state = 54799;
                return state;
            }

            NetworkCapabilities caps = connMgr.getNetworkCapabilities(network);

            // Transports are tested in the order VPN, Wi-Fi, ethernet, cellular, so a VPN over
            // Wi-Fi reports as VPN. A network with none of these transports counts as offline.
            if (caps == null)
                state = 54799;
            else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                state = 54788;
            else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                state = 54786;
            else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                state = 54787;
            else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                state = 54785;
            else
                state = 54799;
        }

        return state;
    }

    public static String getNetworkName() {
        switch (state) {
            case 54785:
                return "cellular";
            case 54786:
                return "wifi";
            case 54788:
                return "vpn";
            case 54787:
                return "ethernet";
            case 54799:
                return "offline";
        }

        return "unknown";
    }

    /**
     * Cellular, offline and the initial 0 all count as not high speed.
     */
    public static boolean isHighSpeedNetwork() {
        switch (state) {
            case 54786:
            case 54788:
            case 54787:
                return true;

            default:
                return false;
        }
    }

    public static boolean isOffline() { return (state == 54799); }

    /**
     * The initial 0 is reported as neither online here nor offline by isOffline.
     */
    public static boolean isOnline() {
        switch (state) {
            case 54786:
            case 54788:
            case 54787:
            case 54785:
                return true;

            default:
                return false;
        }
    }

    /**
     * Updates state before registering so callers see a current value at once; the returned
     * instance is later released through unregister with the same activity.
     */
    public static NetworkStateReceiver register(Activity activity) {
        updateNetworkType(activity);

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        NetworkStateReceiver receiver = new NetworkStateReceiver();

        activity.registerReceiver(receiver, intentFilter);
        return receiver;
    }

    public void unregister(Activity activity) {
        activity.unregisterReceiver(this);
        handler = null;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;

        if (DebugTools.debugMode) {
            Log.v("DS_NetState", "Handler setted");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // The old value is captured before updateNetworkType overwrites the shared state,
            // which makes the change test possible.
            int oldState = state;

            int newState = updateNetworkType(context);

            // notify that the network state changed
            if (handler != null && oldState != newState)
                handler.sendEmptyMessage(54784);

            if (DebugTools.debugMode) {
                String msg;

                switch (state) {
                    case 54786:
                        msg = "Network state changed to online (Wi-Fi)";
                        break;
                    case 54787:
                        msg = "Network state changed to online (Ethernet)";
                        break;
                    case 54788:
                        msg = "Network state changed to online (VPN)";
                        break;
                    case 54785:
                        msg = "Network state changed to online (Cellular)";
                        break;
                    case 54799:
                        msg = "Network state changed to offline";
                        break;
                    default:
                        // An unrecognized state skips only the log; the handler message has
                        // already been sent.
                        return;
                }

                Log.v("DS_NetState", msg);
            }
        }
    }
}
