/*
 * Shows the user accounts fetched from the server and lets the operator pick one, then sends that
 * pick to permission, device, password or delete actions, or opens an add-user screen. The pick
 * lives in selectedAccount: list taps set it, each action except adding reads it, and the adapter
 * highlights it by reference. Network work runs in three AsyncTasks that each try their WebApi
 * call twice, one second apart. All three handle results the same way: error codes 1103, 1008 and
 * 1009 open logout dialogs before success is checked. Adding or deleting a user starts a fresh
 * LoadAccountsTask so the list matches the server.
 */
package com.tallazo.security.activity.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallazo.security.device.UserAccount;
import com.tallazo.security.api.WebApi;
import com.tallazo.security.json.NetConnect.ServerErrorMessage;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.ui.PasswordWatcher;
import com.tallazo.security.utils.ActivityUtils;
import com.tallazo.security.utils.OptionMenuActivity;

import java.util.ArrayList;
import java.util.List;

import kr.co.hcncctv.surveillance.R;

public class ManageUserAccount extends OptionMenuActivity {
    /**
     * Account picked in the list. It is null until a row is tapped and goes back to null after a
     * successful delete; permission, device, password and delete actions all show a no-selection
     * alert while it is null.
     */
    private UserAccount selectedAccount = null;
    private ListView listView;
    private AccountAdapter accountAdapter;
    /**
     * The open password dialog, kept so SavePasswordTask can dismiss it on success; on API 17 and
     * later the dismiss listener clears it together with passwordInput.
     */
    private AlertDialog passwordDialog = null;
    private PasswordWatcher passwordInput = null;

    /**
     * Request code 34048 must match the check in onActivityResult, which reloads the list only
     * when AddUserAccount finishes with RESULT_OK.
     */
    private void openAddUserScreen() {
        Intent intent = new Intent(getBaseContext(), AddUserAccount.class);
        startActivityForResult(intent, 34048);
    }

    private void changePassword() {
        if (selectedAccount != null) {
            showPasswordDialog();
        } else {
            ActivityUtils.showAlert(ManageUserAccount.this, R.string.info, R.string.no_selected_user);
        }
    }

    private void deleteSelectedUser() {
        if (selectedAccount != null) {
            showDeleteDialog(selectedAccount);
        } else {
            ActivityUtils.showAlert(ManageUserAccount.this, R.string.info, R.string.no_selected_user);
        }
    }

    private void setupListView() {
        accountAdapter = new AccountAdapter();
        listView = findViewById(R.id.listview);
        listView.setAdapter(accountAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Stores the adapter's own object so the reference comparison in getView
                // highlights this row; notifyDataSetChanged redraws every visible row so the
                // previous highlight is cleared.
                selectedAccount = (UserAccount) accountAdapter.getItem(position);
                accountAdapter.notifyDataSetChanged();
            }
        });
    }

    private void openDeviceSettings() {
        if (selectedAccount != null) {
            Intent intent = new Intent(getBaseContext(), SetUserDevice.class);
            // The sub-screen receives the account as a Bundle under the key accountBundle, the
            // same key openPermissionSettings uses.
            intent.putExtra("accountBundle", selectedAccount.toBundle());
            startActivity(intent);
        } else {
            ActivityUtils.showAlert(ManageUserAccount.this, R.string.info, R.string.no_selected_user);
        }
    }

    private void openPermissionSettings() {
        if (selectedAccount != null) {
            Intent intent = new Intent(getBaseContext(), SetUserPermission.class);
            intent.putExtra("accountBundle", selectedAccount.toBundle());
            startActivity(intent);
        } else {
            ActivityUtils.showAlert(ManageUserAccount.this, R.string.info, R.string.no_selected_user);
        }
    }

    private void showDeleteDialog(final UserAccount theAccount) {
        // The confirmation text is built from the string resource with the account's userId filled
        // in.
        String message = getString(R.string.delete_user_message, theAccount.userId);

        new AlertDialog.Builder(this)
            .setTitle(R.string.delete_user)
            .setMessage(message)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Starts the delete in the background and keeps the task in the inherited
                    // asyncTask field; what the user sees next is decided in
                    // DeleteAccountTask.onPostExecute.
                    asyncTask = new DeleteAccountTask().execute(selectedAccount);
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
    }

    private void showPasswordDialog() {
        View popup = View.inflate(getBaseContext(), R.layout.popup_password, null);
        EditText newInput = popup.findViewById(R.id.new_pw_input);
        EditText confirmInput = popup.findViewById(R.id.confirm_input);

        // The watcher wraps both fields; validateNewPassword reads strength, confirm emptiness and
        // matching from it.
        passwordInput = new PasswordWatcher(newInput, confirmInput);

        // setCancelable(false) means back presses and outside taps do not close the dialog; only
        // Cancel, or a successful save, dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(R.string.mng_user_password)
            .setView(popup)
            .setPositiveButton(R.string.change, null)
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setCancelable(false);

        // The builder's setOnDismissListener exists only from API 17, and JELLY_BEAN is 16. On
        // older devices the two fields keep their last dialog until the next call overwrites them.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    passwordDialog = null;
                    passwordInput = null;
                }
            });
        }

        // show() returns the created dialog, and getButton returns the button only after the
        // dialog exists, so the click handler must be attached after this line.
        passwordDialog = builder.show();
        passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null means a check failed and a toast or alert has already been shown; the
                // dialog stays open so the user can correct the input.
                String newPassword = validateNewPassword();

                if (newPassword != null) {
                    // The new password is written into the selected account before the request,
                    // because SavePasswordTask sends user.password.
                    selectedAccount.password = newPassword;
                    selectedAccount.decryptPassword();
                    asyncTask = new SavePasswordTask().execute(selectedAccount);
                }
            }
        });
    }

    /**
     * Returns the new password if every check passes, otherwise null after showing exactly one
     * toast or alert. Strength is checked first, then whether the confirm field is empty, then
     * whether both fields match. For example, a strong password with an empty confirm field stops
     * at the second check with the no_confirm_pw toast.
     */
    private String validateNewPassword() {
        // A null watcher means no dialog is active, so there is nothing to validate.
        if (passwordInput == null) {
            return null;
        }

        int level = passwordInput.getPasswordStrength(true, false, true, true);

        // 0: empty, 1: too short, 2: too long, 3-4: too easy
        switch (level) {
            case 0:
                DisplayHelper.showToastRes(getBaseContext(), R.string.no_pw, Toast.LENGTH_SHORT);
                return null;
            case 1:
                ActivityUtils.showAlert(ManageUserAccount.this, R.string.info, R.string.short_pw);
                return null;
            case 2:
                ActivityUtils.showAlert(ManageUserAccount.this, R.string.info, R.string.long_pw);
                return null;
            case 3:
            case 4:
                ActivityUtils.showAlert(ManageUserAccount.this, R.string.info, R.string.easy_pw);
                return null;
            // Any level not listed above counts as acceptable strength and moves on to the confirm
            // checks.
            default:
                if (passwordInput.isConfirmEmpty()) {
                    DisplayHelper.showToastRes(getBaseContext(), R.string.no_confirm_pw, Toast.LENGTH_SHORT);
                    return null;
                }

                if (!passwordInput.isMatching()) {
                    DisplayHelper.showToastRes(getBaseContext(), R.string.not_matched_password, Toast.LENGTH_SHORT);
                    return null;
                }

                // Both fields matched above, so the first field's text stands for the confirmed
                // password.
                return passwordInput.getFirstText();
        }
    }

    @Override
    protected void setupButtons() {
        super.setupButtons();

        Button permBtn = findViewById(R.id.permission_btn);
        permBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPermissionSettings();
            }
        });
        // Permission editing is hidden when AppState.canRefresh() is true; setupOptionMenu leaves
        // out the matching menu entry under the same condition.
        if (AppState.canRefresh()) {
            permBtn.setVisibility(View.GONE);
        }

        Button deviceBtn = findViewById(R.id.device_btn);
        deviceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDeviceSettings();
            }
        });

        Button passBtn = findViewById(R.id.change_pass_btn);
        passBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });

        Button addBtn = findViewById(R.id.add_btn);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddUserScreen();
            }
        });

        Button deleteBtn = findViewById(R.id.delete_btn);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelectedUser();
            }
        });
    }

    @Override
    protected void setupOptionMenu() {
        super.setupOptionMenu();

        if (!AppState.canRefresh()) {
            // The handler below switches on the item id rather than the position, so leaving out
            // id 0 does not shift the other entries onto the wrong actions.
            optionMenuAdapter.addItemResWithId(R.string.permission_short, 0L);
        }
        optionMenuAdapter.addItemResWithId(R.string.device, 1L);
        optionMenuAdapter.addItemResWithId(R.string.password, 2L);
        optionMenuAdapter.addItemResWithId(R.string.add_user, 3L);
        optionMenuAdapter.addItemResWithId(R.string.delete_user, 4L);
        optionMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                switch ((int) id) {
                    case 0:
                        openPermissionSettings();
                        break;
                    case 1:
                        openDeviceSettings();
                        break;
                    case 2:
                        changePassword();
                        break;
                    case 3:
                        openAddUserScreen();
                        break;
                    case 4:
                        deleteSelectedUser();
                        break;
                }
                // The menu closes after any tap, including ids that no case handles.
                toggleOptionMenu(false);
            }
        });
    }

    @Override
    protected void onActivityResult(int request, int resultCode, Intent data) {
        super.onActivityResult(request, resultCode, data);

        // Only the add-user request reloads the list, and only on RESULT_OK; a cancelled add
        // leaves the current list and selection as they are.
        if (request == 34048) {
            if (resultCode == RESULT_OK) {
                asyncTask = new LoadAccountsTask().execute();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mng_user);

        DisplayHelper.applyOrientation(this);
        DisplayHelper.setStatusBarColorRes(this, R.color.indicator_color_light);

        // When the app state is invalid the app restarts and returns early, so no buttons, menus,
        // list or load are set up.
        if (!isStateValid()) {
            restartApp();
            return;
        }

        setupButtons();
        setupOptionMenu();
        setupListView();
        bringOverlaysToFront();

        // Initial load. The list stays empty (count 0) until this task succeeds and hands its data
        // to the adapter.
        asyncTask = new LoadAccountsTask().execute();
    }

    /**
     * List adapter over the fetched accounts; accounts stays null until the first successful load,
     * and getCount and getItem treat null as an empty list.
     */
    private class AccountAdapter extends BaseAdapter {
        private List<UserAccount> accounts = null;

        @Override
        public int getCount() {
            return (accounts == null) ? 0 : accounts.size();
        }

        @Override
        public Object getItem(int i) {
            return (accounts == null) ? null : accounts.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is the position, which matches how the list click handler looks items up.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewgroup) {
            // Reuses the recycled row when one is given; the cast below requires the item layout's
            // root view to be a TextView.
            View thisView = (view != null) ? view : View.inflate(getBaseContext(), R.layout.item_simple_text, null);

            UserAccount info = accounts.get(i);
            String text = info.name + " (" + info.userId + ")";
            ((TextView) thisView).setText(text);

            // Compares by reference, not equals, so only the exact object stored in
            // selectedAccount is highlighted.
            if (info == selectedAccount) {
                thisView.setBackgroundResource(R.color.dim_lighter);
            } else {
                thisView.setBackgroundColor(Color.TRANSPARENT);
            }

            return thisView;
        }
    }

    /**
     * Fetches the account list. doInBackground prepares an empty list in errMsg.data for
     * WebApi.getUserAccount to fill and returns errMsg as soon as a call reports true.
     */
    @SuppressLint("StaticFieldLeak")
	private class LoadAccountsTask extends AsyncTask<ServerErrorMessage, Void, ServerErrorMessage> {
        @Override
        protected void onPreExecute() {
            ActivityUtils.showProgress(ManageUserAccount.this, R.string.progress_profile);
        }

        @Override
        protected ServerErrorMessage doInBackground(ServerErrorMessage... params) {
            UserAccount session = AppState.getDeviceStore();
            ServerErrorMessage errMsg = new ServerErrorMessage();
            errMsg.data = new ArrayList<UserAccount>();

            // The post-decrement loop runs twice: 2 > 0 leaves 1, 1 > 0 leaves 0, then 0 > 0 ends
            // it.
            int retry = 2;

            while (retry-- > 0) {
                if (isCancelled()) {
                    return null;
                } else if (WebApi.getUserAccount(session, errMsg)) {
                    return errMsg;
                }

                try {
                    // The pause follows every failed attempt, including the last, so two failures
                    // take about two seconds; an interrupt only ends the wait early.
                    Thread.sleep(1000);
                } catch (InterruptedException dx) {
                    // Do nothing
                }

                if (DebugTools.debugMode) {
                    // Across two failed attempts this logs 1 / 2 and then 0 / 2.
                    Log.w("3R_Setting", "Retry count left: " + retry + " / 2");
                }
            }

            // Null after both attempts fail becomes the network error toast in onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(ServerErrorMessage errMsg) {
            // The activity's isDestroyed is checked so no progress, toast or dialog is shown once
            // the screen is gone.
            if (isDestroyed()) return;

            ActivityUtils.hideProgress(ManageUserAccount.this);

            // A null result or an HTTP status of 400 or above shows only the network error toast;
            // errorCode is not examined in that case.
            if (errMsg == null || errMsg.httpCode > 399) {
                DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
                return;
            }

            // These error codes lead to logout dialogs and take priority over success.
            switch (errMsg.errorCode) {
                case 1103:
                case 1008:
                    ActivityUtils.showForcedLogoutDialog(ManageUserAccount.this);
                    break;
                case 1009:
                    ActivityUtils.showLogoutDialog(ManageUserAccount.this);
                    break;
                default:
                    if (errMsg.success) {
                        // Replaces the adapter's list with the fetched one; the cast relies on
                        // data still holding the list created in doInBackground.
                        accountAdapter.accounts = (List<UserAccount>) errMsg.data;
                        accountAdapter.notifyDataSetChanged();
                    } else {
                        ActivityUtils.showMessageDialog(ManageUserAccount.this, errMsg);
                    }
                    break;
            }
        }
    }

    /**
     * Deletes one account, retrying the same way LoadAccountsTask does, and reloads the list on
     * success.
     */
    @SuppressLint("StaticFieldLeak")
	private class DeleteAccountTask extends AsyncTask<UserAccount, Void, ServerErrorMessage> {
        @Override
        protected void onPreExecute() {
            ActivityUtils.showProgress(ManageUserAccount.this, R.string.progress_delete_something);
        }

        @Override
        protected ServerErrorMessage doInBackground(UserAccount... params) {
            UserAccount session = AppState.getDeviceStore();
            // Only the first argument is used; one account is deleted per task.
            UserAccount user = params[0];
            int retry = 2;

            while (retry-- > 0) {
                if (isCancelled()) {
                    return null;
                } else if (WebApi.deleteUserAccount(session, user)) {
                    // The account object itself is returned as the result, so its httpCode,
                    // errorCode and success fields decide what onPostExecute shows.
                    return user;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException dx) {
                    // Do nothing
                }

                if (DebugTools.debugMode) {
                    Log.w("3R_Setting", "Retry count left: " + retry + " / 2");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(ServerErrorMessage errMsg) {
            if (isDestroyed()) return;

            ActivityUtils.hideProgress(ManageUserAccount.this);

            if (errMsg == null || errMsg.httpCode > 399) {
                DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
                return;
            }

            switch (errMsg.errorCode) {
                case 1103:
                case 1008:
                    ActivityUtils.showForcedLogoutDialog(ManageUserAccount.this);
                    break;
                case 1009:
                    ActivityUtils.showLogoutDialog(ManageUserAccount.this);
                    break;
                default:
                    if (errMsg.success) {
                        // The deleted account is no longer in the list, so the selection is
                        // cleared before the reload replaces the adapter's data.
                        selectedAccount = null;
                        listView.clearChoices();
                        listView.requestLayout();

                        // Refresh list after sending request
                        asyncTask = new LoadAccountsTask().execute();
                    } else {
                        ActivityUtils.showMessageDialog(ManageUserAccount.this, errMsg);
                    }
                    break;
            }
        }
    }

    /**
     * Sends the new password held in the account, with the same two-attempt retry and the same
     * result handling as the other tasks.
     */
    @SuppressLint("StaticFieldLeak")
    private class SavePasswordTask extends AsyncTask<UserAccount, Void, ServerErrorMessage> {
        @Override
        protected void onPreExecute() {
            ActivityUtils.showProgress(ManageUserAccount.this, R.string.progress_default);
        }

        @Override
        protected ServerErrorMessage doInBackground(UserAccount... params) {
            UserAccount session = AppState.getDeviceStore();
            UserAccount user = params[0];
            int retry = 2;

            while (retry-- > 0) {
                if (isCancelled()) {
                    return null;
                } else if (WebApi.changeUserPassword(session, user, user.password)) {
                    // On success the session account, not the edited user, is returned, so the
                    // session's httpCode, errorCode and success fields decide what onPostExecute
                    // shows.
                    return session;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException dx) {
                    // Do nothing
                }

                if (DebugTools.debugMode) {
                    Log.w("3R_Setting", "Retry count left: " + retry + " / 2");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(ServerErrorMessage errMsg) {
            if (isDestroyed()) return;

            ActivityUtils.hideProgress(ManageUserAccount.this);

            if (errMsg == null || errMsg.httpCode > 399) {
                DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
                return;
            }

            switch (errMsg.errorCode) {
                case 1103:
                case 1008:
                    ActivityUtils.showForcedLogoutDialog(ManageUserAccount.this);
                    break;
                case 1009:
                    ActivityUtils.showLogoutDialog(ManageUserAccount.this);
                    break;
                default:
                    if (errMsg.success) {
                        DisplayHelper.showToastRes(getBaseContext(), R.string.save_user_password, Toast.LENGTH_SHORT);
                        // Closing the dialog also runs its dismiss listener on API 17 and later,
                        // which clears passwordDialog and passwordInput.
                        passwordDialog.dismiss();
                    } else {
                        ActivityUtils.showMessageDialog(ManageUserAccount.this, errMsg);
                    }
                    break;
            }
        }
    }
}
