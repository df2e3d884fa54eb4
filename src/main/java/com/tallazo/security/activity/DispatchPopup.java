/*
 * Lets the user send a dispatch request for one of the devices held in AppState, chosen by the
 * server index passed in the launching intent. onCreate checks the app state, finds the device and
 * wires a send button and a cancel button; if any of these checks fails, the popup closes before a
 * layout is set. The send button starts DispatchTask, which calls WebApi off the main thread and
 * then shows a toast, a logout dialog or a message dialog, depending on what the server filled
 * into the device object.
 */
package com.tallazo.security.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.device.UserAccount;
import com.tallazo.security.api.WebApi;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.utils.ActivityUtils;
import com.tallazo.security.utils.BaseActivity;

import java.util.List;

import kr.co.hcncctv.surveillance.R;

public class DispatchPopup extends BaseActivity {
	/**
	 * Set once in onCreate and read by the send button; it stays null only on paths where onCreate
	 * has already called finish().
	 */
	private DeviceInfo selectedDevice = null;

	@SuppressLint("StaticFieldLeak")
	private class DispatchTask extends AsyncTask<DeviceInfo, Void, DeviceInfo> {
		@Override
		protected DeviceInfo doInBackground(DeviceInfo... params) {
			UserAccount account = AppState.getDeviceStore();
			DeviceInfo device = params[0];
			// The post-decrement runs the body exactly twice: 2 > 0 leaves 1, 1 > 0 leaves 0, and
			// the next test 0 > 0 ends the loop. The debug log therefore prints "1 / 2" and then
			// "0 / 2".
			for (int retryLeft=2; retryLeft-- > 0; ) {
				if (isCancelled())
					return null;

				if (WebApi.requestDispatch(account, device))
					return device;

				try {
					// Waits about one second between attempts; an interrupt only shortens the
					// wait.
					Thread.sleep(1000);
				} catch (InterruptedException ignored) {}

				if (DebugTools.debugMode)
					Log.w("3R_Popup", "Retry count left: " + retryLeft + " / 2");
			}

			return null;
		}

		@Override
		protected void onPostExecute(DeviceInfo result) {
			// The task can finish after the activity is gone, and touching the progress view or
			// dialogs at that point would act on a dead window.
			if (isDestroyed())
				return;

			ActivityUtils.hideProgress(DispatchPopup.this);
			// Transport failure is checked before the server's error codes, so a null result or an
			// HTTP status of 400 or above never reaches the errorCode tests; codes 1103 and 1008
			// force a logout, and 1009 asks for one.
			if (result == null || result.httpCode > 399)
				DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
			else if (result.errorCode == 1103 || result.errorCode == 1008)
				ActivityUtils.showForcedLogoutDialog(DispatchPopup.this);
			else if (result.errorCode == 1009)
				ActivityUtils.showLogoutDialog(DispatchPopup.this);
			else if (result.success) {
				// The popup closes only on success; every other outcome leaves it open so the user
				// can try again.
				DisplayHelper.showToastRes(getBaseContext(), R.string.request_dispatch_succeed, Toast.LENGTH_SHORT);
				finish();
			} else
				ActivityUtils.showMessageDialog(DispatchPopup.this, result);
		}

		@Override
		protected void onPreExecute() {
			ActivityUtils.showProgress(DispatchPopup.this, R.string.progress_dispatch);
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Pairs with the fade_in/stay transition in onCreate, so the popup fades out over an
		// unchanged screen behind it.
		overridePendingTransition(R.anim.stay, R.anim.fade_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_in, R.anim.stay);

		// Invalid application state
		if (!isStateValid()) {
			// Nothing further runs here, so the intent is never read while the app state is
			// invalid.
			restartApp();
			return;
		}

		Intent intent = getIntent();
		boolean darkTheme = intent.getBooleanExtra("darkTheme", false);
		final String deviceIndex = intent.getStringExtra("deviceIndex");
		if (deviceIndex == null) {
			if (DebugTools.debugMode)
				Log.e("3R_Popup", "Invalid device index");
			finish();
			return;
		}

		// Get selected device via server index
		List<DeviceInfo> deviceList = AppState.getDevices();
		if (deviceList == null) {
			if (DebugTools.debugMode)
				Log.e("3R_Popup", "No device list");
			finish();
			return;
		}
		// The loop does not break, so if several devices share the same serverIndex, the last one
		// in the list is selected.
		for (DeviceInfo device : deviceList) {
			if (deviceIndex.equals(device.serverIndex))
				selectedDevice = device;
		}

		if (selectedDevice == null) {
			if (DebugTools.debugMode)
				Log.e("3R_Popup", "Device not found");
			finish();
			return;
		}

		setContentView(R.layout.activity_dispatch);
		DisplayHelper.applyOrientation(this);
		DisplayHelper.setStatusBarColorRes(this, darkTheme ? R.color.indicator_color_dark : R.color.indicator_color_dimmed);

		// "Send request" button
		( (Button) findViewById(R.id.dispatch_btn) )
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The running task is kept in the inherited asyncTask field; each tap
						// starts a new task.
						asyncTask = new DispatchTask()
								.execute(selectedDevice);
					}
				});

		// "Cancel" button
		( (Button) findViewById(R.id.cancel_btn) )
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}
}
