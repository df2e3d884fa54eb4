/*
 * Asks the signed-in user to confirm their password and finishes with RESULT_OK when the server
 * accepts it. onCreate checks the app state, wires the buttons, and fills in the user id as
 * read-only. When AppFlags.recordingEnabled is false, the id and password fields are hidden and OK
 * finishes with RESULT_OK at once. Otherwise OK runs verifyPassword, which starts
 * PasswordVerifyTask; its onPostExecute turns the server reply into a logout dialog, a message
 * dialog, a toast or the OK result.
 */
package com.tallazo.security.activity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tallazo.security.json.NetConnect;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.ui.DisplayHelper;

import com.tallazo.security.utils.BaseActivity;

import kr.co.hcncctv.surveillance.R;

public class ReleaseSecure extends BaseActivity {
    @SuppressLint("StaticFieldLeak")
    private class PasswordVerifyTask extends AsyncTask<String, Void, NetConnect.ServerErrorMessage> {
        @Override
        protected NetConnect.ServerErrorMessage doInBackground(String... params) {
            com.tallazo.security.device.UserAccount authInfo = com.tallazo.security.storage.AppState.getDeviceStore();
            String password = params[0];
            int retry = 2;

            do {
                if (isCancelled()) {
                    return null;
                } else if (com.tallazo.security.api.WebApi.checkVigilancePassword(authInfo, password)) {
                    // The account itself is the result, so success, errorCode and httpCode come
                    // from this check.
                    return authInfo;
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }

                    if (DebugTools.debugMode) {
                        Log.w("3R_ReleaseSecure", "Retry count left: " + (retry - 1) + " / 2");
                    }
                }
            } while (--retry > 0);

            return null;
        }

        @Override
        protected void onPreExecute() {
            com.tallazo.security.utils.ActivityUtils.showProgress(ReleaseSecure.this, R.string.progress_default);
        }

        @Override
        protected void onPostExecute(NetConnect.ServerErrorMessage errorMessage) {
            if (isDestroyed()) {
                return;
            }

            com.tallazo.security.utils.ActivityUtils.hideProgress(ReleaseSecure.this);

            // No response, or HTTP 400 and above, counts as a network error before errorCode is
            // looked at.
            if (errorMessage == null || errorMessage.httpCode > 399) {
                DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
                return;
            }

            // Example: httpCode 401 with errorCode 1008 shows the network toast, not the forced
            // logout, because the HTTP check above returns first. Otherwise 1103 and 1008 lead to
            // the forced logout dialog and 1009 to the logout dialog.
            switch (errorMessage.errorCode) {
                case 1103:
                case 1008:
                    com.tallazo.security.utils.ActivityUtils.showForcedLogoutDialog(ReleaseSecure.this);
                    break;

                case 1009:
                    com.tallazo.security.utils.ActivityUtils.showLogoutDialog(ReleaseSecure.this);
                    break;

                default:
                    // Any other code is judged by success alone: true finishes with RESULT_OK,
                    // false shows the server's message.
                    if (errorMessage.success) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        com.tallazo.security.utils.ActivityUtils.showMessageDialog(ReleaseSecure.this, errorMessage);
                    }

                    break;
            }
        }
    }

    /**
     * Reads the password field; an empty entry stops with a toast and makes no server call.
     */
    private void verifyPassword() {
        // Verify user inputs
        String password = ((EditText)findViewById(R.id.pw_input)).getText().toString();

        if (password.isEmpty()) {
            DisplayHelper.showToastRes(getBaseContext(), R.string.no_pw, Toast.LENGTH_SHORT);
            return;
        }

        // The entered text is passed through UserAccount.decodePassword, and the task sends that
        // result rather than the raw text.
        String cryptedPropValue = com.tallazo.security.device.UserAccount.decodePassword(password);

        // Create server task
        asyncTask = new PasswordVerifyTask().execute(cryptedPropValue);
    }

    /**
     * Removes the id and password fields from the layout entirely, while the hint keeps its space
     * as INVISIBLE.
     */
    private void hideIdFields() {
        EditText idField = (EditText) findViewById(R.id.id_input);
        EditText pwField = (EditText) findViewById(R.id.pw_input);
        TextView pwHint = (TextView) findViewById(R.id.pw_hint_text);

        idField.setVisibility(View.GONE);
        pwField.setVisibility(View.GONE);
        pwHint.setVisibility(View.INVISIBLE);
    }

    private void setupButtons() {
        ImageButton backButton = (ImageButton) findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button okButton = (Button) findViewById(R.id.ok_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read at click time; it is the same flag onCreate used to decide
                // whether to hide the fields.
                if (com.tallazo.security.storage.AppFlags.recordingEnabled) {
                    verifyPassword();
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The id comes from the stored account and cannot be edited, so only the password is
        // typed.
        com.tallazo.security.device.UserAccount deviceStore = com.tallazo.security.storage.AppState.getDeviceStore();
        EditText idField = (EditText) findViewById(R.id.id_input);

        idField.setText(deviceStore.userId);
        idField.setEnabled(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_release);

        DisplayHelper.applyOrientation(this);
        DisplayHelper.setStatusBarColorRes(this, R.color.indicator_color_light);

        // The restart returns before the buttons are set up, so the stored account is never read
        // in that case.
        if (!isStateValid()) {
            restartApp();
            return;
        }

        setupButtons();

        boolean allowPreview = com.tallazo.security.storage.AppFlags.recordingEnabled;
        if (!allowPreview) {
            hideIdFields();
        }
    }
}
