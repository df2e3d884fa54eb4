/*
 * Drives the live and recorded-playback screen for the selected recorder: it connects through the
 * shared DraManager, draws frames that arrive from the Dra2JniLib stream callbacks into
 * RenderView, and copies control states into both the bottom button bar and the option menu
 * adapter. The mode is held in selectedChannels: null means live, otherwise it holds year, month,
 * day, hour, minute and second of the playback position, and startLiveStream and
 * startPlaybackStream switch between the two. Connection events arrive on DeviceEventListener,
 * which drops events for any device other than AppState's selected one, then rebuilds the menu,
 * enables controls and calls startPlayback. Delayed work runs as handler message codes, among them
 * a deferred disconnect from onPause and reconnect retries counted down in dvrPosition. Recording
 * writes into a temporary cache folder whose path is held in deviceSearchKey, and AsyncTasks copy
 * recordings and captures into user storage through SafStorageHelper.
 */
package com.tallazo.security.fragment;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import com.tallazo.security.view.OverlayButton;
import com.tallazo.security.view.RenderView;
import com.tallazo.security.view.TimelineView;
import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.device.UserAccount;
import com.tallazo.security.download.DraManager;
import com.tallazo.security.json.NetworkStateReceiver;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.ui.SystemHelper;
import com.tallazo.security.utils.ActivityUtils;
import com.tallazo.security.utils.SafStorageHelper;
import java.util.Locale;
import kr.co.hcncctv.surveillance.R;
import com.tallazo.security.ui.FileUtils;
import java.io.File;
import android.content.SharedPreferences;
import android.view.ViewTreeObserver;
import com.tallazo.security.storage.Database;
import com.tallazo.security.ui.ConvertUtils;
import com.tallazo.security.view.ActivityCallbacks;
import com.tallazo.security.view.layout.GridLayout;
import com.tallazo.security.view.layout.LayoutModule;
import com.tallazo.security.view.layout.PagedLayout;
import com.tallazo.security.view.layout.PtzJoystick;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.widget.CompoundButton;
import com.tallazo.security.activity.DispatchPopup;
import com.tallazo.security.device.Notice;
import java.lang.reflect.Field;
import java.util.List;
import android.os.Handler;
import com.tallazo.security.download.Dra2JniLib;
import com.tallazo.security.view.CalendarDialog;
import android.content.res.Configuration;
import android.view.WindowManager;
import com.tallazo.security.device.ScheduleTimes;
import com.tallazo.security.download.DownloadListener;
import com.tallazo.security.storage.AudioReader;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import androidx.annotation.StringRes;
import androidx.documentfile.provider.DocumentFile;
import com.tallazo.security.api.WebApi;
import com.tallazo.security.ui.BitmapUtils;
import com.tallazo.security.view.element.CaptureFrame;
import com.tallazo.security.view.layout.SingleLayout;
import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Live and playback screen for the selected device. It handles the channel grid, the bottom play
 * controls, PTZ gestures and the overlay button that picks a layout.
 *
 * Live and playback screen for the selected device. It drives the render view, timeline, PTZ,
 * talk, capture and recording, and keeps the device connection across pause and resume.
 *
 * Shows live video and playback of the selected device, with a timeline and controls. Reconnects
 * after errors only when dvrPosition is nonzero.
 *
 * 라이브 재생의 메인이 되는 프래그먼트 힘!
 */
public class LiveViewFragment extends BaseDeviceFragment {
    /**
     * Tag for the fragment's own log lines; many calls below repeat the literal "3R_LiveSecure"
     * instead of this constant, while DeviceEventListener and VideoFrameListener log under
     * "Vendor_LiveView".
     */
    private static final String TAG = "3R_LiveSecure";

    /**
     * Free-space floor for recording: 300 × 1024 × 1024 = 314,572,800 bytes. prepareRecording
     * compares FileUtils.getAvailableStorage() with it and shows the not_enough_space alert when
     * less is free.
     */
    private static final long MINIMUM_SPACE = 300L * 1024L * 1024L;

    /**
     * Same value as HANDLER_HIDE_PLAY_CONTROLS (0xe400 is 58368), so the seek bar's
     * onStartTrackingTouch, which removes this code, cancels the pending auto-hide of the play
     * controls.
     */
    private static final int MESSAGE_CONTROL_REHIDE = 58368;

    /**
     * Play control states used by setPlayControlState, updateMenuLayout and the show button. State
     * 0 leaves only the handle of bottomPanel on screen, the unnamed state 1 also shows the button
     * scroll row and a visible overlay layer, and state 2 shows the whole panel with the timeline
     * drawing.
     */
    private static final int STATE_CLOSED = 0;
    private static final int STATE_OPENED = 2;

    /**
     * Ids passed to optionMenuAdapter. Each must stay distinct, or two controls would share one
     * state.
     */
    private static final int CF_C2 = 2;
    /**
     * Menu id of the playback_play item, which buildMenu adds only in playback mode;
     * updateButtonStates enables it together with the calendar button.
     */
    private static final int CF_PLAY_RATE = 8;
    /**
     * Menu id of the record item in live mode; its highlight follows recordButton's selection and
     * whether deviceSearchKey is non-null.
     */
    private static final int CF_RECORD = 4;
    /**
     * Menu id of the capture_screen item; updateButtonStates copies captureButton's enabled state
     * onto it.
     */
    private static final int CF_STOP = 3;
    /**
     * Menu id of the ptz_control item in live mode; it copies ptzButton, and other code passes the
     * literal 14L for the same item.
     */
    private static final int CF_PLAY = 14;
    /**
     * Menu id of the talk item, added only when AppFlags.darkTheme is set; its highlight tracks
     * audioEnabled.
     */
    private static final int CF_AUDIO = 7;
    /**
     * Menu id of the speaker item, added only when AppFlags.animations is set; highlighted while
     * device.audioChannel is 0 or more.
     */
    private static final int CF_SPEAKER = 9;
    /**
     * Menu id of the osd item; it copies osdButton, and the literal 10L is used for it in
     * buildMenu and setOsdEnabled.
     */
    private static final int CF_ZOOM_PTZ = 10;
    /**
     * Menu id of the request_dispatch_police item, enabled while either the police call or the
     * police SMS button is enabled.
     */
    private static final int CF_PRESET = 16;
    /**
     * Menu id of the calendar item, present in both the live and the playback menus.
     */
    private static final int CF_CALENDAR = 1;
    /**
     * Menu id of the first alarm-output item (play_alert), tied to bit 0 of device.alarmOutputs
     * and to alertButton.
     */
    private static final int CF_ALERT = 5;
    /**
     * Menu id of the second alarm-output item (play_alert2), added only with AppFlags.demoMode and
     * tied to bit 1 of device.alarmOutputs.
     */
    private static final int CF_ALERT2 = 6;
    /**
     * Menu id of the playback_pause item; choosing it sends play rate 0.0 and moves the speed bar
     * to 8.
     */
    private static final int CF_CAPTURE = 11;
    /**
     * Menu id of the playback_ff item; choosing it sends play rate 32.0 and moves the speed bar to
     * 16.
     */
    private static final int CF_TELEMETRY = 13;
    /**
     * Menu id of the reset_sort item, which buildMenu appends last in every mode; choosing it
     * calls reconnectDevice.
     */
    private static final int CF_SDTIMELINE = 17;
    /**
     * Menu id of the playback_rew item; choosing it sends play rate -32.0 and moves the speed bar
     * to 0.
     */
    private static final int CF_CHVIEW = 12;
    /**
     * Menu id of the access_control_open item, added for devices whose isAccessTypeOne() is true.
     */
    private static final int CF_ACCESS = 15;
    /**
     * Posted 3 s after schedulePlayControlHide unless the lock box is checked; the handler then
     * closes the play controls to state 0 unless controlsLocked is set.
     */
    private final static int HANDLER_HIDE_PLAY_CONTROLS = 0xe400;

	private Button audioButton;
	private Button speakerButton;
	private Button osdButton;
	private Button alertButton;
	private Button alert2Button;
	private Button accessControlButton;
	private Button policeCallButton;
	private Button policeSmsButton;
	/**
	 * Bound to R.id.ptz_zoom_btn; while it is selected the plus and minus buttons send PTZ codes 4
	 * and 5 through getPtzCode.
	 */
	private Button editButton1;
	/**
	 * Bound to R.id.ptz_focus_btn; while it is selected plus and minus send codes 6 and 7.
	 */
	private Button editButton2;
	/**
	 * Bound to R.id.ptz_iris_btn; while it is selected plus and minus send codes 8 and 9.
	 */
	private Button channelButton;
	/**
	 * Bound to R.id.ptz_speed_btn; selecting it opens the PTZ speed layer.
	 */
	private Button editButton4;
	/**
	 * Bound to R.id.ptz_preset_btn; selecting it opens the three-digit preset layer.
	 */
	private Button editButton5;
	/**
	 * Bound to R.id.ptz_one_push_btn; each click sends code 33 with speed 1 to the active channel.
	 */
	private Button editButton6;
	/**
	 * Bound to R.id.ptz_menu_btn; each click sends code 29 with speed 0 to the active channel.
	 */
	private Button dateButton;
	/**
	 * Bound to R.id.ptz_select_btn; each click sends code 31 with speed 0 to the active channel.
	 */
	private Button editButton8;
	/**
	 * Holds the playControlPin preference; while checked, schedulePlayControlHide only cancels the
	 * pending hide and a channel tap does not reopen closed controls.
	 */
	private CheckBox lockCheckBox;
	/**
	 * Cycles bottomMenuState from 0 to 2 to 1 and back to 0, and shows as selected in any state
	 * other than 0.
	 */
	private ImageButton bottomMenuShowButton;
	/**
	 * 라이브 버튼 힘!
	 */
	private ImageButton liveButton;
	/**
	 * The strip that stays on screen when the panel is closed; its height is subtracted in every
	 * bottomPanel offset calculation.
	 */
	private View bottomMenuHandleLayer;
	/**
	 * Shown at full alpha when PTZ is switched on and faded out over 2 s; hidden when PTZ goes off
	 * or a stream starts.
	 */
	private View ptzControlLayer;
	/**
	 * Created in setupOverlayButton; loadFromArguments calls switchToDefault on it, so it has to
	 * exist before selectDevice runs.
	 */
	private ControlListener overlayListener;
	private OverlayButton overlayButton;
	/**
	 * Holds the reconnect button; resetChannelView shows it and hideControls hides it.
	 */
	private ViewGroup disconnectMessageLayer;
	/**
	 * Shown while a connect is in progress (onCancelled, onRemoved) and hidden once a result
	 * arrives.
	 */
	private ViewGroup connectionProgressLayer;
	/**
	 * 재생 구역을 표시할 뷰 힘!
	 */
	private RenderView renderView;
	/**
	 * 재생 시각을 표시할 타임라인 힘!
	 */
	private TimelineView timelineView;
	/**
	 * 배속 선택 시크바 힘!
	 */
	private SeekBar speedSeekBar;
	/**
	 * Its height is subtracted for state 1, and on API 23 and later scrolling it restarts the
	 * auto-hide timer.
	 */
	private HorizontalScrollView bottomMenuScrollView;
	/**
	 * PTZ 레이어를 담을 뷰 힘!
	 */
	private FrameLayout overlayLayer;
	/**
	 * 녹화 인덱스 선택 다이얼로그 힘!
	 */
	private AlertDialog recordIndexDialog;
	/**
	 * SAF 저장소 접근 도우미 힘!
	 */
	private com.tallazo.security.utils.SafStorageHelper captureStore;
	/**
	 * Moved vertically for the three play control states; its global layout listener reapplies the
	 * state when the panel grows.
	 */
	private ViewGroup bottomPanel;
	/**
	 * 재생 조작 시 발생되는 메시지를 보여줄 본문 뷰 힘!
	 */
	private TextView toastText;
	/**
	 * Shows the connected device's name; in debug mode onIdle first writes the connection type
	 * name here.
	 */
	private TextView deviceNameText;
	/**
	 * Opens the main activity's side menu; onLayoutReady makes it visible only in landscape.
	 */
	private ImageButton sideMenuButton;
	/**
	 * Toggles the option menu list; onLayoutReady shows it only in landscape.
	 */
	private ImageButton optionMenuButton;
	/**
	 * Opens the layout overlay; its selected state shows classicViewEnabled.
	 */
	private Button viewerButton;
	/**
	 * Bound to R.id.dispatch_btn; shown and enabled only for devices whose isLinkTypeTwo() is
	 * true.
	 */
	private Button dispatchButton;
	/**
	 * Its text is the date written by updateDateText; clicking it opens the playback calendar.
	 */
	private Button calendarButton;
	private Button ptzButton;
	private Button captureButton;
	private Button recordButton;
	/**
	 * 에러 및 권한 안내 다이얼로그 힘!
	 */
	private AlertDialog errorDialog = null;
	/**
	 * Non-null while the calendar dialog is open; startPlaybackView checks it so only one dialog
	 * exists, and both dialog callbacks close and clear it.
	 */
	private com.tallazo.security.view.CalendarDialog playbackView = null;
	/**
	 * Supplies microphone data for talk while audioEnabled is true; only setAudioEnabled starts
	 * and stops it.
	 */
	private com.tallazo.security.storage.AudioReader audioRecorder = new com.tallazo.security.storage.AudioReader();
	/**
	 * Registered with Dra2JniLib.setStreamListener in onResume and removed with
	 * resetStreamListener in onDestroyView.
	 */
	private VideoFrameListener captureTask = null;
	/**
	 * 장치 연결, 재생, PTZ 제어를 담당할 컨트롤러
	 */
	private com.tallazo.security.download.DraManager deviceController = null;
	/**
	 * Installed as the DraManager listener in onResume and removed in onDestroyView, so device
	 * callbacks reach this fragment only between those calls.
	 */
	private DeviceEventListener controlTask = null;
	/**
	 * Absolute path of the temporary recording folder. Non-null means a recording is running:
	 * stream and channel changes call stopRecording, and the path is cleared by SaveRecordingTask
	 * after copying, or by prepareRecording when setup fails.
	 */
	private String deviceSearchKey = null;
	/**
	 * Reconnect budget. onIdle sets it to 5 after a successful connect; onError, onPrepared and
	 * onDeleted post message 58375 while it is above 0, and the handler subtracts one before
	 * calling playDevice again, so a dropped device gets up to five retries before the next
	 * successful connect refills it. User-started connects set it to 0 so their failure is not
	 * retried.
	 */
	private int dvrPosition = 0;
	/**
	 * 재생할 채널 번호. 음수면 고해상도 채널을 사용한다.
	 */
	private int selectedChannel = -1;
	/**
	 * 지금 재생 중인 채널 마스크 힘!
	 */
	private int activeSubChannel = 0;
	/**
	 * 장치 목록에서 선택된 장치의 위치 힘!
	 */
	private int selectedDeviceIndex = -1;
	/**
	 * Menu mode last passed to buildMenu: 0 for live, 1 for playback. The speed bar acts only in
	 * mode 1, and the sensor poll (message 35328) only in mode 0.
	 */
	private int channelIndex = -1;
	/**
	 * PTZ 제어 속도 힘!
	 */
	private int ptzSpeed = 1;
	/**
	 * Date and time (year, month, day, hour, minute, second) of the current playback.
	 */
	private volatile int[] selectedChannels = null;
	/**
	 * 선택된 녹화 인덱스 힘!
	 */
	private int recordIndex = 0;
	/**
	 * Current play control state 0, 1 or 2; set by setPlayControlState and read when the panel is
	 * laid out again.
	 */
	private int bottomMenuState = 0;
	/**
	 * State to restore when a channel tap reopens closed controls; saved under
	 * playControlStateFree by the show button and read on first layout with STATE_OPENED as
	 * default.
	 */
	private int freeControlState = 0;
	/**
	 * 권한 다이얼로그에서 설정 화면 이동을 선택했는지 여부 힘!
	 */
	private boolean captureRequested = false;
	/**
	 * Chooses PagedLayout (true) or GridLayout (false) for the multi-channel view; read from and
	 * saved to the viewerTypeClassic preference.
	 */
	private boolean classicViewEnabled = false;
	/**
	 * True while talk is on; changed only by setAudioEnabled, which leaves it as it is when audio
	 * permission is missing.
	 */
	private boolean audioEnabled = false;
	/**
	 * Set by showEditControls while the PTZ edit buttons replace the normal bar; while true the
	 * auto-hide message is ignored and bottomPanel relayouts go through setMenuStateAnimated.
	 */
	private boolean controlsLocked = false;
	/**
	 * Requested PTZ state; setPtzEnabled stores it even when playback forces PTZ off on the device
	 * side.
	 */
	private boolean ptzEnabled = false;
	/**
	 * Tells the storage permission and SAF callbacks whether to resume recording (true) or a frame
	 * capture (false); requestRecording sets it and captureFrame clears it.
	 */
	private boolean recordingRequested = false;
	/**
	 * False until the first onResume finishes; every later resume reconnects the selected device.
	 */
	private boolean resumedBefore = false;
	/**
	 * Set in setupContent when the account has the "200" error entry or AppState.canRefresh() is
	 * true. When true, a fling in the multi view moves to another device and the area menu button
	 * is shown; when false, loadFromUri falls back to AppState.findFirstMarked().
	 */
	private boolean dvrFlingEnabled = true;
	/**
	 * Result of the "202" check in updatePermissions; it gates alert2Button in setControlsEnabled
	 * and starts as true.
	 */
	private boolean alert2Allowed = true;
	/**
	 * Result of the "201" check in updatePermissions; it gates alertButton in setControlsEnabled
	 * and starts as true.
	 */
	private boolean alertAllowed = true;

	// Slides the top menu out and leaves only the bottom menu bar of the bottom panel visible.
	private void setMenuStateAnimated(boolean animate) {
		bottomMenuHandleLayer.setVisibility(View.INVISIBLE);
		// Example: panel 400 px, handle 40 px and scroll row 120 px give an offset of 240, leaving
		// the bottom 160 px (handle plus scroll row) on screen; a visible 100 px overlay layer
		// lowers the offset to 140 so the overlay stays visible too.
		int offset = bottomPanel.getHeight() - bottomMenuHandleLayer.getHeight() - bottomMenuScrollView.getHeight();
		if (overlayLayer.getVisibility() == View.VISIBLE) {
			offset -= overlayLayer.getHeight();
		}

		// The animated path runs both 200 ms animations at once; the direct path is used by
		// bottomPanel's layout listener, where the new height must apply at once.
		if (animate) {
			AccelerateInterpolator interpolator = new AccelerateInterpolator();
			selectAreaLayer.animate().translationY(-selectAreaLayer.getHeight()).setDuration(200L).setInterpolator(interpolator).start();
			AccelerateDecelerateInterpolator panelInterpolator = new AccelerateDecelerateInterpolator();
			bottomPanel.animate().translationY(offset).setDuration(200L).setInterpolator(panelInterpolator).start();
		} else {
			selectAreaLayer.setTranslationY(-selectAreaLayer.getHeight());
			bottomPanel.setTranslationY(offset);
		}

		// Timeline drawing pauses here, as in states 0 and 1 of setPlayControlState; only state 2
		// redraws it.
		timelineView.pauseDrawing();
	}

	/**
	 * Passes the channel to DraManager.setAudio, then reads device.audioChannel back to set the
	 * speaker state, so the UI follows what the device record holds after the call rather than the
	 * argument. Callers pass -1 to turn channel audio off, for example when playback starts or the
	 * fragment pauses. With no selected device nothing happens.
	 */
	private void setAudioChannel(int channel) {
		com.tallazo.security.device.DeviceInfo device = com.tallazo.security.storage.AppState.getSelectedDevice();
		if (device != null) {
			deviceController.setAudio(device, channel);
			boolean on = false;
			// Any audioChannel of 0 or more counts as on; -1 counts as off.
			if (device.audioChannel > -1) {
				on = true;
			}

			speakerButton.setSelected(on);
			optionMenuAdapter.setHighlightedById(CF_SPEAKER, on);
		}
	}

	/**
	 * Turning talk on needs the record-audio permission: when requestPermission returns false the
	 * method logs and returns with audioEnabled unchanged, and onRequestPermissionsResult calls it
	 * again with true after a grant. Turning it off skips the check.
	 */
	private void setAudioEnabled(boolean val) {
		if (val && !checkAudioPermission()) {
			Log.i("3R_LiveSecure", "Audio permission not allowed");
		} else {
			audioEnabled = val;
			if (val) {
				// Each captured buffer goes to requestTalk for whatever channel is active at that
				// moment, so switching channels during talk changes the target. The values 8000
				// and 1024 are passed straight to AudioReader.
				audioRecorder.start(8000, 1024, new com.tallazo.security.storage.AudioReader.Listener() {
					@Override
					public void onData(byte[] data, int length) {
						com.tallazo.security.device.DeviceInfo device = com.tallazo.security.storage.AppState.getSelectedDevice();
						deviceController.requestTalk(device, renderView.getActiveIndex(), data, length);
					}

					@Override
					public void onError(int error) {
						Log.e("3R_LiveSecure", "Audio read error: " + error);
					}
				});
			} else {
				audioRecorder.stop();
			}

			// Button and menu item CF_AUDIO both show audioEnabled after the change.
			audioButton.setSelected(audioEnabled);
			optionMenuAdapter.setHighlightedById(CF_AUDIO, audioEnabled);
		}
	}

	/**
	 * Confirmation step before alarm output 2 is switched on; only alert2Button's switch-on path
	 * calls it. The previous errorDialog is dismissed so the field refers to the dialog on screen,
	 * and setCancelable(false) makes the user pick OK or Cancel.
	 */
	private void showActionWarning(final com.tallazo.security.device.DeviceInfo device) {
		if (errorDialog != null) {
			errorDialog.dismiss();
		}

		errorDialog = (new android.app.AlertDialog.Builder(requireContext())).setTitle(kr.co.hcncctv.surveillance.R.string.warning).
				setMessage(kr.co.hcncctv.surveillance.R.string.action_warning).
				setPositiveButton(kr.co.hcncctv.surveillance.R.string.ok, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						com.tallazo.security.download.DraManager manager = deviceController;
						// This toggles bit 2 of alarmOutputs. It passes true when the bit is clear,
						// e.g. alarmOutputs 1 gives true and 3 gives false.
						manager.setAlarm(device, 2, (device.alarmOutputs & 2) == 0);
						dialogInterface.dismiss();
					}
				}).
				setNegativeButton(kr.co.hcncctv.surveillance.R.string.cancel, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				}).
				setCancelable(false).
				show();
	}

	/**
	 * Opens the CalendarDialog for picking a playback date; playbackView keeps it to one at a
	 * time. The picker starts at the current playback date, or today in live mode, and recording
	 * and the display are stopped before it opens. Cancel restarts the previous stream with
	 * startPlayback; confirm switches to the picked date.
	 */
	private void startPlaybackView() {
		if (playbackView == null) {
			FragmentActivity activity = getActivity();
			if (activity != null) {
				int[] dateParts = selectedChannels;
				if (dateParts != null) {
					// The timeline's segments are filled for the old playback date before the
					// dialog covers it; live mode skips this.
					timelineView.fillTimeParts(dateParts);
				}

				if (dateParts == null) {
					dateParts = com.tallazo.security.ui.ConvertUtils.toDateFields(System.currentTimeMillis());
				}

				if (deviceSearchKey != null) {
					stopRecording();
				}

				com.tallazo.security.device.DeviceInfo device = com.tallazo.security.storage.AppState.getSelectedDevice();
				// The display stays stopped while the picker is open; onCancel and onConfirm
				// restart it.
				deviceController.stopDisplay(device);
				playbackView = new com.tallazo.security.view.CalendarDialog(activity, dateParts, new com.tallazo.security.view.CalendarDialog.PickerListener() {
					@Override
					public void onCancel() {
						FragmentActivity activity = getActivity();
						if (activity != null) {
							// startPlayback runs before close, so the previous mode (live or the
							// earlier date) resumes.
							startPlayback();
							playbackView.close(activity);
							playbackView = null;
						}
					}

					@Override
					public void onConfirm(int[] dates, int count) {
						Context context = getContext();
						if (context != null) {
							FragmentActivity activity = getActivity();
							if (activity != null) {
								// count is the number of record entries for the picked date; with
								// none a toast appears and the method returns without closing the
								// picker, so another date can be chosen.
								if (count < 1) {
									com.tallazo.security.ui.DisplayHelper.showToastRes(context, kr.co.hcncctv.surveillance.R.string.no_record_data, Toast.LENGTH_SHORT);
									return;
								}

								if (dates != null) {
									// The picked fields become the playback position and the
									// record index restarts at 0.
									selectedChannels = dates;
									recordIndex = 0;
									// With several entries the index dialog opens, but
									// applyPlaybackDate still runs now with index 0; the dialog
									// runs it again with the chosen index, or on cancel.
									if (count > 1) {
										showRecordIndexDialog(count);
									}

									applyPlaybackDate();
								} else {
									// A null date array with entries present restarts the current
									// mode instead.
									startPlayback();
								}

								// Progress 8 is the pause position (getPlaybackRate gives 0), so a
								// paused slider moves to 11, which gives rate 1.0.
								if (speedSeekBar.getProgress() == 8) {
									speedSeekBar.setProgress(11);
								}

								playbackView.close(activity);
								playbackView = null;
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Empties the grid and timeline and shows the disconnected message layer; used after offline
	 * detection, failed connects, a cancelled login and disconnects.
	 */
	private void resetChannelView() {
		renderView.setHighResChannel(-1);
		renderView.setChannelCount(0);
		timelineView.setChannelCount(0);
		timelineView.reset();
		disconnectMessageLayer.setVisibility(View.VISIBLE);
		connectionProgressLayer.setVisibility(View.GONE);
	}

	/**
	 * Both police buttons and menu item 16 call this, so the action depends on flags, not on the
	 * button pressed: AppFlags.wifiOnly sends an SMS and wins when both flags are set; otherwise
	 * AppFlags.showThumbnails dials the emergency number; with neither flag nothing happens.
	 */
	private void contactEmergency() {
		boolean callEnabled = com.tallazo.security.storage.AppFlags.showThumbnails;
		boolean smsEnabled = com.tallazo.security.storage.AppFlags.wifiOnly;
		FragmentActivity activity = getActivity();
		if (activity != null) {
			if (smsEnabled) {
				com.tallazo.security.device.UserAccount user = com.tallazo.security.storage.AppState.getDeviceStore();
				com.tallazo.security.device.DeviceInfo device = com.tallazo.security.storage.AppState.getSelectedDevice();
				// The SMS body is the account nickname and the device location separated by a
				// blank line; a missing or empty part is left out with its separator, and with
				// neither the body is empty.
				StringBuilder msgBuilder = new StringBuilder();
				if (user.nickname != null && !user.nickname.isEmpty()) {
					msgBuilder.append(user.nickname);
				}

				if (device != null && device.location != null && !device.location.isEmpty()) {
					if (msgBuilder.length() > 0) {
						msgBuilder.append("\n\n");
					}

					msgBuilder.append(device.location);
				}

				com.tallazo.security.utils.ActivityUtils.sendSms(activity, msgBuilder.toString());
			} else if (callEnabled) {
				com.tallazo.security.utils.ActivityUtils.dialEmergency(activity);
			}
		}
	}

	/**
	 * Shown when a notification bundle names a device not found in the list; replaces any open
	 * errorDialog.
	 */
	private void showDeviceNotFoundDialog() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			if (errorDialog != null) {
				errorDialog.dismiss();
			}

			errorDialog = (new android.app.AlertDialog.Builder(activity)).setTitle(kr.co.hcncctv.surveillance.R.string.error).
					setMessage(kr.co.hcncctv.surveillance.R.string.failed_device_not_found).setPositiveButton(kr.co.hcncctv.surveillance.R.string.ok, new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					}).show();
		}
	}

	/**
	 * Saves stills of the visible channels. A null frame array gives the failure toast at once.
	 * Otherwise storage access is checked; when it is missing the request starts and capture
	 * resumes later from onRequestPermissionsResult (below API 29) or onActivityResult (SAF pick
	 * on API 29 and later), both of which call this method again.
	 */
	private void captureFrame() {
		Context context = getContext();
		if (context != null) {
			com.tallazo.security.view.element.CaptureFrame[] frames = renderView.getVisibleChannels();
			if (frames != null) {
				// recordingRequested is cleared before the permission check, so a refused capture also
				// leaves it false.
				recordingRequested = false;
				if (!checkStoragePermission()) {
					Log.i("3R_LiveSecure", "Storage permission not allowed");
				} else {
					// Message 22784 makes the handler show a progress dialog with the string in
					// arg1; CaptureFrameTask.onPostExecute hides it.
					Message message = Message.obtain();
					message.what = 22784;
					message.arg1 = kr.co.hcncctv.surveillance.R.string.progress_capture;
					handler.sendMessage(message);
					// The running task is kept in the shared task field, which cancelTask uses
					// elsewhere.
					task = (new CaptureFrameTask()).execute(frames);
				}
			} else {
				Log.w("3R_LiveSecure", "No frame for capture");
				com.tallazo.security.ui.DisplayHelper.showToastRes(context, kr.co.hcncctv.surveillance.R.string.frame_capture_failed, Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Moves the play controls to state 0, 1 or 2 with 200 ms animations and saves the state under
	 * playControlStatePin, which the first layout pass reads back. The top select area slides up
	 * in state 0 and back down in states 1 and 2; bottomPanel moves as below.
	 */
	private void setPlayControlState(int state) {
		bottomMenuState = state;
		bottomMenuShowButton.setSelected(state != 0);
		bottomMenuHandleLayer.setVisibility(View.VISIBLE);
		Context context = getContext();
		if (context != null) {
			com.tallazo.security.device.SettingsPrefs.getPreferences(context).edit().putInt("playControlStatePin", state).apply();
		}

		if (state == 0) {
			AccelerateInterpolator hideInterpolator = new AccelerateInterpolator();
			selectAreaLayer.animate().translationY(-selectAreaLayer.getHeight()).setDuration(200L).setInterpolator(hideInterpolator).start();
		} else {
			DecelerateInterpolator showInterpolator = new DecelerateInterpolator();
			selectAreaLayer.animate().translationY(0.0F).setDuration(200L).setInterpolator(showInterpolator).start();
			if (com.tallazo.security.ui.DebugTools.debugMode) {
				Log.i("3R_LiveSecure", "timeline resume by overlay menu");
			}
			timelineView.redraw();
		}

		BaseInterpolator interpolator;
		ViewPropertyAnimator animator;
		if (state == 0) {
			interpolator = new AccelerateInterpolator();
			// State 0: translation is panel height minus handle height, e.g. 400 - 40 = 360, so
			// only the 40 px handle stays visible.
			animator = bottomPanel.animate().translationY(bottomPanel.getHeight() - bottomMenuHandleLayer.getHeight());
		} else if (state == 1) {
			interpolator = new AccelerateDecelerateInterpolator();
			// State 1 uses the same offset as setMenuStateAnimated, keeping the handle, scroll row
			// and any visible overlay layer on screen.
			int offset = bottomPanel.getHeight() - bottomMenuHandleLayer.getHeight() - bottomMenuScrollView.getHeight();
			if (overlayLayer.getVisibility() == View.VISIBLE) {
				offset -= overlayLayer.getHeight();
			}

			animator = bottomPanel.animate().translationY(offset);
		} else {
			// Any value other than 0 and 1 is handled as fully open.
			DecelerateInterpolator panelInterpolator = new DecelerateInterpolator();
			bottomPanel.animate().translationY(0.0F).setDuration(200L).setInterpolator(panelInterpolator).start();
			timelineView.redraw();
			// Returning here skips the final pauseDrawing, because the timeline is redrawn in this
			// state.
			return;
		}

		animator.setDuration(200L).setInterpolator(interpolator).start();
		timelineView.pauseDrawing();
	}

	/**
	 * Picks the render layout for a channel: -1 is the multi-channel view, PagedLayout when
	 * classicViewEnabled and GridLayout otherwise; any other channel uses SingleLayout. The module
	 * is replaced only when its type differs, with settings copied from the old one, so repeated
	 * calls keep the current module.
	 */
	private void switchRenderMode(int channel) {
		// Changing the layout changes the stream, so an active recording is stopped first.
		if (deviceSearchKey != null) {
			stopRecording();
		}

		int[] dateField = selectedChannels;
		if (dateField != null) {
			timelineView.fillTimeParts(dateField);
		}

		com.tallazo.security.view.layout.LayoutModule module = renderView.getRenderModule();
		com.tallazo.security.view.layout.LayoutModule newModule = null;
		if (channel == -1) {
			if (classicViewEnabled && !(module instanceof com.tallazo.security.view.layout.PagedLayout)) {
				newModule = new com.tallazo.security.view.layout.PagedLayout();
			} else if (!classicViewEnabled && !(module instanceof com.tallazo.security.view.layout.GridLayout)) {
				newModule = new com.tallazo.security.view.layout.GridLayout();
			}
		} else if (!(module instanceof com.tallazo.security.view.layout.SingleLayout)) {
			newModule = new com.tallazo.security.view.layout.SingleLayout(classicViewEnabled);
		}

		if (newModule != null) {
			if (module != null) {
				newModule.copySettingsFrom(module);
			}

			renderView.setRenderModule(newModule);
		}

		// setHighResChannel runs after the module swap; updateListVisibility then recomputes
		// listVisible, which counts a full-screen channel as open.
		renderView.setHighResChannel(channel);
		updateListVisibility();
		com.tallazo.security.device.DeviceInfo device = com.tallazo.security.storage.AppState.getSelectedDevice();
		int audioChannel = -1;
		if (device != null) {
			audioChannel = device.audioChannel;
		}

		// Channel audio follows the single channel shown: audio on 2 and channel 5 moves it to 5,
		// while audio off (-1) or the multi view (-1) leaves it as it is.
		if (channel > -1 && audioChannel > -1 && audioChannel != channel) {
			setAudioChannel(channel);
		}

		// Restarts the sensor poll, which only runs in live mode with AppFlags.locationEnabled.
		scheduleStatusRefresh();
	}

	/**
	 * Asks for ID and password when onStarted finds a local device with no note. The entries
	 * replace the device's credentials and are encrypted in place when device.encrypted is set;
	 * dvrPosition is zeroed so a failed attempt is not retried automatically. Cancel clears the
	 * view.
	 */
	private void showLoginDialog(final com.tallazo.security.device.DeviceInfo device) {
		Context context = getContext();
		if (context != null) {
			FragmentActivity activity = getActivity();
			if (activity != null) {
				View loginView = View.inflate(context, kr.co.hcncctv.surveillance.R.layout.popup_login, null);
				final EditText idInput = (EditText) loginView.findViewById(kr.co.hcncctv.surveillance.R.id.id_input);
				final EditText passwordInput = (EditText) loginView.findViewById(kr.co.hcncctv.surveillance.R.id.pw_input);
				idInput.setHint(kr.co.hcncctv.surveillance.R.string.id);
				passwordInput.setHint(kr.co.hcncctv.surveillance.R.string.password);
				if (errorDialog != null) {
					errorDialog.dismiss();
				}

				errorDialog = (new android.app.AlertDialog.Builder(activity)).setTitle(device.deviceName).setMessage(kr.co.hcncctv.surveillance.R.string.input_id_and_password).setView(loginView).setPositiveButton(kr.co.hcncctv.surveillance.R.string.ok, new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								device.loginId = idInput.getText().toString();
								device.password = passwordInput.getText().toString();
								if (device.encrypted) {
									device.encryptLoginId();
									device.encryptPassword();
								}

								dvrPosition = 0;
								playDevice(device);
								dialogInterface.dismiss();
							}
						}).setNegativeButton(kr.co.hcncctv.surveillance.R.string.cancel, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						resetChannelView();
						dialogInterface.dismiss();
					}
				}).setCancelable(false).show();
			}
		}
	}

	/**
	 * Switches between one channel full screen and the multi view, then restarts the stream for
	 * the result. Recording stops first because the stream mask changes.
	 */
	private void selectChannel(int channel) {
		if (deviceSearchKey != null) {
			stopRecording();
		}

		com.tallazo.security.device.DeviceInfo device = com.tallazo.security.storage.AppState.getSelectedDevice();
		// Only a single channel on a device whose channelCount is not 4 gets resetChannel; -1, a
		// missing device or a 4-channel device resets all channels.
		if (channel != -1 && (device == null || device.channelCount != 4)) {
			renderView.resetChannel(channel);
		} else {
			renderView.resetChannels();
		}

		// When renderView reports a high-res channel at this point, -1 is passed on, so calling
		// this on a full-screen channel goes back to the multi view.
		if (renderView.hasHighResChannel()) {
			channel = -1;
		}

		switchRenderMode(channel);

		// Streams use the high-res channel as switchRenderMode left it. A null selectedChannels means
		// live.
		if (selectedChannels == null) {
			startLiveStream(renderView.getHighResChannel());
		} else {
			startPlaybackStream(renderView.getHighResChannel());
		}

	}

	/**
	 * Fills the overlay layer with the plus and minus buttons used by the zoom, focus and iris
	 * edit buttons. Pressing sends getPtzCode(+1 or -1) at ptzSpeed to the active channel;
	 * releasing or cancelling sends code 100 with speed 0, the same pair setPtzEnabled sends when
	 * PTZ goes off.
	 */
	private void setupPtzControls() {
		Context context = getContext();
		if (context != null) {
			overlayLayer.removeAllViews();
			ViewGroup ptzLayer = (ViewGroup) View.inflate(context, kr.co.hcncctv.surveillance.R.layout.layer_ptz_plus_minus, null);
			ImageButton plusButton = (ImageButton) ptzLayer.findViewById(kr.co.hcncctv.surveillance.R.id.plus_btn);
			plusButton.setOnTouchListener(new android.view.View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					com.tallazo.security.device.DeviceInfo device = com.tallazo.security.storage.AppState.getSelectedDevice();
					if (device != null && ptzEnabled) {
						// Every action is consumed while PTZ is on, so the button keeps getting
						// the rest of the gesture, including moves.
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
							case MotionEvent.ACTION_POINTER_DOWN:
							case MotionEvent.ACTION_BUTTON_PRESS: {
								int code = getPtzCode(1);
								deviceController.controlPtz(device, renderView.getActiveIndex(), code, ptzSpeed);
								return true;
							}
							case MotionEvent.ACTION_UP:
							case MotionEvent.ACTION_CANCEL:
							case MotionEvent.ACTION_OUTSIDE:
							case MotionEvent.ACTION_POINTER_UP:
							case MotionEvent.ACTION_BUTTON_RELEASE:
								deviceController.controlPtz(device, renderView.getActiveIndex(), 100, 0);
								return true;
							default:
								return true;
						}
					} else {
						// Outside PTZ mode the touch is not consumed.
						return false;
					}
				}
			});
			// Same as the plus button with direction -1, which gives the second code of each pair
			// in getPtzCode.
			ImageButton minusButton = (ImageButton) ptzLayer.findViewById(kr.co.hcncctv.surveillance.R.id.minus_btn);
			minusButton.setOnTouchListener(new android.view.View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					com.tallazo.security.device.DeviceInfo device = com.tallazo.security.storage.AppState.getSelectedDevice();
					if (device != null && ptzEnabled) {
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
							case MotionEvent.ACTION_POINTER_DOWN:
							case MotionEvent.ACTION_BUTTON_PRESS: {
								int direction = getPtzCode(-1);
								deviceController.controlPtz(device, renderView.getActiveIndex(), direction, ptzSpeed);
								return true;
							}
							case MotionEvent.ACTION_UP:
							case MotionEvent.ACTION_CANCEL:
							case MotionEvent.ACTION_OUTSIDE:
							case MotionEvent.ACTION_POINTER_UP:
							case MotionEvent.ACTION_BUTTON_RELEASE:
								deviceController.controlPtz(device, renderView.getActiveIndex(), 100, 0);
								return true;
							default:
								return true;
						}
					} else {
						return false;
					}
				}
			});
			overlayLayer.addView(ptzLayer);
			overlayLayer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Switches to the date in selectedChannels, or the 24:00:00 end of the timeline when it is
	 * null, then reloads recording search data for the selected device. Channel audio goes off,
	 * the live button and PTZ menu highlight (id 14) are cleared, and a pending search reload
	 * (message 58371) is dropped. Results come back through DeviceEventListener: onCompleted asks
	 * for the record index with recordIndex, and onAdded calls startPlayback.
	 */
	private void applyPlaybackDate() {
		setAudioChannel(-1);
		timelineView.reset();
		if (selectedChannels == null) {
			timelineView.setTime(24, 0, 0);
			if (com.tallazo.security.ui.DebugTools.debugMode) {
				Log.v("3R_LiveSecure", "Change playback date, live");
				Log.i("3R_LiveSecure", "timeline set to 24h");
			}
		} else {
			// Indexes 3, 4 and 5 hold hour, minute and second; 0 to 2 hold year, month and day.
			timelineView.setTime(selectedChannels[3], selectedChannels[4], selectedChannels[5]);
			if (com.tallazo.security.ui.DebugTools.debugMode) {
				Log.v("3R_LiveSecure", "Change playback date: " + selectedChannels[0] + "-" + selectedChannels[1] + "-" + selectedChannels[2]);
				Log.i("3R_LiveSecure", "timeline set to " + selectedChannels[3] + ":" + selectedChannels[4] + ":" + selectedChannels[5]);
			}
		}

		setControlsEnabled(true);
		liveButton.setSelected(false);
		optionMenuAdapter.setHighlightedById(14L, false);
		handler.removeMessages(58371);
		com.tallazo.security.device.DeviceInfo device = com.tallazo.security.storage.AppState.getSelectedDevice();
		// The display stops before the new search so the old stream does not keep running.
		deviceController.stopDisplay(device);
		deviceController.loadSearchData(device);
		updateDateText();
	}

	/**
	 * 선택한 장치로 연결을 시도함 힘!
	 *
	 * @param data 연결할 장치 정보 힘!
	 */
	private void playDevice(DeviceInfo data) {
		// 여기서 재생
		Context context = getContext();
		if (context == null) {
			return;
		}
		// When offline, ensureNetworkConnected has already shown a toast and reset the channel
		// view, so nothing else happens.
		if (ensureNetworkConnected()) {
			hideControls();
			UserAccount account = AppState.getDeviceStore();
			// 기존 연결을 끊어야 할 필요가 있다면 해제
			DeviceInfo currentDevice = AppState.getSelectedDevice();
			if (currentDevice != null && data != null) {
				// The previous device is disconnected only when its serverIndex differs; picking
				// the same device reconnects without a disconnect.
				if (!currentDevice.serverIndex.equals(data.serverIndex)) {
					// 장치가 변경된 경우
					deviceController.disconnectDevice(currentDevice);
				}
			}
			// With AppState.canRefresh() true the device needs its "200" entry; without it a toast
			// appears and controls are disabled instead of connecting.
			if (AppState.canRefresh() && data != null) {
				if (!data.hasEntry("200")) {
					DisplayHelper.showToastRes(context, R.string.no_permission_surveillance, Toast.LENGTH_LONG);
					setControlsEnabled(false);
				} else {
					// 장치 연결을 시도
					animateDeviceList(false);
					deviceController.connectDevice(data, account, true, true);
				}
			} else {
				// Without canRefresh no entry is checked; a null device does nothing.
				if (data != null) {
					animateDeviceList(false);
					deviceController.connectDevice(data, account, true, true);
				}
			}
		}
	}
	
	/**
	 * 실행할 장치를 선택하는 동작(초기 설정) 힘!
	 */
	private void selectDevice() {
		// Picks the device to open on startup. loadFromArguments and loadFromUri both run before
		// deciding, and each may set selectedChannels and selectedDeviceIndex; the URI device wins
		// over the arguments, which win over the current selection. With none of these and no
		// default index, the device selection fragment opens instead.
		selectedDeviceIndex = selectDefaultDevice();
		DeviceInfo currentBundle = AppState.getSelectedDevice();
		DeviceInfo argumentBundle = loadFromArguments();
		// scheme 으로 전달된 장치 확인
		DeviceInfo schemeBundle = loadFromUri();
		// The fragment switch happens only when all three sources are empty; a default index with
		// no device from any source falls through to the error dialog below.
		if (selectedDeviceIndex < 0 && argumentBundle == null && schemeBundle == null) {
			Bundle args = new Bundle();
			args.putInt("fragmentMenuId", R.id.live_stream_menu);
			Fragment tc = switchFragment(SelectDeviceFragment.class);
			if (tc != null) {
				tc.setArguments(args);
			}
			return;
		} else {
			// 무조건 재생
			Message need;
			if (schemeBundle != null) {
				if (DebugTools.debugMode) {
					Log.v("3R_LiveSecure", "Has DVR in scheme, change device");
				}
				AppState.setSelectedDevice(schemeBundle);
				// Message 58380 is handled by zeroing dvrPosition and calling playDevice; the
				// connect runs from the handler 100 ms later, after setupContent has returned.
				need = Message.obtain();
				need.what = 58380;
				need.obj = schemeBundle;
				handler.sendMessageDelayed(need, 100);
			} else {
				if (argumentBundle == null) {
					if (currentBundle != null) {
						if (DebugTools.debugMode) {
							Log.v("3R_LiveSecure", "No bundle, show current DVR live");
						}
						AppState.setSelectedDevice(currentBundle);
						need = Message.obtain();
						need.what = 58380;
						need.obj = currentBundle;
						handler.sendMessageDelayed(need, 100);
					} else {
						// NO DEVICE
						if (DebugTools.debugMode) {
							Log.e("3R_LiveSecure", "No selected device");
						}
						if (errorDialog != null) {
							errorDialog.dismiss();
						}
						FragmentActivity activity = getActivity();
						if (activity == null) {
							return;
						}
						errorDialog = ActivityUtils.showAlert(activity, R.string.error,
						                                      R.string.dvr_no_ip);
					}
				} else {
					if (DebugTools.debugMode) {
						Log.v("3R_LiveSecure", "Has DVR in bundle, change device");
					}
					AppState.setSelectedDevice(argumentBundle);
					need = Message.obtain();
					need.what = 58380;
					need.obj = argumentBundle;
					handler.sendMessageDelayed(need, 100);
				}
			}
		}
		// Reached on the paths that posted a connect or showed the no-device alert; the fragment
		// switch returns before it.
		schedulePlayControlHide();
	}
	
	/**
	 * 현재 재생 상태를 보고 라이브 혹은 백업 재생을 시작 힘!
	 */
	private void startPlayback() {
		// Restarts the stream for the current mode after a connect or date change: live when
		// selectedChannels is null, recorded playback otherwise. Nothing happens without a
		// selected device, after a network or auth failure, or when the needed connection
		// (liveConnected or playConnected) is down. The grid is sized from device.channelCount and
		// named from the device when AppState.getSelectedIndex() is 0, or "CH 1", "CH 2" and so on
		// otherwise.
		if (DebugTools.debugMode) {
			Log.v("3R_LiveSecure", "startPlayByTimestamp");
		}
		DeviceInfo currentDevice = AppState.getSelectedDevice();
		//재생을 준비하려는 시점에 선택한 디바이스가 없다면 그냥 취소
		if (currentDevice == null || currentDevice.networkFailed || currentDevice.authFailed) {
			return;
		}
		if (deviceSearchKey != null) {
			stopRecording();
		}
		int highResChannel;
		// A negative selectedChannel falls back to the channel shown full screen, read before
		// setChannelCount clears it.
		int shownChannel = renderView.getHighResChannel() < currentDevice.channelCount ? renderView.getHighResChannel() : -1;
		if (selectedChannels == null) {
			// 라이브
			if (!currentDevice.liveConnected) {
				return;
			}
			int channelCount = currentDevice.channelCount;
			if (AppState.getSelectedIndex() == 0) {
				loadChannelNames(channelCount);
			} else {
				setDefaultChannelNames(channelCount);
			}
			renderView.setSort(currentDevice.sortOrder);
			renderView.setChannelCount(channelCount);
			timelineView.setChannelCount(channelCount);
			// selectedChannel holds a channel taken from a notification; the frame callbacks set
			// it to -1, after which the shown channel is reused.
			if (selectedChannel < 0) {
				startLiveStream(shownChannel);
				highResChannel = shownChannel;
			} else {
				startLiveStream(selectedChannel);
				highResChannel = selectedChannel;
			}
		} else {
			// 백업 재생
			if (!currentDevice.playConnected) {
				return;
			}
			int channelCount = currentDevice.channelCount;
			if (AppState.getSelectedIndex() == 0) {
				loadChannelNames(channelCount);
			} else {
				setDefaultChannelNames(channelCount);
			}
			renderView.setSort(currentDevice.sortOrder);
			renderView.setChannelCount(channelCount);
			timelineView.setChannelCount(channelCount);
			if (selectedChannel < 0) {
				startPlaybackStream(shownChannel);
				highResChannel = shownChannel;
			} else {
				startPlaybackStream(selectedChannel);
				highResChannel = selectedChannel;
			}
		}
		// switchRenderMode follows the stream start so the layout matches the channel actually
		// requested; stopModule is then called on renderView.
		switchRenderMode(highResChannel);
		renderView.stopModule();
	}
	
	/**
	 * 저장된 시각 정보로 백업 재생을 시작 힘!
	 *
	 * @param channel 재생할 채널 번호, -1이면 전체 채널 힘!
	 */
	private void startPlaybackStream(int channel) {
		// Needs selectedChannels set, since hour, minute and second are read from it. PTZ and talk
		// go off, the menu is rebuilt for playback and the speed bar is enabled. With -1 every
		// channel plays (mask -1) and the start time is flashed on screen; one channel is sent as
		// a bit mask, e.g. channel 3 gives 1 << 3 = 8.
		if (deviceSearchKey != null) {
			stopRecording();
		}
		setPtzEnabled(false);
		setAudioEnabled(false);
		buildMenu(1);
		setControlsEnabled(true);
		timelineView.setTime(selectedChannels[3], selectedChannels[4], selectedChannels[5]);
		speedSeekBar.setEnabled(true);
		liveButton.setSelected(false);
		ptzControlLayer.setVisibility(View.GONE);
		// 재생 시작
		DeviceInfo device = AppState.getSelectedDevice();
		if (channel == -1) {
			activeSubChannel = channel;
			deviceController.startPlayback(device, 0, channel, selectedChannels,
			                             getPlaybackRate());
			showOverlayText(String.format(Locale.getDefault(), "%02d:%02d:%02d", selectedChannels[3],
			                              selectedChannels[4], selectedChannels[5]));
		} else {
			activeSubChannel = 1 << channel;
			deviceController.startPlayback(device, activeSubChannel, 0, selectedChannels,
			                             getPlaybackRate());
		}
		// The sensor poll belongs to live mode, so its pending message is dropped here.
		if (AppFlags.locationEnabled) {
			handler.removeMessages(35328);
		}
	}
	
	/**
	 * 장치 목록에서 권한이 있는 이웃 장치를 찾습니다.
	 *
	 * @param down		방향 선택 (다음)
	 * @return	재생가능한 장치가 있다면 해당 위치를, 없다면 장치 목록의 총수를 반환.
	 */
	private int findAdjacentDevice(boolean down) {
		// Steps through the device list from selectedDeviceIndex in the fling direction, wrapping
		// at both ends, and returns the first item that exists and, when canRefresh() is true, has
		// the "200" entry. Example with 3 devices at index 0 moving up: 0 becomes -1 and wraps to
		// 2. The loop takes getCount() steps, so its last step lands back on the current index; a
		// result equal to getCount() means none was found.
		int m_i_Devices = selectedDeviceIndex;
		for (int i = 0; i < deviceAdapter.getCount(); i++) {
			m_i_Devices += down ? 1 : -1;
			if (m_i_Devices < 0) {
				m_i_Devices = deviceAdapter.getCount();
				m_i_Devices--;
			} else {
				if (m_i_Devices >= deviceAdapter.getCount()) {
					m_i_Devices = 0;
				}
			}
			DeviceInfo m_dev_Item = (DeviceInfo)deviceAdapter.getItem(m_i_Devices);
			if (m_dev_Item != null && (!AppState.canRefresh() || m_dev_Item.hasEntry("200"))) {
				return m_i_Devices;
			}
		}
		return deviceAdapter.getCount();
	}
	
	/**
	 * 녹화 인덱스를 선택하는 다이얼로그.
	 * @param len  표시할 인덱스 개수
	 */
	private void showRecordIndexDialog(int len) {
		// Lists len record entries labelled from 1 (select_record_index with idx + 1) while
		// storing the 0-based position, so the third row sets recordIndex 2. A pick and a cancel
		// both call applyPlaybackDate, the cancel keeping the index its caller set.
		Context c = getContext();
		if (c == null) {
			return;
		}
		FragmentActivity a = getActivity();
		if (a == null) {
			return;
		}
		final ArrayAdapter<String> recordSelections = new ArrayAdapter<>(c, R.layout.item_simple_text);
		for (int idx = 0; idx < len; idx++) {
			recordSelections.add(getString(R.string.select_record_index, idx + 1));
		}
		final ListView newList = new ListView(a);
		newList.setAdapter(recordSelections);
		newList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		newList.setSelector(R.color.gray_d7);
		newList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				recordIndex = position;
				applyPlaybackDate();
				// recordIndexDialog is assigned from show() before the list can be clicked, so it is
				// not null here.
				recordIndexDialog.dismiss();
				recordIndexDialog = null;
			}
		});
		recordIndexDialog = new AlertDialog.Builder(a).setView(newList).setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						applyPlaybackDate();
						recordIndexDialog.dismiss();
						recordIndexDialog = null;
					}
				}).setCancelable(true).show();
	}
	
	/**
	 * PTZ 프리셋 레이어를 출력.
	 */
	private void showPresetLayer() {
		// Builds a three-digit preset number from three pickers. The first picker runs 0 to 5 but
		// displays "0 1 2 0 1 2", and value % 3 turns it back into the digit shown, so value 4,
		// shown as "1", adds 100. The number sent is the shown value minus 1: pickers showing 1,
		// 2, 3 send 122, and 0, 0, 0 gives -1, which is ignored. Set, delete and call send codes
		// 23, 24 and 25 to the active channel, only while liveConnected.
		Context context = getContext();
		if (context == null) {
			return;
		}
		overlayLayer.removeAllViews();
		ViewGroup parent = (ViewGroup)View.inflate(context, R.layout.layer_ptz_preset, null);
		final NumberPicker preset1 = (NumberPicker)parent.findViewById(R.id.preset_num_1_input);
		final NumberPicker preset2 = (NumberPicker)parent.findViewById(R.id.preset_num_2_input);
		final NumberPicker preset3 = (NumberPicker)parent.findViewById(R.id.preset_num_3_input);
		preset1.setMinValue(0);
		preset2.setMinValue(0);
		preset3.setMinValue(0);
		preset1.setMaxValue(5);
		preset2.setMaxValue(9);
		preset3.setMaxValue(9);
		// The white tint goes through tintNumberPicker, which reaches the picker's wheel paint by
		// reflection.
		final int presetTint = SystemHelper.getColorCompat(context, R.color.white);
		tintNumberPicker(preset1, presetTint);
		tintNumberPicker(preset2, presetTint);
		tintNumberPicker(preset3, presetTint);
		preset1.setDisplayedValues(new String[]{
				"0",
				"1",
				"2",
				"0",
				"1",
				"2"
		});
		final Button setPos = (Button)parent.findViewById(R.id.preset_set_btn);
		setPos.setText(R.string.ptz_func_set);
		setPos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceInfo currentDevice = AppState.getSelectedDevice();
				if (currentDevice != null && currentDevice.liveConnected) {
					int presetNum = preset1.getValue() % 3 * 100 + preset2.getValue() * 10 +
					                preset3.getValue() - 1;
					if (presetNum < 0) {
						return;
					}
					deviceController.controlPtz(currentDevice, renderView.getActiveIndex(), 23, presetNum);
				}
			}
		});
		final Button delPos = (Button)parent.findViewById(R.id.preset_del_btn);
		delPos.setText(R.string.ptz_func_delete);
		delPos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceInfo currentDevice = AppState.getSelectedDevice();
				if (currentDevice != null && currentDevice.liveConnected) {
					int presetNum = preset1.getValue() % 3 * 100 + preset2.getValue() * 10 +
					                preset3.getValue() - 1;
					if (presetNum < 0) {
						return;
					}
					deviceController.controlPtz(currentDevice, renderView.getActiveIndex(), 24, presetNum);
				}
			}
		});
		final Button callPos = (Button)parent.findViewById(R.id.preset_call_btn);
		callPos.setText(R.string.ptz_func_call);
		callPos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceInfo currentDevice = AppState.getSelectedDevice();
				if (currentDevice != null && currentDevice.liveConnected) {
					int presetNum = preset1.getValue() % 3 * 100 + preset2.getValue() * 10 +
					                preset3.getValue() - 1;
					if (presetNum < 0) {
						return;
					}
					deviceController.controlPtz(currentDevice, renderView.getActiveIndex(), 25, presetNum);
				}
			}
		});
		overlayLayer.addView(parent);
		overlayLayer.setVisibility(View.VISIBLE);
	}
	
	/**
	 * PTZ 속도를 선택하는 레이어를 출력 힘!
	 */
	private void showSpeedLayer() {
		// The seek bar is 0-based and the speed 1-based: progress 2 shows and sets speed 3.
		// ptzSpeed is also rewritten by pinch gestures in onZoomChanged when AppFlags.cacheEnabled
		// is false, and this layer reads it only when it opens.
		Context context = getContext();
		if (context == null) {
			return;
		}
		overlayLayer.removeAllViews();
		String  speedText = getString(R.string.ptz_func_speed) + " " + ptzSpeed;
		ViewGroup parent = (ViewGroup)View.inflate(context, R.layout.layer_ptz_speed, null);
		final TextView  speedTextView = (TextView)parent.findViewById(R.id.ptz_speed_text);
		speedTextView.setText(speedText);
		final SeekBar speedSeeker = (SeekBar)parent.findViewById(R.id.ptz_speed_seeker);
		speedSeeker.setProgress(ptzSpeed - 1);
		speedSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				ptzSpeed = progress + 1;
				String want = getString(R.string.ptz_func_speed) + " " + ptzSpeed;
				speedTextView.setText(want);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		overlayLayer.addView(parent);
		overlayLayer.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 백업 재생 속도를 리턴 힘! 시크바 가운데(8)는 0, 왼쪽은 음수.
	 *
	 * @return double형 재생 속도 힘!
	 */
	private double getPlaybackRate() {
		// Maps the slider position to a signed rate: the distance d from the centre 8 gives
		// 2^(d-1) × 0.25, negative left of centre and 0 at the centre. Traces: 11 gives d 3 and 4
		// × 0.25 = 1.0; 9 gives 0.25; 16 gives 128 × 0.25 = 32; 0 gives -32; 8 gives 0. The option
		// menu's fixed rates use the same positions 11, 8, 16 and 0.
		int speed1 = speedSeekBar.getProgress();
		int speed2 = speed1 - 8;
		if (speed2 < 0) {
			speed2 *= -1;
		}
		speed2 -= 1;
		double timeUnused = Math.pow(2, speed2) * 0.25;
		if (speed1 == 8) {
			timeUnused = 0;
		} else if (speed1 < 8) {
			timeUnused *= -1;
		}
		return timeUnused;
	}
	
	/**
	 * 녹음 권한 확인 힘!
	 *
	 * @return 권한이 있으면 true 힘!
	 */
	private boolean checkAudioPermission() {
		// The key "audioPremissionRequested" is spelled as stored and must match
		// onRequestPermissionsResult; 30209 is the handler code that asks the system for
		// RECORD_AUDIO.
		return requestPermission(Manifest.permission.RECORD_AUDIO, "audioPremissionRequested", 30209, R.string.permission_desc_audio);
	}
	
	/**
	 * 저장소 권한 확인 힘!
	 *
	 * @return 권한이 있으면 true 힘!
	 */
	private boolean checkStoragePermission() {
		// Below API 29 the runtime WRITE_EXTERNAL_STORAGE permission decides; from API 29 a
		// working directory picked through SAF is needed, and without one the access dialog opens
		// and false is returned.
		if (Build.VERSION.SDK_INT < 29) {
			return requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, "storagePremissionRequested", 30210, R.string.permission_desc_storage);
		}
		else {
			if(captureStore.isWorkingDirectoryUnavailable())
			{
				showStorageAccessDialog();
				return false;
			}
			return true;
		}
	}
	
	/**
	 * 녹화용 저장소 권한 확인 힘!
	 *
	 * @return 권한이 있으면 true 힘!
	 */
	private boolean checkRecordPermission() {
		// Same as checkStoragePermission but with code 30211 and permission_desc_record, which
		// onRequestPermissionsResult uses again to explain a denial while recordingRequested is
		// set.
		if (Build.VERSION.SDK_INT < 29) {
			return requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, "storagePremissionRequested", 30211, R.string.permission_desc_record);
		}
		else {
			if(captureStore.isWorkingDirectoryUnavailable())
			{
				showStorageAccessDialog();
				return false;
			}
			return true;
		}
	}

	/**
	 * SAF 저장소 접근을 요청하는 다이얼로그 힘!
	 */
	private void showStorageAccessDialog()
	{
		// Has only an OK button and cannot be cancelled; OK starts the tree pick with a new
		// SafStorageHelper, and the result reaches onActivityResult, which checks it with
		// captureStore. This dialog is not kept in errorDialog.
		FragmentActivity a = getActivity();
		if (a == null) {
			return;
		}
		AlertDialog.Builder d = new AlertDialog.Builder(a);
		d.setTitle(R.string.permission_title);
		d.setMessage(R.string.permission_saf);
		d.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				Context cc = getContext();
				if (cc == null) {
					return;
				}
				SafStorageHelper safHelper = new SafStorageHelper(cc);
				safHelper.requestTreeAccessFromFragment(LiveViewFragment.this);
				dialog.dismiss();
			}
		});
		d.setCancelable(false);
		d.show();
	}
    /**
	 * 권한 안내 다이얼로그 힘! 설정 이동을 고르면 설정 화면으로, 아니면 다시 권한을 요청한다.
	 */
	@SuppressLint("NewApi")
	private void showPermissionDialog(boolean mgr, int permissionRequest, int res) {
		// Two forms of the explanation dialog. With mgr true, the to_setting button sets
		// captureRequested and the dismiss listener then posts 30221, which opens the app's system
		// settings; Cancel just closes. With mgr false, dismissing through OK re-posts
		// permissionRequest, so the system prompt appears again. captureRequested is cleared first
		// so an earlier choice cannot open settings.
		captureRequested = false;
		FragmentActivity x = getActivity();
		if (x == null) {
			return;
		}
		AlertDialog.Builder d;
		if (mgr) {
			if (errorDialog != null) {
				errorDialog.dismiss();
			}
			d = new AlertDialog.Builder(x).setTitle(
					R.string.permission_title).setMessage(res).setPositiveButton(
					R.string.to_setting, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							captureRequested = true;
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (captureRequested) {
						handler.sendEmptyMessage(30221);
					}
				}
			})
			;
		} else {
			if (errorDialog != null) {
				errorDialog.dismiss();
			}
			d = new AlertDialog.Builder(x).setTitle(
					R.string.permission_title).setMessage(res).setPositiveButton(
					R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					handler.sendEmptyMessage(permissionRequest);
				}
			})
			;
		}
		// The shown dialog replaces errorDialog so later dialogs can dismiss it.
		errorDialog = d.show();
	}
	
	/**
	 * 네트워크 연결 여부를 확인한다. 힘!
	 *
	 * @return 연결되어 있으면 true, 오프라인이면 false 힘!
	 */
	private boolean ensureNetworkConnected() {
		// Returns false without a context. When NetworkStateReceiver reports offline it also
		// toasts network_disconnect and resets the channel view, so callers only need to stop.
		Context context = getContext();
		if (context == null) {
			return false;
		}
		if(NetworkStateReceiver.isOffline())
		{
			DisplayHelper.showToastRes(context,
					R.string.network_disconnect, Toast.LENGTH_SHORT);
			resetChannelView();
			return false;
		}
		return true;
	}
	
	/**
	 * 오버레이 텍스트를 잠시 표시한다. 힘!
	 * @param s 출력하고자 하는 문자 힘! NULL의 경우 서서히 사라진다.
	 */
	private void showOverlayText(final String s) {
		// Passing text shows it at full alpha and posts 58370 after 2 s; the handler then calls
		// this with null, which fades the view over 200 ms and hides it. Any pending 58370 is
		// removed first, so each new text gets its full 2 s.
		if (s == null) {
			toastText.animate().alpha(0.0F).setDuration(200).setListener(
					new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animator) {
						}
						
						@Override
						public void onAnimationEnd(Animator animator) {
							toastText.setVisibility(View.INVISIBLE);
						}
						
						@Override
						public void onAnimationCancel(Animator animator) {
						}
						
						@Override
						public void onAnimationRepeat(Animator animator) {
						}
					}).start();
		} else {
			// A fade still running is cancelled before the alpha is reset.
			toastText.animate().cancel();
			toastText.setAlpha(1.0F);
			toastText.setText(s);
			toastText.setVisibility(View.VISIBLE);
			handler.removeMessages(58370);
			handler.sendEmptyMessageDelayed(58370, 2000);
		}
	}
	
	/**
	 * 권한 확인 및 요청 힘!
	 *
	 * @param needMaster 확인할 권한 힘!
	 * @param setting            이전 요청 여부를 저장한 설정 키 힘!
	 * @param permissionRequest  권한 요청 메시지 번호 힘!
	 * @param res                안내 문구 리소스 힘!
	 * @return 권한이 있으면 true 힘!
	 */
	private boolean requestPermission(String needMaster, String setting, int permissionRequest, int res) {
		// Returns true only when the permission is already granted; otherwise it starts the
		// request flow and returns false, and the caller's action resumes from
		// onRequestPermissionsResult. The first time (setting flag false) the handler message asks
		// the system directly. After an earlier request, state 1 from
		// SystemHelper.checkPermissionState shows the plain explanation that asks again; any other
		// state shows the version that can open settings.
		Context context = getContext();
		if (context == null) {
			return false;
		}
		FragmentActivity x = getActivity();
		if (x == null) {
			return false;
		}
		// onRequestPermissionsResult writes this flag true after every answer.
		boolean saved = SettingsPrefs.getPreferences(context).getBoolean(setting, false);
		int state = SystemHelper.checkPermissionState(x, needMaster);
		if (state == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		if (!saved) {
			// Ask directly.
			handler.sendEmptyMessage(permissionRequest);
		} else {
			if (state == 1) {
				showPermissionDialog(false, permissionRequest, res);
			} else {
				showPermissionDialog(true, permissionRequest, res);
			}
		}
		return false;
	}
	
	/**
	 * 라이브 스트리밍을 시작하는 동작 힘!
	 *
	 * @param channel 재생할 채널 번호 힘! -1이면 전체 채널입니다.
	 */
	private void startLiveStream(int channel) {
		// Switches to live video. Clearing selectedChannels makes the rest of the class treat the
		// screen as live, and the menu is rebuilt in mode 0 before the speed bar moves, so the
		// seek bar listener, which acts only in mode 1, sends no play rate for that move.
		if (DebugTools.debugMode) {
			Log.v("3R_LiveSecure", String.valueOf(channel).concat("ch start live stream"));
		}
		// Channel audio is turned off only when leaving backup, so this test must run before
		// selectedChannels is cleared.
		if (selectedChannels != null)
		{
			setAudioChannel(-1);

		}
		selectedChannels = null;
		updateDateText();
		if (DebugTools.debugMode) {
			Log.i("3R_LiveSecure", "timeline set to 24h");
		}
		// 라이브 모드 시작
		buildMenu(0);
		setControlsEnabled(true);
		timelineView.setTime(24, 0, 0);
		// 11 is the 1.0 position of getPlaybackRate; the bar stays disabled in live mode.
		speedSeekBar.setProgress(11);
		speedSeekBar.setEnabled(false);
		liveButton.setSelected(true);
		ptzControlLayer.setVisibility(View.GONE);
		DeviceInfo destination = AppState.getSelectedDevice();
		// -1 streams every channel with mask -1 and flashes "LIVE"; a channel number is sent as 1
		// << channel, e.g. channel 0 gives mask 1.
		if (channel == -1) {
			activeSubChannel = channel;
			deviceController.startLive(destination, 0, channel);
			showOverlayText("LIVE");
		} else {
			activeSubChannel = 1 << channel;
			deviceController.startLive(destination, activeSubChannel, 0);
		}
		scheduleStatusRefresh();
	}

    /**
     * Starts recording the selected device into a new folder under the external cache. It needs at
     * least MINIMUM_SPACE free, an existing cache directory and a folder it can create; any
     * failure leaves deviceSearchKey null. The folder is named by the current time in
     * milliseconds, e.g. <cache>/1234567890123.
     */
    private void prepareRecording() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        long available = FileUtils.getAvailableStorage();
        if (available < MINIMUM_SPACE) {
            Log.w(TAG, "Not enough space for recording: " + available + " byte(s)");

            if (errorDialog != null) {
                errorDialog.dismiss();
            }

            errorDialog = ActivityUtils.showAlert(activity,
                    R.string.warning, R.string.not_enough_space);
            return;
        }

        File baseDir = context.getExternalCacheDir();
        if (baseDir == null || !baseDir.exists()) {
            return;
        }

        long timestamp = System.currentTimeMillis();
        deviceSearchKey = baseDir.getAbsolutePath()
                + File.separator + timestamp;

        File saveFolder = new File(deviceSearchKey);
        // A folder that already exists with that name is reused.
        if (!saveFolder.exists()) {
            if (saveFolder.mkdirs()) {
                if (DebugTools.debugMode) {
                    Log.v(TAG, "Create new save folder");
                }
            } else {
                Log.e(TAG, "Failed to create save folder");
                deviceSearchKey = null;
                return;
            }
        }

        DeviceInfo device = AppState.getSelectedDevice();
        // startBackup reports whether recording started; on false the path is cleared so the rest
        // of the class treats recording as off.
        boolean recording = deviceController.startBackup(device, deviceSearchKey);

        if (recording) {
            recordButton.setSelected(true);
        } else {
            deviceSearchKey = null;
            recordButton.setSelected(false);
        }

        // The menu highlight follows the same result as the button.
        optionMenuAdapter.setHighlightedById(CF_RECORD, recording);
    }

    // Maps the selected lens control (zoom, focus, iris) and direction to a PTZ command code
    private int getPtzCode(int value) {
        // The first selected button in the order zoom, focus, iris decides; value > 0 takes the
        // first code of its pair and 0 or less the second. Example: focus selected and value -1
        // gives 7.
        if (editButton1 != null && editButton1.isSelected()) {
            if (value > 0) {
                return 4;
            }

            return 5;
        }

        if (editButton2 != null && editButton2.isSelected()) {
            if (value > 0) {
                return 6;
            }

            return 7;
        }

        if (channelButton != null && channelButton.isSelected()) {
            if (value > 0) {
                return 8;
            }

            return 9;
        }

        // With no lens button selected, plus and minus both send 100.
        return 100;
    }

    private void stopRecording() {
        // Does nothing when no recording is running. Shows the recording progress dialog (message
        // 22784) and asks DraManager to stop the backup; deviceSearchKey stays set until
        // SaveRecordingTask copies the files and clears it, and that task's onPostExecute hides
        // the dialog.
        if (deviceSearchKey == null) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = 22784;
        msg.arg1 = R.string.progress_recording;
        handler.sendMessage(msg);

        DeviceInfo device = AppState.getSelectedDevice();
        deviceController.stopBackup(device);
    }

    public static boolean isPermissionGranted() {
        // With canRefresh() true any stored device with the "200" entry is enough; otherwise the
        // account's hasError("200") answer is returned.
        if (AppState.canRefresh()) {
            return AppState.hasDeviceMatching("200");
        } else {
            return AppState.getDeviceStore().hasError("200");
        }
    }

    private void requestRecording() {
        // The flag is set before the check so that a later permission or SAF result resumes
        // recording rather than a capture.
        recordingRequested = true;

        if (!checkRecordPermission()) {
            Log.i(TAG, "Storage permission not allowed");
            return;
        }

        prepareRecording();
    }

    private void hideControls() {
        // Hides both the disconnect message and the progress layer, used just before a connect
        // attempt.
        disconnectMessageLayer.setVisibility(View.GONE);
        connectionProgressLayer.setVisibility(View.GONE);
    }

    /**
     * alarmOutputs is read as a bit mask: bit 0 (value 1) is alarm output 1 and bit 1 (value 2) is
     * output 2. Example: 3 selects both buttons, 2 only the second. Status keys 5 and 6 follow the
     * same bits.
     */
    private void refreshAlertStates() {
        DeviceInfo device = AppState.getSelectedDevice();

        // Without a selected device both buttons and menu items keep their state.
        if (device != null) {
            boolean alarm1 = (device.alarmOutputs & 1) != 0;
            boolean alarm2 = (device.alarmOutputs & 2) != 0;

            alertButton.setSelected(alarm1);
            alert2Button.setSelected(alarm2);

            optionMenuAdapter.setHighlightedById(CF_ALERT, alarm1);
            optionMenuAdapter.setHighlightedById(CF_ALERT2, alarm2);
        }
    }

    private void hidePtzPanel() {
        // Empties and hides the overlay layer; clicking a selected edit button calls it after
        // showEditControls has cleared the selections.
        overlayLayer.removeAllViews();
        overlayLayer.setVisibility(View.GONE);
    }

    private void updatePermissions() {
        // Each flag is refreshed only when its AppFlags switch is on; otherwise alertAllowed and
        // alert2Allowed keep their last values, true at start. The source depends on canRefresh():
        // the selected device's "201" or "202" entry, or the account's hasError answer.
        if (AppFlags.notifyOnEvent) {
            if (AppState.canRefresh()) {
                DeviceInfo device = AppState.getSelectedDevice();
                alertAllowed = device != null && device.hasEntry("201");
            } else {
                alertAllowed = AppState.getDeviceStore().hasError("201");
            }

            alertButton.setEnabled(alertAllowed);
        }

        if (AppFlags.batteryOptimized) {
            if (AppState.canRefresh()) {
                DeviceInfo device = AppState.getSelectedDevice();
                alert2Allowed = device != null && device.hasEntry("202");
            } else {
                alert2Allowed = AppState.getDeviceStore().hasError("202");
            }

            alert2Button.setEnabled(alert2Allowed);
        }
    }

    /**
     * Must run after renderView is set, because the OSD button reads renderView.overlayEnabled
     * here. Each device action below goes ahead only when a device is selected and its
     * liveConnected flag is true.
     */
    private void bindButtons(ViewGroup parent) {
        // The viewer button opens the layout overlay and is ignored while PTZ is on.
        viewerButton = parent.findViewById(R.id.viewer_btn);
        viewerButton.setSelected(classicViewEnabled);

        viewerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ptzEnabled) {
                    return;
                }

                overlayButton.show();
                schedulePlayControlHide();
            }
        });

        dispatchButton = parent.findViewById(R.id.dispatch_btn);
        dispatchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfo device = AppState.getSelectedDevice();

                if (device == null || !device.liveConnected) {
                    Log.v(TAG, "Device not connected");
                    return;
                }

                openDispatchPopup();
                schedulePlayControlHide();
            }
        });

        ptzButton = parent.findViewById(R.id.ptz_control_btn);
        ptzButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfo device = AppState.getSelectedDevice();

                if (device == null || !device.liveConnected) {
                    Log.v(TAG, "Device not connected");
                    return;
                }

                // Toggles PTZ; setPtzEnabled updates the button's selection and menu item 14.
                setPtzEnabled(!ptzEnabled);
                schedulePlayControlHide();
            }
        });

        captureButton = parent.findViewById(R.id.capture_btn);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfo device = AppState.getSelectedDevice();

                if (device == null || !device.liveConnected) {
                    Log.v(TAG, "Device not connected");
                    return;
                }

                captureFrame();
                schedulePlayControlHide();
            }
        });

        recordButton = parent.findViewById(R.id.record_btn);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfo device = AppState.getSelectedDevice();

                if (device == null || !device.liveConnected) {
                    Log.v(TAG, "Device not connected");
                    return;
                }

                // A non-null recording path means a recording is running, so the same button stops
                // it; otherwise the permission-checked recording path starts.
                if (deviceSearchKey != null) {
                    stopRecording();
                } else {
                    requestRecording();
                }

                schedulePlayControlHide();
            }
        });

        alertButton = parent.findViewById(R.id.alert_btn);
        alertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                if (context == null) {
                    return;
                }

                DeviceInfo device = AppState.getSelectedDevice();
                if (device == null || !device.liveConnected) {
                    Log.v(TAG, "Device not connected");
                    return;
                }

                // The auto-hide is rescheduled before the permission check, so it runs even when
                // the toggle is refused.
                schedulePlayControlHide();

                boolean refresh = AppState.canRefresh();

                // With canRefresh() true the device needs its "201" entry; without canRefresh no
                // check is made.
                if (refresh && !device.hasEntry("201")) {
                    DisplayHelper.showToastRes(context,
                            R.string.no_permission_alarm_out_1, Toast.LENGTH_SHORT);
                } else {
                    // Toggles output 1: it is switched on when bit 0 is clear. Example: alarmOutputs
                    // 1 gives enable false.
                    boolean enable = (device.alarmOutputs & 1) == 0;
                    deviceController.setAlarm(device, 1, enable);
                }
            }
        });

        alert2Button = parent.findViewById(R.id.alert_2_btn);
        alert2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                if (context == null) {
                    return;
                }

                DeviceInfo device = AppState.getSelectedDevice();
                if (device == null || !device.liveConnected) {
                    Log.v(TAG, "Device not connected");
                    return;
                }

                schedulePlayControlHide();

                // Turning output 2 off is immediate and needs no permission; turning it on needs
                // the "202" entry when canRefresh() is true and then goes through the confirmation
                // in showActionWarning.
                if (alert2Button.isSelected()) {
                    deviceController.setAlarm(device, 2, false);
                } else {
                    boolean refresh = AppState.canRefresh();

                    if (refresh && !device.hasEntry("202")) {
                        DisplayHelper.showToastRes(context,
                                R.string.no_permission_alarm_out_2, Toast.LENGTH_SHORT);
                    } else {
                        showActionWarning(device);
                    }
                }
            }
        });

        accessControlButton = parent.findViewById(R.id.door_btn);
        accessControlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                if (context == null) {
                    return;
                }

                DeviceInfo device = AppState.getSelectedDevice();
                if (device == null || !device.liveConnected) {
                    Log.v(TAG, "Device not connected");
                    return;
                }

                // Opening the door runs ConnectTask, which queries the server before DraManager is
                // told to act. With canRefresh() the device's "100" entry is required, otherwise
                // the account's hasError("100").
                boolean refresh = AppState.canRefresh();

                if (refresh) {
                    if (device.hasEntry("100")) {
                        task = new ConnectTask().execute(device);
                    } else {
                        DisplayHelper.showToastRes(context,
                                R.string.access_control_deny_permission, Toast.LENGTH_SHORT);
                    }
                } else if (AppState.getDeviceStore().hasError("100")) {
                    task = new ConnectTask().execute(device);
                } else {
                    DisplayHelper.showToastRes(context,
                            R.string.access_control_deny_permission, Toast.LENGTH_SHORT);
                }

                schedulePlayControlHide();
            }
        });

        audioButton = parent.findViewById(R.id.talk_btn);
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfo device = AppState.getSelectedDevice();

                if (device == null || !device.liveConnected) {
                    Log.v(TAG, "Device not connected");
                    return;
                }

                setAudioEnabled(!audioEnabled);
                schedulePlayControlHide();
            }
        });

        speakerButton = parent.findViewById(R.id.speaker_btn);
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfo device = AppState.getSelectedDevice();

                if (device == null || !device.liveConnected) {
                    Log.v(TAG, "Device not connected");
                    return;
                }

                // Requests channel audio for the active channel; setAudioChannel then sets the
                // speaker selection from device.audioChannel.
                setAudioChannel(renderView.getActiveIndex());
                schedulePlayControlHide();
            }
        });

        osdButton = parent.findViewById(R.id.osd_toggle_btn);
        osdButton.setSelected(renderView.overlayEnabled);
        osdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OSD toggling needs no device and only changes drawing in renderView.
                setOsdEnabled(!renderView.overlayEnabled);
                schedulePlayControlHide();
            }
        });

        policeCallButton = parent.findViewById(R.id.police_call_btn);
        policeCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both police buttons share contactEmergency, where AppFlags decide the action.
                contactEmergency();
            }
        });

        policeSmsButton = parent.findViewById(R.id.police_sms_btn);
        policeSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactEmergency();
            }
        });

        editButton1 = parent.findViewById(R.id.ptz_zoom_btn);
        editButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle state is read before showEditControls clears the five layer-opening
                // selections; if the button was off it is selected again and its layer shown,
                // otherwise the selections stay cleared and the layer is hidden.
                boolean active = !editButton1.isSelected();

                showEditControls();

                if (active) {
                    editButton1.setSelected(true);
                    setupPtzControls();
                } else {
                    hidePtzPanel();
                }
            }
        });

        editButton2 = parent.findViewById(R.id.ptz_focus_btn);
        editButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the zoom button; its selection makes getPtzCode return 6 and 7.
                boolean active = !editButton2.isSelected();

                showEditControls();

                if (active) {
                    editButton2.setSelected(true);
                    setupPtzControls();
                } else {
                    hidePtzPanel();
                }
            }
        });

        channelButton = parent.findViewById(R.id.ptz_iris_btn);
        channelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the zoom button; its selection makes getPtzCode return 8 and 9.
                boolean active = !channelButton.isSelected();

                showEditControls();

                if (active) {
                    channelButton.setSelected(true);
                    setupPtzControls();
                } else {
                    hidePtzPanel();
                }
            }
        });

        editButton4 = parent.findViewById(R.id.ptz_speed_btn);
        editButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern, but it opens the speed layer and does not change getPtzCode.
                boolean active = !editButton4.isSelected();

                showEditControls();

                if (active) {
                    editButton4.setSelected(true);
                    showSpeedLayer();
                } else {
                    hidePtzPanel();
                }
            }
        });

        editButton5 = parent.findViewById(R.id.ptz_preset_btn);
        editButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern, but it opens the preset layer.
                boolean active = !editButton5.isSelected();

                showEditControls();

                if (active) {
                    editButton5.setSelected(true);
                    showPresetLayer();
                } else {
                    hidePtzPanel();
                }
            }
        });

        editButton6 = parent.findViewById(R.id.ptz_one_push_btn);
        editButton6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfo device = AppState.getSelectedDevice();

                if (device == null || !device.liveConnected) {
                    Log.v(TAG, "Device not connected");
                    return;
                }

                // Unlike the buttons above this does not toggle; every click sends the command
                // immediately.
                deviceController.controlPtz(device, renderView.getActiveIndex(), 33, 1);
            }
        });

        dateButton = parent.findViewById(R.id.ptz_menu_btn);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfo device = AppState.getSelectedDevice();

                if (device == null || !device.liveConnected) {
                    Log.v(TAG, "Device not connected");
                    return;
                }

                deviceController.controlPtz(device, renderView.getActiveIndex(), 29, 0);
            }
        });

        editButton8 = parent.findViewById(R.id.ptz_select_btn);
        editButton8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfo device = AppState.getSelectedDevice();

                if (device == null || !device.liveConnected) {
                    Log.v(TAG, "Device not connected");
                    return;
                }

                deviceController.controlPtz(device, renderView.getActiveIndex(), 31, 0);
            }
        });

        calendarButton = parent.findViewById(R.id.calendar_btn);
        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfo device = AppState.getSelectedDevice();

                if (device == null || !device.liveConnected) {
                    Log.v(TAG, "Device not connected");
                    return;
                }

                // Opens the date picker; startPlaybackView ignores repeated clicks while the
                // picker is open.
                startPlaybackView();
            }
        });

        liveButton = parent.findViewById(R.id.live_btn);
        liveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfo device = AppState.getSelectedDevice();

                if (device == null || !device.liveConnected) {
                    Log.v(TAG, "Device not connected");
                    return;
                }

                if (DebugTools.debugMode) {
                    Log.v(TAG, "Live button activated");
                }

                // With no playback time, the timeline is only moved to 24:00:00 and no stream
                // is restarted.
                if (selectedChannels == null) {
                    timelineView.setTime(24, 0, 0);
                    return;
                }

                // applyPlaybackDate runs only when the play time is on another day. The channels are
                // reset and the high-res channel restarted in both cases.
                if (!isSameDayAsPlayTime()) {
                    applyPlaybackDate();
                }

                renderView.resetChannels();
                int channel = renderView.getHighResChannel();
                startLiveStream(channel);
            }
        });
    }

    private void setControlsEnabled(boolean enabled) {
        // Central enable and selection refresh for the bottom bar, ending with updateButtonStates
        // so the option menu matches. A missing device forces everything off, and device fields
        // are read only after the enabled check, which is then false. In playback
        // (selectedChannels non-null) PTZ, record and talk stay disabled, as do the alert buttons
        // unless AppFlags.strictMode is set.
        DeviceInfo device = AppState.getSelectedDevice();
        if (device == null) {
            enabled = false;
        }

        viewerButton.setEnabled(enabled);
        // Dispatch also needs isLinkTypeTwo() on the device.
        dispatchButton.setEnabled(enabled && device.isLinkTypeTwo());
        ptzButton.setEnabled(enabled && selectedChannels == null);
        captureButton.setEnabled(enabled);
        recordButton.setEnabled(enabled && selectedChannels == null);
        audioButton.setEnabled(enabled && selectedChannels == null);
        speakerButton.setEnabled(enabled);
        osdButton.setEnabled(enabled);
        accessControlButton.setEnabled(enabled);
        policeCallButton.setEnabled(enabled);
        policeSmsButton.setEnabled(enabled);

        if (AppFlags.strictMode) {
            alertButton.setEnabled(enabled && alertAllowed);
            alert2Button.setEnabled(enabled && alert2Allowed);
        } else {
            alertButton.setEnabled(enabled && selectedChannels == null && alertAllowed);
            alert2Button.setEnabled(enabled && selectedChannels == null && alert2Allowed);
        }

        calendarButton.setEnabled(enabled);
        liveButton.setEnabled(enabled);

        // Selections are rebuilt from state: PTZ from ptzEnabled, record from deviceSearchKey,
        // talk from audioEnabled, and the alert buttons from bits 0 and 1 of alarmOutputs, so 2
        // selects only the second.
        ptzButton.setSelected(enabled && ptzEnabled);
        recordButton.setSelected(enabled && deviceSearchKey != null);
        audioButton.setSelected(enabled && audioEnabled);
        // An audioChannel of -1 or lower leaves the speaker button unselected.
        speakerButton.setSelected(enabled && device.audioChannel > -1);
        osdButton.setSelected(enabled && renderView.overlayEnabled);
        alertButton.setSelected(enabled && (device.alarmOutputs & 1) != 0);
        alert2Button.setSelected(enabled && (device.alarmOutputs & 2) != 0);

        updateButtonStates();
    }

    private void bindDisconnectLayer(ViewGroup layout) {
        // The retry button reconnects the selected device directly, without the network check or
        // dvrPosition reset that the playDevice paths use.
        disconnectMessageLayer = layout.findViewById(R.id.disconnect_message_layer);
        Button retryButton = disconnectMessageLayer.findViewById(R.id.reconnect_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserAccount userAccount = AppState.getDeviceStore();
                DeviceInfo deviceInfo = AppState.getSelectedDevice();
                hideControls();
                deviceController.connectDevice(deviceInfo, userAccount, true, true);
            }
        });

        connectionProgressLayer = layout.findViewById(R.id.connection_progress_layer);
    }

    private void updateDateText() {
        // Writes the year on one line and month-day below it, e.g. month 3 and day 7 give "03-07"
        // under the four-digit year; live mode takes the date from the current clock.
        String dateText;
        int[] dateFields;

        if (selectedChannels == null) {
            dateFields = ConvertUtils.toDateFields(System.currentTimeMillis());
            dateText = String.format(Locale.getDefault(), "%04d\n%02d-%02d", dateFields[0], dateFields[1], dateFields[2]);
        } else {
            dateFields = selectedChannels;
            dateText = String.format(Locale.getDefault(), "%04d\n%02d-%02d", dateFields[0], dateFields[1], dateFields[2]);
        }

        calendarButton.setText(dateText);
    }

    private void setupOverlayButton(ViewGroup rootLayout) {
        // Builds the eight layout buttons of the overlay: tags "1" to "6" are column counts, "c"
        // the classic (paged) view and "s" the scroll (grid) view, and
        // ControlListener.onButtonClicked dispatches on these tags. The overlay is anchored to
        // viewerButton, so bindButtons must run first.
        Context context = getContext();
        if (context == null) {
            return;
        }

        overlayListener = new ControlListener();
        overlayButton = rootLayout.findViewById(R.id.overlay_button);

        overlayButton.setAnchor(viewerButton);
        overlayButton.setOnOverlayListener(overlayListener);
        overlayButton.setIndentOffsetDp(10);

        Button upperAnchorButton1 = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        Button upperAnchorButton2 = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        Button upperAnchorButton3 = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        Button upperAnchorButton4 = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        Button upperAnchorButton5 = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        Button upperAnchorButton6 = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        Button upperAnchorButton7 = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        Button upperAnchorButton8 = (Button) View.inflate(context, R.layout.item_overlay_button, null);

        upperAnchorButton1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_1by1_light, 0, 0, 0);
        upperAnchorButton2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_2by2_light, 0, 0, 0);
        upperAnchorButton3.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_3by3_light, 0, 0, 0);
        upperAnchorButton4.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_4by4_light, 0, 0, 0);
        upperAnchorButton5.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_5by5_light, 0, 0, 0);
        upperAnchorButton6.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_6by6_light, 0, 0, 0);
        upperAnchorButton7.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_classic_light, 0, 0, 0);
        upperAnchorButton8.setCompoundDrawablesWithIntrinsicBounds(R.drawable.view_scroll_light, 0, 0, 0);

        upperAnchorButton1.setTag("1");
        upperAnchorButton2.setTag("2");
        upperAnchorButton3.setTag("3");
        upperAnchorButton4.setTag("4");
        upperAnchorButton5.setTag("5");
        upperAnchorButton6.setTag("6");
        upperAnchorButton7.setTag("c");
        upperAnchorButton8.setTag("s");

        upperAnchorButton7.setText(getString(R.string.viewer_classic));
        upperAnchorButton8.setText(getString(R.string.viewer_scroll));

        if (AppFlags.cacheEnabled) {
            // Counts are added from 6 down to 1, matching updateViewerNames, which puts the 6x6
            // label at index 0 and 1x1 at index 5. With AppFlags.cacheEnabled all eight share the
            // upper row; otherwise classic and scroll go to a lower row.
            overlayButton.setUpperButtons(
                    upperAnchorButton6, upperAnchorButton5, upperAnchorButton4,
                    upperAnchorButton3, upperAnchorButton2, upperAnchorButton1,
                    upperAnchorButton7, upperAnchorButton8);
        } else {
            overlayButton.setUpperButtons(
                    upperAnchorButton6, upperAnchorButton5, upperAnchorButton4,
                    upperAnchorButton3, upperAnchorButton2, upperAnchorButton1);

            overlayButton.setLowerButtons(
                    upperAnchorButton7, upperAnchorButton8);
        }
    }

    private void updateButtonStates() {
        // Mirrors each bottom-bar button into optionMenuAdapter. Call it after button states change
        // so both stay in step.
        optionMenuAdapter.setEnabledById(CF_CALENDAR, calendarButton.isEnabled());
        optionMenuAdapter.setEnabledById(CF_C2, dispatchButton.isEnabled());

        // Menu item 14 copies both ptzButton's enabled and selected states.
        optionMenuAdapter.setEnabledById(CF_PLAY, ptzButton.isEnabled());
        optionMenuAdapter.setHighlightedById(CF_PLAY, ptzButton.isSelected());

        optionMenuAdapter.setEnabledById(CF_STOP, captureButton.isEnabled());

        optionMenuAdapter.setEnabledById(CF_RECORD, recordButton.isEnabled());
        optionMenuAdapter.setHighlightedById(CF_RECORD, recordButton.isSelected());

        optionMenuAdapter.setEnabledById(CF_ACCESS, accessControlButton.isEnabled());

        optionMenuAdapter.setEnabledById(CF_ALERT, alertButton.isEnabled());
        optionMenuAdapter.setHighlightedById(CF_ALERT, alertButton.isSelected());

        optionMenuAdapter.setEnabledById(CF_ALERT2, alert2Button.isEnabled());
        optionMenuAdapter.setHighlightedById(CF_ALERT2, alert2Button.isSelected());

        optionMenuAdapter.setEnabledById(CF_AUDIO, audioButton.isEnabled());
        optionMenuAdapter.setHighlightedById(CF_AUDIO, audioEnabled);

        optionMenuAdapter.setEnabledById(CF_SPEAKER, speakerButton.isEnabled());
        optionMenuAdapter.setHighlightedById(CF_SPEAKER, speakerButton.isSelected());

        optionMenuAdapter.setEnabledById(CF_ZOOM_PTZ, osdButton.isEnabled());
        optionMenuAdapter.setHighlightedById(CF_ZOOM_PTZ, osdButton.isSelected());

        // The police item stays usable while either police button is enabled.
        optionMenuAdapter.setEnabledById(CF_PRESET, policeCallButton.isEnabled() || policeSmsButton.isEnabled());

        // The playback-only items follow the calendar button's enabled state.
        boolean enabled = calendarButton.isEnabled();
        /** others */
        optionMenuAdapter.setEnabledById(CF_PLAY_RATE, enabled);
        optionMenuAdapter.setEnabledById(CF_CAPTURE, enabled);
        optionMenuAdapter.setEnabledById(CF_TELEMETRY, enabled);
        optionMenuAdapter.setEnabledById(CF_CHVIEW, enabled);
        optionMenuAdapter.setEnabledById(CF_SDTIMELINE, enabled);
    }

    private void setupPlayRateControls(ViewGroup rootLayout) {
        // The play rate text layer is hidden unless AppFlags.autoLogin is set.
        if (!AppFlags.autoLogin) {
            ViewGroup group = rootLayout.findViewById(R.id.playrate_text_layer);
            group.setVisibility(View.GONE);
        }

        bottomMenuScrollView = rootLayout.findViewById(R.id.scroll_view);

        // View.setOnScrollChangeListener exists from API 23, hence the check for above
        // LOLLIPOP_MR1 (22).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            bottomMenuScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int i, int i1, int i2, int i3) {
                    schedulePlayControlHide();
                }
            });
        }

        overlayLayer = rootLayout.findViewById(R.id.ptz_function_layer);
        speedSeekBar = rootLayout.findViewById(R.id.playrate_slider);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                DeviceInfo deviceInfo = AppState.getSelectedDevice();
                if (deviceInfo != null && deviceInfo.liveConnected) {
                    // The listener also fires for setProgress calls, not only drags, so it acts
                    // only in playback mode (channelIndex 1) with a live connection; each change
                    // then sends getPlaybackRate to DraManager and flashes the rate, e.g. progress
                    // 12 shows "x2.0", while rate 0 flashes a fixed pause marker.
                    if (channelIndex == 1) {
                        double rate = getPlaybackRate();
                        if (rate == 0) {
                            showOverlayText("\u275a\u275a");
                        } else {
                            showOverlayText(String.format(Locale.getDefault(), "x%.1f", rate));
                        }

                        deviceController.setPlayRate(deviceInfo, rate);
                    }
                } else {
                    Log.v("3R_LiveSecure", "Device not connected");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging holds the controls open; the hide is rescheduled when the drag ends.
                handler.removeMessages(MESSAGE_CONTROL_REHIDE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                schedulePlayControlHide();
            }
        });

        toastText = rootLayout.findViewById(R.id.toast_text);
        ptzControlLayer = rootLayout.findViewById(R.id.ptz_control_layer);
    }

    private void updateViewerNames() {
        // Labels the six column buttons for the current multi view: "NxN" names for PagedLayout
        // and plain numbers for GridLayout. In SingleLayout neither branch runs and all six labels
        // are null.
        LayoutModule module = renderView.getRenderModule();
        String[] grpTags = new String[6];

        if (module instanceof PagedLayout) {
            grpTags[5] = getString(R.string.viewer_1x1);
            grpTags[4] = getString(R.string.viewer_2x2);
            grpTags[3] = getString(R.string.viewer_3x3);
            grpTags[2] = getString(R.string.viewer_4x4);
            grpTags[1] = getString(R.string.viewer_5x5);
            grpTags[0] = getString(R.string.viewer_6x6);
        } else if (module instanceof GridLayout) {
            grpTags[5] = getString(R.string.viewer_1);
            grpTags[4] = getString(R.string.viewer_2);
            grpTags[3] = getString(R.string.viewer_3);
            grpTags[2] = getString(R.string.viewer_4);
            grpTags[1] = getString(R.string.viewer_5);
            grpTags[0] = getString(R.string.viewer_6);
        }

        overlayButton.setUpperLabels(grpTags);
        viewerButton.setSelected(classicViewEnabled);
    }

    private void setupRenderView(ViewGroup rootLayout) {
        // Restores the saved layout (columns default 3, spacing from viewerOsdLetterBox, paged or
        // grid from viewerTypeClassic) and connects renderView's callbacks to the stream controls.
        Context context = getContext();
        if (context == null) {
            return;
        }

        SharedPreferences preferences = SettingsPrefs.getPreferences(context);
        int columnCount = preferences.getInt("viewerColumnCount", 3);

        boolean borderEnabled = preferences.getBoolean("viewerOsdLetterBox", false);
        LayoutModule layoutModule;

        classicViewEnabled = preferences.getBoolean("viewerTypeClassic", false);

        if (classicViewEnabled) {
            layoutModule = new PagedLayout();
        } else {
            layoutModule = new GridLayout();
        }
        layoutModule.setColumns(columnCount);
        layoutModule.setSpacingEnabled(borderEnabled);

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        renderView = rootLayout.findViewById(R.id.renderview);
        renderView.setRenderModule(layoutModule);
        renderView.setOnRenderListener(new ActivityCallbacks(activity) {

            @Override
            public void onSeek(int code, int old_index, int new_index) {
                // Channel tap: audio moves to the new index if it is on elsewhere, and unless the
                // lock box is checked, closed controls reopen to freeControlState and open ones
                // restart the hide timer. An index of -1 changes neither.
                DeviceInfo deviceInfo = AppState.getSelectedDevice();
                int msg = deviceInfo != null ? deviceInfo.audioChannel : -1;

                if (new_index > -1 && msg > -1 && msg != new_index) {
                    deviceController.setAudio(deviceInfo, new_index);
                }

                if (new_index != -1 && !lockCheckBox.isChecked()) {
                    if (bottomMenuState == STATE_CLOSED) {
                        setPlayControlState(freeControlState);
                    } else {
                        schedulePlayControlHide();
                    }
                }
            }

            @Override
            public void onTimeChanged(int code, int old_index, int new_index) {
                if (DebugTools.debugMode) {
                    Log.v("3R_LiveSecure", "Double clicked, change view: " + new_index);
                }

                // Logged as a double click: drops any notification channel and toggles that
                // channel between full screen and the multi view through selectChannel.
                selectedChannel = -1;
                selectChannel(new_index);
            }

            @Override
            public void setBusy(boolean busy) {
                // A non-null recording path stops recording on every fling, before any channel or
                // DVR change.
                if (deviceSearchKey != null) {
                    stopRecording();
                }

                if (renderView == null) {
                    Log.e("3R_LiveSecure", "Fling, no renderView: ASSERT!");
                } else if (deviceAdapter == null) {
                    Log.e("3R_LiveSecure", "Fling, no deviceAdapter: ASSERT!");
                } else {
                    // With a channel full screen the fling moves to the next (busy true) or
                    // previous channel, wrapping: with 4 channels, forward from 3 gives 4 and
                    // becomes 0, backward from 0 becomes 3.
                    if (renderView.hasHighResChannel()) {
                        int delta = renderView.highResIndex + (busy ? 1 : -1);
                        int dropCount = renderView.getChannelCount();

                        // Wrap around at both ends of the channel list
                        if (delta < 0) {
                            delta = dropCount - 1;
                        } else if (delta >= dropCount) {
                            delta = 0;
                        }

                        renderView.highResIndex = delta;

                        DeviceInfo deviceInfo = AppState.getSelectedDevice();

                        int code = deviceInfo != null ? deviceInfo.audioChannel : -1;
                        // The active index is read after highResIndex changes, so audio and the
                        // restarted stream use the new channel.
                        int index = renderView.getActiveIndex();
                        if (index > -1 && code > -1 && code != index) {
                            deviceController.setAudio(deviceInfo, index);
                        }

                        renderView.resetChannels();
                        switchRenderMode(index);

                        if (DebugTools.debugMode) {
                            Log.v("3R_LiveSecure", "Fling, change channel");
                        }
                        if (selectedChannels == null) {
                            startLiveStream(index);
                        } else {
                            startPlaybackStream(index);
                        }
                    } else if (dvrFlingEnabled) { /** change DVR */
                        // In the multi view the fling switches devices instead when allowed; the
                        // playback time is cleared so the new device opens live, and dvrPosition
                        // is zeroed before playDevice.
                        int index = findAdjacentDevice(busy);
                        if (index < deviceAdapter.getCount()) {
                            selectedDeviceIndex = index;
                            selectedChannels = null;
                            DeviceInfo deviceInfo = (DeviceInfo) deviceAdapter.getItem(selectedDeviceIndex);

                            if (DebugTools.debugMode) {
                                if (deviceInfo == null) {
                                    Log.w("3R_LiveSecure", "Fling, change DVR: null (" + selectedDeviceIndex + ")");
                                } else {
                                    Log.v("3R_LiveSecure", "Fling, change DVR: " + deviceInfo.deviceName + " (" + selectedDeviceIndex + ")");
                                }
                            }

                            if (deviceInfo != null) {
                                dvrPosition = 0;
                                playDevice(deviceInfo);
                            }
                        }
                    }
                }
            }

            @Override
            public void onChannelSelected(int index) {
                // index is used as a channel mask: recording stops when it shares no bit with
                // activeSubChannel, and since -1 has every bit set any nonzero mask shares one
                // then. The mask becomes activeSubChannel and goes to setDisplayMode.
                if (deviceSearchKey != null && (activeSubChannel & index) == 0) {
                    stopRecording();
                }

                DeviceInfo deviceInfo = AppState.getSelectedDevice();
                int code = deviceInfo != null ? deviceInfo.audioChannel : -1;
                int msg = renderView.getActiveIndex();
                if (msg > -1 && code > -1 && code != msg) {
                    deviceController.setAudio(deviceInfo, msg);
                }

                activeSubChannel = index;
                deviceController.setDisplayMode(deviceInfo, 0, index);
            }

            @Override
            public void onZoomChanged(int what, float value, int channel) {
                if (!AppFlags.cacheEnabled) {
                    // Without AppFlags.cacheEnabled the gesture value sets the speed, rounded up
                    // and capped at 6: 2.3 gives 3 and 7.5 gives 6.
                    ptzSpeed = (int) Math.ceil(value);
                    if (ptzSpeed > 6) {
                        ptzSpeed = 6;
                    }
                }

                DeviceInfo deviceInfo = AppState.getSelectedDevice();
                // Map the gesture direction to a PTZ command code; 100 with speed 0 for anything else
                switch (what) {
                    case 1:
                        deviceController.setPtz(deviceInfo, channel, 2, ptzSpeed);
                        break;

                    case 2:
                        deviceController.setPtz(deviceInfo, channel, 3, ptzSpeed);
                        break;

                    case 4:
                        deviceController.setPtz(deviceInfo, channel, 0, ptzSpeed);
                        break;

                    case 5:
                        deviceController.setPtz(deviceInfo, channel, 10, ptzSpeed);
                        break;

                    case 6:
                        deviceController.setPtz(deviceInfo, channel, 12, ptzSpeed);
                        break;

                    case 8:
                        deviceController.setPtz(deviceInfo, channel, 1, ptzSpeed);
                        break;

                    case 9:
                        deviceController.setPtz(deviceInfo, channel, 11, ptzSpeed);
                        break;

                    case 10:
                        deviceController.setPtz(deviceInfo, channel, 13, ptzSpeed);
                        break;

                    default:
                        deviceController.setPtz(deviceInfo, channel, 100, 0);
                }
            }

            @Override
            public void onModeChanged(int mode) {
                DeviceInfo deviceInfo = AppState.getSelectedDevice();
                // The mode value is passed as the channel argument with code 100 and speed 0.
                deviceController.setPtz(deviceInfo, mode, 100, 0);
            }

            @Override
            public void onReset() {
            }

            @Override
            public void onCursorFields(int[] fields) {
                DeviceInfo deviceInfo = AppState.getSelectedDevice();
                if (deviceInfo == null) {
                    return;
                }

                // Exactly 32 entries are copied, so both fields and sortOrder must hold at
                // least 32. Devices opened from a link are updated in memory but not saved.
                System.arraycopy(fields, 0, deviceInfo.sortOrder, 0, 32);
                if (!deviceInfo.hidden) {
                    Database.saveDevice(deviceInfo);
                }
            }

            @Override
            public void onRangeChanged(int code, int direction) {
                DeviceInfo deviceInfo = AppState.getSelectedDevice();
                // Positive and negative codes send commands 4 and 5; zero sends 100 with speed 0
                if (code > 0) {
                    deviceController.setPtz(deviceInfo, direction, 4, 1);
                } else if (code < 0) {
                    deviceController.setPtz(deviceInfo, direction, 5, 1);
                } else {
                    deviceController.setPtz(deviceInfo, direction, 100, 0);
                }
            }
        });

        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int lastWidth = 0;
            int lastHeight = 0;
            boolean firstLayout = true;

            @Override
            public void onGlobalLayout() {
                // Runs on every layout pass of the root but acts only when bottomPanel's size
                // changed, requesting a render each time.
                if (lastWidth != bottomPanel.getWidth() ||
                        lastHeight != bottomPanel.getHeight()) {
                    lastWidth = bottomPanel.getWidth();
                    lastHeight = bottomPanel.getHeight();

                    renderView.requestRender();

                    Context context = getContext();
                    if (context == null) {
                        return;
                    }

                    // Saved states are applied only on the first size change, when the heights
                    // used for offsets are known.
                    if (firstLayout) {
                        firstLayout = false;

                        SharedPreferences preferences = SettingsPrefs.getPreferences(context);
                        freeControlState = preferences.getInt("playControlStateFree", STATE_OPENED);
                        boolean alwaysVisible = preferences.getBoolean("playControlPin", false);
                        int visiblePlayControl = preferences.getInt("playControlStatePin", -1);

                        // Migrate the older open/closed setting to the pinned state
                        if (visiblePlayControl < 0) {
                            // A missing playControlOpen counts as true and gives STATE_OPENED.
                            visiblePlayControl = preferences.getBoolean("playControlOpen", true) ?
                                    STATE_OPENED : STATE_CLOSED;

                            preferences.edit().putInt("playControlStatePin", visiblePlayControl).apply();
                        }

                        // Without the lock preference the controls keep their initial position.
                        if (alwaysVisible && visiblePlayControl != STATE_CLOSED) {
                            setPlayControlState(visiblePlayControl);
                        }
                    }
                }
            }
        });

        // The joystick module is created here, after renderView is bound, and handed to it for PTZ
        // mode.
        PtzJoystick ptzJoystick = new PtzJoystick();
        ptzJoystick.init(context);
        renderView.setPtzModule(ptzJoystick);
    }

    private void showSensorInfo(int deviceIndex, String urlParams) {
        // Formats the sensor string for one channel, read as slash-separated fields: 0 to 2 are
        // temperature, humidity and smoke values, 3 to 5 their warning flags ("1" wraps the value
        // in "!"), and 6 a dust level "0" to "3". Example "23/40/5/0/1/0/2" gives 23°C, !40%!,
        // 5μg/m³ and the dust_bad text. Fewer than 7 fields leaves the picture text unchanged; an
        // unknown dust level leaves only the dust label.
        String[] params = urlParams.split("/");

        if (params.length < 7) {
            return;
        }

        StringBuilder sb = new StringBuilder();

        // 발신온도
        sb.append(getString(R.string.temperature));
        if (params[3].equals("1")) {
            // 온도 경고
            sb.append("!").append(params[0]).append("°C!\n");
        } else {
            sb.append(params[0]).append("°C\n");
        }

        // 발신습도
        sb.append(getString(R.string.humidity));
        if (params[4].equals("1")) {
            // 습도 경고
            sb.append("!").append(params[1]).append("%!\n");
        } else {
            sb.append(params[1]).append("%\n");
        }

        // 발신연기
        sb.append(getString(R.string.smoke));
        if (params[5].equals("1")) {
            // 연기 경고
            sb.append("!").append(params[2]).append("μg/m³!\n");
        } else {
            sb.append(params[2]).append("μg/m³\n");
        }

        // 발신미세먼지
        sb.append(getString(R.string.dust));
        switch (params[6]) {
            case "0":
                sb.append(getString(R.string.dust_good));
                break;
            case "1":
                sb.append(getString(R.string.dust_normal));
                break;
            case "2":
                sb.append(getString(R.string.dust_bad));
                break;
            case "3":
                sb.append(getString(R.string.dust_worst));
                break;
        }

        renderView.setPictureText(deviceIndex, sb.toString());
    }

    private void setupMenuViews(ViewGroup layer) {
        // Binds the lock box, the device name text, bottomPanel and the show button. The lock
        // box's state is saved under playControlPin and the hide timer is restarted, which posts
        // nothing while checked.
        Context context = getContext();
        if (context == null) {
            return;
        }

        SharedPreferences pref = SettingsPrefs.getPreferences(context);

        boolean playControlPin = pref.getBoolean("playControlPin", false);
        lockCheckBox = layer.findViewById(R.id.menu_lock_checkbox);
        lockCheckBox.setChecked(playControlPin);
        lockCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Context context = getContext();
                if (context == null) {
                    return;
                }

                SharedPreferences pref = SettingsPrefs.getPreferences(context);
                pref.edit().putBoolean("playControlPin", isChecked).apply();

                schedulePlayControlHide();
            }
        });

        deviceNameText = layer.findViewById(R.id.select_security_area_text);
        bottomPanel = layer.findViewById(R.id.button_layer);
        bottomPanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int lastHeight = 0;

            @Override
            public void onGlobalLayout() {
                // Acts only when the panel grows past its largest height so far, reapplying the
                // current state without animation so offsets use the new height.
                if (lastHeight < bottomPanel.getHeight()) {
                    lastHeight = bottomPanel.getHeight();

                    if (controlsLocked) {
                        setMenuStateAnimated(false);
                    } else {
                        updateMenuLayout();
                    }
                }
            }
        });

        bottomMenuHandleLayer = layer.findViewById(R.id.bottom_menu_handle_layer);

        bottomMenuShowButton = layer.findViewById(R.id.bottom_menu_show_button);
        bottomMenuShowButton.setSelected(bottomMenuState != 0);
        bottomMenuShowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = getContext();
                if (context == null) {
                    return;
                }

                int state = 0;
                SharedPreferences pref = SettingsPrefs.getPreferences(context);
                // Closed (0) opens fully (2), fully open drops to 1, and 1 has no case so it falls
                // to 0. The opening states are saved as playControlStateFree for later channel
                // taps.
                switch (bottomMenuState) {
                    case 0:
                        freeControlState = 2;
                        pref.edit().putInt("playControlStateFree", freeControlState).apply();

                        state = 2;
                        break;
                    case 2:
                        freeControlState = 1;
                        pref.edit().putInt("playControlStateFree", freeControlState).apply();

                        state = 1;
                        break;
                }

                setPlayControlState(state);
            }
        });
    }

    private void setupTimelineView(final ViewGroup layer) {
        // Timeline callbacks: scrubbing only previews the time, choosing a time seeks, and
        // touching the timeline holds the controls open.
        timelineView = layer.findViewById(R.id.timeline_view);
        timelineView.setOnTimelineListener(new TimelineView.TimelineListener() {
            @Override
            public void onScrubbed(int seconds) {
                DeviceInfo deviceInfo = AppState.getSelectedDevice();
                if (deviceInfo == null || !deviceInfo.liveConnected) {
                    Log.v("3R_LiveSecure", "Device not connected");
                    return;
                }

                // Example: 3725 s gives hour 1 with 125 s left, minute 2 and second 5, shown as
                // "01:02:05".
                int hour = seconds / 3600;
                seconds -= hour * 3600;

                int min = seconds / 60;
                seconds -= min * 60;

                showOverlayText(String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, min, seconds));
            }

            @Override
            public void onTimeSelected(int seconds) {
                DeviceInfo deviceInfo = AppState.getSelectedDevice();
                if (deviceInfo == null || !deviceInfo.liveConnected) {
                    Log.v("3R_LiveSecure", "Device not connected");
                    return;
                }

                if (DebugTools.debugMode) {
                    Log.v("3R_LiveSecure", "play stream " + seconds + " position");
                }

                renderView.resetChannels();
                seekPlayback(seconds);
            }

            @Override
            public void onInteractionChanged(boolean isInteractive) {
                if (isInteractive) {
                    handler.removeMessages(HANDLER_HIDE_PLAY_CONTROLS);
                } else {
                    schedulePlayControlHide();
                }
            }
        });
    }

    private boolean isSameDayAsPlayTime() {
        // Live counts as today; otherwise year, month and day of the playback position are
        // compared with the current date.
        if (selectedChannels == null) {
            // 라이브 화면입니다.
            return true;
        }

        // 재생 시간이 오늘인가?
        final int[] todayFields = ConvertUtils.toDateFields(System.currentTimeMillis());
        return todayFields[0] == selectedChannels[0] &&
                todayFields[1] == selectedChannels[1] &&
                todayFields[2] == selectedChannels[2];
    }

    private void seekPlayback(int time) {
        // Seeks to a time given in seconds since midnight. In live mode it first creates today's
        // date fields and starts playback of the shown channel at that time; in playback it only
        // seeks and moves the timeline. Example 45296 gives 12:34:56. A paused slider is set back
        // to the 1.0 position.
        boolean live = false;
        if (selectedChannels == null) {
            // Create play time
            selectedChannels = ConvertUtils.toDateFields(System.currentTimeMillis());
            live = true;
        }

        selectedChannels[3] = time / 3600;
        time -= selectedChannels[3] * 3600;

        selectedChannels[4] = time / 60;
        time -= selectedChannels[4] * 60;

        selectedChannels[5] = time;
        showOverlayText(String.format(Locale.getDefault(), "%02d:%02d:%02d",
                selectedChannels[3], selectedChannels[4], selectedChannels[5]));

        if (live) {
            // Channel audio is turned off when leaving live for playback.
            setAudioChannel(-1);
            startPlaybackStream(renderView.getHighResChannel());
        } else {
            DeviceInfo deviceInfo = AppState.getSelectedDevice();
            deviceController.seekPlay(deviceInfo, selectedChannels);
            timelineView.setTime(selectedChannels[3], selectedChannels[4], selectedChannels[5]);
        }

        if (speedSeekBar.getProgress() == 8) {
            speedSeekBar.setProgress(11);
        }
    }

    private void openAppSettings() {
        // Opens this app's detail page in system settings; reached through handler message 30221
        // after the user chose to_setting.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }

    private void tintNumberPicker(NumberPicker picker, int color) {
        // Colours a NumberPicker's text: for each EditText child the private field
        // mSelectorWheelPaint is read by reflection and recoloured, then the child's text colour
        // is set. A missing field or access failure is caught and printed before the text colour
        // step for that child.
        final int count = picker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = picker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    Field selectorWheelPaintField = picker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);

                    Paint paint = (Paint) selectorWheelPaintField.get(picker);
                    if (paint != null) {
                        paint.setColor(color);
                    }

                    ((EditText) child).setTextColor(color);
                    picker.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private DeviceInfo loadFromArguments() {
        // Reads a Notice from the fragment arguments. For a found device it stores the notice
        // channel in selectedChannel and the playback time, or live when the notice has no time,
        // updates the date text and returns the device; the grid layout is forced first in both
        // outcomes. A readable notice for an unknown device shows the not-found dialog and returns
        // null.
        Bundle args = getArguments();
        if (args == null) {
            return null;
        }

        Notice notice = new Notice();
        if (notice.readFromBundle(args)) {
            int deviceIndex = findDeviceIndex(notice.deviceIdx);

            DeviceInfo deviceInfo = getDeviceAt(deviceIndex);
            overlayListener.switchToDefault();

            if (deviceInfo != null) {
                selectedChannel = AppState.parseChannelNumber(notice.param);
                if (notice.time != null) {
                    // 47650 is passed through unchanged to ConvertUtils.parseDateTime.
                    selectedChannels = ConvertUtils.toDateFields(ConvertUtils.parseDateTime(notice.time, 47650));
                } else {
                    selectedChannels = null;
                }

                updateDateText();

                if (selectedDeviceIndex != deviceIndex) {
                    selectedDeviceIndex = deviceIndex;
                }

                return deviceInfo;
            }

            Log.e("3R_LiveSecure", "Device not found");
            showDeviceNotFoundDialog();
        }

        return null;
    }

    private DeviceInfo loadFromUri() {
        // Builds a temporary device from a launch URI with query parameters id, pw, ip and port,
        // plus optional name, date and time. id, ip and a port of 0 or more are required; a
        // missing pw becomes empty. The URI is cleared in AppState before the checks, so it is
        // used once even when rejected. With no URI the first marked device is returned when
        // device flinging is off, otherwise null.
        DeviceInfo deviceInfo = null;
        if (!dvrFlingEnabled) {
            deviceInfo = AppState.findFirstMarked();
        }

        Uri uri = AppState.getUri();
        if (uri == null) {
            return deviceInfo;
        }

        AppState.setUri(null);

        String id = uri.getQueryParameter("id"); // Device ID
        String password = uri.getQueryParameter("pw"); // Device password
        String ip = uri.getQueryParameter("ip"); // Device IP address
        int port = ConvertUtils.parseIntOr(uri.getQueryParameter("port"), -1); // Device connection port

        if (id == null || id.isEmpty()) {
            Log.e("3R_LiveSecure", "No ID");
            return null;
        }
        if (ip == null || ip.isEmpty()) {
            Log.e("3R_LiveSecure", "No IP or address");
            return null;
        }
        if (port < 0) {
            Log.e("3R_LiveSecure", "No port");
            return null;
        }

        if (password == null) {
            password = "";
        }

        deviceInfo = new DeviceInfo();
        // hidden keeps the device out of storage: onCursorFields, reconnectDevice and onCancelled
        // skip saving hidden devices.
        deviceInfo.hidden = true;
        // The key joins id, password and "external" with newlines, so the same id and password
        // give the same key.
        deviceInfo.serverIndex = id + "\n" + password + "\nexternal";
        deviceInfo.useEmbeddedLogin = true;
        deviceInfo.embeddedLogin = id + "\n" + password;
        deviceInfo.publicIp = ip;
        deviceInfo.publicPort = port;
        deviceInfo.deviceName = getString(R.string.external_device_prefix);
        // The "200" entry lets playDevice connect it when canRefresh() is true.
        deviceInfo.addChannelEntry("200");

        String name = uri.getQueryParameter("name"); // Device name
        String date = uri.getQueryParameter("date"); // Play date
        String time = uri.getQueryParameter("time"); // Play time

        // Both date and time are needed for playback; otherwise the device opens live.
        if (date == null || date.isEmpty() || time == null || time.isEmpty()) {
            selectedChannels = null;
        } else {
            int[] dateArray = ConvertUtils.toDateFields(ConvertUtils.parseDateTime(date + " " + time,
                    47650));
            selectedChannels = new int[]{
                    dateArray[0], dateArray[1], dateArray[2],
                    dateArray[3], dateArray[4], dateArray[5]
            };
        }

        updateDateText();

        if (name != null && !name.isEmpty()) {
            deviceInfo.deviceName += name;
        } else {
            deviceInfo.deviceName += ip + ":" + port;
        }

        List<DeviceInfo> devices = AppState.getDevices();
        // The index is the size of AppState's list before the new device is added.
        selectedDeviceIndex = devices != null ? devices.size() : 0;

        deviceAdapter.addItem(deviceInfo);
        AppState.removeHidden();
        AppState.upsertDevice(deviceInfo);
        return deviceInfo;
    }

    private void updateMenuLayout() {
        // Instant form of setPlayControlState for relayouts: running animations are cancelled and
        // translations set directly, without saving the state. Any value other than 1 or 2 is
        // handled as closed.
        selectAreaLayer.animate().cancel();
        bottomPanel.animate().cancel();

        switch (bottomMenuState) {
            default:
                selectAreaLayer.setTranslationY(-selectAreaLayer.getHeight());
                bottomPanel.setTranslationY(bottomPanel.getHeight() - bottomMenuHandleLayer.getHeight());
                timelineView.pauseDrawing();
                break;
            case 1:
                int distance = bottomPanel.getHeight() - bottomMenuHandleLayer.getHeight() - bottomMenuScrollView.getHeight();
                if (overlayLayer.getVisibility() == View.VISIBLE) {
                    distance -= overlayLayer.getHeight();
                }

                selectAreaLayer.setTranslationY(0);
                bottomPanel.setTranslationY(distance);
                timelineView.pauseDrawing();
                break;
            case 2:
                selectAreaLayer.setTranslationY(0);
                bottomPanel.setTranslationY(0);
                timelineView.redraw();
                break;
        }
    }

    private void openDispatchPopup() {
        // Starts DispatchPopup with the dark theme and the device's serverIndex under
        // "deviceIndex".
        final DeviceInfo deviceInfo = AppState.getSelectedDevice();
        if (deviceInfo == null) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, DispatchPopup.class);
        intent.putExtra("darkTheme", true);
        intent.putExtra("deviceIndex", deviceInfo.serverIndex);
        startActivity(intent);
    }

    private void schedulePlayControlHide() {
        // Restarts the 3 s auto-hide; with the lock box checked it only cancels, so locked
        // controls stay open.
        handler.removeMessages(HANDLER_HIDE_PLAY_CONTROLS);
        if (!lockCheckBox.isChecked()) {
            handler.sendEmptyMessageDelayed(HANDLER_HIDE_PLAY_CONTROLS, 3000L);
        }
    }

    private void resetPlayControls() {
        // Used after a full disconnect: PTZ and talk go off and both alarm buttons and their menu
        // entries are unselected.
        setPtzEnabled(false);
        setAudioEnabled(false);
        alertButton.setSelected(false);
        alert2Button.setSelected(false);

        optionMenuAdapter.setHighlightedById(CF_ALERT, false);
        optionMenuAdapter.setHighlightedById(CF_ALERT2, false);
    }

    private void reconnectDevice() {
        // Reached from menu item 17 (reset_sort): resets the channel sort order on the device and
        // in renderView, and saves the device unless it is hidden.
        DeviceInfo deviceInfo = AppState.getSelectedDevice();
        if (deviceInfo == null) {
            return;
        }

        deviceInfo.resetSort();
        renderView.resetSortOrder();
        if (!deviceInfo.hidden) {
            Database.saveDevice(deviceInfo);
        }
    }

    private void scheduleStatusRefresh() {
        // Sensor poll: in live mode with AppFlags.locationEnabled, message 35328 fires after 1 s
        // and the handler asks the device for sensor values; onStopped shows them and calls this
        // again, so polling goes on while those callbacks arrive. In other modes this only
        // cancels.
        handler.removeMessages(35328);
        if (AppFlags.locationEnabled && channelIndex == 0) {
            handler.sendEmptyMessageDelayed(35328, 1000L);
        }
    }

    private void showNormalControls() {
        // Restores the normal bottom bar: device buttons follow the device type and AppFlags, and
        // the PTZ edit buttons and overlay are removed. Leaving edit mode (controlsLocked)
        // reapplies bottomMenuState so the panel returns to its saved position.
        DeviceInfo deviceInfo = AppState.getSelectedDevice();

        viewerButton.setVisibility(View.VISIBLE);
        dispatchButton.setVisibility(deviceInfo != null && deviceInfo.isLinkTypeTwo() ? View.VISIBLE : View.GONE);
        ptzButton.setVisibility(View.VISIBLE);
        captureButton.setVisibility(View.VISIBLE);
        recordButton.setVisibility(View.VISIBLE);

        // An access-type-one device shows the door button in place of alert 1.
        boolean ptzAvailable = deviceInfo != null && deviceInfo.isAccessTypeOne();

        alertButton.setVisibility(ptzAvailable ? View.GONE : View.VISIBLE);
        alert2Button.setVisibility(AppFlags.demoMode ? View.VISIBLE : View.GONE);
        updatePermissions();
        accessControlButton.setVisibility(ptzAvailable ? View.VISIBLE : View.GONE);
        audioButton.setVisibility(AppFlags.darkTheme ? View.VISIBLE : View.GONE);
        speakerButton.setVisibility(AppFlags.animations ? View.VISIBLE : View.GONE);
        osdButton.setVisibility(View.VISIBLE);
        policeCallButton.setVisibility(AppFlags.showThumbnails ? View.VISIBLE : View.GONE);
        policeSmsButton.setVisibility(AppFlags.wifiOnly ? View.VISIBLE : View.GONE);

        editButton1.setVisibility(View.GONE);
        editButton2.setVisibility(View.GONE);
        channelButton.setVisibility(View.GONE);
        editButton4.setVisibility(View.GONE);
        editButton5.setVisibility(View.GONE);
        editButton6.setVisibility(View.GONE);
        dateButton.setVisibility(View.GONE);
        editButton8.setVisibility(View.GONE);

        overlayLayer.removeAllViews();
        overlayLayer.setVisibility(View.GONE);

        if (controlsLocked) {
            controlsLocked = false;
            setPlayControlState(bottomMenuState);
        }
    }

    private void showEditControls() {
        // PTZ edit mode exists only with AppFlags.cacheEnabled; it replaces the bar with the eight
        // PTZ buttons, keeps ptzButton for leaving the mode, and clears the selection of the five
        // buttons that open layers.
        if (!AppFlags.cacheEnabled) {
            return;
        }
        controlsLocked = true;

        viewerButton.setVisibility(View.GONE);
        dispatchButton.setVisibility(View.GONE);
        ptzButton.setVisibility(View.VISIBLE);
        captureButton.setVisibility(View.GONE);
        recordButton.setVisibility(View.GONE);
        alertButton.setVisibility(View.GONE);
        alert2Button.setVisibility(View.GONE);
        accessControlButton.setVisibility(View.GONE);
        audioButton.setVisibility(View.GONE);
        speakerButton.setVisibility(View.GONE);
        osdButton.setVisibility(View.GONE);
        policeCallButton.setVisibility(View.GONE);
        policeSmsButton.setVisibility(View.GONE);

        editButton1.setVisibility(View.VISIBLE);
        editButton2.setVisibility(View.VISIBLE);
        channelButton.setVisibility(View.VISIBLE);
        editButton4.setVisibility(View.VISIBLE);
        editButton5.setVisibility(View.VISIBLE);
        editButton6.setVisibility(View.VISIBLE);
        dateButton.setVisibility(View.VISIBLE);
        editButton8.setVisibility(View.VISIBLE);

        editButton1.setSelected(false);
        editButton2.setSelected(false);
        channelButton.setSelected(false);
        editButton4.setSelected(false);
        editButton5.setSelected(false);
    }

    private void setDefaultChannelNames(final int channels) {
        // Names channels by 1-based index: channel 0 becomes "CH 1".
        for (int i = 0; i < channels; i++) {
            String name = "CH " + (i + 1);
            renderView.setOsdText(i, name);
        }
    }

    private void loadChannelNames(final int channels) {
        // Camera names come from DraManager, with the same "CH n" fallback for null or empty
        // names.
        DeviceInfo deviceInfo = AppState.getSelectedDevice();
        for (int i = 0; i < channels; i++) {
            String name = deviceController.getCamName(deviceInfo, i);
            if (name == null || name.isEmpty()) {
                name = "CH " + (i + 1);
            }
            renderView.setOsdText(i, name);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the SAF pick request matters here; other request codes are passed to the superclass
        // only.
        super.onActivityResult(requestCode, resultCode, data);
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Result of the storage location pick. On success, continue the same pending action as
        // after a storage permission grant, chosen by recordingRequested.
        if (requestCode == 54959) {
            if (captureStore.handlePickResult(context, requestCode, resultCode, data)) {
                if (this.recordingRequested) {
                    this.prepareRecording();
                } else {
                    this.captureFrame();
                }
            } else {
                DisplayHelper.showToastRes(context, kr.co.hcncctv.surveillance.R.string.permission_denied, Toast.LENGTH_SHORT);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles request code 43520 from the system prompt. Each permission's "requested" flag is
        // written true after any answer, and its value before the write decides whether a denial
        // opens the settings dialog, so only the first denial does. A grant resumes the pending
        // action.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Context context = this.getContext();
        if (context == null) {
            return;
        }

        if (requestCode == 43520) {
            int count = Math.min(permissions.length, grantResults.length);

            for (int index = 0; index < count; ++index) {
                int grantResult = grantResults[index];
                SharedPreferences sharedPreferences = SettingsPrefs.getPreferences(context);
                String permission = permissions[index];
                StringBuilder builder = new StringBuilder();
                builder.append(permission);
                builder.append(" permission ");
                String sdcardString = "granted";
                builder.append(grantResult == PackageManager.PERMISSION_GRANTED ? sdcardString : "denied");
                Log.i("3R_LiveSecure", builder.toString());
                byte permissionsType = -1;
                // Only the exact strings for WRITE_EXTERNAL_STORAGE and RECORD_AUDIO map to a
                // type: the hash is checked first and then the string, and anything else stays -1
                // and is skipped.
                int hashCode = permission.hashCode();
                switch (hashCode) {
                    case 1365911975:
                        if (permission.equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
                            permissionsType = 0;
                        }
                        break;
                    case 1831139720:
                        if (permission.equals("android.permission.RECORD_AUDIO")) {
                            permissionsType = 1;
                        }
                        break;
                }

                switch (permissionsType) {
                    case 0:
                        boolean isRequestedPermissions = sharedPreferences.getBoolean("storagePremissionRequested", false);
                        sharedPreferences.edit().putBoolean("storagePremissionRequested", true).apply();
                        // 0 is PackageManager.PERMISSION_GRANTED. On grant, resume the action that
                        // needed storage: recording when recordingRequested is set, otherwise a single frame
                        // capture.
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            if (recordingRequested) {
                                prepareRecording();
                            } else {
                                captureFrame();
                            }
                        } else if (!isRequestedPermissions) {
                            Log.w("3R_LiveSecure", "Write external storage permission denied");
                            int messageCode = 0;
                            int messageId = 0;
                            if (recordingRequested) {
                                messageId = kr.co.hcncctv.surveillance.R.string.permission_desc_record;
                                messageCode = 30211;
                            } else {
                                messageId = kr.co.hcncctv.surveillance.R.string.permission_desc_storage;
                                messageCode = 30210;
                            }

                            showPermissionDialog(true, messageCode, messageId);
                        }
                        break;
                    case 1:
                        boolean audioRequestedPermission = sharedPreferences.getBoolean("audioPremissionRequested", false);
                        sharedPreferences.edit().putBoolean("audioPremissionRequested", true).apply();
                        // A grant runs setAudioEnabled(true) again, which now passes the check and
                        // starts talk.
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            setAudioEnabled(true);
                        } else if (!audioRequestedPermission) {
                            Log.w("3R_LiveSecure", "Record audio permission denied");
                            showPermissionDialog(true, 30209, kr.co.hcncctv.surveillance.R.string.permission_desc_audio);
                        }
                }
            }
        }
    }

    private void buildMenu(int mode) {
        // Rebuilds the option menu from scratch for mode 0 (live) or 1 (playback) and stores the
        // mode in channelIndex, which other code reads as the current mode. Item ids are the CF_
        // values the click handler switches on. The live list has PTZ and record, plus talk with
        // AppFlags.darkTheme; the playback list has the rate items and shows alerts only with
        // AppFlags.strictMode. reset_sort is appended last in every case.
        this.optionMenuAdapter.clear();
        this.channelIndex = mode;
        DeviceInfo deviceInfo = AppState.getSelectedDevice();
        boolean showPoliceDispatch = false;
        // The police item appears when either the call or the SMS flag is on, matching
        // contactEmergency.
        if (AppFlags.showThumbnails || AppFlags.wifiOnly) {
            showPoliceDispatch = true;
        }

        boolean showDemoOptions = AppFlags.demoMode;
        boolean showGlowEffect = AppFlags.strictMode;
        boolean showHapticFeedback = AppFlags.animations;
        boolean showAccessibilityFocus = AppFlags.darkTheme;

        // With no selected device, or liveConnected false, only the reset item is added. The click
        // handler needs liveConnected true before it acts on any item.
        if (deviceInfo == null || !deviceInfo.liveConnected) {
            Log.v("3R_LiveSecure", "Device not connected");
        } else if (this.channelIndex == 0) {
            this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.calendar, 1);
            if (deviceInfo.isLinkTypeTwo()) {
                this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.request_dispatch, 2);
            }

            this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.ptz_control, 14);
            this.optionMenuAdapter.setHighlightedById(14L, this.ptzEnabled);
            this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.capture_screen, 3);
            this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.record, 4);
            this.optionMenuAdapter.setHighlightedById(CF_RECORD, this.deviceSearchKey != null);
            if (deviceInfo.isAccessTypeOne()) {
                this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.access_control_open, 15);
            } else {
                this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.play_alert, 5);
                // Bit 0 of alarmOutputs marks the first alert as active and bit 1 marks the second.
                // The menu mirrors each alert button's enabled state.
                this.optionMenuAdapter.setHighlightedById(CF_ALERT, (deviceInfo.alarmOutputs & 1) != 0);
                this.optionMenuAdapter.setEnabledById(CF_ALERT, this.alertButton.isEnabled());
            }

            if (showDemoOptions) {
                this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.play_alert2, 6);
                this.optionMenuAdapter.setHighlightedById(CF_ALERT2, (deviceInfo.alarmOutputs & 2) != 0);
                this.optionMenuAdapter.setEnabledById(CF_ALERT2, this.alert2Button.isEnabled());
            }

            if (showAccessibilityFocus) {
                this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.talk, 7);
                this.optionMenuAdapter.setHighlightedById(CF_AUDIO, this.audioEnabled);
            }

            if (showHapticFeedback) {
                this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.speaker, 9);
                // Speaker shows as active for any audioChannel of 0 or more.
                this.optionMenuAdapter.setHighlightedById(CF_SPEAKER, deviceInfo.audioChannel > -1);
            }

            this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.osd, 10);
            this.optionMenuAdapter.setHighlightedById(10L, this.renderView.overlayEnabled);
            if (showPoliceDispatch) {
                this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.request_dispatch_police, 16);
            }
        } else if (this.channelIndex == 1) {
            this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.calendar, 1);
            if (deviceInfo.isLinkTypeTwo()) {
                this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.request_dispatch, 2);
            }

            this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.capture_screen, 3);
            if (showGlowEffect) {
                this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.play_alert, 5);
                this.optionMenuAdapter.setHighlightedById(CF_ALERT, (deviceInfo.alarmOutputs & 1) != 0);
                if (showDemoOptions) {
                    this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.play_alert2, 6);
                    this.optionMenuAdapter.setHighlightedById(CF_ALERT2, (deviceInfo.alarmOutputs & 2) != 0);
                }
            }

            if (deviceInfo.isAccessTypeOne()) {
                this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.access_control_open, 15);
            }

            if (showHapticFeedback) {
                this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.speaker, 9);
                this.optionMenuAdapter.setHighlightedById(CF_SPEAKER, deviceInfo.audioChannel > -1);
            }

            this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.osd, 10);
            this.optionMenuAdapter.setHighlightedById(10L, this.renderView.overlayEnabled);
            if (showPoliceDispatch) {
                this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.request_dispatch_police, 16);
            }

            this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.playback_play, 8);
            this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.playback_pause, 11);
            this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.playback_ff, 13);
            this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.playback_rew, 12);
        }

        this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.reset_sort, 17);
        this.optionMenuAdapter.notifyDataSetChanged();
    }

    private void setOsdEnabled(boolean flag) {
        // Sets renderView's overlay flag, requests a render and copies the value to the button and
        // menu item 10.
        this.renderView.overlayEnabled = flag;
        this.renderView.requestRender();
        this.osdButton.setSelected(flag);
        this.optionMenuAdapter.setHighlightedById(10L, flag);
    }

    /**
     * 회전 설정
     */
    private void setPtzEnabled(boolean flag) {
        // Turns PTZ mode on or off for the active channel. Turning it on in live mode first puts
        // the active channel full screen if needed, then shows the hint layer that fades over 2 s.
        // The bar then switches: edit mode with AppFlags.cacheEnabled, otherwise the normal bar in
        // the saved panel state.
        this.ptzEnabled = flag;
        // PTZ is switched off when it is being disabled, and also whenever a playback time is
        // set. ptzEnabled still keeps the requested value.
        if (this.selectedChannels != null || !flag) {
            DeviceInfo deviceInfo = AppState.getSelectedDevice();
            this.deviceController.setPtz(deviceInfo, this.renderView.getActiveIndex(), 100, 0);
            this.renderView.setPTZmode(false);
            this.ptzControlLayer.setVisibility(View.GONE);
        } else {
            // PTZ acts on one channel, so from the multi view the active channel is opened full
            // screen first.
            if (!this.renderView.hasHighResChannel()) {
                this.selectChannel(this.renderView.getActiveIndex());
            }

            this.renderView.setPTZmode(true);
            this.renderView.resetModule();
            this.ptzControlLayer.setAlpha(1.0F);
            this.ptzControlLayer.setVisibility(View.VISIBLE);
            this.ptzControlLayer.animate().setDuration(2000L).setInterpolator(new AccelerateInterpolator()).alpha(0.0F).start();
        }

        this.ptzButton.setSelected(this.ptzEnabled);
        this.optionMenuAdapter.setHighlightedById(14L, this.ptzEnabled);
        if (flag && AppFlags.cacheEnabled) {
            this.showEditControls();
            this.setMenuStateAnimated(true);
        } else {
            this.showNormalControls();
            this.setPlayControlState(this.bottomMenuState);
        }
    }

    @Override
    protected int getLayoutId() {
        return kr.co.hcncctv.surveillance.R.layout.fragment_security;
    }

    @Override
    public boolean shouldInterceptBack() {
        return true;
    }

    @Override
    protected void clearHandler() {
        // Installs the fragment's handler; every message is dropped once destroyed is set or the
        // activity is gone, and the return value is destroyed, false at this point. Codes: 22784
        // and 22785 show and hide progress, 30209 to 30211 ask the system for permissions, 30221
        // opens settings, 35328 polls sensors, HANDLER_HIDE_PLAY_CONTROLS closes the panel, 58370
        // fades the overlay text, 58371 reloads search data, 58375 retries a connect, 58380 starts
        // a fresh connect and 58381 disconnects.
        this.handler = new Handler(new android.os.Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (destroyed) {
                    return true;
                } else {
                    FragmentActivity owner = getActivity();
                    if (owner == null) {
                        return true;
                    } else {
                        DeviceInfo deviceInfo;
                        switch (message.what) {
                            case 22784:
                                int progress = message.arg1;
                                ActivityUtils.showProgress(getMainActivity(), progress);
                                break;
                            case 22785:
                                ActivityUtils.hideProgress(getMainActivity());
                                break;
                            case 30209:
                                SystemHelper.requestPermissions(owner, Manifest.permission.RECORD_AUDIO);
                                break;
                            case 30210:
                            case 30211:
                                SystemHelper.requestPermissions(owner, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                break;
                            case 30221:
                                openAppSettings();
                                break;
                            // Only acted on in live mode (channelIndex 0), and only for a selected
                            // device with liveConnected set.
                            case 35328:
                                if (channelIndex != 0) {
                                    break;
                                }

                                deviceInfo = AppState.getSelectedDevice();
                                if (deviceInfo != null && deviceInfo.liveConnected) {
                                    Dra2JniLib.draLiveRequestSenCam(deviceInfo.liveHandle);
                                }
                                break;
                            case HANDLER_HIDE_PLAY_CONTROLS:
                                if (!lockCheckBox.isChecked() && !controlsLocked) {
                                    setPlayControlState(0);
                                }
                                break;
                            case 58370:
                                showOverlayText(null);
                                break;
                            case 58371:
                                deviceInfo = AppState.getSelectedDevice();
                                deviceController.loadSearchData(deviceInfo);
                                break;
                            case 58375:
                                // A retry spends one unit of dvrPosition before reconnecting;
                                // failure callbacks post 58375 only while it stays above 0.
                                --dvrPosition;
                                deviceInfo = (DeviceInfo) message.obj;
                                if (deviceInfo != null) {
                                    playDevice(deviceInfo);
                                }
                                break;
                            case 58380:
                                deviceInfo = (DeviceInfo) message.obj;
                                if (deviceInfo != null) {
                                    // A fresh connect sets dvrPosition to 0, so until onIdle sets
                                    // it to 5 a failure is not retried.
                                    dvrPosition = 0;
                                    playDevice(deviceInfo);
                                }
                                break;
                            case 58381:
                                deviceInfo = (DeviceInfo) message.obj;
                                // Skipped only when both the live and the playback disconnects are
                                // already requested for this device.
                                if (deviceInfo != null && (!deviceInfo.liveDisconnectRequested || !deviceInfo.playbackDisconnectRequested)) {
                                    dvrPosition = 0;
                                    deviceController.disconnectDevice(deviceInfo);
                                }
                        }

                        return destroyed;
                    }
                }
            }
        });
    }

    @Override
    public boolean canGoBack() {
        return true;
    }

    @Override
    public void closeOverlays() {
        // Back handling closes one thing per call, in order: option menu, device list, layout
        // overlay, then a full-screen channel.
        if (this.optionMenuListView != null && this.optionMenuListView.getVisibility() == View.VISIBLE) {
            this.animateOptionMenu(false);
        } else if (this.deviceListView != null && this.deviceListView.getVisibility() == View.VISIBLE) {
            this.animateDeviceList(false);
        } else if (this.overlayButton.getVisibility() == View.VISIBLE) {
            this.overlayButton.hide();
        } else if (this.renderView.hasHighResChannel()) {
            DeviceInfo deviceInfo = AppState.getSelectedDevice();
            int[] selectedChannels = this.selectedChannels;
            // Leaving single-channel view restarts the stream with channel -1. The call matches
            // the current mode: startLive when no playback time is set, startPlayback
            // otherwise.
            this.activeSubChannel = -1;
            if (selectedChannels == null) {
                this.deviceController.startLive(deviceInfo, 0, -1);
            } else {
                this.deviceController.startPlayback(deviceInfo, 0, -1, selectedChannels, getPlaybackRate());
            }

            this.renderView.setHighResChannel(-1);
            this.updateListVisibility();
        }

    }

    @Override
    protected void updateListVisibility() {
        // A full-screen channel counts as open, alongside the two lists and the layout overlay.
        this.listVisible = (this.optionMenuListView != null && this.optionMenuListView.getVisibility() == View.VISIBLE) || (this.deviceListView != null && this.deviceListView.getVisibility() == View.VISIBLE) || this.overlayButton.getVisibility() == View.VISIBLE || this.renderView.hasHighResChannel();
    }

    @Override
    public void onDestroyView() {
        // Detaches the callbacks set in setupRenderView and onResume so nothing reaches the
        // destroyed views.
        super.onDestroyView();
        this.renderView.setOnRenderListener(null);
        this.deviceController.removeListener(this.controlTask);
        Dra2JniLib.resetStreamListener(this.captureTask);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.renderView.onPause();
        this.timelineView.pauseDrawing();
        // In playback, fill the timeline segments for the playback date before the view goes
        // into the background.
        if (this.selectedChannels != null) {
            this.timelineView.fillTimeParts(this.selectedChannels);
        }

        DeviceInfo deviceInfo = AppState.getSelectedDevice();
        if (deviceInfo != null) {
            Message message = Message.obtain();
            message.what = 58381;
            message.obj = deviceInfo;
            // The disconnect is only scheduled here, 20 seconds out. onResume removes message
            // 58381, so coming back within 20 s keeps the connection. The handler still skips the
            // disconnect when both live and playback disconnects are already requested.
            this.handler.sendMessageDelayed(message, 20000L);
        }

        // PTZ and talk are stopped on pause; the reconnect in onResume does not turn them back on.
        this.setPtzEnabled(false);
        this.setAudioEnabled(false);
        // Leave PTZ, talk and channel audio before pausing, so the next resume starts from
        // the normal multi-channel layout.
        this.setAudioChannel(-1);
        if (this.deviceSearchKey != null) {
            this.stopRecording();
        }

    }

    @Override
    public int getDefaultPage() {
        return kr.co.hcncctv.surveillance.R.id.live_stream_menu;
    }

    public void requestLiveFeed() {
        // Public entry that passes the selected device to DraManager.rebootDvr.
        DeviceInfo deviceInfo = AppState.getSelectedDevice();
        this.deviceController.rebootDvr(deviceInfo);
    }

    @Override
    public void onResume() {
        // Listeners are installed again on every resume, since the first resume follows
        // setupContent.
        super.onResume();
        this.deviceController.setListener(this.controlTask);
        Dra2JniLib.setStreamListener(this.captureTask);
        this.renderView.onResume();
        if (this.bottomMenuState == 2) {
            this.timelineView.redraw();
        }

        // Cancels the delayed disconnect that onPause posted.
        this.handler.removeMessages(58381);
        if (this.resumedBefore && this.ensureNetworkConnected()) {
            UserAccount deviceStore = AppState.getDeviceStore();
            DeviceInfo selectedDevice = AppState.getSelectedDevice();
            // Same entry rule as playDevice: without canRefresh() any selected device reconnects;
            // with it the "200" entry is needed.
            if (!AppState.canRefresh() || selectedDevice != null && selectedDevice.hasEntry("200")) {
                this.deviceController.connectDevice(selectedDevice, deviceStore, true, true);
            }
        } else {
            this.connectionProgressLayer.setVisibility(View.GONE);
        }

        // resumedBefore is false only on the first resume. That resume does no reconnect here;
        // setupContent has already called selectDevice. Every later resume reconnects, if the
        // network check passes.
        this.resumedBefore = true;
    }

    @Override
    protected void setupDeviceList(ViewGroup content) {
        // After the base setup the adapter is pruned with pruneLevel200, and the area menu button
        // shows only when device flinging is allowed.
        super.setupDeviceList(content);
        this.deviceAdapter.pruneLevel200();
        ImageButton menuButton = content.findViewById(kr.co.hcncctv.surveillance.R.id.select_security_area_btn);
        menuButton.setVisibility(this.dvrFlingEnabled ? View.VISIBLE : View.GONE);
        this.sideMenuButton = content.findViewById(kr.co.hcncctv.surveillance.R.id.sub_menu_btn);
        this.sideMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveViewFragment.this.getMainActivity().openSideMenu(true);
            }
        });
        this.optionMenuButton = content.findViewById(kr.co.hcncctv.surveillance.R.id.sub_option_btn);
        this.optionMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty menu the button only hides it; with items it toggles the menu's
                // visibility.
                boolean show = false;

                if (LiveViewFragment.this.optionMenuAdapter.getCount() > 0) {
                    show = LiveViewFragment.this.optionMenuListView.getVisibility() != View.VISIBLE;
                    LiveViewFragment.this.animateOptionMenu(show);
                } else {
                    LiveViewFragment.this.animateOptionMenu(show);
                }

            }
        });
        // The select area turns black while a list is shown and returns to dim_mid when it is
        // hidden.
        this.visibilityListener = new VisibilityListener() {
            @Override
            public void onListShown() {
                LiveViewFragment.this.selectAreaLayer.setBackgroundResource(kr.co.hcncctv.surveillance.R.color.black);
            }

            @Override
            public void onListHidden() {
                LiveViewFragment.this.selectAreaLayer.setBackgroundResource(kr.co.hcncctv.surveillance.R.color.dim_mid);
            }
        };
        this.deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DeviceInfo deviceInfo = (DeviceInfo) LiveViewFragment.this.deviceAdapter.getItem(position);
                // Picking a device from the list clears the playback time, so it always starts
                // in live mode from position 0.
                LiveViewFragment.this.selectedChannels = null;
                LiveViewFragment.this.dvrPosition = 0;
                LiveViewFragment.this.playDevice(deviceInfo);
            }
        });
    }

    @Override
    protected void setupOptionMenu(ViewGroup content) {
        super.setupOptionMenu(content);
        this.optionMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                DeviceInfo selectedDevice = AppState.getSelectedDevice();
                // Menu actions run only for a selected device with liveConnected set. Otherwise
                // the tap is ignored and the menu stays open.
                if (selectedDevice != null && selectedDevice.liveConnected) {
                    // the item id carries the action, not the list position
                    switch ((int) id) {
                        case 2:
                            openDispatchPopup();
                            break;
                        case 3:
                            captureFrame();
                            break;
                        case 4:
                            // Record toggles: with no recording path it requests recording
                            // (permission or storage pick first), otherwise it stops through
                            // stopRecording.
                            if (deviceSearchKey == null) {
                                requestRecording();
                            } else {
                                stopRecording();
                            }
                            break;
                        case 5:
                            if (alertButton.isEnabled()) {
                                alertButton.performClick();
                            }
                            break;
                        case 6:
                            if (alert2Button.isEnabled()) {
                                alert2Button.performClick();
                            }
                            break;
                        case 7:
                            setAudioEnabled(!audioEnabled);
                            break;
                        case 8:
                            // Fixed rates use the slider positions that getPlaybackRate maps back
                            // to them: 11 for 1.0, 8 for 0, 0 for -32 and 16 for 32. If the
                            // position changes, the slider listener sends the same rate again in
                            // playback.
                            deviceController.setPlayRate(selectedDevice, 1.0);
                            speedSeekBar.setProgress(11);
                            break;
                        case 9:
                            speakerButton.performClick();
                            break;
                        case 10:
                            osdButton.performClick();
                            break;
                        case 11:
                            deviceController.setPlayRate(selectedDevice, 0.0);
                            speedSeekBar.setProgress(8);
                            break;
                        case 12:
                            deviceController.setPlayRate(selectedDevice, -32.0);
                            speedSeekBar.setProgress(0);
                            break;
                        case 13:
                            deviceController.setPlayRate(selectedDevice, 32.0);
                            speedSeekBar.setProgress(16);
                            break;
                        case 14:
                            setPtzEnabled(!ptzEnabled);
                            break;
                        case 15:
                            if (accessControlButton.isEnabled()) {
                                accessControlButton.performClick();
                            }
                            break;
                        case 1:
                            startPlaybackView();
                            break;
                        case 16:
                            contactEmergency();
                            break;
                        case 17:
                            reconnectDevice();
                    }

                    // Each handled tap closes the menu; taps without a live connection leave it
                    // open.
                    animateOptionMenu(false);
                }
            }
        });
    }

    @Override
    protected void setupContent(ViewGroup content) {
        // Creates the controller links, then binds views in an order that matters: renderView
        // before bindButtons (OSD state), bindButtons before setupOverlayButton (anchor on
        // viewerButton), setupOverlayButton before selectDevice (switchToDefault in
        // loadFromArguments), and setupPlayRateControls before setupMenuViews, whose layout
        // listener reads overlayLayer and the scroll view. selectDevice runs last and posts the
        // first connect.
        Context context = this.getContext();

        if (context == null) {
            return;
        }

        this.controlTask = new DeviceEventListener();
        this.deviceController = DraManager.getInstance();
        this.captureTask = new VideoFrameListener();
        UserAccount deviceStore = AppState.getDeviceStore();
        this.dvrFlingEnabled = deviceStore.hasError("200") || AppState.canRefresh();
        this.captureStore = new SafStorageHelper(context);
        this.setupRenderView(content);
        this.setupTimelineView(content);
        this.bindButtons(content);
        this.bindDisconnectLayer(content);
        this.setupPlayRateControls(content);
        this.setupOverlayButton(content);
        this.setupDeviceList(content);
        this.setupOptionMenu(content);
        this.setupMenuViews(content);
        String connectId = deviceStore.connectToken;
        // A null or empty token is set to "" and a new one is requested in the background.
        if (connectId == null || connectId.isEmpty()) {
            deviceStore.connectToken = "";
            this.requestConnectToken();
        }

        this.showNormalControls();
        this.updateViewerNames();
        this.deviceAdapter.notifyDataSetChanged();
        this.selectDevice();
    }

    /**
     * Asks for a new connect token by logging the stored account in again. WebApi.logIn puts the
     * token it gets on the account.
     */
    private void requestConnectToken() {
        new ConnectTokenTask().execute(AppState.getDeviceStore());
    }

	/**
	 * Disconnects when offline, otherwise schedules a reconnect to the selected device.
	 */
	@Override
	public void onMenuSelected(int groupId) {

		DeviceInfo device = AppState.getSelectedDevice();
		if (NetworkStateReceiver.isOffline()) {

			dvrPosition = 0;
			deviceController.disconnectDevice(device);
			resetChannelView();
			return;
		}

		hideControls();
		Message msg = Message.obtain();
		msg.what = 58380;
		msg.obj = device;
		// The reconnect runs 1 s later through 58380, which sets dvrPosition to 0 before
		// playDevice.
		handler.sendMessageDelayed(msg, 1000L);
	}

	@Override
	public boolean canReplace(BaseDeviceFragment f) {
		// While deviceSearchKey is set, replacement is deferred: the new fragment is kept in
		// childFragment, recording stops and false is returned. Otherwise the device is
		// disconnected first.
		if (deviceSearchKey != null) {
			// SaveRecordingTask.onPostExecute performs the deferred replacement with childFragment
			// once the files are copied.
			childFragment = f;
			stopRecording();
			return false;
		}
		dvrPosition = 0;
		DeviceInfo device = AppState.getSelectedDevice();
		deviceController.disconnectDevice(device);
		return true;
	}

	@Override
	protected void onLayoutReady(ViewGroup rootLayout) {
		// Landscape hides the title bar, shows the side and option menu buttons and goes
		// fullscreen; portrait reverses all three. The layout overlay is closed in both.
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		int orientation = getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setTitleBarVisible(false);

			sideMenuButton.setVisibility(View.VISIBLE);
			optionMenuButton.setVisibility(View.VISIBLE);
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		} else {
			setTitleBarVisible(true);

			sideMenuButton.setVisibility(View.INVISIBLE);
			optionMenuButton.setVisibility(View.GONE);
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		}

		overlayButton.hide();
	}

	@Override
	protected void animateDeviceList(boolean shouldShow) {
		super.animateDeviceList(shouldShow);

		// Play-control auto-hide is stopped while the device list is shown and resumed when it is hidden.
		if (shouldShow) {
			handler.removeMessages(HANDLER_HIDE_PLAY_CONTROLS);
		} else {
			schedulePlayControlHide();
		}
	}

	/**
	 * Receives DraManager callbacks for this fragment. Most handlers return early when the
	 * fragment is destroyed or when the event is for a device whose serverIndex differs from
	 * AppState's selected device.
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
			if (time == null) {
				time = ConvertUtils.toDateFields(System.currentTimeMillis());
			}

			deviceController.loadSearchRei(device, time[0], time[1], time[2], recordIndex);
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

			connectionProgressLayer.setVisibility(View.GONE);

			buildMenu(channelIndex);

			setControlsEnabled(true);

			startPlayback();

			ScheduleTimes[] times = deviceController.getSearchHours(device);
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

			if (channelIndex != 0) {
				return;
			}

			for (int i = 0; i < device.channelCount; i++) {
				byte[] buf = Dra2JniLib.draLiveGetSenCamValue(device.liveHandle, i);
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
				deviceNameText.setText(linkText);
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

			dvrPosition = 5;

			Database.saveDevice(device);

			hideControls();

			buildMenu(channelIndex);

			setControlsEnabled(true);

			startPlayback();

			Message msg = Message.obtain();
			msg.what = 58371;
			msg.obj = device;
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

			if (device.liveConnected || device.playConnected) {
				Log.w("Vendor_LiveView", "[CONN] Partial connection: " + (device.liveConnected ? "live" : "play") + " only");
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

			Database.saveDevice(device);

			Context context = getContext();
			if (context == null) {
				return;
			}

			FragmentActivity activity = getActivity();
			if (activity == null) {
				return;
			}

			if (dvrPosition > 0) {
				Message msg = Message.obtain();
				msg.what = 58375;
				msg.obj = device;
				handler.sendMessageDelayed(msg, 500L);
				return;
			}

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
		public void onResumed(DeviceInfo device) {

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

			deviceNameText.setText(device.deviceName);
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

			AppState.setSelectedDevice(device);

			// Devices opened from a link are never stored as lastDevice.
			if (!device.hidden) {
				SettingsPrefs.getPreferences(context).edit().putString("lastDevice", device.serverIndex).apply();
				device.saveOnce();
			}

			connectionProgressLayer.setVisibility(View.VISIBLE);

			updatePermissions();

			setControlsEnabled(false);

			cancelTask();

			if (!device.cloudRegistered) {
				if (DebugTools.debugMode) {
					Log.i("Vendor_LiveView", "[CONN] " + device.deviceName + " is local device. Ignore server data.");
				}
			} else if (AppFlags.useHttps) {
				task = new StreamTask().execute(device);
			} else if (AppFlags.cloudSync) {
				task = new LoadStatusTask().execute(device);
			}

			dispatchButton.setVisibility(device.isLinkTypeTwo() ? View.VISIBLE : View.GONE);
			accessControlButton.setVisibility(device.isAccessTypeOne() ? View.VISIBLE : View.GONE);
			alertButton.setVisibility(device.isAccessTypeOne() ? View.GONE : View.VISIBLE);

			deviceNameText.setText(device.deviceName);

			deviceAdapter.setSelected(device);
			deviceAdapter.notifyDataSetChanged();
		}

		@Override
		public void onFinishedAll(DeviceInfo device) {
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
		public void onRemoved(DeviceInfo device) {

			if (DebugTools.debugMode) {
				Log.i("Vendor_LiveView", "[CONN] " + device.deviceName + " device disconnecting");
			}

			device.liveRequested = false;
			device.playbackRequested = false;

			DeviceInfo current = AppState.getSelectedDevice();
			if (current == null || !current.serverIndex.equals(device.serverIndex)) {
				if (DebugTools.debugMode) {
					Log.v("Vendor_LiveView", "[Disconnecting] Device not matched, ignore");
				}
				return;
			}

			handler.removeMessages(35328);
			handler.removeMessages(58371);
			connectionProgressLayer.setVisibility(View.VISIBLE);

			if (deviceSearchKey != null) {
				stopRecording();
			}

			renderView.setHighResChannel(-1);
			renderView.setChannelCount(0);
			timelineView.setChannelCount(0);
			timelineView.reset();

			if (ptzEnabled) {
				setPtzEnabled(false);
			}

			if (audioEnabled) {
				setAudioEnabled(false);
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

			if (device.liveConnected || device.playConnected) {
				Log.w("Vendor_LiveView", "[CONN] Partial connection: " + (device.liveConnected ? "live" : "play") + " only");
				onIdle(device);
				return;
			}

			if (!ensureNetworkConnected()) {
				connectionProgressLayer.setVisibility(View.GONE);
				return;
			}

			resetChannelView();

			connectionProgressLayer.setVisibility(View.GONE);

			if (dvrPosition > 0) {
				Message msg = Message.obtain();
				msg.what = 58375;
				msg.obj = device;
				handler.sendMessageDelayed(msg, 500L);
			}
		}
	}

	/**
	 * Native frame callbacks; each only updates renderView state and requests a render for the
	 * selected device.
	 */
	private class VideoFrameListener implements Dra2JniLib.StreamFrameCallback {

		@SuppressLint("WrongThread")
		@Override
		public void onLiveFrame(long s, int year, int month, int date, int hour, int minute, int second, int mSAC, int valueId, int width, int height, boolean isKeyFrame) {

			DeviceInfo device = AppState.findDeviceByLiveHandle(s, null);

			DeviceInfo activeDevice = AppState.getSelectedDevice();
			// Frames of a device other than the selected one post a 58381 disconnect for it, when
			// it is live-connected and no live disconnect was requested yet.
			if (device != activeDevice) {
				// Streams of other devices are closed
				if (device != null && !device.liveDisconnectRequested && device.liveConnected) {
					Message msg = Message.obtain();
					msg.what = 58381;
					msg.obj = device;
					handler.sendMessage(msg);
				}

				return;
			}

			// Once frames arrive the notification channel is dropped, so later restarts use the
			// shown channel.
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
				if (device != null && !device.playbackDisconnectRequested && device.playConnected) {
					Message msg = Message.obtain();
					msg.what = 58381;
					msg.obj = device;
					handler.sendMessage(msg);
				}
				return;
			}

			// Non-key frames are drawn without time checks. Key frames must carry the playback
			// date, and a missing playback time or another date drops the frame. When the second
			// changes, the playback fields and timeline follow the frame time, which keeps
			// selectedChannels at the current position for seeks and captures.
			int[] playTime = selectedChannels;
			if (!isKeyFrame) {
				if (DebugTools.debugMode) {
					Log.w("Vendor_LiveView", "Not a key frame, ignore");
				}
			} else if (playTime == null) {
				if (DebugTools.debugMode) {
					Log.w("Vendor_LiveView", "Invalid action. timestamp is null.");
				}
				return;
			} else if (playTime[0] != year || playTime[1] != month || playTime[2] != date) {
				if (DebugTools.debugMode) {
					Log.w("Vendor_LiveView", "Invalid action. timestamp not matched");
				}
				return;
			} else if (playTime[5] != second) {
				playTime[3] = hour;
				playTime[4] = minute;
				playTime[5] = second;
				timelineView.syncTime(hour, minute, second);
			}

			selectedChannel = -1;
			renderView.updateChannelState(valueId, width, height);
			renderView.setOsdPosition(valueId, hour, minute, second);
			renderView.requestRender();
		}
	}

    /**
     * Handles the layout overlay: opening and closing it pauses and restarts the auto-hide, and
     * each button changes the layout.
     */
    private class ControlListener implements OverlayButton.OverlayListener {
        private void switchToClassic() {
            // Switches to PagedLayout and saves the choice. When one column was shown the active
            // channel is reopened full screen in the new layout; from a multi-column view the
            // multi view is kept.
            final Context context = getContext();
            if (context == null)
                return;

            SharedPreferences sp = SettingsPrefs.getPreferences(context);

            LayoutModule currentModule = renderView.getRenderModule();
            if ((null != currentModule) &&
                    !(currentModule instanceof PagedLayout)) {
                int focused = renderView.getActiveIndex();
                if (currentModule.getColumns() > 1)
                    focused = -1;

                classicViewEnabled = true;

                sp.edit().putBoolean("viewerTypeClassic", true).apply();

                LayoutModule pagedModule = new PagedLayout();
                pagedModule.copySettingsFrom(currentModule);
                renderView.setRenderModule(pagedModule);
                renderView.syncModule();
                renderView.requestRender();

                updateViewerNames();

                if (focused < 0) {
                    switchRenderMode(-1);
                }  else {
                    selectChannel(focused);
                }
            }
        }

        private void switchToDefault() {
            // Switches to GridLayout and saves the choice; coming from SingleLayout the grid
            // starts with one column. The multi view is shown afterwards.
            final Context context = getContext();
            if (context == null)
                return;

            SharedPreferences sp = SettingsPrefs.getPreferences(context);

            LayoutModule currentModule = renderView.getRenderModule();
            if ((null != currentModule) &&
                    !(currentModule instanceof GridLayout)) {
                classicViewEnabled = false;

                sp.edit().putBoolean("viewerTypeClassic", false).apply();

                LayoutModule gridModule = new GridLayout();
                gridModule.copySettingsFrom(currentModule);
                if (currentModule instanceof SingleLayout)
                    gridModule.setColumns(1);
                renderView.setRenderModule(gridModule);
                renderView.syncModule();
                renderView.requestRender();

                updateViewerNames();

                switchRenderMode(-1);
            }
        }

        private void setColumnCount(int columns) {
            // Counts below 1 are ignored. In PagedLayout one column means the channel at
            // highResIndex goes full screen instead. In SingleLayout the count is set and the view
            // returns to the multi view without saving; otherwise the count is saved and the
            // channels are laid out again.
            final Context context = getContext();
            if (context == null)
                return;

            SharedPreferences sp = SettingsPrefs.getPreferences(context);

            LayoutModule currentModule = renderView.getRenderModule();
            if ((null != currentModule) &&
                    (columns >= 1)) {
                if ((1 == columns) &&
                        (currentModule instanceof PagedLayout)) {
                    CaptureFrame focusedChannel = renderView.getSortedChannel(renderView.highResIndex);
                    if (null != focusedChannel)
                        selectChannel(focusedChannel.channelId);
                    return;
                }

                if (currentModule instanceof SingleLayout) {
                    currentModule.setColumns(columns);
                    selectChannel(-1);
                } else {
                    sp.edit().putInt("viewerColumnCount", columns).apply();
                    currentModule.setColumns(columns);
                    currentModule.layoutChannels(true, false);
                    renderView.requestRender();
                }
            }
        }

        @Override
        public void onOverlayStateChanged(boolean shown) {
            if (shown) {
                handler.removeMessages(HANDLER_HIDE_PLAY_CONTROLS);
            } else {
                schedulePlayControlHide();
            }
        }

        @Override
        public void onButtonClicked(View v) {
            // Any layout change stops recording first. A tag that does not parse falls back to 1
            // column.
            if (null != deviceSearchKey)
                stopRecording();

            String tag = (String) v.getTag();
            switch (tag) {
            case "c":
                switchToClassic();
                break;
            case "s":
                switchToDefault();
                break;
            default:
                setColumnCount(ConvertUtils.parseIntOr(tag, 1));
                break;
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class CaptureFrameTask extends AsyncTask<CaptureFrame, String, Integer> {
        @Override
        protected Integer doInBackground(CaptureFrame... params) {
            final Context context = getContext();
            if (null == context)
                return null;

            DeviceInfo device = AppState.getSelectedDevice();
            if (null == device)
                return null;

            if (null == params) {
                Log.w("3R_LiveSecure", "Failed to capture frame: no frame");
                return null;
            }

            Bitmap visual = null;
            Bitmap overlay;

            int write_success = 0;

            // Frames with a zero or negative size are skipped. Every frame that is saved adds one
            // to the count, and the count decides which toast appears.
            for (CaptureFrame param : params) {
                if ((param.streamWidth < 1) ||
                        (param.streamHeight < 1))
                    continue;

                visual = Bitmap.createBitmap(param.streamWidth, param.streamHeight, Bitmap.Config.ARGB_8888);
                if (null != visual) {
                    Dra2JniLib.captureFrame(visual, param.channelId);

                    int[] timestamp = selectedChannels;
                    if (null == timestamp)
                        timestamp = ConvertUtils.toDateFields(System.currentTimeMillis());
                    // 타이틀 생성
                    String msg = String.valueOf(param.channelId + 1) + "ch";

                    String date = String.format(Locale.getDefault(), "%04d-%02d-%02d_%02d.%02d.%02d",
                            timestamp[0], timestamp[1], timestamp[2],
                            timestamp[3], timestamp[4], timestamp[5]);

                    String path = "capture_" + device.deviceName +
                            "_" + msg +
                            "_" + date + ".jpg";

                    if (captureStore.saveBitmap(context, visual, path)) {
                        publishProgress(path);
                        visual.recycle();
                        write_success++;
                    }

                    // In debug mode the OSD and sensor layers are saved next to it as PNGs; they
                    // do not add to the count.
                    if (DebugTools.debugMode) {
                        overlay = renderView.getOsdBitmap(param.channelId);
                        if (null != overlay) {
                            path = "capture_" + device.deviceName +
                                    "_" + msg +
                                    "_" + date +
                                    "_osd.png";

                            captureStore.saveBitmap(context, overlay, path);
                        }

                        overlay = renderView.getPictureBitmap(param.channelId);
                        if (null != overlay) {
                            path = "capture_" + device.deviceName +
                                    "_" + msg +
                                    "_" + date +
                                    "_sen.png";

                            captureStore.saveBitmap(context, overlay, path);
                        }
                    }

                }
            }
            return write_success;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            final Context context = getContext();
            if (null == context)
                return;

            String path = progress[0];
            DocumentFile doc = captureStore.findDocument(path);
            if (null != doc)
                SystemHelper.scanMediaFile(context, doc);
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (destroyed)
                return;

            final Context context = getContext();
            if (null == context)
                return;

            // Hides the progress dialog that captureFrame opened.
            ActivityUtils.hideProgress(getMainActivity());

            @StringRes
            int message = R.string.frame_capture_failed;
            // A null result means the task stopped early (no context, device or frames), and a
            // count of 0 means no frame was saved. Both show the failure toast.
            if ((null != result) &&
                (result > 0))
                message = R.string.frame_captured;

            DisplayHelper.showToastRes(context, message, Toast.LENGTH_SHORT);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class SaveRecordingTask extends AsyncTask<Void, Void, ArrayList<String>> {
        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            final Context context = getContext();
            if ((null == context) ||
                    (null == deviceSearchKey))
                return null;

            ArrayList<String> fileList = new ArrayList<>();

            DeviceInfo deviceInfo = AppState.getSelectedDevice();
            String prefix = deviceInfo != null
                    ? "[" + deviceInfo.deviceName + "] " : "";

            File recDir = new File(deviceSearchKey);
            File[] recFiles = recDir.listFiles();
            if (recFiles != null) {
                for (File recFile : recFiles) {
                    if (!recFile.exists() ||
                            (recFile.length() <= 0))
                        continue;
                    // 레코딩이 종료되어 파일로 출력되면 보기좋게 이름 달기
                    String path = prefix + BitmapUtils.getFileName(recFile.getAbsolutePath());
                    if (captureStore.copyFile(context, recFile, path))
                        fileList.add(path);
                }
            }
            // 파일 복사가 완료되면 임시 폴더 정리
            FileUtils.deleteFile(recDir);
            deviceSearchKey = null;
            return fileList;
        }

        @Override
        protected void onPostExecute(ArrayList<String> fileList) {
            if (destroyed)
                return;

            final Context context = getContext();
            if ((null == context) ||
                    (null == fileList))
                return;

            ActivityUtils.hideProgress(getMainActivity());

            for (String path : fileList) {
                DocumentFile item = captureStore.findDocument(path);
                if (null != item)
                    SystemHelper.scanMediaFile(context, item);
            }

            recordButton.setSelected(false);
            // Menu entry 4 is unhighlighted once no recording is active.
            optionMenuAdapter.setHighlightedById(CF_RECORD, false);

            @StringRes
            int message = fileList.isEmpty() ? R.string.record_failed : R.string.record_succeed;
            DisplayHelper.showToastRes(context, message, Toast.LENGTH_SHORT);

            // Completes a fragment replacement deferred by canReplace.
            if (null != childFragment)
                getMainActivity().replaceFragment(childFragment);
        }
    }
    
    @SuppressLint("StaticFieldLeak")
    private class ConnectTask extends AsyncTask<DeviceInfo, Void, DeviceInfo> {
        @Override
        protected DeviceInfo doInBackground(DeviceInfo... devices) {
            // Door-open request: asks the server for vigilance status up to twice. Trace: retry 2
            // passes the test and becomes 1, first attempt; on failure sleep 1 s; retry 1 passes
            // and becomes 0, second attempt; then 0 fails the test. Interrupts during the sleep
            // are swallowed.
            UserAccount account = AppState.getDeviceStore();
            DeviceInfo device = devices[0];

            int retry = 2;
            while ((retry-- > 0) &&
                    !isCancelled()) {
                if (WebApi.getVigilanceStatus(account, device))
                    return device;

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {

                }

                if (DebugTools.debugMode)
                    Log.w("3R_LiveSecure", "Retry count left: " + retry + " / 2");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            FragmentActivity activity = getActivity();
            if (null == activity)
                return;

            ActivityUtils.showProgress(activity, R.string.progress_default);
        }

        @Override
        protected void onPostExecute(DeviceInfo device) {
            if (destroyed)
                return;

            final Context context = getContext();
            if (null == context)
                return;

            FragmentActivity activity = getActivity();
            if (null == activity)
                return;

            ActivityUtils.hideProgress(activity);

            // HTTP 400 and above counts as a network error; server codes 1103 and 1008 force a
            // logout, 1009 offers one, and success false shows the server's message.
            if ((null == device) || (device.httpCode >= HttpURLConnection.HTTP_BAD_REQUEST)) {
                DisplayHelper.showToastRes(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
                return;
            }

            if ((device.errorCode == 1103) ||
                    (device.errorCode == 1008)) {
                ActivityUtils.showForcedLogoutDialog(getMainActivity());
                return;
            }

            if (device.errorCode == 1009) {
                ActivityUtils.showLogoutDialog(getMainActivity());
                return;
            }
            
            if (!device.success) {
                ActivityUtils.showMessageDialog(activity, device);
                return;
            }

            int level = device.levelA;
            @StringRes
            int message;

            // levelA 2 and 3 show the two deny messages; any other level sends setAlarmEnabled and
            // toasts the result.
            if (2 == level) {
                message = R.string.access_control_deny_lock;
                DisplayHelper.showToastRes(context, message, Toast.LENGTH_LONG);
                return;
            } else if (3 == level) {
                message = R.string.access_control_deny_athome;
                DisplayHelper.showToastRes(context, message, Toast.LENGTH_LONG);
                return;
            }
            if (deviceController.setAlarmEnabled(device, true)) {
                message = R.string.access_control_opened_msg;
                DisplayHelper.showToastRes(context, message, Toast.LENGTH_LONG);
            } else {
                DisplayHelper.showToastRes(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class DeviceCheckTask extends AsyncTask<DeviceInfo, Void, UserAccount> {
        /**
         * The device passed to execute, checked for addresses after a successful reply.
         */
        DeviceInfo con;

        @Override
        protected UserAccount doInBackground(DeviceInfo... devices) {
            // Fetches connect info for a cloud device, started from onStarted, with the same
            // two-attempt loop as ConnectTask.
            UserAccount account = AppState.getDeviceStore();
            con = devices[0];

            int retry = 2;
            while ((retry-- > 0) &&
                    !isCancelled()) {
                if (WebApi.getDeviceConnectInfo(account, con.serverIndex))
                    return account;

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {

                }

                if (DebugTools.debugMode)
                    Log.w("3R_LiveSecure", "Retry count left: " + retry + " / 2");
            }
            return null;
        }

        @Override
        protected void onPostExecute(UserAccount account) {
            if (destroyed)
                return;

            final Context context = getContext();
            if (null == context)
                return;

            FragmentActivity activity = getActivity();
            if (null == activity)
                return;

            animateDeviceList(false);

            // After a network error toast the flow falls through to resetChannelView at the end;
            // the logout and message paths return before it.
            if ((null == account) || (account.httpCode >= HttpURLConnection.HTTP_BAD_REQUEST)) {
                DisplayHelper.showToastRes(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
            } else {
                if ((account.errorCode == 1103) ||
                        (account.errorCode == 1008)) {
                    ActivityUtils.showForcedLogoutDialog(getMainActivity());
                    return;
                }

                if (account.errorCode == 1009) {
                    ActivityUtils.showLogoutDialog(getMainActivity());
                    return;
                }

                if (!account.success) {
                    ActivityUtils.showMessageDialog(activity, account);
                    return;
                }

                if (con.hasAnyAddress()) {
                    DeviceInfo deviceInfo = AppState.getSelectedDevice();
                    // The selected device is connected, not the one passed to the task.
                    // resetChannelView is skipped on this path.
                    deviceController.connectDevice(deviceInfo, account, true, true);
                    return;
                }

                if (null != errorDialog)
                    errorDialog.dismiss();
                errorDialog = ActivityUtils.showAlert(activity
                        , R.string.error
                        , R.string.dvr_no_ip);
            }

            resetChannelView();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadStatusTask extends AsyncTask<DeviceInfo, Void, DeviceInfo> {
        @Override
        protected DeviceInfo doInBackground(DeviceInfo... devices) {
            // Access-control status from the server; local devices succeed without a request. On
            // success the menu is rebuilt and the door or alert button is chosen by
            // isAccessTypeOne().
            UserAccount account = AppState.getDeviceStore();
            DeviceInfo device = devices[0];

            if (!device.cloudRegistered) {
                device.success = true;
                return device;
            }

            int retry = 2;
            while ((retry-- > 0) &&
                    !isCancelled()) {
                if (WebApi.getAccessControl(account, device))
                    return device;

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {

                }

                if (DebugTools.debugMode)
                    Log.w("3R_LiveSecure", "Retry count left: " + retry + " / 2");
            }
            return null;
        }

        @Override
        protected void onPostExecute(DeviceInfo device) {
            if (destroyed)
                return;

            final Context context = getContext();
            if (null == context)
                return;

            FragmentActivity activity = getActivity();
            if (null == activity)
                return;

            animateDeviceList(false);

            if ((null == device) ||
                    (device.httpCode >= HttpURLConnection.HTTP_BAD_REQUEST)) {
                DisplayHelper.showToastRes(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
                return;
            }

            if ((device.errorCode == 1103) ||
                    (device.errorCode == 1008)) {
                ActivityUtils.showForcedLogoutDialog(getMainActivity());
                return;
            }

            if (device.errorCode == 1009) {
                ActivityUtils.showLogoutDialog(getMainActivity());
                return;
            }

            if (!device.success) {
                ActivityUtils.showMessageDialog(activity, device);
                return;
            }

            buildMenu(channelIndex);

            accessControlButton.setVisibility(device.isAccessTypeOne() ? View.VISIBLE : View.GONE);
            alertButton.setVisibility(device.isAccessTypeOne() ? View.GONE : View.VISIBLE);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class StreamTask extends AsyncTask<DeviceInfo, Void, DeviceInfo> {
        @Override
        protected DeviceInfo doInBackground(DeviceInfo... devices) {
            // Dispatch status from the server; local devices succeed without a request. On success
            // the name and dispatch button update, then LoadStatusTask follows with
            // AppFlags.cloudSync, otherwise the menu is rebuilt with alert 1 shown instead of the
            // door button.
            UserAccount account = AppState.getDeviceStore();
            DeviceInfo device = devices[0];

            if (!device.cloudRegistered) {
                device.success = true;
                return device;
            }

            int retry = 2;
            while ((retry-- > 0) &&
                    !isCancelled()) {
                if (WebApi.getDispatchStatus(account, device))
                    return device;

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {

                }

                if (DebugTools.debugMode)
                    Log.w("3R_LiveSecure", "Retry count left: " + retry + " / 2");
            }

            return null;
        }

        @Override
        protected void onPostExecute(DeviceInfo device) {
            if (destroyed)
                return;

            final Context context = getContext();
            if (null == context)
                return;

            FragmentActivity activity = getActivity();
            if (null == activity)
                return;

            animateDeviceList(false);

            if ((null == device) ||
                    (device.httpCode >= HttpURLConnection.HTTP_BAD_REQUEST)) {
                DisplayHelper.showToastRes(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
                return;
            }

            if ((device.errorCode == 1103) ||
                    (device.errorCode == 1008)) {
                ActivityUtils.showForcedLogoutDialog(getMainActivity());
                return;
            }

            if (device.errorCode == 1009) {
                ActivityUtils.showLogoutDialog(getMainActivity());
                return;
            }

            if (!device.success) {
                ActivityUtils.showMessageDialog(activity, device);
                return;
            }

            deviceNameText.setText(device.deviceName);

            dispatchButton.setVisibility(device.isLinkTypeTwo() ? View.VISIBLE : View.GONE);

            if (AppFlags.cloudSync) {
                task = new LoadStatusTask().execute(device);
                return;
            }

            buildMenu(channelIndex);

            accessControlButton.setVisibility(View.GONE);
            alertButton.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class ConnectTokenTask extends AsyncTask<UserAccount, Void, UserAccount> {
        @Override
        protected UserAccount doInBackground(UserAccount... accounts) {
            // Logs in again with the FCM token, empty when there is none, up to twice; there is no
            // onPostExecute, so nothing is done with the returned account.
            UserAccount account = accounts[0];
            String fcmToken = AppState.getFcmToken();
            if (null == fcmToken)
                fcmToken = "";

            int retry = 2;
            while ((retry-- > 0) &&
                    !isCancelled()) {
                if (WebApi.logIn(account, fcmToken))
                    return account;

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {

                }

                if (DebugTools.debugMode)
                    Log.w("3R_LiveSecure", "Retry count left: " + retry + " / 2");
            }
            return null;
        }
    }
}
