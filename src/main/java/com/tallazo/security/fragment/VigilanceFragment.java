/*
 * Runs a security-mode screen for the selected device. It connects that device through the shared
 * DraManager singleton and lets the user switch modes with either a slider or three buttons,
 * chosen by AppFlags.soundEnabled. A private DownloadListener receives DraManager callbacks and
 * acts only when the callback's device has the same serverIndex as AppState's selected device. It
 * then drives a progress overlay, dialogs and control state. Background AsyncTasks call WebApi at
 * most twice each and chain into one another, keeping the running one in the inherited task field
 * so cancelTask can stop it. Button, slider and menu enabled state is set in updateControls from
 * the selected device's liveConnected and levelA.
 */
package com.tallazo.security.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallazo.security.activity.DispatchPopup;
import com.tallazo.security.activity.ReleaseSecure;
import com.tallazo.security.api.WebApi;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.device.UserAccount;
import com.tallazo.security.download.DownloadListener;
import com.tallazo.security.download.DraManager;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.utils.ActivityUtils;
import com.tallazo.security.view.SlideController;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import kr.co.hcncctv.surveillance.R;

/**
 * Fields for both control modes are declared, but setupContent sets up only one set: the slider,
 * sliderLayer and three layers when soundEnabled is true, the three security buttons otherwise.
 * Code that touches either set first checks soundEnabled or null, so soundEnabled must not change
 * while this view exists.
 */
public class VigilanceFragment extends BaseDeviceFragment {
    // controls
    private Button secureButton, releaseButton, athomeButton;
    /**
     * These two buttons exist in both modes. refreshMenu sets their visibility, and option-menu
     * ids 1 and 6 click them.
     */
    private Button requestButton, accessControlButton;
    private SlideController slider;
    private ViewGroup secureLayer, releaseLayer;
    private ViewGroup athomeLayer;
    private LinearLayout sliderLayer;
    private LinearLayout progressPopup;
    private TextView areaText, progressMessage;
    /**
     * Set true only by onIdle. It is cleared on a new connect, on onDeleted, on a switch to
     * another device, and by onError itself, so onError shows at most one reconnect dialog per
     * connected period.
     */
    private boolean deviceConnected = false;
    // logic objects
    private DraManager manager;
    /**
     * Created in setupContent and registered with manager. onDestroyView unregisters it and sets
     * it to null.
     */
    private ConnectionListener connectionListener = null;
    /**
     * Holds the dialog built in this class that is showing. Each builder dismisses the previous
     * one first, and button handlers null the field through VigilanceFragment.this, because the
     * handler parameter shadows it.
     */
    private AlertDialog dialog = null;

    /**
     * DraManager callback sink. The handlers are told apart by what their code does, not by their
     * names: several only log or do nothing, and the rest update the overlay, dialogs and controls
     * for the selected device.
     */
    private class ConnectionListener implements DownloadListener {

        @Override
        public void onAdded(DeviceInfo deviceInfo) {
        }

        @Override
        public void onProgress(DeviceInfo deviceInfo, int errorCode) {
            // Returns if the fragment is destroyed, and ignores callbacks whose serverIndex
            // differs from the selected device, so a callback for a device the user has left
            // cannot change this screen. Most handlers below start with the same two checks.
            if (destroyed) return;
            DeviceInfo dev = AppState.getSelectedDevice();
            if (dev == null || !dev.serverIndex.equals(deviceInfo.serverIndex)) {
                if (DebugTools.debugMode) {
                    Log.v("3R_Fragment", "[Connect info requested] Device not matched, ignore");
                }
                return;
            }
            // showFailure re-enables controls through updateControls(true). hideProgress also
            // hides the overlay and re-enables the slider when one exists.
            showFailure(deviceInfo, errorCode);
            hideProgress();
        }

        @Override
        public void onCancelled(final DeviceInfo deviceInfo) {
            if (DebugTools.debugMode) {
                Log.i("3R_Fragment", "[CONN] " + deviceInfo.deviceName + " device connecting");
            }
            // This handler has no selected-device check. It makes deviceInfo the selected device,
            // so later callbacks for that device pass the check in the other handlers.
            Context context = getContext();
            if (context == null) return;
            deviceConnected = false;
            // Saves this device's serverIndex under the "lastDevice" key in the app's settings
            // preferences.
            SettingsPrefs.getPreferences(context).edit().putString("lastDevice", deviceInfo.serverIndex).apply();
            AppState.setSelectedDevice(deviceInfo);
            deviceInfo.saveOnce();
            showProgress(R.string.progress_connect);
            // slider is built only in soundEnabled mode, so the flag must guard every slider call.
            if (AppFlags.soundEnabled) {
                slider.setSlideEnabled(false);
            }
            areaText.setText(deviceInfo.deviceName);
            updateControls(false);
            deviceAdapter.setSelected(deviceInfo);
            deviceAdapter.notifyDataSetChanged();
            // Starts the first task of a chain. With useHttps set, PrimaryConnectTask runs first,
            // then RetryConnectTask when cloudSync is set, then ConnectTask. Without useHttps the
            // chain starts at RetryConnectTask or ConnectTask. A device with no address starts no
            // task.
            if (deviceInfo.hasAnyAddress()) {
                // Cancels the task still running before the field is overwritten, so only the
                // newest task keeps running.
                cancelTask();
                if (AppFlags.useHttps) {
                    task = new PrimaryConnectTask().execute(deviceInfo);
                } else if (AppFlags.cloudSync) {
                    task = new RetryConnectTask().execute(deviceInfo);
                } else {
                    task = new ConnectTask().execute(deviceInfo);
                }
            }
        }

        @Override
        public void onResult(DeviceInfo deviceInfo, boolean result, int errorCode, String message) {
        }

        @Override
        public void onStarted(DeviceInfo deviceInfo) {
            if (destroyed) return;
            DeviceInfo dev = AppState.getSelectedDevice();
            if (dev == null || !dev.serverIndex.equals(deviceInfo.serverIndex)) {
                if (DebugTools.debugMode) {
                    Log.v("3R_Fragment", "[Connect info requested] Device not matched, ignore");
                }
                return;
            }
            // Replaces any running task with a StatusCheckTask for this device. That task shows
            // the device progress overlay and, on success, asks manager to connect.
            cancelTask();
            task = new StatusCheckTask().execute(deviceInfo);
        }

        @Override
        public void onError(final DeviceInfo deviceInfo, int errorCode) {
            if (DebugTools.debugMode) {
                Log.i("3R_Fragment", "[CONN] " + deviceInfo.deviceName + " device disconnected by error: " + errorCode);
            }
            if (destroyed) return;
            DeviceInfo dev = AppState.getSelectedDevice();
            if (dev == null || !dev.serverIndex.equals(deviceInfo.serverIndex)) {
                if (DebugTools.debugMode) {
                    Log.v("3R_Fragment", "[Disconnect by Error] Device not matched, ignore");
                }
                return;
            }
            progressPopup.setVisibility(View.GONE);
            // The reconnect dialog appears only if the device was marked connected.
            // deviceConnected is cleared first, so a repeated error for the same drop shows
            // nothing.
            if (deviceConnected) {
                deviceConnected = false;
                if (dialog != null) {
                    dialog.dismiss();
                }
                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.error)
                        .setMessage(R.string.dvr_disconnected)
                        .setPositiveButton(R.string.reconnect, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UserAccount user = AppState.getDeviceStore();
                                // This is the same eligibility test used in setupContent,
                                // refreshDevice and StatusCheckTask. A retryLimit other than 1, or
                                // canRefresh with no "100" entry, blocks the reconnect. The
                                // account is read when the button is clicked, not when the dialog
                                // is built.
                                if (deviceInfo.retryLimit != 1 || (AppState.canRefresh() && !deviceInfo.hasEntry("100"))) {
                                    Log.v("3R_Fragment", "Device not allowed vigilance, ignore");
                                } else {
                                    // Every connectDevice call in this class sets index to 1 just
                                    // before it.
                                    deviceInfo.index = 1;
                                    manager.connectDevice(deviceInfo, user, true, false);
                                }
                                // dismiss acts on the dialog passed to the handler. The outer
                                // field is cleared through the qualified this because the
                                // parameter has the same name.
                                dialog.dismiss();
                                VigilanceFragment.this.dialog = null;
                            }
                        })
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                VigilanceFragment.this.dialog = null;
                            }
                        })
                        .show();
            }
        }

        @Override
        public void onPrepared(DeviceInfo deviceInfo) {
            if (DebugTools.debugMode) {
                Log.i("3R_Fragment", "[CONN] " + deviceInfo.deviceName + " device connect failed");
            }
            if (destroyed) return;
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            DeviceInfo dev = AppState.getSelectedDevice();
            if (dev == null || !dev.serverIndex.equals(deviceInfo.serverIndex)) {
                if (DebugTools.debugMode) {
                    Log.v("3R_Fragment", "[Connect Failed] Device not matched, ignore");
                }
                return;
            }
            // Hides the overlay, shows a generic device error alert and disables controls for the
            // selected device.
            progressPopup.setVisibility(View.GONE);
            ActivityUtils.showAlert(activity, R.string.error, R.string.dvr_error);
            updateControls(false);
        }

        @Override
        public void onSpeedChanged(DeviceInfo deviceInfo, int speed) {
        }

        @Override
        public void onResumed(DeviceInfo deviceInfo) {
            if (destroyed) return;
            DeviceInfo dev = AppState.getSelectedDevice();
            if (dev == null || !dev.serverIndex.equals(deviceInfo.serverIndex)) {
                if (DebugTools.debugMode) {
                    Log.v("3R_Fragment", "[Connect info requested] Device not matched, ignore");
                }
                return;
            }
            // Only refreshes the area label with the device's name.
            areaText.setText(deviceInfo.deviceName);
        }

        @Override
        public void onPaused(DeviceInfo deviceInfo) {
            if (destroyed) return;
            DeviceInfo dev = AppState.getSelectedDevice();
            if (dev == null || !dev.serverIndex.equals(deviceInfo.serverIndex)) {
                if (DebugTools.debugMode) {
                    Log.v("3R_Fragment", "[Connect info requested] Device not matched, ignore");
                }
                return;
            }
            progressPopup.setVisibility(View.GONE);
            // Hides the overlay and shows the no-port alert on the main activity.
            ActivityUtils.showAlert(getMainActivity(), R.string.error, R.string.dvr_no_port);
        }

        @Override
        public void onWaiting(DeviceInfo deviceInfo) {
        }

        @Override
        public void onRetry(DeviceInfo deviceInfo, int errorCode) {
            if (destroyed) return;
            DeviceInfo dev = AppState.getSelectedDevice();
            if (dev == null || !dev.serverIndex.equals(deviceInfo.serverIndex)) {
                if (DebugTools.debugMode) {
                    Log.v("3R_Fragment", "[Connect info requested] Device not matched, ignore");
                }
                return;
            }
            // Shows the success dialog for the device's current levelA, then hides the overlay and
            // re-enables controls.
            showSuccess(deviceInfo);
            hideProgress();
        }

        @Override
        public void onRemoved(DeviceInfo deviceInfo) {
            if (DebugTools.debugMode) {
                Log.i("3R_Fragment", "[CONN] " + deviceInfo.deviceName + " device disconnecting");
            }
            DeviceInfo dev = AppState.getSelectedDevice();
            if (dev == null || !dev.serverIndex.equals(deviceInfo.serverIndex)) {
                if (DebugTools.debugMode) {
                    Log.v("3R_Fragment", "[Disconnecting] Device not matched, ignore");
                }
                return;
            }
            // Shows the disconnecting overlay. This handler has no destroyed check. onDeleted, for
            // a matching device, hides the overlay and clears deviceConnected.
            showProgress(R.string.progress_disconnect);
        }

        @Override
        public void onCompleted(DeviceInfo deviceInfo) {
        }

        @Override
        public void onStatusChanged(DeviceInfo deviceInfo, int errorCode) {
        }

        @Override
        public void onDeleted(DeviceInfo deviceInfo) {
            if (DebugTools.debugMode) {
                Log.i("3R_Fragment", "[CONN] " + deviceInfo.deviceName + " device disconnected");
            }
            if (destroyed) return;
            DeviceInfo dev = AppState.getSelectedDevice();
            if (dev == null || !dev.serverIndex.equals(deviceInfo.serverIndex)) {
                if (DebugTools.debugMode) {
                    Log.v("3R_Fragment", "[Disconnected] Device not matched, ignore");
                }
                return;
            }
            deviceConnected = false;
            progressPopup.setVisibility(View.GONE);
        }

        @Override
        public void onStopped(DeviceInfo deviceInfo) {
        }

        @Override
        public void onFailed(DeviceInfo deviceInfo, int errorCode) {
        }

        @Override
        public void onIdle(DeviceInfo deviceInfo) {
            if (DebugTools.debugMode) {
                Log.i("3R_Fragment", "[CONN] " + deviceInfo.deviceName + " device connected");
            }
            if (destroyed) return;
            DeviceInfo dev = AppState.getSelectedDevice();
            if (dev == null || !dev.serverIndex.equals(deviceInfo.serverIndex)) {
                if (DebugTools.debugMode) {
                    Log.v("3R_Fragment", "[Connected] Device not matched, ignore");
                }
                return;
            }
            // Marks the device connected, which arms the reconnect dialog in onError. hideProgress
            // then enables controls only if liveConnected is true.
            deviceConnected = true;
            hideProgress();
        }

        @Override
        public void onFinishedAll(DeviceInfo deviceInfo) {
        }

        @Override
        public void onToggled(DeviceInfo deviceInfo, boolean connected) {
        }

    }

    /**
     * Fetches connect info for one device and returns the account object, whose httpCode,
     * errorCode and success onPostExecute reads. The device is kept in a field because
     * onPostExecute receives only the account.
     */
    @SuppressLint("StaticFieldLeak")
    private class StatusCheckTask extends AsyncTask<DeviceInfo, Void, UserAccount> {
        DeviceInfo device;

        @Override
        protected UserAccount doInBackground(DeviceInfo... params) {
            UserAccount user = AppState.getDeviceStore();
            device = params[0];
            // Makes at most two attempts. With tries at 2, the first check makes it 1 and the
            // second makes it 0. Each failed attempt, the last included, is followed by a
            // one-second sleep and a debug log, so a total failure takes about two seconds plus
            // two calls.
            int tries = 2;
            while (tries-- > 0) {
                if (isCancelled()) return (null);
                if (WebApi.getDeviceConnectInfo(user, device.serverIndex)) {
                    return (user);
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
                if (DebugTools.debugMode) {
                    Log.w("3R_Fragment", "Retry count left: " + tries + " / 2");
                }
            }
            return (null);
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so the overlay is visible
            // for the whole query.
            showProgress(R.string.progress_device);
        }

        @Override
        protected void onPostExecute(UserAccount result) {
            // The task can finish after the fragment is destroyed or detached, so these checks run
            // before any view or context is used.
            if (destroyed) return;
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            Context context = getContext();
            if (context == null) return;
            progressPopup.setVisibility(View.GONE);
            // Order of checks matters: a missing result or an HTTP status of 400 or more is a
            // network error before any errorCode is read, and the logout codes are tested before
            // success.
            if ((result == null) || (result.httpCode > 399)) {
                DisplayHelper.showToastRes(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
                return;
            }
            if ((result.errorCode == 1103)
                    || (result.errorCode == 1008)) {
                ActivityUtils.showForcedLogoutDialog(getMainActivity());
                return;
            } else if (result.errorCode == 1009) {
                ActivityUtils.showLogoutDialog(getMainActivity());
                return;
            }
            if (!result.success) {
                ActivityUtils.showMessageDialog(activity, result);
                return;
            }
            // If the device is not eligible, nothing happens beyond the log, and the overlay stays
            // hidden.
            if (device.retryLimit != 1 || (AppState.canRefresh() && !device.hasEntry("100"))) {
                Log.v("3R_Fragment", "Device not allowed vigilance, ignore");
            } else if (device.hasAnyAddress()) {
                // Resets the connect order from the device's own connectType, then connects with
                // the account returned by the query rather than a fresh read of AppState.
                device.resetConnectOrder(device.connectType);
                device.index = 1;
                manager.connectDevice(device, result, true, false);
            } else {
                ActivityUtils.showAlert(activity, R.string.error, R.string.dvr_no_ip);
            }
        }
    }

    /**
     * The last task of the connect chain. It asks WebApi for the vigilance status and, on success,
     * shows the device on screen. It has no onPreExecute and does not touch the overlay.
     */
    @SuppressLint("StaticFieldLeak")
    private class ConnectTask extends AsyncTask<DeviceInfo, Void, DeviceInfo> {

        @Override
        protected DeviceInfo doInBackground(DeviceInfo... params) {
            UserAccount user = AppState.getDeviceStore();
            DeviceInfo device = params[0];
            int tries = 2;
            while (tries-- > 0) {
                if (isCancelled()) return null;
                if (WebApi.getVigilanceStatus(user, device)) {
                    return device;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
                if (DebugTools.debugMode) {
                    Log.w("3R_Fragment", "Retry count left: " + tries + " / 2");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(DeviceInfo result) {
            // Checks run in this order: no result or an HTTP status above 399, then the two
            // forced-logout codes, then 1009, then success. Any other failure shows the result's
            // message dialog.
            if (destroyed) return;
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            Context context = getContext();
            if (context == null) return;
            if ((result == null) || (result.httpCode > 399)) {
                DisplayHelper.showToastRes(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
            } else if ((result.errorCode == 1103)
                    || (result.errorCode == 1008)) {
                ActivityUtils.showForcedLogoutDialog(getMainActivity());
            } else if (result.errorCode == 1009) {
                ActivityUtils.showLogoutDialog(getMainActivity());
            } else if (result.success) {
                // On success it shows the device name, closes the device list, rebuilds the option
                // menu for the device's capabilities and enables controls. updateControls still
                // requires liveConnected.
                areaText.setText(result.deviceName);
                animateDeviceList(false);
                refreshMenu();
                updateControls(true);
            } else {
                ActivityUtils.showMessageDialog(activity, result);
            }
        }
    }

    /**
     * Started from the access-control button. It makes the same status query as ConnectTask under
     * the default overlay, then decides from the result's levelA whether to open access control.
     */
    @SuppressLint("StaticFieldLeak")
    private class AccessControlTask extends AsyncTask<DeviceInfo, Void, DeviceInfo> {

        @Override
        protected DeviceInfo doInBackground(DeviceInfo... params) {
            UserAccount user = AppState.getDeviceStore();
            DeviceInfo device = params[0];
            int tries = 2;
            while (tries-- > 0) {
                if (isCancelled()) return null;
                if (WebApi.getVigilanceStatus(user, device)) {
                    return device;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
                if (DebugTools.debugMode) {
                    Log.w("3R_Fragment", "Retry count left: " + tries + " / 2");
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            showProgress(R.string.progress_default);
        }

        @Override
        protected void onPostExecute(DeviceInfo result) {
            if (destroyed) return;
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            Context context = getContext();
            if (context == null) return;
            progressPopup.setVisibility(View.GONE);
            if ((result == null) || (result.httpCode > 399)) {
                DisplayHelper.showToastRes(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
                return;
            }
            if (result.errorCode == 1103 || result.errorCode == 1008) {
                ActivityUtils.showForcedLogoutDialog(getMainActivity());
                return;
            } else if (result.errorCode == 1009) {
                ActivityUtils.showLogoutDialog(getMainActivity());
                return;
            }
            if (!result.success) {
                ActivityUtils.showMessageDialog(activity, result);
            } else if (result.levelA == 2) {
                DisplayHelper.showToastRes(context, R.string.access_control_deny_lock, Toast.LENGTH_LONG);
            } else if (result.levelA == 3) {
                DisplayHelper.showToastRes(context, R.string.access_control_deny_athome, Toast.LENGTH_LONG);
            } else if (manager.setAlarmEnabled(result, true)) {
                DisplayHelper.showToastRes(context, R.string.access_control_opened_msg, Toast.LENGTH_LONG);
            } else {
                DisplayHelper.showToastRes(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Queries access control for the device. On success with an address it moves on to
     * ConnectTask. It is reached from onCancelled or from PrimaryConnectTask when cloudSync is
     * set.
     */
    @SuppressLint("StaticFieldLeak")
    private class RetryConnectTask extends AsyncTask<DeviceInfo, Void, DeviceInfo> {

        @Override
        protected DeviceInfo doInBackground(DeviceInfo... params) {
            UserAccount user = AppState.getDeviceStore();
            DeviceInfo device = params[0];
            int tries = 2;
            while (tries-- > 0) {
                if (isCancelled()) return null;
                if (WebApi.getAccessControl(user, device)) {
                    return device;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
                if (DebugTools.debugMode) {
                    Log.w("3R_Fragment", "Retry count left: " + tries + " / 2");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(DeviceInfo result) {
            if (destroyed) return;
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            Context context = getContext();
            if (context == null) return;
            if ((result == null) || (result.httpCode > 399)) {
                DisplayHelper.showToastRes(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
            } else if ((result.errorCode == 1103)
                    || (result.errorCode == 1008)) {
                ActivityUtils.showForcedLogoutDialog(getMainActivity());
            } else if (result.errorCode == 1009) {
                ActivityUtils.showLogoutDialog(getMainActivity());
            } else if (result.success) {
                // The new task is stored in the shared field without cancelTask, since the task
                // replaced is the one now finishing.
                if (result.hasAnyAddress()) {
                    task = new ConnectTask().execute(result);
                } else {
                    ActivityUtils.showAlert(activity, R.string.error, R.string.dvr_no_ip);
                }
            } else {
                ActivityUtils.showMessageDialog(activity, result);
            }
        }
    }

    /**
     * First link of the chain when useHttps is set. It queries the dispatch status and, on success
     * with an address, hands off to RetryConnectTask under cloudSync or to ConnectTask otherwise.
     */
    @SuppressLint("StaticFieldLeak")
    private class PrimaryConnectTask extends AsyncTask<DeviceInfo, Void, DeviceInfo> {

        @Override
        protected DeviceInfo doInBackground(DeviceInfo... params) {
            UserAccount user = AppState.getDeviceStore();
            DeviceInfo device = params[0];
            int tries = 2;
            while (tries-- > 0) {
                if (isCancelled()) return null;
                if (WebApi.getDispatchStatus(user, device)) {
                    return device;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
                if (DebugTools.debugMode) {
                    Log.w("3R_Fragment", "Retry count left: " + tries + " / 2");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(DeviceInfo result) {
            if (destroyed) return;
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            Context context = getContext();
            if (context == null) return;
            if ((result == null) || (result.httpCode > 399)) {
                DisplayHelper.showToastRes(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
            } else if ((result.errorCode == 1103)
                    || (result.errorCode == 1008)) {
                ActivityUtils.showForcedLogoutDialog(getMainActivity());
            } else if (result.errorCode == 1009) {
                ActivityUtils.showLogoutDialog(getMainActivity());
            } else if (result.success) {
                if (result.hasAnyAddress()) {
                    if (AppFlags.cloudSync) {
                        task = new RetryConnectTask().execute(result);
                    } else {
                        task = new ConnectTask().execute(result);
                    }
                } else {
                    ActivityUtils.showAlert(activity, R.string.error, R.string.dvr_no_ip);
                }
            } else {
                ActivityUtils.showMessageDialog(activity, result);
            }
        }
    }

    /**
     * With canRefresh true, it asks AppState whether a device matches "100". Otherwise it asks the
     * device store's hasError for the same key.
     */
    public static boolean hasVigilancePermission() {
        if (AppState.canRefresh()) {
            return AppState.hasDeviceMatching("100");
        } else {
            return AppState.getDeviceStore().hasError("100");
        }
    }

    @Override
    public int getDefaultPage() {
        return R.id.security_menu;
    }

    @Override
    protected int getLayoutId() {
        // The same flag decides in setupContent whether the slider or the buttons are set up, so
        // the layout and the setup code must agree on it.
        if (AppFlags.soundEnabled) {
            return R.layout.fragment_vigilance_slider;
        }
        return R.layout.fragment_vigilance;
    }

    // MARK: Listener registration override methods
    @Override
    public void onResume() {
        // Registers the current listener. onDestroyView removes it and drops the reference, and
        // setupContent creates a new one.
        super.onResume();
        manager.setListener(connectionListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters before dropping the reference, so manager makes no more callbacks into this
        // listener once the views are gone.
        manager.removeListener(connectionListener);
        connectionListener = null;
    }

    // MARK: Result override method
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the release-secure screen
        if (requestCode == 34576) {
            boolean cancel = true;
            // On OK the mode is set to 1 and controls stay disabled, waiting for a DraManager
            // callback; on any other result they are re-enabled. A non-zero status returns early,
            // because showFailure already re-enables controls.
            if (resultCode == Activity.RESULT_OK) {
                UserAccount user = AppState.getDeviceStore();
                DeviceInfo device = AppState.getSelectedDevice();
                // Sends mode 1, the levelA value that showSuccess labels as release. With no
                // selected device and a non-zero status, the code skips the failure dialog and
                // falls through to updateControls(false).
                int status = manager.setAlertMode(device, user, 1);
                cancel = false;
                if ((status != 0) && (device != null)) {
                    showFailure(device, 0);
                    return;
                }
            }
            updateControls(cancel);
        }
    }

    // MARK: Controls setup methods
    private void setupStatusViews(ViewGroup layout) {
        // DVR Status
        areaText = (TextView) layout.findViewById(R.id.select_security_area_text);
        DeviceInfo device = AppState.getSelectedDevice();
        if (device != null) {
            areaText.setText(device.deviceName);
        }
        // Progress Popup
        progressPopup = (LinearLayout) layout.findViewById(R.id.progress_popup);
        // Returning true consumes every touch, so while the overlay is visible the controls
        // beneath it cannot be tapped.
        progressPopup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return (true);
            }
        });
        progressMessage = (TextView) progressPopup.findViewById(R.id.progress_message);
    }

    private void setupButtons(ViewGroup layout) {
        // Refresh device button
        Button refreshBtn = (Button) layout.findViewById(R.id.refresh_btn);
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshDevice();
            }
        });
        // CS button
        boolean pushEnabled = AppFlags.pushEnabled;
        Button callBtn = (Button) layout.findViewById(R.id.cs_btn);
        // Without pushEnabled the support-call button is hidden and gets no listener.
        if (pushEnabled) {
            callBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentActivity activity = getActivity();
                    if (activity == null) return;
                    ActivityUtils.dialSupportNumber(activity);
                }
            });
        } else {
            callBtn.setVisibility(View.GONE);
        }
        // Settings button
        Button settingsBtn = (Button) layout.findViewById(R.id.setting_btn);
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchFragment(SettingFragment.class);
            }
        });
        // Request dispatch button
        requestButton = (Button) layout.findViewById(R.id.request_btn);
        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDispatch();
            }
        });
        // Access control button
        accessControlButton = (Button) layout.findViewById(R.id.access_control_btn);
        accessControlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeviceInfo device = AppState.getSelectedDevice();
                // Runs only when the selected device's liveConnected is true, the same field
                // updateControls requires before enabling controls.
                if (device == null || !device.liveConnected) {
                    Log.v("3R_Fragment", "Device not connected");
                    return;
                }
                task = new AccessControlTask().execute(device);
            }
        });
    }

    @Override
    protected void setupDeviceList(ViewGroup layout) {
        super.setupDeviceList(layout);
        // Keep the devices that allow vigilance
        deviceAdapter.pruneLevel100();
        // Setup click listener
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                UserAccount user = AppState.getDeviceStore();
                DeviceInfo device = (DeviceInfo) deviceAdapter.getItem(index);
                if (device == null) {
                    return;
                }
                Context context = getContext();
                if (context == null) return;
                if (!device.cloudRegistered) {
                    DisplayHelper.showToastRes(context, R.string.external_device_not_support, Toast.LENGTH_SHORT);
                    return;
                }
                if (device.retryLimit != 1) {
                    ActivityUtils.showAlert(getMainActivity(), R.string.info, R.string.standalone_dev_vigilance);
                    return;
                } else if (AppState.canRefresh() && !device.hasEntry("100")) {
                    ActivityUtils.showAlert(getMainActivity(), R.string.info, R.string.no_permission_vigilance);
                    return;
                }
                DeviceInfo dev = AppState.getSelectedDevice();
                // When a different device is selected, controls are disabled and that device is
                // disconnected before the new connect. The handler itself does not change
                // AppState's selected device.
                if (dev != null && !dev.serverIndex.equals(device.serverIndex)) {
                    deviceConnected = false;
                    updateControls(false);
                    if (AppFlags.soundEnabled) {
                        slider.setSlideEnabled(false);
                    }
                    manager.disconnectDevice(dev);
                }
                device.index = 1;
                manager.connectDevice(device, user, true, false);
            }
        });
    }

    private void setupSlider(ViewGroup layout) {
        secureLayer = (ViewGroup) layout.findViewById(R.id.security_secure_layer);
        releaseLayer = (ViewGroup) layout.findViewById(R.id.security_release_layer);
        athomeLayer = (ViewGroup) layout.findViewById(R.id.security_athome_layer);
        // Create slide controller
        if (AppFlags.vibrateOnAlarm) {
            slider = new SlideController(secureLayer, releaseLayer, athomeLayer);
        } else {
            slider = new SlideController(secureLayer, releaseLayer);
            athomeLayer.setVisibility(View.GONE);
        }
        // Setup slide listener
        slider.setSlideListener(new SlideController.SlideListener() {
            @Override
            public void onSlide(int index) {
                // Slide index 0 asks to confirm mode 2, and index 2 asks to confirm mode 3. Index
                // 1 opens ReleaseSecure, whose result comes back in onActivityResult.
                // updateControls uses the same index order for levelA 2, 1 and 3.
                switch (index) {
                    case 0:
                        confirmControl(2);
                        break;
                    case 1:
                        if (getContext() != null) {
                            Intent intent = new Intent(getContext(), ReleaseSecure.class);
                            startActivityForResult(intent, 34576);
                        }
                        break;
                    case 2:
                        confirmControl(3);
                        break;
                }
            }
        });
        sliderLayer = (LinearLayout) layout.findViewById(R.id.slider_layer);
        // The slider controller handles the touches on the slider layer.
        sliderLayer.setOnTouchListener(slider);
    }

    /**
     * Button-mode counterpart of setupSlider: secure and at-home go through confirmControl, and
     * release goes through the ReleaseSecure screen with the same request code.
     */
    private void setupSecurityButtons(ViewGroup secureLayout) {
        secureButton = (Button) secureLayout.findViewById(R.id.security_secure_btn);
        secureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmControl(2);
            }
        });
        releaseButton = (Button) secureLayout.findViewById(R.id.security_release_btn);
        releaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), ReleaseSecure.class);
                startActivityForResult(intent, 34576);
            }
        });
        athomeButton = (Button) secureLayout.findViewById(R.id.security_athome_btn);
        athomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmControl(3);
            }
        });
    }

    @Override
    protected void setupOptionMenu(ViewGroup parent) {
        super.setupOptionMenu(parent);
        optionMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                // Switches on the item id, not its position, because refreshMenu adds ids 1, 4 and
                // 6 only in some cases. For example, with no link-type-two device, position 0
                // holds id 2.
                switch ((int) id) {
                    case 6:
                        accessControlButton.performClick();
                        break;
                    case 1:
                        requestButton.performClick();
                        break;
                    case 2:
                        // In button mode, clicks the button only if it is enabled. In slider mode,
                        // slides to the matching position only if its layer is enabled, which
                        // updateControls also decides.
                        if (secureButton != null && secureButton.isEnabled()) {
                            secureButton.performClick();
                        } else if (secureLayer != null && secureLayer.isEnabled()) {
                            slider.slideTo(sliderLayer, 0, false);
                        }
                        break;
                    case 3:
                        if (releaseButton != null && releaseButton.isEnabled()) {
                            releaseButton.performClick();
                        } else if (releaseLayer != null && releaseLayer.isEnabled()) {
                            slider.slideTo(sliderLayer, 1, false);
                        }
                        break;
                    case 4:
                        if (athomeButton != null && athomeButton.isEnabled()) {
                            athomeButton.performClick();
                        } else if (athomeLayer != null && athomeLayer.isEnabled()) {
                            slider.slideTo(sliderLayer, 2, false);
                        }
                        break;
                    case 5:
                        refreshDevice();
                        break;
                }
                // The option menu is closed after any item, including an id with no case.
                animateOptionMenu(false);
            }
        });
    }

    @Override
    protected void setupContent(ViewGroup layout) {
        // The listener and manager are set before the early return, so onResume and onDestroyView
        // have valid objects even when the user is sent to device selection.
        connectionListener = new ConnectionListener();
        manager = DraManager.getInstance();
        manager.setListener(connectionListener);
        // A negative result switches to SelectDeviceFragment with this menu's id as its argument
        // and returns before any view is set up. The argument is attached only if switchFragment
        // returns a fragment.
        if (selectDefaultDevice() < 0) {
            Bundle args = new Bundle();
            args.putInt("fragmentMenuId", R.id.security_menu);
            Fragment fragment = switchFragment(SelectDeviceFragment.class);
            if (fragment != null) {
                fragment.setArguments(args);
            }
            return;
        }
        // Order matters. refreshMenu needs the buttons and option menu, the callbacks need the
        // status views, and updateControls needs the slider or buttons, so all of these are set up
        // before any connect or updateControls call below.
        setupButtons(layout);
        setupDeviceList(layout);
        setupOptionMenu(layout);
        setupStatusViews(layout);
        refreshMenu();
        if (AppFlags.soundEnabled) {
            setupSlider(layout);
        } else {
            setupSecurityButtons(layout);
        }
        DeviceInfo device = AppState.getSelectedDevice();
        if (device != null) {
            // An ineligible selected device gets an alert and disabled controls, and no connect is
            // attempted.
            if (device.retryLimit != 1) {
                ActivityUtils.showAlert(getMainActivity(), R.string.info, R.string.standalone_dev_vigilance);
                updateControls(false);
                return;
            } else if (AppState.canRefresh() && !device.hasEntry("100")) {
                ActivityUtils.showAlert(getMainActivity(), R.string.info, R.string.no_permission_vigilance);
                updateControls(false);
                return;
            }
            UserAccount user = AppState.getDeviceStore();
            device.index = 1;
            manager.connectDevice(device, user, true, false);
        }
    }

    // MARK: Action methods
    private void refreshDevice() {
        // ConnectTask always runs for a selected device. The reconnect after it runs only when the
        // device is eligible and liveConnected is false.
        DeviceInfo device = AppState.getSelectedDevice();
        if (device != null) {
            // ConnectTask refreshes the screen from the server, while the reconnect below goes
            // through manager, so both can be in flight at once.
            cancelTask();
            task = new ConnectTask().execute(device);
            if (device.retryLimit != 1 || (AppState.canRefresh() && !device.hasEntry("100"))) {
                Log.v("3R_Fragment", "Device not allowed vigilance, ignore");
            } else if (!device.liveConnected) {
                UserAccount user = AppState.getDeviceStore();
                device.index = 1;
                manager.connectDevice(device, user, true, false);
            }
        }
    }

    /**
     * Opens the dispatch popup for the selected device, passing its serverIndex under
     * "deviceIndex". It does nothing without a selection.
     */
    private void openDispatch() {
        DeviceInfo device = AppState.getSelectedDevice();
        if (device == null) return;
        Intent intent = new Intent(getActivity(), DispatchPopup.class);
        intent.putExtra("deviceIndex", device.serverIndex);
        launchIntent(intent);
    }

    private void refreshMenu() {
        DeviceInfo device = AppState.getSelectedDevice();
        if (device == null) return;
        boolean vigilanceEnabled = AppFlags.vibrateOnAlarm;
        // Update possible actions
        requestButton.setVisibility(device.isLinkTypeTwo() ? View.VISIBLE : View.GONE);
        accessControlButton.setVisibility(device.isAccessTypeOne() ? View.VISIBLE : View.GONE);
        // The menu is rebuilt from scratch. Ids 2, 3 and 5 are always present; 1, 4 and 6 depend
        // on the device and vibrateOnAlarm. Enabled state for ids 2 to 4 is set later by
        // updateControls.
        optionMenuAdapter.clear();
        if (device.isLinkTypeTwo()) {
            optionMenuAdapter.addItemResWithId(R.string.request_dispatch, 1L);
        }
        optionMenuAdapter.addItemResWithId(R.string.security_secure, 2L);
        optionMenuAdapter.addItemResWithId(R.string.security_release, 3L);
        if (vigilanceEnabled) {
            optionMenuAdapter.addItemResWithId(R.string.security_athome, 4L);
        }
        optionMenuAdapter.addItemResWithId(R.string.refresh, 5L);
        if (device.isAccessTypeOne()) {
            optionMenuAdapter.addItemResWithId(R.string.access_control_open, 6L);
        }
        optionMenuAdapter.notifyDataSetChanged();
    }

    /**
     * Asks the user to confirm switching to modeName. Mode 2 is labelled secure, and any other
     * value is labelled at-home.
     */
    private void confirmControl(final int modeName) {
        String modeString;
        if (modeName == 2) {
            modeString = getString(R.string.security_secure);
        } else {
            modeString = getString(R.string.security_athome);
        }
        String message = getString(R.string.security_confirm, modeString);
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.security_control)
                .setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserAccount user = AppState.getDeviceStore();
                        DeviceInfo device = AppState.getSelectedDevice();
                        // A non-zero status from setAlertMode shows the failure dialog, which
                        // re-enables controls. Otherwise controls stay disabled until a manager
                        // callback re-enables them.
                        if ((device != null) && (manager.setAlertMode(device, user, modeName) != 0)) {
                            showFailure(device, 0);
                        } else {
                            updateControls(false);
                        }
                        dialog.dismiss();
                        VigilanceFragment.this.dialog = null;
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining or cancelling the dialog re-enables controls, since a slide
                        // may have moved the slider.
                        updateControls(true);
                        dialog.dismiss();
                        VigilanceFragment.this.dialog = null;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        updateControls(true);
                        dialog.dismiss();
                        VigilanceFragment.this.dialog = null;
                    }
                })
                .show();
    }

    /**
     * Builds the failure dialog. levelB picks the mode name for the title: 2 is secure, 1 is
     * release, 3 is at-home, and any other value leaves it empty. Controls are re-enabled before
     * the dialog is shown.
     */
    private void showFailure(DeviceInfo device, int errorCode) {
        String modeString = "", message = "";
        switch (device.levelB) {
            case 2:
                modeString = getString(R.string.security_secure);
                break;
            case 1:
                modeString = getString(R.string.security_release);
                break;
            case 3:
                modeString = getString(R.string.security_athome);
                break;
        }
        updateControls(true);
        if (dialog != null) {
            dialog.dismiss();
        }
        String title = getString(R.string.security_failed, modeString);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        VigilanceFragment.this.dialog = null;
                    }
                })
                .setCancelable(false);
        // -1 is tested before the shift, because -1 >> 2 stays -1 and would otherwise mark all 16
        // doors as open.
        if (errorCode == -1) {
            builder.setMessage(R.string.security_error_reader_disconnect);
        } else {
            // The two low bits are dropped, and bits 0 to 15 of the rest each name one door,
            // numbered from 1. For example, errorCode 20 (binary 10100) becomes 5 (binary 101) and
            // gives "1, 3". A result of 0 leaves the dialog with a title and no message.
            errorCode = errorCode >> 2;
            // Check door number
            if (errorCode != 0) {
                StringBuilder sb = new StringBuilder();
                for (int index = 0; index < 16; index++) {
                    if ((1 << index & errorCode) != 0) {
                        if (sb.length() > 0) sb.append(", ");
                        sb.append(index + 1);
                    }
                }
                // Show 'door open' message
                message = getString(R.string.security_error_door_open, sb.toString());
                builder.setMessage(message);
            }
        }
        // Stored so the next dialog from this class can dismiss it. The dialog is not cancelable,
        // so only its OK button closes it.
        dialog = builder.show();
    }

    private void showProgress(int message) {
        progressMessage.setText(message);
        progressPopup.setVisibility(View.VISIBLE);
    }

    /**
     * levelA picks the mode name, with the same 2/1/3 mapping as showFailure uses for levelB. The
     * dialog can be cancelled, and cancelling clears the field.
     */
    private void showSuccess(DeviceInfo device) {
        String modeString = "", message;
        switch (device.levelA) {
            case 2:
                modeString = getString(R.string.security_secure);
                break;
            case 1:
                modeString = getString(R.string.security_release);
                break;
            case 3:
                modeString = getString(R.string.security_athome);
                break;
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        message = getString(R.string.security_succeed, modeString);
        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.info)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        VigilanceFragment.this.dialog = null;
                    }
                })
                .setCancelable(true)
                .show();
    }

    /**
     * Hides the overlay and re-enables controls. updateControls still keeps them disabled unless
     * the selected device's liveConnected is true.
     */
    private void hideProgress() {
        progressPopup.setVisibility(View.GONE);
        if (AppFlags.soundEnabled) {
            slider.setSlideEnabled(true);
        }
        updateControls(true);
    }

    private void updateControls(boolean enabled) {
        DeviceInfo device = AppState.getSelectedDevice();
        // Controls are enabled only for a selected device whose liveConnected is true. Every later
        // expression starts with enabled, so device.levelA is never read when device is null; keep
        // that order.
        enabled = enabled && (device != null) && device.liveConnected;
        if (AppFlags.soundEnabled) {
            // Moves the slider to the device's current mode: levelA 2 gives index 0, 1 gives index
            // 1 and 3 gives index 2. Any other value, or no device, stays at 1. The slider moves
            // even when locked.
            int index = 1;
            if (device != null) {
                switch (device.levelA) {
                    case 2:
                        index = 0;
                        break;
                    case 1:
                        index = 1;
                        break;
                    case 3:
                        index = 2;
                        break;
                }
            }
            slider.setLocked(!enabled);
            slider.slideTo(sliderLayer, index, true);
            // Only a device in levelA 1 can go to secure or at-home, and any other levelA allows
            // only release. For example, levelA 2 enables only the release layer.
            secureLayer.setEnabled(enabled && device.levelA == 1);
            releaseLayer.setEnabled(enabled && device.levelA != 1);
            athomeLayer.setEnabled(enabled && device.levelA == 1);
        } else {
            // In button mode the selected state marks the current mode, while the enabled state
            // uses the same rule as the slider layers.
            secureButton.setSelected(enabled && device.levelA == 2);
            releaseButton.setSelected(enabled && device.levelA == 1);
            athomeButton.setSelected(enabled && device.levelA == 3);
            secureButton.setEnabled(enabled && device.levelA == 1);
            releaseButton.setEnabled(enabled && device.levelA != 1);
            athomeButton.setEnabled(enabled && device.levelA == 1);
        }
        // Option ids 2 to 4 follow the same enable rule as the controls. Ids 1, 5 and 6 are never
        // disabled here.
        optionMenuAdapter.setEnabledById(2L, enabled && device.levelA == 1);
        optionMenuAdapter.setEnabledById(3L, enabled && device.levelA != 1);
        optionMenuAdapter.setEnabledById(4L, enabled && device.levelA == 1);
    }
}
