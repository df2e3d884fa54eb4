/*
 * Lets the signed-in user change their password and their name, phone and email, then saves the
 * changes to the server on a background task. The infoChanged flag is set by a text watcher on the
 * three profile fields, and any typed password field counts as password input; onSave uses both to
 * pick what to validate and send. When both changed, the password is sent first and
 * UpdatePasswordTask then starts the profile update, so one Save press does both and the screen
 * finishes only after the last step succeeds. Leaving with unsaved input shows a dialog that can
 * save through the save button.
 */
package com.tallazo.security.activity.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.tallazo.security.storage.AppState;
import com.tallazo.security.device.UserAccount;
import com.tallazo.security.api.WebApi;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.ui.PasswordWatcher;
import com.tallazo.security.utils.ActivityUtils;
import com.tallazo.security.utils.BaseActivity;

import kr.co.hcncctv.surveillance.R;

public class ModifyMemberInfo extends BaseActivity {

    private EditText  currentPwInput = null;
    private EditText  newPwInput = null;
    private EditText  confirmPwInput = null;
    private EditText  nameInput = null;
    private EditText  phoneInput = null;
    private EditText  emailInput = null;
    private PasswordWatcher  passwordChecker = null;
    private Button  saveButton = null;
    /**
     * Becomes true on any edit to name, phone or email after the fields are filled, and goes back
     * to false only after a successful profile save.
     */
    private boolean  infoChanged = false;

    /**
     * Sends the edited account to the server and, on success, stores it as the current account and
     * closes the screen.
     */
    @SuppressLint("StaticFieldLeak")
    private class UpdateInfoTask extends AsyncTask<UserAccount, Void, UserAccount> {
        @Override
        protected void onPreExecute() {
            // Show indicate dialog
            ActivityUtils.showProgress(ModifyMemberInfo.this, R.string.progress_default);
        }

        @Override
        protected UserAccount doInBackground(UserAccount... params) {
            // Update user profile
            int retryCount = 2;
            UserAccount account = params[0];
            // At most two attempts, with a one-second pause after each failure; e.g. retryCount 2
            // passes as 2 then 1, and on the third check 0 > 0 fails. Cancelling the task stops
            // the loop early.
            while (retryCount-- > 0 && !this.isCancelled()) {
                if (WebApi.changeProfile(account)) {
                    return account;
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {}
                    if (DebugTools.debugMode)
                        Log.w("3R_Setting", "Retry count left: " + retryCount + " / " + 2);
                }
            }
            // Null means every attempt failed or the task was cancelled, and onPostExecute shows
            // it as a network error.
            return null;
        }

        @Override
        protected void onPostExecute(UserAccount account) {
            // After the activity is destroyed no dialog, toast or finish may run, so the result is
            // dropped.
            if (ModifyMemberInfo.this.isDestroyed()) {
                return; // Activity may not exist
            }
            ActivityUtils.hideProgress(ModifyMemberInfo.this);
            // A returned account with an HTTP status of 400 or more is treated the same as no
            // response.
            if (account == null || account.httpCode > 399) {
                DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
                return;
            }
            // Codes 1103 and 1008 lead to the forced logout dialog and 1009 to the logout dialog;
            // any other code falls through to the success flag.
            switch (account.errorCode) {
                case 1103:
                case 1008:
                    ActivityUtils.showForcedLogoutDialog(ModifyMemberInfo.this);
                    break;
                case 1009:
                    ActivityUtils.showLogoutDialog(ModifyMemberInfo.this);
                    break;
                default:
                    if (account.success) { // Save success
                        // Update user info to device store
                        infoChanged = false;
                        // The edited account becomes the stored account, so later reads of
                        // AppState see the new name, phone and email.
                        AppState.setDeviceStore(account);
                        finish();
                    }
                    else { // Save failed
                        ActivityUtils.showMessageDialog(ModifyMemberInfo.this, account);
                    }
                    break;
            }
        }
    }

    /**
     * Sends the old and new passwords and, on success, either goes on to the profile update or
     * closes the screen.
     */
    @SuppressLint("StaticFieldLeak")
    private class UpdatePasswordTask extends AsyncTask<String, Void, UserAccount> {
        @Override
        protected void onPreExecute() {
            // Show indicate dialog
            ActivityUtils.showProgress(ModifyMemberInfo.this, R.string.progress_default);
        }

        @Override
        protected UserAccount doInBackground(String... params) {
            // Update user password
            int retryCount = 2;
            // Uses the stored account itself for the request, since a password change does not
            // alter the profile fields.
            UserAccount account = AppState.getDeviceStore();
            String oldPassword = params[0];
            String newPassword = params[1];
            while (retryCount-- > 0 && !this.isCancelled()) {
                // Same two-attempt loop as UpdateInfoTask, one second apart, stopping early if
                // cancelled.
                if (WebApi.changePassword(account, oldPassword, newPassword)) {
                    return account;
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {}
                    if (DebugTools.debugMode)
                        Log.w("3R_Setting", "Retry count left: " + retryCount + " / " + 2);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(UserAccount account) {
            if (ModifyMemberInfo.this.isDestroyed()) {
                return; // Activity may not exist
            }

            ActivityUtils.hideProgress(ModifyMemberInfo.this);
            if (account == null || account.httpCode > 399) {
                DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
                return;
            }

            switch (account.errorCode) {
                case 1103:
                case 1008:
                    ActivityUtils.showForcedLogoutDialog(ModifyMemberInfo.this);
                    break;
                case 1009:
                    ActivityUtils.showLogoutDialog(ModifyMemberInfo.this);
                    break;
                default:
                    if (account.success) { // Save success
                        // Profile edits wait until the password succeeds, so a failed password
                        // change never sends the profile.
                        if (infoChanged) {
                            updateInfo();
                        }
                        else {
                            finish();
                        }
                    }
                    else { // Save failed
                        ActivityUtils.showMessageDialog(ModifyMemberInfo.this, account);
                    }
                    break;
            }
        }
    }

    /**
     * Builds the account to send from the three profile fields and starts UpdateInfoTask; reached
     * from onSave or after a password change.
     */
    private void updateInfo() {
        String name = nameInput.getText().toString();
        String phone = phoneInput.getText().toString();
        String email = emailInput.getText().toString();
        // The edits go onto the result of clone(), and AppState gets the new account only after
        // the server reports success.
        UserAccount account = AppState.getDeviceStore().clone();
        account.name = name;
        account.phone = phone;
        account.email = email;

        asyncTask = new UpdateInfoTask().execute(account);
    }

    /**
     * Must run only after validatePassword passes; both passwords go through
     * UserAccount.decodePassword before the task gets them in the order current, new.
     */
    private void updatePassword() {
        String currentPw = currentPwInput.getText().toString();
        String newPw = newPwInput.getText().toString();
        currentPw = UserAccount.decodePassword(currentPw);
        newPw = UserAccount.decodePassword(newPw);

        asyncTask = new UpdatePasswordTask().execute(currentPw, newPw);
    }

    /**
     * Checks name, then phone, then email; the first failure shows a toast and moves focus to that
     * field, and later checks are skipped.
     */
    private boolean validateInfo() {
        EditText view;

        String name = nameInput.getText().toString();
        String phone = phoneInput.getText().toString();
        String email = emailInput.getText().toString();

        if (name.isEmpty()) {
            DisplayHelper.showToastRes(getBaseContext(), R.string.no_name, Toast.LENGTH_SHORT);
            view = nameInput;
        }
        else if (phone.isEmpty()) {
            DisplayHelper.showToastRes(getBaseContext(), R.string.no_phone, Toast.LENGTH_SHORT);
            view = phoneInput;
        }
        else if (!email.isEmpty() && ActivityUtils.isInvalidEmail(email)) {
            DisplayHelper.showToastRes(getBaseContext(), R.string.invalid_email, Toast.LENGTH_SHORT);
            view = emailInput;
        }
        else {
            return true;
        }
        view.requestFocus();

        return false;
    }

    /**
     * Checks the current password, then the new password's strength, then the confirmation,
     * stopping at the first problem.
     */
    private boolean validatePassword() {
        String curPw = currentPwInput.getText().toString();
        if (curPw.length() < 1) {
            DisplayHelper.showToastRes(getBaseContext(), R.string.no_current_pw, Toast.LENGTH_SHORT);
            return false;
        }

        // 0: empty, 1: too short, 2: too long, 3 and 4: too easy; anything else passes
        switch (passwordChecker.getPasswordStrength(true, false, true, true)) {
            case 3:
            case 4:
                ActivityUtils.showAlert(this, R.string.info, R.string.easy_pw);
                return false;
            case 2:
                ActivityUtils.showAlert(this, R.string.info, R.string.long_pw);
                return false;
            case 1:
                ActivityUtils.showAlert(this, R.string.info, R.string.short_pw);
                return false;
            case 0:
                DisplayHelper.showToastRes(getBaseContext(), R.string.no_new_pw, Toast.LENGTH_SHORT);
                return false;
        }

        // Confirm
        if (passwordChecker.isConfirmEmpty()) {
            DisplayHelper.showToastRes(getBaseContext(), R.string.no_confirm_pw, Toast.LENGTH_SHORT);
            return false;
        }
        if (!passwordChecker.isMatching()) { // Password mismatch
            DisplayHelper.showToastRes(getBaseContext(), R.string.not_matched_new_password, Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    private void bindButtons() {
        ImageButton backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Kept as a field because showExitDialog saves by clicking this button.
        saveButton = findViewById(R.id.save_btn);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSave();
            }
        });
    }

    private void initViews() {
        // Get user account
        UserAccount account = AppState.getDeviceStore();

        EditText input = findViewById(R.id.id_input);
        // The user ID is shown but cannot be edited.
        input.setEnabled(false);
        input.setText(account.userId);

        currentPwInput = findViewById(R.id.current_pw_input);
        newPwInput = findViewById(R.id.new_pw_input);
        confirmPwInput = findViewById(R.id.confirm_input);
        // The watcher tracks the new and confirm fields; validatePassword asks it for strength and
        // matching.
        passwordChecker = new PasswordWatcher(newPwInput, confirmPwInput);

        // One watcher shared by the three profile fields; any text change sets infoChanged.
        TextWatcher infoChangedChecker = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                infoChanged = true;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        nameInput = findViewById(R.id.name_input);
        nameInput.setText(account.name);
        // The text is set before the listener is added, so filling in the stored value does not
        // count as a change.
        nameInput.addTextChangedListener(infoChangedChecker);

        phoneInput = findViewById(R.id.phone_input);
        // Added before setText so the stored number also passes through the formatter when the
        // field is filled.
        phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher()); // Auto phone number format
        phoneInput.setText(account.phone);
        phoneInput.addTextChangedListener(infoChangedChecker);

        emailInput = findViewById(R.id.email_input);
        emailInput.setText(account.email);
        emailInput.addTextChangedListener(infoChangedChecker);
    }

    /**
     * Text in any one of the three password fields counts as a password change, even a
     * confirmation alone; validatePassword then reports what is missing.
     */
    private boolean hasPasswordInput() {
        return currentPwInput.getText().length() > 0
                || newPwInput.getText().length() > 0
                || confirmPwInput.getText().length() > 0;
    }

    private void onSave() {
        UserAccount account = AppState.getDeviceStore();
        boolean passwordInput = hasPasswordInput();
        // The no-change toast is shown only when the stored phone is verified.
        if (!passwordInput && !infoChanged && account.phoneVerified) { // Not changed
            DisplayHelper.showToastRes(getBaseContext(), R.string.no_setting_changed, Toast.LENGTH_SHORT);
            return;
        }

        // Validate password
        if (passwordInput) {
            if (!validatePassword()) return;
        }

        // Validate name, phone, email
        if (infoChanged) {
            if (!validateInfo()) return;
        }

        // When the password changed, the profile update is chained from UpdatePasswordTask instead
        // of starting here.
        if (passwordInput) {
            updatePassword();
        }
        else if (infoChanged) {
            updateInfo();
        }
    }

    /**
     * OK saves through the save button, which runs the usual validation; Cancel drops the edits
     * and closes the screen.
     */
    private void showExitDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.modify_member_info)
                .setMessage(R.string.save_member_info)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveButton.performClick();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void onBackPressed() {
        AppState.getDeviceStore();
        // Leave at once only when nothing was typed; otherwise ask whether to save.
        if (!hasPasswordInput() && !infoChanged) {
            super.onBackPressed();
        }
        else {
            showExitDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mod_member);
        DisplayHelper.applyOrientation(this);
        DisplayHelper.setStatusBarColorRes(this, R.color.indicator_color_light);

        // Validate app state
        if (!isStateValid()) {
            restartApp();
            return;
        }

        bindButtons();
        initViews();
    }
}
