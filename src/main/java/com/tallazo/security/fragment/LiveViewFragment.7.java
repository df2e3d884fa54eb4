package com.tallazo.security.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.device.ScheduleTimes;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.download.DownloadListener;
import com.tallazo.security.download.DraManager;
import com.tallazo.security.download.Dra2JniLib;
import com.tallazo.security.json.NetworkStateReceiver;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.storage.AudioReader;
import com.tallazo.security.storage.Database;
import com.tallazo.security.ui.ConvertUtils;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.utils.ActivityUtils;
import com.tallazo.security.utils.SafStorageHelper;
import com.tallazo.security.view.OverlayButton;
import com.tallazo.security.view.RenderView;
import com.tallazo.security.view.TimelineView;
import kr.co.hcncctv.surveillance.R;

/**
 * Shows live video and playback of the selected device, with a timeline and controls. Reconnects
 * after errors only when dvrPosition is nonzero.
 */
public class LiveViewFragment extends BaseDeviceFragment {

	private Button alertButton;
	private Button alert2Button;
	private Button accessControlButton;
	private OverlayButton overlayButton;
	private ViewGroup progressView;
	private RenderView renderView;
	private TimelineView timelineView;
	private SeekBar speedSeekBar;
	private SafStorageHelper captureStore;
	private TextView dateText;
	private ImageButton landscapeButton;
	private ImageButton landscapeOnlyButton;
	private Button channelButton2;

	private AlertDialog errorDialog = null;

	private AudioReader audioRecorder = new AudioReader();

	private DraManager deviceController = null;

	private String deviceSearchKey = null;

	private int dvrPosition = 0;

	private int selectedChannel = -1;

	private int activeSubChannel = 0;

	private int selectedChannel2 = -1;

	private int channelIndex = -1;

	/**
	 * Date and time (year, month, day, hour, minute, second) of the current playback.
	 */
	private int[] selectedChannels = null;

	private int playTimeUnused = 0;

	private int bottomMenuState = 0;
	private int freeControlState = 0;

	private boolean controlsVisible = false;
	private boolean audioEnabled = false;
	private boolean playbackMode = false;
	private boolean ptzEnabled = false;
	private boolean layoutChanged = false;

	/**
	 * Disconnects when offline, otherwise schedules a reconnect to the selected device.
	 */
	@Override
	public void onMenuSelected(int groupId) {

		DeviceInfo device = AppState.getSelectedDevice();
		if (NetworkStateReceiver.isOffline()) {

			// Cleared before disconnecting so the disconnect callbacks see 0 and do not schedule a
			// reconnect.
			dvrPosition = 0;
			deviceController.disconnectDevice(device);
			resetChannelView();
			return;
		}

		// The reconnect is posted 1 s later rather than done at once.
		hideControls();
		Message msg = Message.obtain();
		msg.what = 58380;
		msg.obj = device;
		handler.sendMessageDelayed(msg, 1000L);
	}

	@Override
	public boolean canReplace(BaseDeviceFragment f) {
		// While deviceSearchKey is set, replacement is deferred: the new fragment is kept in
		// childFragment, recording begins and false is returned. Otherwise the device is
		// disconnected first.
		if (deviceSearchKey != null) {
			childFragment = f;
			beginRecording();
			return false;
		}
		dvrPosition = 0;
		DeviceInfo device = AppState.getSelectedDevice();
		deviceController.disconnectDevice(device);
		return true;
	}

	@Override
	protected void onLayoutReady(ViewGroup rootLayout) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		int orientation = getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setTitlebarVisibility(false);

			landscapeButton.setVisibility(View.VISIBLE);
			landscapeOnlyButton.setVisibility(View.VISIBLE);
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		} else {
			setTitlebarVisibility(true);

			// INVISIBLE keeps the button's space in portrait, while GONE removes the other one
			// from the layout.
			landscapeButton.setVisibility(View.INVISIBLE);
			landscapeOnlyButton.setVisibility(View.GONE);
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		}

		overlayButton.hide();
	}

	@Override
	protected void animateDeviceList(boolean shouldShow) {
		super.animateDeviceList(shouldShow);

		// Status refresh is stopped while the device list is shown and resumed when it is hidden.
		if (shouldShow) {
			handler.removeMessages(58368);
		} else {
			resumeStatusRefresh();
		}
	}

	/**
	 * Receives connection, search and stream events for any device. Each handler first checks that
	 * the event belongs to the selected device, comparing serverIndex, and ignores it otherwise or
	 * when nothing is selected.
	 */
	private class DeviceEventListener implements DownloadListener {

		@Override
		public void onRetry(DeviceInfo device, int times) {
		}

		@Override
		public void onCompleted(DeviceInfo device) {

			if (destroyed) {
				return;
			}

			DeviceInfo current = AppState.getSelectedDevice();
			if (current == null || !current.serverIndex.equals(device.serverIndex)) {
				if (DebugTools.debugMode) {
					Log.v("Vendor_LiveView", "[Search DI] Device not matched, ignore");
				}
				return;
			}

			int[] time = selectedChannels;
			// With no playback date chosen, the search uses today's date; only the year, month and
			// day fields are passed.
			if (time == null) {
				time = ConvertUtils.toDateFields(System.currentTimeMillis());
			}

			deviceController.loadSearchRei(device, time[0], time[1], time[2], playTimeUnused);
		}

		@Override
		public void onStarted(DeviceInfo device) {

			if (destroyed) {
				return;
			}

			DeviceInfo current = AppState.getSelectedDevice();
			if (current == null || !current.serverIndex.equals(device.serverIndex)) {
				if (DebugTools.debugMode) {
					Log.v("Vendor_LiveView", "[Connect info requested] Device not matched, ignore");
				}
				return;
			}

			// A device not registered in the cloud either shows the no-port dialog, when it has a
			// note, or asks for login.
			if (!device.cloudRegistered) {

				String pushMessage = device.note;
				if (pushMessage != null && !pushMessage.isEmpty()) {
					onPaused(device);
				} else {
					showLoginDialog(device);
				}

				return;
			}

			cancelTask();
			task = new DeviceCheckTask().execute(device);
		}

		@Override
		public void onAdded(DeviceInfo device) {

			if (destroyed) {
				return;
			}

			DeviceInfo current = AppState.getSelectedDevice();
			if (current == null || !current.serverIndex.equals(device.serverIndex)) {
				if (DebugTools.debugMode) {
					Log.v("Vendor_LiveView", "[Search REI] Device not matched, ignore");
				}
				return;
			}

			progressView.setVisibility(View.GONE);

			buildMenu(channelIndex);

			setControlsEnabled(true);

			startPlayback();

			ScheduleTimes[] times = deviceController.getSearchHours(device);
			// With no search hours yet, the request is retried in 10 s. Removing the message first
			// keeps only one pending.
			if (times == null) {
				handler.removeMessages(58371);
				handler.sendEmptyMessageDelayed(58371, 10000L);
				return;
			}

			for (int i = 0; i < times.length; i++) {
				ScheduleTimes slices = times[i];
				timelineView.setRecordData(i, slices.getStartTimes());
				timelineView.setEventData(i, slices.getEndTimes());
			}

			// The 10 s refresh is re-armed only while isSameDayAsPlayTime() holds.
			if (isSameDayAsPlayTime()) {
				handler.removeMessages(58371);
				handler.sendEmptyMessageDelayed(58371, 10000L);
			}
		}

		@Override
		public void onStopped(DeviceInfo device) {

			if (destroyed) {
				return;
			}

			DeviceInfo current = AppState.getSelectedDevice();
			if (current == null || !current.serverIndex.equals(device.serverIndex)) {
				if (DebugTools.debugMode) {
					Log.v("Vendor_LiveView", "[SenCam] Device not matched, ignore");
				}
				return;
			}

			// Sensor values are shown only when channelIndex is 0.
			if (channelIndex != 0) {
				return;
			}

			for (int i = 0; i < device.channelCount; i++) {
				byte[] buf = Dra2JniLib.draLiveGetSenCamValue(device.lastConnectTime, i);
				String result = Dra2JniLib.byteArrToString(buf);
				if (result != null && !result.isEmpty()) {
					showSensorInfo(i, result);
				}
			}

			scheduleStatusRefresh();
		}

		@Override
		public void onSpeedChanged(DeviceInfo device, int channelMask) {

			if (destroyed) {
				return;
			}

			DeviceInfo current = AppState.getSelectedDevice();
			if (current == null || !current.serverIndex.equals(device.serverIndex)) {
				if (DebugTools.debugMode) {
					Log.v("Vendor_LiveView", "[Video loss] Device not matched, ignore");
				}
				return;
			}

			for (int i = 0; i < renderView.getChannelCount(); i++) {
				// Bit i of channelMask stands for channel i; a mask of 5 (binary 101) resets
				// channels 0 and 2. Bits at or above the render view's channel count are ignored.
				if ((1 << i & channelMask) != 0) {
					renderView.resetChannel(i);
				}
			}
		}

		@Override
		public void onProgress(DeviceInfo device, int progress) {
		}

		@Override
		public void onFailed(DeviceInfo device, int position) {
		}

		@Override
		public void onIdle(DeviceInfo device) {

			if (DebugTools.debugMode) {
				Log.i("Vendor_LiveView", "[CONN] " + device.deviceName + " device connected");
				String linkText = device.getConnectTypeName();
				dateText.setText(linkText);
			}

			if (destroyed) {
				return;
			}

			DeviceInfo current = AppState.getSelectedDevice();
			if (current == null || !current.serverIndex.equals(device.serverIndex)) {
				if (DebugTools.debugMode) {
					Log.v("Vendor_LiveView", "[Connected] Device not matched, ignore");
				}
				return;
			}

			// A nonzero dvrPosition lets onError, onPrepared and onDeleted schedule a reconnect
			// after 500 ms; it is reset to 0 only by an explicit disconnect.
			dvrPosition = 5;

			Database.saveDevice(device);

			hideControls();

			buildMenu(channelIndex);

			setControlsEnabled(true);

			startPlayback();

			Message msg = Message.obtain();
			msg.what = 58371;
			msg.obj = device;
			// Search data is requested 2 s after the connection comes up.
			handler.sendMessageDelayed(msg, 2000L);
			scheduleStatusRefresh();
		}

		@Override
		public void onResult(DeviceInfo device, boolean success, int id, String msg) {
		}

		@Override
		public void onStatusChanged(DeviceInfo object, int arg1) {
		}

		@Override
		public void onError(DeviceInfo device, int status) {

			if (DebugTools.debugMode) {
				Log.i("Vendor_LiveView", "[CONN] " + device.deviceName + " device disconnected by error: " + status);
			}

			if (destroyed) {
				return;
			}

			DeviceInfo current = AppState.getSelectedDevice();
			if (current == null || !current.serverIndex.equals(device.serverIndex)) {
				if (DebugTools.debugMode) {
					Log.v("Vendor_LiveView", "[Disconnect by Error] Device not matched, ignore");
				}
				return;
			}

			// A connection that lost only its live or only its playback side is still treated as
			// connected.
			if (device.localDisabled || device.remoteDisabled) {
				Log.w("Vendor_LiveView", "[CONN] Partial connection: " + (device.localDisabled ? "live" : "play") + " only");
				onIdle(device);
				return;
			}

			renderView.resetChannels();

			resetPlayControls();

			resetChannelView();

			if (dvrPosition > 0) {
				Message msg = Message.obtain();
				msg.what = 58375;
				msg.obj = device;
				handler.sendMessageDelayed(msg, 500L);
			}
		}

		@Override
		public void onPrepared(DeviceInfo device) {

			if (DebugTools.debugMode) {
				Log.i("Vendor_LiveView", "[CONN] " + device.deviceName + " device connect failed");
			}

			if (destroyed) {
				return;
			}

			DeviceInfo current = AppState.getSelectedDevice();
			if (current == null || !current.serverIndex.equals(device.serverIndex)) {
				if (DebugTools.debugMode) {
					Log.v("Vendor_LiveView", "[Connect Failed] Device not matched, ignore");
				}
				return;
			}

			// Saved before the context and activity checks, so the device is stored even when the
			// fragment is detached.
			Database.saveDevice(device);

			Context context = getContext();
			if (context == null) {
				return;
			}

			FragmentActivity activity = getActivity();
			if (activity == null) {
				return;
			}

			// While a reconnect is armed, a failed attempt retries quietly instead of showing the
			// error dialog.
			if (dvrPosition > 0) {
				Message msg = Message.obtain();
				msg.what = 58375;
				msg.obj = device;
				handler.sendMessageDelayed(msg, 500L);
				return;
			}

			// Any earlier error dialog is dismissed first, so at most one is shown; while offline
			// no dialog appears.
			if (NetworkStateReceiver.isOnline()) {
				if (errorDialog != null) {
					errorDialog.dismiss();
				}
				errorDialog = ActivityUtils.showAlert(activity, R.string.error, R.string.dvr_error);
			}

			setControlsEnabled(false);

			resetChannelView();
		}

		@Override
		public void onPaused(DeviceInfo device) {

			if (destroyed) {
				return;
			}

			DeviceInfo current = AppState.getSelectedDevice();
			if (current == null || !current.serverIndex.equals(device.serverIndex)) {
				if (DebugTools.debugMode) {
					Log.v("Vendor_LiveView", "[Connect info requested] Device not matched, ignore");
				}
				return;
			}

			if (errorDialog != null) {
				errorDialog.dismiss();
			}
			errorDialog = ActivityUtils.showAlert(requireActivity(), R.string.error, R.string.dvr_no_port);

			resetChannelView();

			// For cloud devices the stored addresses and ports are cleared so they are not reused
			// on the next attempt.
			if (device.cloudRegistered) {
				device.publicIp = null;
				device.publicPort = 0;
				device.localIp = null;
				device.localPort = 0;
				device.magicIp = null;
			}

			device.resetConnectOrder(-1);
		}

		@Override
		public void onWaiting(DeviceInfo device) {

			if (destroyed) {
				return;
			}

			DeviceInfo current = AppState.getSelectedDevice();
			if (current == null || !current.serverIndex.equals(device.serverIndex)) {
				if (DebugTools.debugMode) {
					Log.v("Vendor_LiveView", "[Alarm changed] Device not matched, ignore");
				}
				return;
			}

			refreshAlertStates();
		}

		@Override
		public void onNameChanged(DeviceInfo device) {

			if (destroyed) {
				return;
			}

			DeviceInfo current = AppState.getSelectedDevice();
			if (current == null || !current.serverIndex.equals(device.serverIndex)) {
				if (DebugTools.debugMode) {
					Log.v("Vendor_LiveView", "[Device name changed] Device not matched, ignore");
				}
				return;
			}

			dateText.setText(device.deviceName);
		}

		@Override
		public void onCancelled(DeviceInfo device) {

			if (DebugTools.debugMode) {
				Log.i("Vendor_LiveView", "[CONN] " + device.deviceName + " device connecting");
			}

			Context context = getContext();
			if (context == null) {
				return;
			}

			// Runs without a destroyed check and makes this device the selected one, so every
			// later callback for it passes the match check.
			AppState.setSelectedDevice(device);

			// Temporary devices are never stored as lastDevice.
			if (!device.temporary) {
				SettingsPrefs.getPreferences(context).edit().putString("lastDevice", device.serverIndex).apply();
				device.saveOnce();
			}

			progressView.setVisibility(View.VISIBLE);

			updatePermissions();

			setControlsEnabled(false);

			cancelTask();

			// Server data is loaded only for cloud devices, and HTTPS takes precedence over cloud
			// sync.
			if (!device.cloudRegistered) {
				if (DebugTools.debugMode) {
					Log.i("Vendor_LiveView", "[CONN] " + device.deviceName + " is local device. Ignore server data.");
				}
			} else if (AppFlags.useHttps) {
				task = new StreamTask().execute(device);
			} else if (AppFlags.cloudSync) {
				task = new LoadStatusTask().execute(device);
			}

			channelButton2.setVisibility(device.isLinkTypeTwo() ? View.VISIBLE : View.GONE);
			accessControlButton.setVisibility(device.isAccessTypeOne() ? View.VISIBLE : View.GONE);
			// The alert button and the access-control button are never shown together.
			alertButton.setVisibility(device.isAccessTypeOne() ? View.GONE : View.VISIBLE);

			dateText.setText(device.deviceName);

			deviceAdapter.setSelectedDevice(device);
			deviceAdapter.notifyDataSetChanged();
		}

		@Override
		public void onEndStream(DeviceInfo device) {
			if (destroyed) {
				return;
			}

			DeviceInfo current = AppState.getSelectedDevice();
			if (current == null || !current.serverIndex.equals(device.serverIndex)) {
				if (DebugTools.debugMode) {
					Log.v("Vendor_LiveView", "[End of stream] Device not matched, ignore");
				}
				return;
			}

			Context context = getContext();
			if (context == null) {
				return;
			}

			DisplayHelper.showToastRes(context, R.string.dvr_eof, Toast.LENGTH_SHORT);
			speedSeekBar.setProgress(8);
		}

		@Override
		public void onStreamFinish(DeviceInfo device) {

			if (DebugTools.debugMode) {
				Log.i("Vendor_LiveView", "[CONN] " + device.deviceName + " device disconnecting");
			}

			// Sessions are cleared before the match check, so this also runs for devices that are
			// not selected, and even after the fragment is destroyed.
			device.liveSession = null;
			device.playSession = null;

			DeviceInfo current = AppState.getSelectedDevice();
			if (current == null || !current.serverIndex.equals(device.serverIndex)) {
				if (DebugTools.debugMode) {
					Log.v("Vendor_LiveView", "[Disconnecting] Device not matched, ignore");
				}
				return;
			}

			handler.removeMessages(35328);
			handler.removeMessages(58371);
			progressView.setVisibility(View.VISIBLE);

			if (deviceSearchKey != null) {
				beginRecording();
			}

			renderView.setHighResChannel(-1);
			renderView.setChannelCount(0);
			timelineView.setChannelCount(0);
			timelineView.reset();

			if (ptzEnabled) {
				disablePtzEx(false);
			}

			if (audioEnabled) {
				disableAudioEnum(false);
			}

			alertButton.setSelected(false);
			alert2Button.setSelected(false);

			setControlsEnabled(false);
		}

		@Override
		public void onToggled(DeviceInfo device, boolean succeeded) {

			if (destroyed) {
				return;
			}

			if (!succeeded) {
				task = new SaveRecordingTask().execute();
			}
		}

		@Override
		public void onDeleted(DeviceInfo device) {

			if (DebugTools.debugMode) {
				Log.i("Vendor_LiveView", "[CONN] " + device.deviceName + " device disconnected");
			}

			if (destroyed) {
				return;
			}

			DeviceInfo current = AppState.getSelectedDevice();
			if (current == null || !current.serverIndex.equals(device.serverIndex)) {
				if (DebugTools.debugMode) {
					Log.v("Vendor_LiveView", "[Disconnected] Device not matched, ignore");
				}
				return;
			}

			if (device.localDisabled || device.remoteDisabled) {
				Log.w("Vendor_LiveView", "[CONN] Partial connection: " + (device.localDisabled ? "live" : "play") + " only");
				onIdle(device);
				return;
			}

			if (!ensureNetworkConnected()) {
				progressView.setVisibility(View.GONE);
				return;
			}

			resetChannelView();

			progressView.setVisibility(View.GONE);

			if (dvrPosition > 0) {
				Message msg = Message.obtain();
				msg.what = 58375;
				msg.obj = device;
				handler.sendMessageDelayed(msg, 500L);
			}
		}
	}

	/**
	 * Receives decoded live and playback frames. Every frame that passes the device check clears
	 * selectedChannel and triggers a redraw.
	 */
	private class VideoFrameListener implements Dra2JniLib.StreamFrameCallback {

		@SuppressLint("WrongThread")
		@Override
		public void onLiveFrame(long s, int year, int month, int date, int hour, int minute, int second, int mSAC, int valueId, int width, int height, boolean isKeyFrame) {

			DeviceInfo device = AppState.findDeviceByLiveHandle(s, null);

			DeviceInfo activeDevice = AppState.getSelectedDevice();
			// A frame whose handle maps to a device other than the selected one is never drawn;
			// the handler is asked to close that stream unless it is already stopping or stopped.
			if (device != activeDevice) {
				// Streams of other devices are closed
				if (device != null && !device.liveStopping && !device.liveStopped) {
					Message msg = Message.obtain();
					msg.what = 58381;
					msg.obj = device;
					handler.sendMessage(msg);
				}

				return;
			}

			selectedChannel = -1;
			renderView.updateChannelState(valueId, width, height);
			renderView.setOsdPosition(valueId, hour, minute, second);
			renderView.requestRender();
		}

		@SuppressLint("WrongThread")
		@Override
		public void onPlaybackFrame(long s, int year, int month, int date, int hour, int minute, int second, int mSAC, int valueId, int width, int height, boolean isKeyFrame) {

			DeviceInfo device = AppState.findDeviceByPlayHandle(s, null);

			DeviceInfo current = AppState.getSelectedDevice();
			if (device != current) {
				if (device != null && !device.playStopping && !device.playStopped) {
					Message msg = Message.obtain();
					msg.what = 58381;
					msg.obj = device;
					handler.sendMessage(msg);
				}
				return;
			}

			// Only key frames move the playback clock; other frames skip this chain and are drawn
			// without a time check.
			if (!isKeyFrame) {
				if (DebugTools.debugMode) {
					Log.w("Vendor_LiveView", "Not a key frame, ignore");
				}
			} else if (selectedChannels == null) {
				if (DebugTools.debugMode) {
					Log.w("Vendor_LiveView", "Invalid action. timestamp is null.");
				}
				return;
			} else if (selectedChannels[0] != year || selectedChannels[1] != month || selectedChannels[2] != date) {
				if (DebugTools.debugMode) {
					Log.w("Vendor_LiveView", "Invalid action. timestamp not matched");
				}
				return;
			} else if (selectedChannels[5] != second) {
				selectedChannels[3] = hour;
				selectedChannels[4] = minute;
				selectedChannels[5] = second;
				timelineView.syncTime(hour, minute, second);
			}

			selectedChannel = -1;
			renderView.updateChannelState(valueId, width, height);
			renderView.setOsdPosition(valueId, hour, minute, second);
			renderView.requestRender();
		}
	}
}
