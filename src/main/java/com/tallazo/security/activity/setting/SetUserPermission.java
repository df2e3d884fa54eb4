/*
 * Lists the permission values the store account offers as checkable rows, checks the ones the
 * target account already holds, and saves the chosen set to the server. onCreate builds the
 * account from the intent, sets up the buttons, the option menu and the adapter, and then runs
 * LoadTask. A successful load calls refreshList, which reads the offered values from the store
 * account's getErrors() and the granted values from the target account's getErrors().
 * showSaveDialog sends adapter.getCheckedValues() through SaveTask, and a successful save finishes
 * the activity. Both tasks make up to two attempts and return account itself, which onPostExecute
 * reads as the server result.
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

import com.tallazo.security.adapter.CheckListAdapter2;
import com.tallazo.security.api.WebApi;
import com.tallazo.security.device.ConnectionEntry;
import com.tallazo.security.device.UserAccount;
import com.tallazo.security.json.NetConnect;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.utils.ActivityUtils;
import com.tallazo.security.utils.OptionMenuActivity;

import java.util.ArrayList;
import java.util.List;

import kr.co.hcncctv.surveillance.R;

/**
 * account, adapter and saveButton are shared by the two tasks, the save dialog and the button and
 * menu listeners.
 */
public class SetUserPermission extends OptionMenuActivity {

    /**
     * Keeps no list of its own. On success, refreshList reads the permission data from account and
     * from the store account.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadTask extends AsyncTask<NetConnect.ServerErrorMessage, Void, NetConnect.ServerErrorMessage> {
        @Override
        protected NetConnect.ServerErrorMessage doInBackground(NetConnect.ServerErrorMessage... params) {
            UserAccount deviceStore = AppState.getDeviceStore();
            // At most two attempts, with a one-second pause after each failure. Null is returned
            // after both fail.
            for (int retry = 2; retry > 0; --retry) {
                // Cancel operation if flag set.
                if (isCancelled())
                    return null;

                // Perform server request.
                if (WebApi.getUserPermission(deviceStore, account))
                    return account;

                // Sleep 1.0 second.
                try {
                    // This blocks only the worker thread. An interrupt ends the pause early, and
                    // the loop goes on.
                    Thread.sleep(1000);
                }
                catch (InterruptedException ignored) {
                }

                if (DebugTools.debugMode) {
                    // Logs "1 / 2" after the first failure and "0 / 2" after the second.
                    Log.w("3R_Setting", "Retry count left: " + (retry - 1) + " / 2");
                }
            }
            // onPostExecute shows the network-error toast for this null.
            return null;
        }

        @Override
        protected void onPreExecute() {
            ActivityUtils.showProgress(SetUserPermission.this, R.string.progress_permission);
        }

        @Override
        protected void onPostExecute(NetConnect.ServerErrorMessage errorEntry) {
            // Skips all UI work if the activity was destroyed during the request.
            if (isDestroyed())
                return;
            ActivityUtils.hideProgress(SetUserPermission.this);
            // The HTTP check comes first. For example, httpCode 404 shows the toast even when
            // errorCode is 1103.
            if (errorEntry == null || errorEntry.httpCode > 399) {
                DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
            }
            else if (errorEntry.errorCode == 1103 ||
                    errorEntry.errorCode == 1008)  {
                ActivityUtils.showForcedLogoutDialog(SetUserPermission.this);
            }
            else {
                if (errorEntry.errorCode == 1009)
                    ActivityUtils.showLogoutDialog(SetUserPermission.this);
                else {
                    if (errorEntry.success) {
                        // Only a successful load fills the list. On any other branch it stays as
                        // setupAdapter created it.
                        refreshList();
                    }
                    else
                        ActivityUtils.showMessageDialog(SetUserPermission.this, errorEntry);
                }
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class SaveTask extends AsyncTask<String, Void, NetConnect.ServerErrorMessage> {
        @Override
        protected NetConnect.ServerErrorMessage doInBackground(String... params) {
            UserAccount deviceStore = AppState.getDeviceStore();
            // params[0] is the getCheckedValues() string from showSaveDialog, and the same string
            // is sent on both attempts.
            String permissionList = params[0];
            for (int retry = 2; retry > 0; --retry) {
                // Cancel operation if flag set.
                if (isCancelled())
                    return null;

                // Perform server request.
                if (WebApi.setUserPermission(deviceStore, account, permissionList))
                    return account;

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
            // Shows the generic progress text, while loading shows the permission text.
            ActivityUtils.showProgress(SetUserPermission.this, R.string.progress_default);
        }

        @Override
        protected void onPostExecute(NetConnect.ServerErrorMessage errorEntry) {
            if (isDestroyed())
                return;
            ActivityUtils.hideProgress(SetUserPermission.this);
            // The same order of checks as loading: network error first, then the logout codes,
            // then success.
            if (errorEntry == null || errorEntry.httpCode > 399) {
                DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
            }
            else if (errorEntry.errorCode == 1103 ||
                    errorEntry.errorCode == 1008)  {
                ActivityUtils.showForcedLogoutDialog(SetUserPermission.this);
            }
            else {
                if (errorEntry.errorCode == 1009)
                    ActivityUtils.showLogoutDialog(SetUserPermission.this);
                else {
                    if (errorEntry.success) {
                        // A successful save closes the screen without reloading.
                        finish();
                    }
                    else
                        ActivityUtils.showMessageDialog(SetUserPermission.this, errorEntry);
                }
            }
        }
    }

    /**
     * Created in onCreate and never null after the state check. It is the request target and the
     * object each task returns.
     */
    private UserAccount account;

    private Button saveButton;                      // Save button.
    private CheckListAdapter2 adapter;              // User permission list.

    /*
        Initialize list adapter.
     */

    private void setupAdapter() {
        // Needs saveButton and optionMenuAdapter for its listener, so onCreate calls this after
        // setupButtons and setupOptionMenu.
        adapter = new CheckListAdapter2(getBaseContext());
        adapter.setChangeListener(new CheckListAdapter2.CheckChangeListener() {
            @Override
            public void onDataChanged(boolean changed) {
                // The Save button and option item id 2 follow the adapter's changed flag together.
                saveButton.setEnabled(changed);
                optionMenuAdapter.setEnabledById(2L, changed);
            }
        });
        ListView listView = findViewById(R.id.listview);
        listView.setAdapter(adapter);
    }

    /*
        Set permission label by permission value.
     */

    private void setPermissionLabel(ConnectionEntry entry) {
        int textId = 0;
        // A known value gets its label resource. Any other value returns early, so getString is
        // never called with textId 0 and entry.label keeps whatever it held.
        switch (entry.value) {
            case "100": textId = R.string.account_permission_100; break;
            case "200": textId = R.string.account_permission_200; break;
            case "201": textId = R.string.account_permission_201; break;
            case "202": textId = R.string.account_permission_202; break;
            case "300": textId = R.string.account_permission_300; break;
            case "310": textId = R.string.account_permission_310; break;
            case "401": textId = R.string.account_permission_401; break;
            case "402": textId = R.string.account_permission_402; break;
            default: return;
        }
        entry.label = getString(textId);
    }

    /*
        Show save dialog.
     */

    private void showSaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.mng_user_permission);
        builder.setMessage(R.string.save_user_permission);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Sent as a single string, which SaveTask reads as params[0].
                String permissionList = adapter.getCheckedValues();
                asyncTask = new SaveTask().execute(permissionList);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Cancel throws away the changes and leaves the screen.
                finish();
            }
        });
        builder.show();
    }

    /*
        Refresh permission list.
     */

    private void refreshList() {
        // Offered values come from the store account and granted values from the target account,
        // as ConnectionEntry values such as "200".
        List<ConnectionEntry> permissionSet = AppState.getDeviceStore().getErrors();
        List<ConnectionEntry> checkedSet = account.getErrors();

        // Check if data exists.
        if (permissionSet == null)
            return;

        // Create list if not exist.
        if (checkedSet == null) {
            // With an empty granted set, every row is still added, just with none checked.
            checkedSet = new ArrayList<>();
        }

        // Add items.
        adapter.clear();
        for (ConnectionEntry entry : permissionSet) {
            // Skip permission 401.
            if (entry.value.equals("401"))
                continue;

            // Sets the label before addItem reads entry.label.
            setPermissionLabel(entry);

            adapter.addItem(entry.label, entry.value);
        }

        for (ConnectionEntry entry : checkedSet) {
            // Checking only after all rows exist lets a granted value match its row, whatever the
            // order of the two lists.
            adapter.checkByValue(entry.value);
        }

        // One refresh after the clear and all adds.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void setupButtons() {
        super.setupButtons();

        TextView titleText = findViewById(R.id.title_text);
        titleText.setText(R.string.mng_user_permission);

        ImageButton backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving with unsaved changes asks whether to save first.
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

    @Override
    protected void setupOptionMenu() {
        super.setupOptionMenu();

        // Ids 0 to 3 are the cases in the click switch below, and 2 is the id the change listener
        // enables.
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
                        // id 0 checks every row and id 1 unchecks every row. Both enable Save
                        // without asking the adapter.
                        adapter.setAllChecked((id == 0));
                        adapter.notifyDataSetChanged();
                        saveButton.setEnabled(true);
                        optionMenuAdapter.setEnabledById(2L, true);
                        break;

                    case 2: // Save
                        // Goes through the button's listener, so both paths open the same dialog.
                        saveButton.performClick();
                        break;

                    case 3: // Restore
                        // Rebuilds from the last loaded data, which drops any unsaved checks.
                        refreshList();
                        break;
                }
                // Closes the menu after any enabled item.
                toggleOptionMenu(false);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Same rule as the title-bar back button.
        if (adapter.isDirty())
            showSaveDialog();
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mng_checkable);
        DisplayHelper.applyOrientation(this);
        DisplayHelper.setStatusBarColorRes(this, R.color.indicator_color_light);

        // Validate state instance.
        if (!isStateValid()) {
            // Returns so that no setup or loading runs on an invalid state.
            restartApp();
            return;
        }

        // Load user account data.
        Intent sourceIntent = getIntent();
        Bundle accountBundle = sourceIntent.getBundleExtra("accountBundle");
        // Created even when no bundle is present, so account is never null for the tasks.
        account = new UserAccount();
        if (accountBundle != null) {
            account.readFromBundle(accountBundle);
        }

        // Initialize buttons and list view.
        setupButtons();
        setupOptionMenu();
        // Runs last because its listener uses objects created by the two calls above.
        setupAdapter();

        // Bring overlay elements to front.
        bringOverlaysToFront();

        // Load data.
        asyncTask = new LoadTask().execute();
    }
}
