/*
 * Lists the account's cloud-registered devices and lets the user rename or delete them. Rows come
 * from AppState through DeviceAdapter: swiping a row open reveals a delete button that leads to
 * confirmDelete and DeleteDeviceTask, while tapping the row opens the rename dialog. A rename runs
 * as a chain: the dialog calls deviceManager.connectDevice, and DeviceEventListener reacts to the
 * manager's callbacks by starting ConnectDeviceTask, writing newName in onIdle and reporting the
 * result in onResumed, onPrepared or onPaused. The fields selectedDevice, newName and dialog are
 * shared by these steps, and dialog holds at most one open AlertDialog, so each of this class's
 * dialog methods returns early while one is up.
 */
package com.tallazo.security.activity.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallazo.security.api.WebApi;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.device.UserAccount;
import com.tallazo.security.download.DownloadListener;
import com.tallazo.security.download.DraManager;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.ui.TextUtils;
import com.tallazo.security.utils.ActivityUtils;
import com.tallazo.security.utils.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import kr.co.hcncctv.surveillance.R;

public class ManageDevice extends BaseActivity {
    /**
     * Trimmed text from the rename field. It is set by validate() and compared with the device
     * name in onResumed, and only the rename dialog's cancel button clears it.
     */
    private String newName = null;
    /**
     * Device the current rename targets. It is set by showRenameDialog and by onStarted, read by
     * ConnectDeviceTask, and passed to disconnectDevice when a result dialog closes or the
     * activity is destroyed.
     */
    private DeviceInfo selectedDevice = null;
    private DeviceAdapter deviceAdapter = null;
    private DraManager deviceManager = null;
    private DeviceEventListener deviceListener = null;

    /**
     * The one AlertDialog this screen shows at a time. Its dialogs are not cancelable, so a button
     * is the only way out, and each button resets this field to null so the next dialog can open.
     */
    private AlertDialog dialog = null;

    // "402" is the code checked for device management rights
    public static boolean hasDeviceAccess() {
        // With canRefresh() true, the check asks AppState for a device matching the code;
        // otherwise it asks the stored UserAccount's hasError for the same code.
        if (AppState.canRefresh()) {
            return AppState.hasDeviceMatching("402");
        } else {
            return AppState.getDeviceStore().hasError("402");
        }
    }

    /**
     * Back only finishes the activity; onDestroy then handles the disconnect and listener cleanup.
     */
    private void setupBackButton() {
        ImageButton backButton = this.findViewById(R.id.back_btn);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void setupDeviceManager() {
        // The local variable shadows the selectedDevice field: the device AppState has selected is
        // disconnected here, while the field stays null until a row is chosen.
        final DeviceInfo selectedDevice = AppState.getSelectedDevice();

        this.deviceListener = new DeviceEventListener();
        this.deviceManager = DraManager.getInstance();
        // The listener is installed before the disconnect call, so from here on the manager's
        // callbacks land in DeviceEventListener.
        this.deviceManager.setListener(deviceListener);

        this.deviceManager.disconnectDevice(selectedDevice);
    }

    private void setupDeviceList() {
        this.deviceAdapter = new DeviceAdapter();

        ListView deviceList = this.findViewById(R.id.listview);
        deviceList.setAdapter(this.deviceAdapter);
    }

    private void confirmDelete(final DeviceInfo device) {
        final String word;
        // Picks sc_non when the helper returns 0 and sc_has for any other value; the chosen word
        // is the second format argument of remove_device_warn, after the device name.
        switch (TextUtils.getIntValueOfFinalConsonant(device.deviceName)) {
            case 0:
                word = getString(R.string.sc_non);
                break;
            default:
                word = getString(R.string.sc_has);
                break;
        }
        final String message = getString(R.string.remove_device_warn, device.deviceName, word);
        
        // While another dialog is open the delete request is dropped, not queued.
        if (this.dialog != null)
            return;

        this.dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.warning)
            .setMessage(message)
            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The task is kept in asyncTask, the same field onStarted replaces when a
                    // rename begins.
                    ManageDevice.this.asyncTask = new DeleteDeviceTask().execute(device);

                    dialog.dismiss();
                    ManageDevice.this.dialog = null;
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ManageDevice.this.dialog = null;
                }
            })
            .setCancelable(false)
            .show();
    }

    /**
     * Shown instead of confirmDelete when the filtered list has one row or fewer, so the last
     * listed device cannot be removed from this screen.
     */
    private void showLastDeviceWarning() {
        if (this.dialog != null)
            return;

        this.dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.warning)
            .setMessage(R.string.remove_device_last)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ManageDevice.this.dialog = null;
                }
            })
            .setCancelable(false)
            .show();
    }

    private void showRenameDialog(final DeviceInfo device) {
        // The field uses a light DeviceDefault theme wrapper around the base context and starts
        // with the current name, so pressing OK without edits submits the same name.
        final EditText input = new EditText(new ContextThemeWrapper(getBaseContext(), android.R.style.Theme_DeviceDefault_Light));
        input.setText(device.deviceName);
        input.setHint(R.string.rename_device_hint);

        this.selectedDevice = device;

        if (this.dialog != null)
            return;

        // Passing null as the OK listener still creates the button; its real handler is attached
        // after show(), once getButton can return it.
        this.dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.info)
            .setMessage(R.string.rename_device)
            .setView(input)
            .setPositiveButton(R.string.ok, null)
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel clears both rename fields, so onIdle writes no name and onResumed
                    // finds no pending name to match.
                    ManageDevice.this.selectedDevice = null;
                    ManageDevice.this.newName = null;

                    dialog.dismiss();
                    ManageDevice.this.dialog = null;
                }
            })
            .setCancelable(false)
            .show();

        // the positive button gets its own listener so the dialog stays open on invalid input
        final Button positive = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setOnClickListener(new View.OnClickListener() {
            private boolean validate() {
                // validate stores the trimmed text in newName even when it rejects it. Checks run
                // in order (empty, under 2 characters, over 30 bytes), and the first failure shows
                // its toast.
                ManageDevice.this.newName = input.getText().toString().trim();

                // getBytes() uses the platform default charset, UTF-8 on Android, so the byte
                // limit can bite before the character count: 11 three-byte characters give 33
                // bytes and are rejected, while 30 ASCII letters pass.
                byte[] nameInBytes = ManageDevice.this.newName.getBytes();

                if (ManageDevice.this.newName.isEmpty()) {
                    DisplayHelper.showToastRes(ManageDevice.this.getBaseContext(), R.string.rename_device_hint, Toast.LENGTH_SHORT);
                } else if (ManageDevice.this.newName.length() < 2) {
                    DisplayHelper.showToastRes(ManageDevice.this.getBaseContext(), R.string.rename_device_short, Toast.LENGTH_SHORT);
                } else if (nameInBytes.length > 30) {
                    DisplayHelper.showToastRes(ManageDevice.this.getBaseContext(), R.string.rename_device_long, Toast.LENGTH_SHORT);
                } else {
                    return true;
                }

                return false;
            }

            @Override
            public void onClick(View v) {
                if (this.validate()) {
                    UserAccount user = AppState.getDeviceStore();

                    ActivityUtils.showProgress(ManageDevice.this, R.string.progress_default);
                    // The rename starts by connecting to selectedDevice with the account. The
                    // outcome arrives through DeviceEventListener, not here, and this progress is
                    // hidden by onPrepared, onResumed or onPaused.
                    ManageDevice.this.deviceManager.connectDevice(ManageDevice.this.selectedDevice, user, true, false);

                    // Only a valid name reaches this dismissal; an invalid one leaves the dialog
                    // open with the text intact.
                    ManageDevice.this.dialog.dismiss();
                    ManageDevice.this.dialog = null;
                }
            }
        });

        // Margins are applied after show() because the EditText only has layout params once the
        // dialog has placed it, and the cast requires those params to be FrameLayout params. 20 dp
        // goes on each side.
        int dpToPx = (int) DisplayHelper.dpToPx(20.0F);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)input.getLayoutParams();
        params.leftMargin = dpToPx;
        params.rightMargin = dpToPx;
    }

    private void showRenameFailure() {
        if (this.dialog != null)
            return;

        this.dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.info)
            .setMessage(R.string.rename_device_failed)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both result dialogs disconnect selectedDevice when OK is pressed, ending the
                    // connection the rename opened.
                    ManageDevice.this.deviceManager.disconnectDevice(ManageDevice.this.selectedDevice);

                    dialog.dismiss();
                    ManageDevice.this.dialog = null;
                }
            })
            .setCancelable(false)
            .show();
    }

    /**
     * Same shape as showRenameFailure; the list is refreshed by onResumed alongside this dialog,
     * not by its button.
     */
    private void showRenameSuccess() {
        if (this.dialog != null)
            return;

        this.dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.info)
                .setMessage(R.string.rename_device_succeed)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ManageDevice.this.deviceManager.disconnectDevice(ManageDevice.this.selectedDevice);

                        dialog.dismiss();
                        ManageDevice.this.dialog = null;
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Rebuilds the adapter's filtered copy from AppState.getDevices() and redraws. It is called at
     * start, after a successful delete and after a successful rename.
     */
    private void refreshDeviceList() {
        List<DeviceInfo> devices = AppState.getDevices();
        this.deviceAdapter.setDevices(devices);
        this.deviceAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_mng_device);

        DisplayHelper.applyOrientation(this);
        DisplayHelper.setStatusBarColorRes(this, R.color.indicator_color_light);

        // When isStateValid() is false the app restarts and setup is skipped, leaving
        // deviceManager null; onDestroy checks for that.
        if (!this.isStateValid()) {
            this.restartApp();
            return;
        }

        this.setupBackButton();
        // setupDeviceList must run before refreshDeviceList, which writes into deviceAdapter.
        this.setupDeviceList();
        this.setupDeviceManager();
        this.refreshDeviceList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Progress is hidden here because a task or rename may still be showing it.
        // disconnectDevice receives the selectedDevice field, which is still null if no row was
        // chosen.
        ActivityUtils.hideProgress(this);

        if (this.deviceManager != null) {
            this.deviceManager.disconnectDevice(this.selectedDevice);

            // Removing the listener stops the manager returned by getInstance from calling back
            // into this finished activity.
            this.deviceManager.removeListener(this.deviceListener);
        }
        this.deviceListener = null;
    }

    @SuppressLint("StaticFieldLeak")
    private class DeleteDeviceTask extends AsyncTask<DeviceInfo, Void, UserAccount> {
        @Override
        protected UserAccount doInBackground(DeviceInfo... params) {
            UserAccount user = AppState.getDeviceStore();
            DeviceInfo delete = params[0];

            // The post-decrement allows two attempts: 2>0 and then 1>0 pass, and 0>0 stops. The
            // log therefore reads 1 / 2, then 0 / 2, and a 1 s pause follows each failed attempt,
            // including the last.
            int retryCount = 2;
            while (retryCount-- > 0 && !this.isCancelled()) {
                // A true result means a reply was obtained. Whether the server accepted the delete
                // is read from user.success, and only then is the device dropped from AppState.
                if (WebApi.deleteDeviceInfo(user, delete.serverIndex)) {
                    if (user.success) {
                        AppState.removeDevice(delete);
                    }

                    return user;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    // ignore the exception
                }

                if (DebugTools.debugMode) {
                    Log.w("3R_Setting", "Retry count left: " + retryCount + " / 2");
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            ActivityUtils.showProgress(ManageDevice.this, R.string.progress_delete_something);
        }

        @Override
        protected void onPostExecute(UserAccount user) {
            // The destroyed check comes first, so no progress, toast or dialog is touched for a
            // finished activity.
            if (ManageDevice.this.isDestroyed()) {
                return;
            }

            ActivityUtils.hideProgress(ManageDevice.this);

            // A null result or any HTTP code of 400 or above is treated as a network error before
            // the error codes are looked at.
            if (user == null || user.httpCode > 399) {
                DisplayHelper.showToastRes(ManageDevice.this.getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
                return;
            }

            // Codes 1103 and 1008 lead to the forced-logout dialog and 1009 to the logout dialog.
            // Any other code falls to user.success, which refreshes the list on success and shows
            // the server message otherwise.
            switch (user.errorCode) {
                case 1103:
                case 1008:
                    ActivityUtils.showForcedLogoutDialog(ManageDevice.this);
                    return;
                case 1009:
                    ActivityUtils.showLogoutDialog(ManageDevice.this);
                    return;
                default:
                    if (user.success) {
                        ManageDevice.this.refreshDeviceList();
                    } else {
                        ActivityUtils.showMessageDialog(ManageDevice.this, user);
                    }
                    return;
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class ConnectDeviceTask extends AsyncTask<Void, Void, UserAccount> {
        @Override
        protected UserAccount doInBackground(Void... none) {
            UserAccount user = AppState.getDeviceStore();

            int retryCount = 2;
            while (retryCount-- > 0 && !this.isCancelled()) {
                // selectedDevice is read on the background thread at each attempt, so it must stay
                // non-null until the task ends; onStarted sets it just before execute().
                if (WebApi.getDeviceConnectInfo(user, ManageDevice.this.selectedDevice.serverIndex)) {
                    return user;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    // ignore the exception
                }

                if (DebugTools.debugMode) {
                    Log.w("3R_Setting", "Retry count left: " + retryCount + " / 2");
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            ActivityUtils.showProgress(ManageDevice.this, R.string.progress_device);
        }

        @Override
        protected void onPostExecute(UserAccount user) {
            if (ManageDevice.this.isDestroyed()) {
                return;
            }

            ActivityUtils.hideProgress(ManageDevice.this);

            if (user == null || user.httpCode > 399) {
                DisplayHelper.showToastRes(ManageDevice.this.getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
                return;
            }

            // Error routing matches DeleteDeviceTask. On success, a device without any address
            // ends in the dvr_no_ip alert instead of a connection.
            switch (user.errorCode) {
                case 1103:
                case 1008:
                    ActivityUtils.showForcedLogoutDialog(ManageDevice.this);
                    return;
                case 1009:
                    ActivityUtils.showLogoutDialog(ManageDevice.this);
                    return;
                default:
                    if (user.success) {
                        if (selectedDevice != null && selectedDevice.hasAnyAddress()) {
                            UserAccount dUser = AppState.getDeviceStore();
                            // This second connectDevice call repeats the rename dialog's arguments
                            // and shows progress again, which the later listener callbacks hide.
                            deviceManager.connectDevice(selectedDevice, dUser, true, false);
                            ActivityUtils.showProgress(ManageDevice.this, R.string.progress_default);
                        } else {
                            ActivityUtils.showAlert(ManageDevice.this, R.string.error, R.string.dvr_no_ip);
                        }
                    } else {
                        ActivityUtils.showMessageDialog(ManageDevice.this, user);
                    }
            }
        }
    }

    /**
     * Only onCancelled, onStarted, onPrepared, onResumed, onPaused and onIdle act; every other
     * callback is empty.
     */
    private class DeviceEventListener implements DownloadListener {
        @Override
        public void onAdded(DeviceInfo device) {
        }

        @Override
        public void onProgress(DeviceInfo device, int percent) {
        }

        @Override
        public void onCancelled(DeviceInfo device) {
            // onCancelled has no destroyed check, so it saves the device even after this activity
            // is gone.
            device.saveOnce();
        }

        @Override
        public void onResult(DeviceInfo device, boolean success, int code, String message) {
        }

        @Override
        public void onStarted(DeviceInfo device) {
            if (ManageDevice.this.isDestroyed()) {
                return;
            }

            // cancelTask() runs before the new ConnectDeviceTask takes asyncTask, and
            // selectedDevice becomes the device the manager reports.
            ManageDevice.this.cancelTask();
            ManageDevice.this.selectedDevice = device;
            ManageDevice.this.asyncTask = new ConnectDeviceTask().execute();
        }

        @Override
        public void onError(DeviceInfo device, int status) {
        }

        @Override
        public void onPrepared(DeviceInfo device) {
            if (ManageDevice.this.isDestroyed()) {
                return;
            }

            ActivityUtils.hideProgress(ManageDevice.this);
            // Reaching onPrepared is reported as a failed rename.
            ManageDevice.this.showRenameFailure();
        }

        @Override
        public void onSpeedChanged(DeviceInfo device, int kBps) {
        }

        @Override
        public void onResumed(DeviceInfo device) {
            if (ManageDevice.this.isDestroyed()) {
                return;
            }

            // Success is judged by comparing the device's name with newName. With newName "Front
            // door" and a device now named "Front door", the success dialog shows and the list
            // reloads; any other name, or a null newName after cancel, gives the failure dialog.
            if (device.deviceName.equals(ManageDevice.this.newName)) {
                ActivityUtils.hideProgress(ManageDevice.this);
                ManageDevice.this.showRenameSuccess();
                ManageDevice.this.refreshDeviceList();
            } else {
                ActivityUtils.hideProgress(ManageDevice.this);
                ManageDevice.this.showRenameFailure();
            }
        }

        @Override
        public void onPaused(DeviceInfo device) {
            if (ManageDevice.this.isDestroyed()) {
                return;
            }

            ActivityUtils.hideProgress(ManageDevice.this);
            // onPaused ends the rename with the dvr_no_port alert, which does not go through the
            // one-dialog field.
            ActivityUtils.showAlert(ManageDevice.this, R.string.error, R.string.dvr_no_port);
        }

        @Override
        public void onWaiting(DeviceInfo device) {
        }

        @Override
        public void onRetry(DeviceInfo device, int count) {
        }

        @Override
        public void onRemoved(DeviceInfo device) {
        }

        @Override
        public void onCompleted(DeviceInfo device) {
        }

        @Override
        public void onStatusChanged(DeviceInfo device, int status) {
        }

        @Override
        public void onDeleted(DeviceInfo device) {
        }

        @Override
        public void onStopped(DeviceInfo device) {
        }

        @Override
        public void onFailed(DeviceInfo device, int status) {
        }

        @Override
        public void onIdle(DeviceInfo device) {
            if (ManageDevice.this.isDestroyed()) {
                return;
            }
            // The new name is written only while a rename is pending; newName is null until
            // validate runs and after cancel.
            if (ManageDevice.this.newName != null) {
                ManageDevice.this.deviceManager.setDeviceName(device, ManageDevice.this.newName);
            }
        }

        @Override
        public void onFinishedAll(DeviceInfo device) {
        }

        @Override
        public void onToggled(DeviceInfo device, boolean active) {
        }
    }

    /**
     * Holds a filtered copy of the device list and binds each row as a slider layered over a
     * hidden delete button.
     */
    private class DeviceAdapter extends BaseAdapter {
        private List<DeviceInfo> devices = null;

        /**
         * Closes a row: the slider returns to 0 and the delete button moves right by its own
         * width, staying visible but past the row's edge. Both animations take 200 ms.
         */
        private void slideIn(View slider) {
            slider.animate().translationX(0).setDuration(200).start();

            View deleteView = (View)slider.getTag();
            if (deleteView != null) {
                deleteView.animate().translationX(deleteView.getWidth()).setDuration(200).start();
            }
        }

        /**
         * Opens a row by moving the slider left by the delete button's width while the button
         * slides in from the right. With an 80 px button, the slider goes to -80 while the button
         * goes from 80 to 0.
         */
        private void slideOut(View slider) {
            View deleteView = (View)slider.getTag();
            if (deleteView == null) {
                return;
            }

            int deviceWidth = deleteView.getWidth();

            slider.animate().translationX(-deviceWidth).setDuration(200).start();

            deleteView.setVisibility(View.VISIBLE);
            deleteView.setTranslationX(deviceWidth);
            deleteView.animate().translationX(0).setDuration(200).start();
        }

        private void setDevices(List<DeviceInfo> devices) {
            if (devices == null) {
                this.devices = null;
            } else {
                this.devices = new ArrayList<>();

                for (DeviceInfo device : devices) {
                    // Keeps only cloud-registered devices; when canRefresh() is true, a device
                    // must also have the 402 entry. A null list leaves devices null, so getCount
                    // reports 0.
                    if (device.cloudRegistered && (!AppState.canRefresh() || device.hasEntry("402"))) {
                        this.devices.add(device);
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return this.devices == null ? 0 : this.devices.size();
        }

        @Override
        public Object getItem(int position) {
            return this.devices == null ? null : this.devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so an id can point to a different device after any refresh.
            return position;
        }

        @Override
        public View getView(int position, View recycledView, ViewGroup parent) {
            // Views are reused, so each bind resets the slider to 0 and the delete button to
            // INVISIBLE, hiding any open state left from another row.
            View view = recycledView == null ? View.inflate(ManageDevice.this.getBaseContext(), R.layout.item_deletable_text, null) : recycledView;
            DeviceInfo device = this.devices.get(position);

            ViewGroup slider = view.findViewById(R.id.slider_layer);
            ImageButton openBtn = view.findViewById(R.id.open_btn);
            Button deleteBtn = view.findViewById(R.id.delete_btn);
            TextView deleteTxt = view.findViewById(R.id.name_text);

            // Tags chain the row together: slider holds the delete button, the delete button holds
            // the DeviceInfo, and openBtn holds the slider. Each listener finds its data from the
            // clicked view instead of the bind-time position.
            slider.setTag(deleteBtn);
            slider.setTranslationX(0);
            slider.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A negative translation means the row is open, so a tap closes it; on a
                    // closed row the tap opens the rename dialog for the device tagged on the
                    // delete button.
                    if (view.getTranslationX() < 0) {
                        DeviceAdapter.this.slideIn(view);
                    } else {
                        View deleteBtn = (View)view.getTag();

                        if (deleteBtn != null) {
                            DeviceInfo tag = (DeviceInfo)deleteBtn.getTag();
                            if (tag != null) {
                                ManageDevice.this.showRenameDialog(tag);
                            }
                        }
                    }
                }
            });

            openBtn.setTag(slider);
            openBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewGroup slider = (ViewGroup)view.getTag();
                    if (slider != null) {
                        DeviceAdapter.this.slideOut(slider);
                    }
                }
            });

            deleteBtn.setVisibility(View.INVISIBLE);
            deleteBtn.setTag(device);
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getCount is the filtered count, so the last visible device triggers
                    // showLastDeviceWarning even if AppState holds others.
                    if (ManageDevice.this.deviceAdapter.getCount() > 1) {
                        DeviceInfo tag = (DeviceInfo)view.getTag();
                        if (tag != null) {
                            ManageDevice.this.confirmDelete(tag);
                        }
                    } else {
                        ManageDevice.this.showLastDeviceWarning();
                    }
                }
            });

            deleteTxt.setText(device.deviceName);
            return view;
        }
    }
}
