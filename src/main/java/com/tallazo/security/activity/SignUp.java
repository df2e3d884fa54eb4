/*
 * Runs a sign-up form that collects an ID, a password and its confirmation, a name, a phone number
 * and an email, and registers them with the server. The ID must pass a server duplication check
 * first: DuplicateCheckTask records the checked ID in checkedId and, on success, the returned
 * token in checkedToken. The sign-up button runs the validators in order and builds a UserAccount.
 * RegisterTask then sends that account together with checkedToken. On success the account is
 * stored in AppState and the screen finishes with RESULT_OK. Flags read in onCreate choose between
 * a numeric ID of fixed length, shown with an inserted dash, and a free-text ID of 4 to 32
 * characters.
 */
package com.tallazo.security.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.tallazo.security.json.NetConnect.ServerErrorMessage;
import com.tallazo.security.api.WebApi;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.ui.PasswordWatcher;
import com.tallazo.security.utils.ActivityUtils;
import com.tallazo.security.utils.BaseActivity;

import kr.co.hcncctv.surveillance.R;

/**
 * 회원 가입을 요구하는 화면
 */
public class SignUp extends BaseActivity
{
    // EditViews
    private EditText        idInput = null;
    private EditText        nameInput = null;
    private EditText        phoneInput = null;
    private EditText        emailInput = null;
    /**
     * Wraps the password and confirm fields; validatePassword reads strength, emptiness and
     * matching from it.
     */
    private PasswordWatcher passwordValidator = null;

    // Register data
    private String checkedId = null;
    /**
     * Set only when the server confirms the ID is available. validateId accepts an ID only if it
     * equals checkedId and this token is non-null. Both are cleared before each new check.
     */
    private String checkedToken = null;
    /**
     * Filled by buildSignUpRequest; requestSignUp does nothing while it is null.
     */
    private UserAccount signUpRequest = null;

    // Custom flags
    private boolean numericIdOnly = false;
    /**
     * In numeric mode the ID must have exactly this many digits. It is copied from
     * AppFlags.maxRetries in onCreate.
     */
    private int minIdLength = 0;
    /**
     * Number of digits shown before the inserted dash, copied from AppFlags.maxEvents in onCreate.
     */
    private int phoneDashIndex = 0;

    //---------------------------------------------------------------------------------------
    // Asynchronous task to check ID duplication
    //---------------------------------------------------------------------------------------
    @SuppressLint("StaticFieldLeak")
    private class DuplicateCheckTask extends AsyncTask<String, Void, ServerErrorMessage> {
        @Override
        protected ServerErrorMessage doInBackground(String... inputs) {
            int     loop;
            String  targetId = inputs[0];

            ServerErrorMessage ret = new ServerErrorMessage();

            // Two attempts at most, with a one-second pause after each failed one; after the
            // second failure the task returns null.
            loop = 2;
            while (loop > 0) {
                --loop;
                if (isCancelled()) {
                    return null;
                }
                // A true result ends the retries and stores targetId in checkedId even when the
                // server refuses the ID. Availability is decided by sem.success in onPostExecute.
                if (WebApi.checkOverlapId(targetId, ret)) {
                    checkedId = targetId;
                    return ret;
                }
                try { Thread.sleep(1000); } catch (InterruptedException ignored) { }
                if (DebugTools.debugMode) {
                    Log.w("3R_SignUp", "Retry count left: " + loop + " / 2");
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            ActivityUtils.showProgress(SignUp.this, R.string.progress_check_duplication);
        }

        @Override
        protected void onPostExecute(ServerErrorMessage sem) {
            if (isDestroyed()) {
                return;
            }
            ActivityUtils.hideProgress(SignUp.this);

            // Null (both attempts failed, or the task was cancelled) or an HTTP status of 400 or
            // more gives the generic network toast. checkedToken stays null, so validateId will
            // still refuse the ID.
            if ((sem == null) || (sem.httpCode >= 400)) {
                // COMMENT: Show general error message.
                DisplayHelper.showToastRes(getBaseContext(),
                        R.string.network_error_occur, Toast.LENGTH_SHORT);
                return;
            }

            if (sem.success) {
                // This token is later passed to WebApi.cloudSignUp by RegisterTask.
                checkedToken = (String) sem.data;

                // COMMENT: Inform user that the ID is valid.
                ActivityUtils.showAlert(SignUp.this, R.string.info, R.string.valid_id);
            } else {
                // COMMENT: Invalid ID, reset focus to ID input.
                idInput.requestFocus();

                // Show register result
                ActivityUtils.showMessageDialog(SignUp.this, sem);
            }
        }
    }

    /**
     * always is true from the check button, which shows a toast for each rejected input, and false
     * from the keyboard action, which returns silently. The text is trimmed and lowercased; in
     * numeric mode non-digits are stripped, which also removes the dash added by
     * addPhoneFormatting.
     */
    private void validateIdAndCheck(boolean always) {
        String strNow = idInput.getText().toString().trim().toLowerCase();
        if (numericIdOnly) {
            strNow = strNow.replaceAll("[^0-9]", "");
        }

        if (strNow.isEmpty()) {
            if (always) {
                DisplayHelper.showToastRes(
                        getBaseContext(), R.string.no_id, Toast.LENGTH_SHORT);
            }
            return;
        }
        // In numeric mode the length must match exactly: with minIdLength 11, 10 digits gives
        // short_id and 12 gives long_id.
        if (numericIdOnly) {
            if (strNow.length() < minIdLength) {
                if (always) {
                    DisplayHelper.showToastRes(
                            getBaseContext(), R.string.short_id, Toast.LENGTH_SHORT);
                }
                return;
            }
            if (strNow.length() > minIdLength) {
                if (always) {
                    DisplayHelper.showToastRes(
                            getBaseContext(), R.string.long_id, Toast.LENGTH_SHORT);
                }
                return;
            }
        } else {
            // Free-text IDs must be 4 to 32 characters, both ends included.
            if (strNow.length() < 4) {
                if (always) {
                    DisplayHelper.showToastRes(
                            getBaseContext(), R.string.short_id, Toast.LENGTH_SHORT);
                }
                return;
            }
            if (strNow.length() > 32) {
                if (always) {
                    DisplayHelper.showToastRes(
                            getBaseContext(), R.string.long_id, Toast.LENGTH_SHORT);
                }
                return;
            }
        }
        // The previous task is cancelled and the old check cleared before the new one starts, so
        // only a successful check of this exact text lets validateId accept it.
        cancelTask();
        checkedId = null;
        checkedToken = null;
        asyncTask = new DuplicateCheckTask().execute(strNow);
    }

    //---------------------------------------------------------------------------------------
    // Build sign-up request from inputs
    //---------------------------------------------------------------------------------------
    private boolean buildSignUpRequest() {
        // The validators run in this order and stop at the first failure. Each has already shown
        // its own message, so the user sees one problem at a time.
        String id = validateId();
        if (id == null) {
            return false;
        }
        String pw = validatePassword();
        if (pw == null) {
            return false;
        }
        String name = validateName();
        if (name == null) {
            return false;
        }
        String phone = validatePhone();
        if (phone == null) {
            return false;
        }
        String email = validateEmail();
        if (email == null) {
            return false;
        }
        signUpRequest = new UserAccount(id, pw);
        signUpRequest.decryptPassword();
        // Email may be an empty string here, because validateEmail lets an empty field through.
        signUpRequest.name = name;
        signUpRequest.phone = phone;
        signUpRequest.email = email;
        return true;
    }

    //---------------------------------------------------------------------------------------
    // Button handling
    //---------------------------------------------------------------------------------------
    private void setupButtons() {
        Button btn;

        // 뒤로가기 버튼
        ImageButton backBtn = (ImageButton)findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without setting a result.
                finish();
            }
        });

        // ID 중복체크 버튼
        btn = (Button)findViewById(R.id.check_duplication_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateIdAndCheck(true);
            }
        });

        // 회원 가입 버튼
        btn = (Button)findViewById(R.id.sign_up_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // buildSignUpRequest sets signUpRequest when it returns true, which is what
                // requestSignUp needs.
                if (!buildSignUpRequest()) {
                    return;
                }
                requestSignUp();
            }
        });
    }

    //---------------------------------------------------------------------------------------
    // Input views setup
    //---------------------------------------------------------------------------------------
    private void setupViews() {
        // ID input
        idInput = (EditText)findViewById(R.id.id_input);
        idInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent e) {
                // Next or Done on the ID field runs a silent duplication check. Returning false
                // leaves the key unconsumed, so the keyboard still does its normal action.
                if ((actionId == EditorInfo.IME_ACTION_NEXT) ||
                    (actionId == EditorInfo.IME_ACTION_DONE)) {
                    validateIdAndCheck(false);
                }
                return false;
            }
        });
        // numericIdOnly must already be set; onCreate reads the flags before calling setupViews.
        if (numericIdOnly) {
            addPhoneFormatting();
        }

        // Password inputs
        EditText pw, ck;
        pw = (EditText) findViewById(R.id.pw_input);
        ck = (EditText) findViewById(R.id.confirm_input);
        passwordValidator = new PasswordWatcher(pw, ck);

        // Name input
        nameInput = (EditText)findViewById(R.id.name_input);

        // Phone number input
        phoneInput = (EditText)findViewById(R.id.phone_input);
        // The Android formatter inserts locale formatting as the user types, so validatePhone
        // receives the formatted text.
        phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        // Email input
        emailInput = (EditText)findViewById(R.id.email_input);
    }

    // Inserts a dash into the numeric ID at the configured position
    private void addPhoneFormatting() {
        idInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String strNow = s.toString();
                String strRaw = strNow.replaceAll("[^0-9]", "");

                // Only the digits are counted. With phoneDashIndex 3, typing 0101 gives the raw
                // digits 0101, longer than 3, so the field becomes 010-1.
                if (strRaw.length() > phoneDashIndex) {
                    String strFormatted = strRaw.substring(0, phoneDashIndex) +
                            '-' + strRaw.substring(phoneDashIndex);
                    // setText fires onTextChanged again. The second pass builds the same 010-1 and
                    // stops here, which ends the loop.
                    if (!strNow.equals(strFormatted)) {
                        idInput.setText(strFormatted);
                        // Puts the cursor at the end, since setText replaces the whole text.
                        idInput.setSelection(strFormatted.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    //---------------------------------------------------------------------------------------
    // Request API to register
    //---------------------------------------------------------------------------------------
    private void requestSignUp() {
        if (signUpRequest == null) {
            return;
        }
        asyncTask = new RegisterTask().execute(signUpRequest);
    }

    //---------------------------------------------------------------------------------------
    // Asynchronous tasks
    //---------------------------------------------------------------------------------------
    @SuppressLint("StaticFieldLeak")
    private class RegisterTask extends AsyncTask<UserAccount, Void, UserAccount> {
        @Override
        protected UserAccount doInBackground(UserAccount... inputs) {
            int         loop;
            UserAccount ret = inputs[0];

            // Two attempts with a one-second pause, as in DuplicateCheckTask. After both fail, the
            // same account is still returned, so onPostExecute decides by the account's httpCode
            // and success fields.
            loop = 2;
            while (loop > 0) {
                --loop;
                if (isCancelled()) {
                    break;
                }
                if (WebApi.cloudSignUp(ret, checkedToken)) {
                    return ret;
                }
                try { Thread.sleep(1000); } catch (InterruptedException ignored) { }
                if (DebugTools.debugMode) {
                    Log.w("3R_SignUp", "Retry count left: " + loop + " / 2");
                }
            }
            return ret;
        }

        @Override
        protected void onPreExecute() {
            ActivityUtils.showProgress(SignUp.this, R.string.progress_sign_up);
        }

        @Override
        protected void onPostExecute(UserAccount us) {
            if (isDestroyed()) {
                return;
            }
            ActivityUtils.hideProgress(SignUp.this);

            // A null account or an HTTP status of 400 or more gives the generic network toast, and
            // the form stays filled for another try.
            if ((us == null) || (us.httpCode >= 400)) {
                // COMMENT: Show general error message.
                DisplayHelper.showToastRes(getBaseContext(),
                        R.string.network_error_occur, Toast.LENGTH_SHORT);
                return;
            }

            if (us.success) {
                // COMMENT: Sign-up successful
                AppState.setDeviceStore(us);
                AppState.setNetworkReady(true);

                setResult(Activity.RESULT_OK);
                finish();
            } else {
                // Show register result
                ActivityUtils.showMessageDialog(SignUp.this, us);
            }
        }
    }

    //---------------------------------------------------------------------------------------
    // Implementations
    //---------------------------------------------------------------------------------------
    private String validateEmail() {
        String email = emailInput.getText().toString();
        // Email is optional: an empty field returns the empty string, not null, so
        // buildSignUpRequest continues.
        if (email.isEmpty()) {
            return email;
        }
        if (ActivityUtils.isInvalidEmail(email)) {
            // COMMENT: Alert invalid email format.
            DisplayHelper.showToastRes(
                    getBaseContext(), R.string.invalid_email, Toast.LENGTH_SHORT);
            emailInput.requestFocus();
            return null;
        }
        return email;
    }

    private String validateId() {
        // Normalised the same way as in validateIdAndCheck, so text that was checked compares
        // equal: " ABC1 " becomes "abc1" in both.
        String id = idInput.getText().toString().trim().toLowerCase();
        if (numericIdOnly) {
            id = id.replaceAll("[^0-9]", "");
        }
        if (id.isEmpty()) {
            // COMMENT: Alert if input hasn't ID.
            DisplayHelper.showToastRes(
                    getBaseContext(), R.string.no_id, Toast.LENGTH_SHORT);
        }
        else if (numericIdOnly && (id.length() < minIdLength)) {
            // COMMENT: Alert if ID is too short.
            DisplayHelper.showToastRes(
                    getBaseContext(), R.string.short_id, Toast.LENGTH_SHORT);
        }
        else if (numericIdOnly && (id.length() > minIdLength)) {
            // COMMENT: Alert if ID is too long.
            DisplayHelper.showToastRes(
                    getBaseContext(), R.string.long_id, Toast.LENGTH_SHORT);
        }
        else if (!numericIdOnly && (id.length() < 4)) {
            // COMMENT: Alert if ID is too short.
            DisplayHelper.showToastRes(
                    getBaseContext(), R.string.short_id, Toast.LENGTH_SHORT);
        }
        else if (!numericIdOnly && (id.length() > 32)) {
            // COMMENT: Alert if ID is too long.
            DisplayHelper.showToastRes(
                    getBaseContext(), R.string.long_id, Toast.LENGTH_SHORT);
        }
        else if (id.equals(checkedId) && (checkedToken != null)) {
            return id;
        } else {
            // COMMENT: Alert if ID isn't checked duplication.
            DisplayHelper.showToastRes(
                    getBaseContext(), R.string.no_check_duplication, Toast.LENGTH_SHORT);
        }
        // Every rejection in this method returns focus to the ID field.
        idInput.requestFocus();
        return null;
    }

    private String validateName() {
        String name = nameInput.getText().toString();
        if (name.isEmpty()) {
            // COMMENT: Alert if input hasn't name.
            DisplayHelper.showToastRes(
                    getBaseContext(), R.string.no_name, Toast.LENGTH_SHORT);
            nameInput.requestFocus();
            return null;
        }
        return name;
    }

    private String validatePassword() {
        int strength = passwordValidator.getPasswordStrength(
                true, false, true, true);
        // Codes 0 (empty), 1 (short), 2 (long) and 3 or 4 (too easy) are rejected; any other value
        // goes on to the confirm checks.
        if (strength == 0) {
            // COMMENT: Alert if input hasn't password.
            DisplayHelper.showToastRes(getBaseContext(), R.string.no_pw, Toast.LENGTH_SHORT);
            return null;
        }
        if (strength == 1) {
            // COMMENT: Alert if password is too short.
            ActivityUtils.showAlert(this, R.string.info, R.string.short_pw);
            return null;
        }
        if (strength == 2) {
            // COMMENT: Alert if password is too long.
            ActivityUtils.showAlert(this, R.string.info, R.string.long_pw);
            return null;
        }
        if ((strength == 3) || (strength == 4)) {
            // COMMENT: Alert if password is too easy.
            ActivityUtils.showAlert(this, R.string.info, R.string.easy_pw);
            return null;
        }
        // Confirmation is checked only after the first password has passed the strength tests.
        if (passwordValidator.isConfirmEmpty()) {
            // COMMENT: Alert if password confirm is empty.
            DisplayHelper.showToastRes(getBaseContext(), R.string.no_confirm_pw, Toast.LENGTH_SHORT);
            return null;
        }
        if (!passwordValidator.isMatching()) {
            // COMMENT: Alert if two passwords are not same.
            DisplayHelper.showToastRes(getBaseContext(),
                    R.string.not_matched_password, Toast.LENGTH_SHORT);
            return null;
        }
        // The text of the first password field is what goes into the UserAccount.
        return passwordValidator.getFirstText();
    }

    private String validatePhone() {
        String phone = phoneInput.getText().toString();
        // Phone is required, but only emptiness is checked here.
        if (phone.isEmpty()) {
            // COMMENT: Alert if input hasn't phone.
            DisplayHelper.showToastRes(getBaseContext(), R.string.no_phone, Toast.LENGTH_SHORT);
            phoneInput.requestFocus();
            return null;
        }
        return phone;
    }

    //---------------------------------------------------------------------------------------
    // Interface BaseActivity methods
    //---------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        DisplayHelper.applyOrientation(this);
        DisplayHelper.setStatusBarColorRes(this, R.color.indicator_color_light);

        // With an invalid state the app restarts before any flags are read or views are set up.
        if (!isStateValid()) {
            restartApp();
            return;
        }
        // The alarm state is switched off as soon as the sign-up form opens.
        AppState.setAlarmEnabled(false);

        // The flags are copied once. setupViews depends on numericIdOnly, and both ID validators
        // use all three values.
        numericIdOnly = AppFlags.showPreview;
        minIdLength = AppFlags.maxRetries;
        phoneDashIndex = AppFlags.maxEvents;

        setupButtons();
        setupViews();
    }

    @Override
    public void logout() {
        // On this screen an invalid-token signal only logs and turns off the fullscreen state.
        Log.w("3R_SignUp", "Ignore invalid token");
        AppState.setFullscreen(false);
    }

    @Override
    public void showPushAlert() {
        // A push alert is only logged, and the pending extras are cleared with null.
        Log.w("3R_SignUp", "Not support FCM playback, ignore");
        AppState.setExtras(null);
    }
}
