/*
 * Lets the user choose which cloud-registered devices, or which permissions on each device, a
 * target account has, and then sends that choice to the server. onCreate reads the account from
 * the intent's "accountBundle" and sets up the buttons, the option menu and the list adapter. It
 * then starts LoadTask, whose successful result is stored in assignedDevices and passed on to
 * refreshList. refreshList builds either a flat device list or device sections with permission
 * rows, and checks the entries the account already has. Saving goes through showSaveDialog, which
 * turns the checked state into a string and runs SaveTask. A successful save closes the activity,
 * and both tasks are kept in the inherited asyncTask field.
 */
package com.tallazo.security.activity.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallazo.security.adapter.SectionCheckAdapter;
import com.tallazo.security.api.WebApi;
import com.tallazo.security.device.ConnectionEntry;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.device.UserAccount;
import com.tallazo.security.json.NetConnect;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.utils.ActivityUtils;
import com.tallazo.security.utils.OptionMenuActivity;

import java.util.ArrayList;
import java.util.List;

import kr.co.hcncctv.surveillance.R;

/*
    Set user device list.
 */

public class SetUserDevice extends OptionMenuActivity {

    /*
        Load assigned devices of user account from server.
     */

    @SuppressLint("StaticFieldLeak")
    private class LoadTask extends AsyncTask<NetConnect.ServerErrorMessage, Void, NetConnect.ServerErrorMessage> {
        /**
         * Created once per task run, before the retry loop, and filled by the WebApi call on the
         * worker thread. It reaches assignedDevices only in onPostExecute, and only after a
         * successful result.
         */
        ArrayList<DeviceInfo> loadedDevices; // Devices assigned to account.
        @Override
        protected NetConnect.ServerErrorMessage doInBackground(NetConnect.ServerErrorMessage... params) {
            // The store account is read once and passed to every attempt, together with the target
            // account and the list to fill.
            UserAccount deviceStore = AppState.getDeviceStore();
            loadedDevices = new ArrayList<>();
            // At most two attempts. retry is 2 and then 1, and the loop ends at 0. A one-second
            // pause follows each failed attempt, including the last one, so two failures take
            // about two seconds before null is returned.
            for (int retry = 2; retry > 0; --retry) {
                // Cancel operation if flag set.
                if (isCancelled())
                    return null;

                // Request type depends on account mode.
                if (AppState.canRefresh()) {
                    // account doubles as the result entry, so onPostExecute reads httpCode,
                    // errorCode and success from it. This call and the payload shape in
                    // showSaveDialog both follow AppState.canRefresh(), and so does the list built
                    // in refreshList.
                    if (WebApi.getDevicePermission(deviceStore, account, loadedDevices))
                        return account;
                }
                else {
                    if (WebApi.getUserDevice(deviceStore, account, loadedDevices))
                        return account;
                }

                // Sleep 1.0 second.
                try {
                    // This blocks only the worker thread. An interrupt just ends the pause early,
                    // and the loop goes on.
                    Thread.sleep(1000);
                }
                catch (InterruptedException ignored) {
                }

                if (DebugTools.debugMode) {
                    // After the first failure this logs "Retry count left: 1 / 2", and after the
                    // second it logs "0 / 2".
                    Log.w("3R_Setting", "Retry count left: " + (retry - 1) + " / 2");
                }
            }
            // Reached when both attempts fail. onPostExecute treats this null the same as an HTTP
            // error and shows the network toast.
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground. The progress overlay stays up until
            // onPostExecute hides it.
            ActivityUtils.showProgress(SetUserDevice.this, R.string.progress_device);
        }

        @Override
        protected void onPostExecute(NetConnect.ServerErrorMessage errorEntry) {
            // The activity may be destroyed while the request runs. Returning here keeps the code
            // from touching its progress view, dialogs or list.
            if (isDestroyed())
                return;
            ActivityUtils.hideProgress(SetUserDevice.this);
            // A missing result or any HTTP status from 400 up is reported as a network error
            // before errorCode is looked at. Then 1103 and 1008 force a logout, 1009 offers one,
            // and only after that does success decide between using the data and showing the
            // server message.
            if (errorEntry == null || errorEntry.httpCode > 399) {
                DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
            }
            else if (errorEntry.errorCode == 1103 ||
                    errorEntry.errorCode == 1008)  {
                ActivityUtils.showForcedLogoutDialog(SetUserDevice.this);
            }
            else {
                if (errorEntry.errorCode == 1009)
                    ActivityUtils.showLogoutDialog(SetUserDevice.this);
                else {
                    if (errorEntry.success) {
                        // Only this branch replaces assignedDevices. If the load fails in any way,
                        // the list is never built.
                        assignedDevices = loadedDevices;
                        refreshList();
                    }
                    else
                        ActivityUtils.showMessageDialog(SetUserDevice.this, errorEntry);
                }
            }
        }
    }

    /*
        Set user devices.
     */

    @SuppressLint("StaticFieldLeak")
    private class SaveTask extends AsyncTask<String, Void, NetConnect.ServerErrorMessage> {
        @Override
        protected NetConnect.ServerErrorMessage doInBackground(String... params) {
            UserAccount deviceStore = AppState.getDeviceStore();
            // params[0] is the string built in showSaveDialog, so SaveTask must be executed with
            // exactly one argument. The same string is sent on both attempts.
            String deviceList = params[0];
            // Uses the same two-attempt, one-second-pause loop as LoadTask.
            for (int retry = 2; retry > 0; --retry) {
                // Cancel operation if flag set.
                if (isCancelled())
                    return null;

                // Request type depends on account mode.
                if (AppState.canRefresh()) {
                    if (WebApi.setDevicePermission(deviceStore, account, deviceList))
                        return account;
                }
                else {
                    if (WebApi.setUserDevice(deviceStore, account, deviceList))
                        return account;
                }

                // Sleep 1.0 second.
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ignored) {
                }

                if (DebugTools.debugMode) {
                    Log.w("3R_Setting", "Retry count left: " + (retry - 1) + " / 2");
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Shows the generic progress text, while LoadTask shows the device-loading text.
            ActivityUtils.showProgress(SetUserDevice.this, R.string.progress_default);
        }

        @Override
        protected void onPostExecute(NetConnect.ServerErrorMessage errorEntry) {
            if (isDestroyed())
                return;
            ActivityUtils.hideProgress(SetUserDevice.this);
            // The checks run in the same order as in LoadTask.onPostExecute. For example, httpCode
            // 500 shows the toast even when errorCode is 1009.
            if (errorEntry == null || errorEntry.httpCode > 399) {
                DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
            }
            else if (errorEntry.errorCode == 1103 ||
                    errorEntry.errorCode == 1008)  {
                ActivityUtils.showForcedLogoutDialog(SetUserDevice.this);
            }
            else {
                if (errorEntry.errorCode == 1009)
                    ActivityUtils.showLogoutDialog(SetUserDevice.this);
                else {
                    if (errorEntry.success) {
                        // A successful save closes the screen without loading the saved state
                        // back.
                        finish();
                    }
                    else
                        ActivityUtils.showMessageDialog(SetUserDevice.this, errorEntry);
                }
            }
        }
    }

    /**
     * Set in onCreate and never null after the state check passes. The tasks pass it to WebApi and
     * return it as their result.
     */
    private UserAccount account = null;             // Target user account.

    private Button saveButton;                      // Save button.
    private SectionCheckAdapter adapter;            // List holding device list and permissions in sections.

    /**
     * Stays null until a successful load. refreshList replaces null with an empty list, so the
     * list is still built but nothing in it is checked.
     */
    private List<DeviceInfo> assignedDevices = null; // Assigned device list of user account.

    /*
        Initialize list adapter.
     */

    private void setupAdapter() {
        // The listener below uses saveButton and optionMenuAdapter, so this must run after
        // setupButtons and setupOptionMenu, as it does in onCreate.
        adapter = new SectionCheckAdapter(getBaseContext());
        adapter.setChangeListener(new SectionCheckAdapter.SectionChangeListener() {
            @Override
            public void onStateChanged(boolean changed) {
                // The Save button and option item id 2 are enabled or disabled together, following
                // the adapter's changed flag.
                saveButton.setEnabled(changed);
                optionMenuAdapter.setEnabledById(2L, changed);
            }
        });
        ListView listView = findViewById(R.id.listview);
        listView.setAdapter(adapter);
    }

    /*
        Add devices as items and check assigned ones.
     */

    private void populateDevices(List<DeviceInfo> devices) {
        // Devices not registered to the cloud never get a row, so they cannot be assigned from
        // this screen.
        for (DeviceInfo device : devices) {
            if (!device.cloudRegistered)
                continue;

            // Assigned devices will be added to the list and will be checked later.
            adapter.addChild(device.deviceName, device.serverIndex);
        }

        // assignedDevices is non-null when this is called from refreshList. The null check guards
        // any other caller.
        if (assignedDevices == null)
            return;
        for (DeviceInfo device : assignedDevices) {
            // The key is the assigned device's serverIndex, the same value passed to addChild
            // above.
            adapter.toggleItem(device.serverIndex);
        }
    }

    /*
        Add permissions as subitems of each device and check assigned ones.
     */

    private void populatePermissions(List<DeviceInfo> devices) {
        // These four flags decide which optional permission rows each device section gets. Rows
        // 200 and 402 are always added.
        boolean showVigilance = AppFlags.traceLogging;
        boolean showEventLog = AppFlags.proxyEnabled;
        boolean show201 = AppFlags.notifyOnEvent;
        boolean show202 = AppFlags.batteryOptimized;
        for (DeviceInfo device : devices) {
            if (!device.cloudRegistered)
                continue;

            // Assigned permissions will be added to the sub list and will be checked later.
            adapter.addSection(device.deviceName, device.serverIndex);
            if (showVigilance) {
                String label1 = getString(R.string.account_permission_100);
                // The type argument is 0 when retryLimit equals 1 and the standalone vigilance
                // string resource otherwise. Rows 300 and 310 follow the same rule with the
                // event-log resource.
                adapter.addChildWithType(label1, "100", (device.retryLimit == 1) ? 0 : R.string.standalone_dev_vigilance);
            }
            String label2 = getString(R.string.account_permission_200);
            adapter.addChild(label2, "200");
            if (show201) {
                String label21 = getString(R.string.account_permission_201);
                adapter.addChild(label21, "201");
            }
            if (show202) {
                String label22 = getString(R.string.account_permission_202);
                adapter.addChild(label22, "202");
            }
            if (showEventLog) {
                String label3 = getString(R.string.account_permission_300);
                adapter.addChildWithType(label3, "300", (device.retryLimit == 1) ? 0 : R.string.standalone_dev_event_log);
                String label4 = getString(R.string.account_permission_310);
                adapter.addChildWithType(label4, "310", (device.retryLimit == 1) ? 0 : R.string.standalone_dev_event_log);
            }
            String label5 = getString(R.string.account_permission_402);
            adapter.addChild(label5, "402");
        }
        // Sections start expanded only when there are at most four devices; five devices give
        // false. The count includes devices skipped above because they are not cloud-registered.
        adapter.setAllSectionsExpanded(devices.size() < 5);

        if (assignedDevices == null)
            return;
        for (DeviceInfo device : assignedDevices) {
            // A device's channel list holds its granted permission values. When it is null,
            // nothing is checked in that section.
            List<ConnectionEntry> permissions = device.getChannelList();
            if (permissions == null)
                continue;
            for (ConnectionEntry permission : permissions) {
                // Matching uses the section key serverIndex and the child value, the same strings
                // addChild used, such as "200".
                adapter.toggleItemInSection(device.serverIndex, permission.value);
            }
        }
    }

    /*
        Show save dialog.
     */

    private void showSaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.mng_user_device);
        builder.setMessage(R.string.save_user_device);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String deviceList;
                // In permission mode the JSON payload needs the account idx. In plain mode only
                // the checked values are sent.
                if (AppState.canRefresh())
                    deviceList = adapter.buildJsonPayload(account.idx);
                else
                    deviceList = adapter.getCheckedValues();
                // Stored in the inherited asyncTask field, as LoadTask was in onCreate.
                asyncTask = new SaveTask().execute(deviceList);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Cancel throws away the unsaved changes and leaves the screen, instead of only
                // closing the dialog.
                finish();
            }
        });
        builder.show();
    }

    /*
        Refresh device list.
     */

    private void refreshList() {
        // Check if data exists.
        List<DeviceInfo> devices = AppState.getDevices();
        // Without the global device list there is nothing to build, so the adapter keeps whatever
        // rows it already had.
        if (devices == null)
            return;

        // Create list if not exist.
        if (assignedDevices == null) {
            assignedDevices = new ArrayList<>();
        }

        // Add items.
        adapter.clear();
        // The option menu's Restore also calls this method. Because it clears the adapter and
        // rebuilds from assignedDevices, any unsaved edits are dropped.
        if (AppState.canRefresh())
            populatePermissions(devices);
        else
            populateDevices(devices);
        // Called once after all rows are added, so the ListView redraws the new set in one pass.
        adapter.notifyDataSetChanged();
    }

    /*
        Override button setup.
     */

    @Override
    protected void setupButtons() {
        super.setupButtons();

        TextView titleText = findViewById(R.id.title_text);
        titleText.setText(R.string.mng_user_device);

        ImageButton backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving with unsaved changes asks whether to save. Cancel in that dialog still
                // finishes the activity.
                if (adapter.isDirty())
                    showSaveDialog();
                else
                    finish();
            }
        });

        // Assigned here, before setupAdapter attaches the listener that enables it.
        saveButton = findViewById(R.id.save_btn);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSaveDialog();
            }
        });
    }

    /*
        Override option menu setup.
     */

    @Override
    protected void setupOptionMenu() {
        super.setupOptionMenu();

        // The switch below and setEnabledById(2L, ...) refer to these ids, so renumbering breaks
        // both.
        optionMenuAdapter.addItemResWithId(R.string.select_all, 0);
        optionMenuAdapter.addItemResWithId(R.string.deselect_all, 1);
        optionMenuAdapter.addItemResWithId(R.string.save, 2);
        optionMenuAdapter.addItemResWithId(R.string.restore, 3);

        optionMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!view.isEnabled())
                    return;

                // Handle option click event.
                switch ((int)id) {
                    case 0: // Select all
                    case 1: // Deselect all
                        // id 0 checks everything and id 1 unchecks everything. Both count as a
                        // change, so Save is enabled without asking the adapter.
                        adapter.setAllChecked((id == 0));
                        adapter.notifyDataSetChanged();
                        saveButton.setEnabled(true);
                        optionMenuAdapter.setEnabledById(2L, true);
                        break;

                    case 2: // Save
                        // Goes through the button's listener, so menu Save and button Save open
                        // the same dialog.
                        saveButton.performClick();
                        break;

                    case 3: // Restore
                        refreshList();
                        break;
                }
                // Closes the menu after any enabled item, including ids that have no case.
                toggleOptionMenu(false);
            }
        });
    }

    /*
        Handle back key.
     */

    @Override
    public void onBackPressed() {
        // Same rule as the title-bar back button: unsaved changes open the save dialog first.
        if (adapter.isDirty())
            showSaveDialog();
        else
            super.onBackPressed();
    }

    /*
        Initialize activity.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mng_checkable);
        DisplayHelper.applyOrientation(this);
        DisplayHelper.setStatusBarColorRes(this, R.color.indicator_color_light);

        // Validate state instance.
        if (!isStateValid()) {
            // Returns right after the restart so that no setup or loading runs on an invalid
            // state.
            restartApp();
            return;
        }

        // Create user account.
        Intent sourceIntent = getIntent();
        Bundle accountBundle = sourceIntent.getBundleExtra("accountBundle");
        // A new account is created even when the intent has no bundle, so the tasks never see a
        // null account. readFromBundle fills it in when a bundle is present.
        account = new UserAccount();
        if (accountBundle != null) {
            account.readFromBundle(accountBundle);
        }

        // Initialize buttons and list view.
        setupButtons();
        setupOptionMenu();
        // The adapter comes last because its listener uses saveButton and optionMenuAdapter, which
        // the two calls above create.
        setupAdapter();

        // Bring overlay elements to front.
        bringOverlaysToFront();

        // Load data.
        asyncTask = new LoadTask().execute();
    }
}
