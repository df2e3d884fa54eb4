/*
 * Runs a three-step password reset: request an auth key for an account ID, verify that key, then
 * send a new password. Each step is an AsyncTask that retries WebApi twice, and on success it
 * enables the controls for the next step, so the form unlocks in order. keyVerified and the
 * enabled states of the views form the shared state, and resetFormState returns them to the first
 * step whenever the ID text changes. A Handler message re-enables the request button five seconds
 * after each request.
 */
package com.tallazo.security.activity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.tallazo.security.device.UserAccount;
import com.tallazo.security.api.WebApi;
import com.tallazo.security.json.NetConnect;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.ui.PasswordWatcher;
import com.tallazo.security.utils.ActivityUtils;
import com.tallazo.security.utils.BaseActivity;

import kr.co.hcncctv.surveillance.R;

public class FindPassword extends BaseActivity {
	private Handler handler;

	private EditText idInput;
	private EditText authKeyInput;
	private EditText pwInput;
	private EditText confirmInput;
	private Button requestButton;
	private Button verifyButton;
	private Button changePasswordButton;
	private PasswordWatcher validator;
	/**
	 * Set only by a successful verification and cleared by resetFormState; the change-password
	 * button checks it again even though it is normally disabled until then.
	 */
	private boolean keyVerified = false;

	@SuppressLint("StaticFieldLeak")
	private class RequestAuthKeyTask extends AsyncTask<String, Void, NetConnect.ServerErrorMessage> {
		@Override
		protected NetConnect.ServerErrorMessage doInBackground(String... paramList) {
			String inputNumber = paramList[0];
			NetConnect.ServerErrorMessage message = new NetConnect.ServerErrorMessage();

			// Two attempts, with about a second's sleep after each failure, the same as the other
			// tasks here; the shared message object collects the server's reply.
			for (int retryLeft=2; retryLeft-- > 0; ) {
				if (isCancelled())
					return null;

				// Receives the account ID typed into idInput, despite the parameter name, and
				// passes null as the second argument.
				if (WebApi.requestApprovePhone(inputNumber, null, message))
					return message;

				try {
					Thread.sleep(1000);
				} catch (InterruptedException ignored) {}

				if (DebugTools.debugMode)
					Log.w("3R_FindPw", "Retry count left: " + retryLeft + " / 2");
			}

			return null;
		}

		@Override
		protected void onPostExecute(NetConnect.ServerErrorMessage result) {
			if (isDestroyed())
				return;

			ActivityUtils.hideProgress(FindPassword.this);
			// A null result (cancelled or both attempts failed) and HTTP 400 or above are reported
			// alike as a network error before the server's success flag is checked.
			if (result == null || result.httpCode > 399)
				DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
			else if (result.success) {
				// Auth key request success
				DisplayHelper.showToastRes(getBaseContext(), R.string.auth_key_requested, Toast.LENGTH_SHORT);
				// Unlocks step two only after the server accepts the request; resetFormState locks
				// it again.
				verifyButton.setEnabled(true);
				authKeyInput.setEnabled(true);
			} else
				ActivityUtils.showMessageDialog(FindPassword.this, result);
		}

		@Override
		protected void onPreExecute() {
			ActivityUtils.showProgress(FindPassword.this, R.string.progress_default);
		}
	}

	@SuppressLint("StaticFieldLeak")
	private class VerifyAuthKeyTask extends AsyncTask<String, Void, NetConnect.ServerErrorMessage> {
		@Override
		protected NetConnect.ServerErrorMessage doInBackground(String... paramList) {
			String accountId = paramList[0];
			String authKey = paramList[1];
			NetConnect.ServerErrorMessage message = new NetConnect.ServerErrorMessage();

			for (int retryLeft=2; retryLeft-- > 0; ) {
				if (isCancelled())
					return null;

				if (WebApi.requestApproveCode(accountId, null, authKey, message))
					return message;

				try {
					Thread.sleep(1000);
				} catch (InterruptedException ignored) {}

				if (DebugTools.debugMode)
					Log.w("3R_FindPw", "Retry count left: " + retryLeft + " / 2");
			}

			return null;
		}

		@Override
		protected void onPostExecute(NetConnect.ServerErrorMessage result) {
			if (isDestroyed())
				return;

			ActivityUtils.hideProgress(FindPassword.this);
			// Same ordering as the other tasks: transport errors first, then success, and any
			// other server reply goes to a message dialog.
			if (result == null || result.httpCode > 399)
				DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
			else if (result.success) {
				// Auth key verification success
				keyVerified = true;
				// Unlocks the password fields and the final button for step three.
				pwInput.setEnabled(true);
				confirmInput.setEnabled(true);
				changePasswordButton.setEnabled(true);
				DisplayHelper.showToastRes(getBaseContext(), R.string.valid_auth_key, Toast.LENGTH_SHORT);
			} else
				ActivityUtils.showMessageDialog(FindPassword.this, result);
		}

		@Override
		protected void onPreExecute() {
			ActivityUtils.showProgress(FindPassword.this, R.string.progress_default);
		}
	}

	@SuppressLint("StaticFieldLeak")
	private class ResetPasswordTask extends AsyncTask<String, Void, NetConnect.ServerErrorMessage> {
		@Override
		protected NetConnect.ServerErrorMessage doInBackground(String... paramList) {
			String accountId = paramList[0];
			String authKey = paramList[1];
			String userPassword = paramList[2];
			NetConnect.ServerErrorMessage message = new NetConnect.ServerErrorMessage();

			for (int retryLeft=2; retryLeft-- > 0; ) {
				if (isCancelled())
					return null;

				// Sends the auth key again with the new password, so the server checks the key on
				// this call too.
				if (WebApi.requestChangePassword(accountId, authKey, userPassword, message))
					return message;

				try {
					Thread.sleep(1000);
				} catch (InterruptedException ignored) {}

				if (DebugTools.debugMode)
					Log.w("3R_FindPw", "Retry count left: " + retryLeft + " / 2");
			}

			return null;
		}

		@Override
		protected void onPostExecute(NetConnect.ServerErrorMessage result) {
			if (isDestroyed())
				return;

			ActivityUtils.hideProgress(FindPassword.this);
			if (result == null || result.httpCode > 399)
				DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
			else if (result.success) {
				// Password changing succeed
				DisplayHelper.showToastRes(getBaseContext(), R.string.password_reset_success, Toast.LENGTH_SHORT);
				// The activity closes only on a successful reset; failures leave the form filled
				// in for a retry.
				finish();
			} else
				ActivityUtils.showMessageDialog(FindPassword.this, result);
		}

		@Override
		protected void onPreExecute() {
			ActivityUtils.showProgress(FindPassword.this, R.string.progress_default);
		}
	}

	private void setupHandler() {
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				switch (message.what) {
					// The code matches the one posted from the request button and removed in
					// resetFormState; any other code is ignored.
					case 17920:
						// Re-enable request button after the timeout
						requestButton.setEnabled(true);
						break;
				}

				// Returning false lets the Handler's own handleMessage run as well, which does
				// nothing here.
				return false;
			}
		});
	}

	private void bindViews() {
		idInput = (EditText) findViewById(R.id.id_input);
		idInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit to the ID, including the setText in onCreate, puts the form back to the
				// first step, so a key or verification cannot carry over to a different account.
				resetFormState();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		authKeyInput = (EditText) findViewById(R.id.auth_key_input);
		pwInput = (EditText) findViewById(R.id.pw_input);
		confirmInput = (EditText) findViewById(R.id.confirm_input);
		validator = new PasswordWatcher(pwInput, confirmInput);

		// "Auth key request" button
		requestButton = (Button) findViewById(R.id.request_btn);
		requestButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String accountId = idInput.getText().toString();

						// Account ID is not valid
						if (accountId.isEmpty()) {
							DisplayHelper.showToastRes(getBaseContext(), R.string.no_id, Toast.LENGTH_SHORT);
							return;
						}

						// Request auth key to WebApi
						new RequestAuthKeyTask()
								.execute(accountId);

						// Disable button for next 5 seconds
						requestButton.setEnabled(false);
						// Delayed by 5000 ms; resetFormState removes a pending message, so editing
						// the ID re-enables the button at once.
						handler.sendEmptyMessageDelayed(17920, 5000);
					}
				});

		// "Auth key verification" button
		verifyButton = (Button) findViewById(R.id.verify_btn);
		verifyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The ID is not checked for emptiness here; verifyButton is enabled only by a
				// successful key request, and any edit to the ID disables it again.
				String accountId = idInput.getText().toString();
				String authKey = authKeyInput.getText().toString();

				// Auth key is not valid
				if (authKey.isEmpty()) {
					DisplayHelper.showToastRes(getBaseContext(), R.string.no_auth_key, Toast.LENGTH_SHORT);
					return;
				}

				// Verify auth key via WebApi
				new VerifyAuthKeyTask()
						.execute(accountId, authKey);
			}
		});

		// "Change password" button
		changePasswordButton = (Button) findViewById(R.id.change_pass_btn);
		changePasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Key verification needed before changing password
				if (!keyVerified) {
					DisplayHelper.showToastRes(getBaseContext(), R.string.key_does_not_verified, Toast.LENGTH_SHORT);
					return;
				}

				// Password input validation failed
				switch (validator.getPasswordStrength(true, false, true, true)) {
					// getPasswordStrength returns 0 to 4 for the failure cases handled here, and
					// any other value falls through to the confirmation checks below.
					case 0:
						DisplayHelper.showToastRes(getBaseContext(), R.string.no_pw, Toast.LENGTH_SHORT);
						return;
					case 1:
						DisplayHelper.showToastRes(getBaseContext(), R.string.short_pw, Toast.LENGTH_SHORT);
						return;
					case 2:
						DisplayHelper.showToastRes(getBaseContext(), R.string.long_pw, Toast.LENGTH_SHORT);
						return;
					case 3: case 4:
						DisplayHelper.showToastRes(getBaseContext(), R.string.easy_pw, Toast.LENGTH_SHORT);
						return;
				}

				// No confirmation input
				if (validator.isConfirmEmpty()) {
					// The confirmation is checked only after the first password passes the
					// strength test, so the user sees one message at a time.
					DisplayHelper.showToastRes(getBaseContext(), R.string.no_confirm_pw, Toast.LENGTH_SHORT);
					return;
				}

				// Confirm input and password input are not same
				if (!validator.isMatching()) {
					DisplayHelper.showToastRes(getBaseContext(), R.string.not_matched_password, Toast.LENGTH_SHORT);
					return;
				}

				// Request password change to WebApi
				String accountId = idInput.getText().toString();
				String authKey = authKeyInput.getText().toString();
				// The text of the first password field goes through UserAccount.decodePassword
				// before it is sent.
				String userPassword = UserAccount.decodePassword(validator.getFirstText());
				new ResetPasswordTask()
						.execute(accountId, authKey, userPassword);
			}
		});
	}

	private void resetFormState() {
		// Cancels a pending re-enable so that it cannot act after the form has been reset.
		handler.removeMessages(17920);

		keyVerified = false;
		requestButton.setEnabled(true);
		verifyButton.setEnabled(false);
		authKeyInput.setEnabled(false);
		pwInput.setEnabled(false);
		confirmInput.setEnabled(false);
		changePasswordButton.setEnabled(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Apply layout and other settings
		setContentView(R.layout.activity_find_pw);
		DisplayHelper.applyOrientation(this);
		DisplayHelper.setStatusBarColorRes(this, R.color.indicator_color_light);

		// Close activity
		( (ImageButton) findViewById(R.id.back_btn) )
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});

		// The order matters: resetFormState uses the handler and the views, so setupHandler and
		// bindViews must run first.
		setupHandler();
		bindViews();
		resetFormState();

		// Suggest ID for fast input
		String inputId = getIntent().getStringExtra("accountId");
		// The intent's ID pre-fills the field; the resulting text change triggers resetFormState
		// once more, leaving the form at step one.
		idInput.setText(inputId);
	}
}
