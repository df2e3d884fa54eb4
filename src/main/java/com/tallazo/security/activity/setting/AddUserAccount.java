/*
 * Collects and validates the fields for a new user account and submits it to the server in the
 * background. The id must first pass a duplicate check run by CheckDuplicationTask, which records
 * the checked id and the server's reply in checkedId and checkedIdMessage. addAccount refuses to
 * submit unless the current id matches that record. It then runs the other validators in order,
 * builds a UserAccount and starts AddUserTask, which retries the request and either closes the
 * screen with RESULT_OK or shows an error, logout or message dialog. Both tasks are stored in
 * asyncTask, and their results touch the UI only while the activity is not destroyed.
 */
package com.tallazo.security.activity.setting;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import com.tallazo.security.utils.BaseActivity;

import kr.co.hcncctv.surveillance.R;

public class AddUserAccount extends BaseActivity {

    private EditText idInput = null;
    private EditText nameInput = null;
    private EditText phoneInput = null;
    private EditText emailInput = null;
    private PasswordWatcher passwordValidator = null;

    /**
     * checkedId is written on the background thread whenever the server call succeeds, even if the
     * server rejects the id. checkedIdMessage is written only when the reply reports success, so
     * validateId needs both to accept an id.
     */
    private String checkedId = null;
    private String checkedIdMessage = null;


    /**
     * isButton controls feedback only. From the button, an invalid id such as "ab" shows the
     * short_id toast. From the keyboard action, the same id returns silently, so moving between
     * fields does not raise messages.
     */
    private void checkId(boolean isButton) {
        // Trimmed and lower-cased the same way as in validateId, so "  Admin " is checked and
        // later compared as "admin".
        final String newId = idInput.getText().toString().trim().toLowerCase();
        if (newId.isEmpty()) {
            if (isButton) {
                DisplayHelper.showToastRes(getBaseContext(), R.string.no_id, Toast.LENGTH_SHORT);
            }
            return;
        }

        if (newId.length() < 4) {
            if (isButton) {
                DisplayHelper.showToastRes(getBaseContext(), R.string.short_id, Toast.LENGTH_SHORT);
            }
            return;
        }

        if (newId.length() > 32) {
            if (isButton) {
                DisplayHelper.showToastRes(getBaseContext(), R.string.long_id, Toast.LENGTH_SHORT);
            }
            return;
        }

        // The previous result is cleared before the new check starts, so an earlier check of a
        // different id cannot satisfy validateId.
        cancelTask();
        checkedId = null;
        checkedIdMessage = null;
        asyncTask = new CheckDuplicationTask().execute(newId);
    }

    @SuppressLint("StaticFieldLeak")
    private class CheckDuplicationTask extends AsyncTask<String, Void, ServerErrorMessage> {

        @Override
        protected void onPreExecute() {
            ActivityUtils.showProgress(AddUserAccount.this, R.string.progress_check_duplication);
        }

        @Override
        protected ServerErrorMessage doInBackground(String... userIds) {
            String userId = userIds[0];
            ServerErrorMessage serverErrorMessage = new ServerErrorMessage();
            int retryCount = 2;
            // The post-decrement allows at most two attempts. The loop runs with 2 and then 1, and
            // stops when the value reaches 0. Each failed attempt, including the last, waits one
            // second. Cancelling the task stops further attempts.
            while (retryCount-- > 0 && !this.isCancelled()) {
                if (WebApi.checkOverlapId(userId, serverErrorMessage)) {
                    checkedId = userId;
                    return serverErrorMessage;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignore) { }
                if (DebugTools.debugMode) {
                    Log.w("3R_Setting", "Retry count left: " + retryCount + " / 2");
                }
            }

            // Reaching here means every attempt failed or the task was cancelled. The null result
            // makes onPostExecute show the network error toast.
            return null;
        }

        @Override
        protected void onPostExecute(ServerErrorMessage serverErrorMessage) {
            // Skipping a destroyed activity avoids touching its views and progress dialog after it
            // is gone.
            if (isDestroyed()) {
                return;
            }
            ActivityUtils.hideProgress(AddUserAccount.this);

            // A null result or any HTTP status of 400 and above counts as a network failure. Only
            // after that does the success flag decide between the valid-id alert and the server's
            // message.
            if (serverErrorMessage == null ||
                    serverErrorMessage.httpCode > 399) {
                DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
            } else if (serverErrorMessage.success) {
                checkedIdMessage = (String)serverErrorMessage.data;
                ActivityUtils.showAlert(AddUserAccount.this, R.string.info, R.string.valid_id);
            } else {
                // The server rejected the id, so focus returns to the id field for correction.
                idInput.requestFocus();
                ActivityUtils.showMessageDialog(AddUserAccount.this, serverErrorMessage);
            }        }
    }


    @SuppressLint("StaticFieldLeak")
    private class AddUserTask extends AsyncTask<UserAccount, Void, UserAccount> {

        @Override
        protected void onPreExecute() {
            ActivityUtils.showProgress(AddUserAccount.this, R.string.progress_add_something);
        }

        @Override
        protected UserAccount doInBackground(UserAccount... params) {
            // The device store is read on the background thread and passed with the new account to
            // every attempt.
            UserAccount deviceStore = AppState.getDeviceStore();
            UserAccount userAccount = params[0];
            int retryCount = 2;
            while (retryCount-- > 0 && !this.isCancelled()) {
                if (WebApi.addUserAccount(deviceStore, userAccount)) {
                    return userAccount;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignore) { }
                if (DebugTools.debugMode) {
                    Log.w("3R_Setting", "Retry count left: " + retryCount + " / 2");
                }
            }
            // When all attempts fail, the same account object is returned. onPostExecute then
            // judges the outcome solely by its httpCode, errorCode and success fields.
            return userAccount;
        }

        @Override
        protected void onPostExecute(UserAccount userAccount) {
            if (isDestroyed()) {
                return;
            }
            ActivityUtils.hideProgress(AddUserAccount.this);

            if (userAccount == null ||
                    userAccount.httpCode > 399) {
                DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
            } else if (userAccount.errorCode == 1103 ||
                    userAccount.errorCode == 1008) {
                ActivityUtils.showForcedLogoutDialog(AddUserAccount.this);
            } else if (userAccount.errorCode == 1009) {
                ActivityUtils.showLogoutDialog(AddUserAccount.this);
            } else if (userAccount.success) {
                // RESULT_OK tells the calling screen that an account was added before this screen
                // closes.
                setResult(RESULT_OK);
                finish();
            } else {
                ActivityUtils.showMessageDialog(AddUserAccount.this, userAccount);
            }
        }
    }


    private void setClickListeners() {

        // 뒤로가기 버튼
        ImageButton exitButton = findViewById(R.id.back_btn);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 중복확인 버튼
        Button checkDuplicationBtn = findViewById(R.id.check_duplication_btn);
        checkDuplicationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkId(true);
            }
        });

        // 등록 버튼
        Button addBtn = findViewById(R.id.add_btn);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAccount();
            }
        });
    }

    private void initViews() {
        idInput = findViewById(R.id.id_input);
        idInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the action unconsumed, so the keyboard still moves focus
                // or closes after the silent id check.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    checkId(false);
                }
                return false;
            }
        });

        EditText passwordInput = findViewById(R.id.pw_input);
        EditText confirmInput = findViewById(R.id.confirm_input);
        // The watcher owns both password fields and later answers the strength, emptiness and
        // matching questions in validatePassword.
        passwordValidator = new PasswordWatcher(passwordInput, confirmInput);

        nameInput = findViewById(R.id.name_input);

        phoneInput = findViewById(R.id.phone_input);
        // The formatter inserts separators as the user types, so the phone string sent later may
        // contain them.
        phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        emailInput = findViewById(R.id.email_input);
    }


    /**
     * The checks run in order and stop at the first failure, so only one toast shows. Every
     * failing path moves focus back to the id field. The final check needs the normalized id to
     * equal checkedId and a non-null checkedIdMessage. Editing the id after a successful check
     * therefore demands a new check.
     */
    private String validateId() {
        String newId = idInput.getText().toString().trim().toLowerCase();
        if (newId.isEmpty()) {
            DisplayHelper.showToastRes(getBaseContext(), R.string.no_id, Toast.LENGTH_SHORT);
        } else if (newId.length() < 4) {
            DisplayHelper.showToastRes(getBaseContext(), R.string.short_id, Toast.LENGTH_SHORT);
        } else if (newId.length() > 32) {
            DisplayHelper.showToastRes(getBaseContext(), R.string.long_id, Toast.LENGTH_SHORT);
        } else if (!newId.equals(checkedId) || checkedIdMessage == null) {
            DisplayHelper.showToastRes(getBaseContext(), R.string.no_check_duplication, Toast.LENGTH_SHORT);
        } else {
            return newId;
        }

        idInput.requestFocus();
        return null;
    }

    private String validatePassword() {
        // Status values 1 to 4 are rejected with alerts, and 0 with a toast. Any other value
        // passes on to the confirm-field checks.
        final int status = passwordValidator.getPasswordStrength(true, false, true, true);
        if (status == 1) { // too short
            ActivityUtils.showAlert(this, R.string.info, R.string.short_pw);
        } else if (status == 2) { // too long
            ActivityUtils.showAlert(this, R.string.info, R.string.long_pw);
        } else if (status == 3 ||
                status == 4) { // too easy
            ActivityUtils.showAlert(this, R.string.info, R.string.easy_pw);
        } else if (status == 0) { // empty
            DisplayHelper.showToastRes(getBaseContext(), R.string.no_pw, Toast.LENGTH_SHORT);
        } else if (passwordValidator.isConfirmEmpty()) {
            DisplayHelper.showToastRes(getBaseContext(), R.string.no_confirm_pw, Toast.LENGTH_SHORT);
        } else if (!passwordValidator.isMatching()) {
            DisplayHelper.showToastRes(getBaseContext(), R.string.not_matched_password, Toast.LENGTH_SHORT);
        } else {
            return passwordValidator.getFirstText();
        }

        return null;
    }

    private String validateName() {
        // The name is taken as typed, without trimming, and only an empty string is rejected.
        final String name = nameInput.getText().toString();
        if (name.isEmpty()) {
            DisplayHelper.showToastRes(getBaseContext(), R.string.no_name, Toast.LENGTH_SHORT);
            nameInput.requestFocus();
            return null;
        }

        return name;
    }

    private String validatePhone() {
        final String phoneNumber = phoneInput.getText().toString();
        if (phoneNumber.isEmpty()) {
            DisplayHelper.showToastRes(getBaseContext(), R.string.no_phone, Toast.LENGTH_SHORT);
            phoneInput.requestFocus();
            return null;
        }

        return phoneNumber;
    }

    private String validateEmail() {
        final String email = emailInput.getText().toString();
        // Email is optional. An empty field skips the format check and returns an empty string,
        // which addAccount accepts because it only stops on null.
        if (!email.isEmpty() && ActivityUtils.isInvalidEmail(email)) {
            DisplayHelper.showToastRes(getBaseContext(), R.string.invalid_email, Toast.LENGTH_SHORT);
            emailInput.requestFocus();
            return null;
        }

        return email;
    }


    /**
     * Each validator shows its own message. Returning on the first null means later fields are not
     * checked until earlier ones pass.
     */
    private void addAccount() {
        String id = validateId();
        if (id == null) {
            return;
        }

        String password = validatePassword();
        if (password == null) {
            return;
        }

        String name = validateName();
        if (name == null) {
            return;
        }

        String phoneNumber = validatePhone();
        if (phoneNumber == null) {
            return;
        }

        String email = validateEmail();
        if (email == null) {
            return;
        }


        UserAccount userAccount = new UserAccount(id, password);
        userAccount.decryptPassword();
        userAccount.name = name;
        userAccount.phone = phoneNumber;
        userAccount.email = email;

        // Any current task is cancelled through cancelTask before the add task replaces it in
        // asyncTask.
        cancelTask();
        asyncTask = new AddUserTask().execute(userAccount);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews and setClickListeners look up their views.
        setContentView(R.layout.activity_add_user);
        DisplayHelper.applyOrientation(this);
        DisplayHelper.setStatusBarColorRes(this, R.color.indicator_color_light);

        // When the stored state is not valid, the app restarts and this method returns before any
        // listeners or views are wired.
        if (!isStateValid()) {
            restartApp();
            return;
        }

        setClickListeners();
        initViews();
    }
}
