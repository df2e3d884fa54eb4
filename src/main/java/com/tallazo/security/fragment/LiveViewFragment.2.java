package com.tallazo.security.fragment;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import a.f.a.d_2;
import a.f.a.e;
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
import com.tallazo.security.view.RenderView;
import com.tallazo.security.view.TimelineView;
import java.util.Locale;
import kr.co.hcncctv.surveillance.R;

/**
 * 라이브 재생의 메인이 되는 프래그먼트 힘!
 */
public class LiveViewFragment extends BaseDeviceFragment {
	/**
	 * 에러 및 권한 안내 다이얼로그 힘!
	 */
	private AlertDialog errorDialog = null;
	
	/**
	 * 장치 연결, 재생, PTZ 제어를 담당할 컨트롤러
	 */
	private DraManager   deviceController   = null;
	private String       deviceSearchKey    = null;
	/**
	 * 재생할 채널 번호. 음수면 고해상도 채널을 사용한다.
	 */
	private int          selectedChannel    = -1;
	/**
	 * 지금 재생 중인 채널 마스크 힘!
	 */
	private int          activeSubChannel   = 0;
	private View         bottomBar;
	/**
	 * 재생 구역을 표시할 뷰 힘!
	 */
	private RenderView   renderView;
	/**
	 * 재생 시각을 표시할 타임라인 힘!
	 */
	private TimelineView timelineView;
	/**
	 * 라이브 버튼 힘!
	 */
	private ImageButton  liveButton;
	/**
	 * 재생 조작 시 발생되는 메시지를 보여줄 본문 뷰 힘!
	 */
	private TextView     overlayText;
	/**
	 * PTZ 레이어를 담을 뷰 힘!
	 */
	private FrameLayout  overlayLayer;
	/**
	 * 녹화 인덱스 선택 다이얼로그 힘!
	 */
	private AlertDialog  channelDialog;
	/**
	 * SAF 저장소 접근 도우미 힘!
	 */
	private SafStorageHelper captureStore;
	/**
	 * 장치 목록에서 선택된 장치의 위치 힘!
	 */
	private int          selectedChannel2   = -1;
	/**
	 * 배속 선택 시크바 힘!
	 */
	private SeekBar      speedSeekBar;
	/**
	 * 선택된 녹화 인덱스 힘!
	 */
	private int          playTimeUnused     = 0;
	/**
	 * 권한 다이얼로그에서 설정 화면 이동을 선택했는지 여부 힘!
	 */
	private boolean      captureRequested   = false;
	private boolean      audioEnabled       = false;
	private boolean      ptzEnabled         = false;
	/**
	 * PTZ 제어 속도 힘!
	 */
	private int          ptzSpeed           = 1;
	/**
	 * 백업 재생 시각 정보(3~5번이 시:분:초), 라이브면 null 힘!
	 */
	private int[] selectedChannels = null;
	
	/**
	 * 선택한 장치로 연결을 시도함 힘!
	 *
	 * @param data 연결할 장치 정보 힘!
	 */
	private void playDevice(DeviceInfo data) {
		// 여기서 재생
		Context context = n();
		// Without a context the fragment is detached, so nothing is connected or shown.
		if (context == null) {
			return;
		}
		if (ensureNetworkConnected()) {
			hideControls();
			UserAccount account = AppState.getDeviceStore();
			// 기존 연결을 끊어야 할 필요가 있다면 해제
			DeviceInfo currentDevice = AppState.getSelectedDevice();
			if (currentDevice != null && data != null) {
				// The old device is released only when the uid changes; reselecting the same
				// device keeps its connection.
				if (!currentDevice.uid.equals(data.uid)) {
					// 장치가 변경된 경우
					deviceController.disconnectDevice(currentDevice);
				}
			}
			// The "200" permission is checked only when AppState.canRefresh() is true; otherwise
			// any non-null device is connected without that check.
			if (AppState.canRefresh() && data != null) {
				if (!data.hasPermission("200")) {
					DisplayHelper.showToastRes(context, R.string.no_permission_surveillance, Toast.LENGTH_LONG);
					setControlsEnabled(false);
				} else {
					// 장치 연결을 시도
					animateDeviceList(false);
					deviceController.connectDevice(data, account, true, true);
				}
			} else {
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
		// A negative position means no default device was found in the list.
		selectedChannel2 = selectDefaultDevice();
		DeviceInfo currentBundle = AppState.getSelectedDevice();
		DeviceInfo argumentBundle = loadFromArguments();
		// scheme 으로 전달된 장치 확인
		DeviceInfo schemeBundle = loadFromUri();
		// Even with a previously selected device in AppState, having no list position, no
		// arguments and no scheme device opens the device picker instead.
		if (selectedChannel2 < 0 && argumentBundle == null && schemeBundle == null) {
			Bundle args = new Bundle();
			args.putInt("fragmentMenuId", R.id.live_stream_menu);
			d_2 tc = switchFragment(SelectDeviceFragment.class);
			if (tc != null) {
				tc.W0(args);
			}
			return;
		} else {
			// 무조건 재생
			Message need;
			// Priority is scheme device first, then fragment arguments, then the device already in
			// AppState.
			if (schemeBundle != null) {
				if (DebugTools.debugMode) {
					Log.v("3R_LiveSecure", "Has DVR in scheme, change device");
				}
				AppState.setSelectedDevice(schemeBundle);
				need = Message.obtain();
				need.what = 58380;
				need.obj = schemeBundle;
				// Connection is posted with a 100 ms delay rather than run inline.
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
						e activity = g();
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
		schedulePlayControlHide();
	}
	
	/**
	 * 현재 재생 상태를 보고 라이브 혹은 백업 재생을 시작 힘!
	 */
	private void startPlayback() {
		if (DebugTools.debugMode) {
			Log.v("3R_LiveSecure", "startPlayByTimestamp");
		}
		DeviceInfo currentDevice = AppState.getSelectedDevice();
		//재생을 준비하려는 시점에 선택한 디바이스가 없다면 그냥 취소
		if (currentDevice == null || currentDevice.offline || currentDevice.authFailed) {
			return;
		}
		if (deviceSearchKey != null) {
			beginRecording();
		}
		int highResChannel;
		// A null selectedChannels means live; otherwise it holds the backup time to play from.
		if (selectedChannels == null) {
			// 라이브
			if (!currentDevice.liveEnabled) {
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
			// A negative selectedChannel falls back to the render view's high-res channel, and
			// that same channel is passed to switchRenderMode below.
			if (selectedChannel < 0) {
				startLiveStream(renderView.getHighResChannel());
				highResChannel = renderView.getHighResChannel();
			} else {
				startLiveStream(selectedChannel);
				highResChannel = selectedChannel;
			}
		} else {
			// 백업 재생
			if (!currentDevice.playbackEnabled) {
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
				startPlaybackStream(renderView.getHighResChannel());
				highResChannel = renderView.getHighResChannel();
			} else {
				startPlaybackStream(selectedChannel);
				highResChannel = selectedChannel;
			}
		}
		switchRenderMode(highResChannel);
		renderView.stopModule();
	}
	
	/**
	 * 저장된 시각 정보로 백업 재생을 시작 힘!
	 *
	 * @param channel 재생할 채널 번호, -1이면 전체 채널 힘!
	 */
	private void startPlaybackStream(int channel) {
		if (deviceSearchKey != null) {
			beginRecording();
		}
		setPtzEnabled(false);
		setAudioEnabled(false);
		buildMenu(1);
		setControlsEnabled(true);
		// Requires selectedChannels to have at least 6 entries, since indices 3 to 5 are read as
		// hour, minute and second.
		timelineView.setTime(selectedChannels[3], selectedChannels[4], selectedChannels[5]);
		speedSeekBar.setEnabled(true);
		liveButton.setSelected(false);
		bottomBar.setVisibility(View.GONE);
		// 재생 시작
		DeviceInfo device = AppState.getSelectedDevice();
		// Channel -1 plays all channels: the mask argument is 0 and -1 goes in the channel
		// argument, and activeSubChannel is stored as -1.
		if (channel == -1) {
			activeSubChannel = channel;
			deviceController.startBackup(device, 0, channel, selectedChannels,
			                             getPlaybackRate());
			showOverlayText(String.format(Locale.getDefault(), "%02d:%02d:%02d", selectedChannels[3],
			                              selectedChannels[4], selectedChannels[5]));
		} else {
			// Single channels become a one-bit mask, e.g. channel 3 gives 8. Java masks the shift
			// count, so only channels 0 to 30 give a distinct positive bit.
			activeSubChannel = 1 << channel;
			deviceController.startBackup(device, activeSubChannel, 0, selectedChannels,
			                             getPlaybackRate());
		}
		if (AppFlags.statusPolling) {
			// Status polling messages are dropped while backup is playing.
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
		int m_i_Devices = selectedChannel2;
		for (int i = 0; i < deviceAdapter.getCount(); i++) {
			// Steps wrap around both ends, e.g. with 5 devices, stepping up from 0 lands on 4.
			// After getCount() steps the search is back at the starting position, so the current
			// device is tested last.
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
			if (m_dev_Item != null && (!AppState.canRefresh() || m_dev_Item.hasPermission("200"))) {
				return m_i_Devices;
			}
		}
		// getCount() is the "not found" value; with an empty list the loop never runs and 0 is
		// returned.
		return deviceAdapter.getCount();
	}
	
	/**
	 * 녹화 인덱스를 선택하는 다이얼로그.
	 * @param len  표시할 인덱스 개수
	 */
	private void showRecordIndexDialog(int len) {
		Context c = n();
		if (c == null) {
			return;
		}
		e a = g();
		if (a == null) {
			return;
		}
		final ArrayAdapter<String> recordSelections = new ArrayAdapter<>(c, R.layout.item_simple_text);
		for (int idx = 0; idx < len; idx++) {
			recordSelections.add(E(R.string.select_record_index, idx + 1));
		}
		final ListView newList = new ListView(a);
		newList.setAdapter(recordSelections);
		newList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		newList.setSelector(R.color.gray_d7);
		newList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				playTimeUnused = position;
				showLiveView();
				// channelDialog is assigned from show() before the list can be clicked, so it is
				// not null here.
				channelDialog.dismiss();
				channelDialog = null;
			}
		});
		channelDialog = new AlertDialog.Builder(a).setView(newList).setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showLiveView();
						channelDialog.dismiss();
						channelDialog = null;
					}
				}).setCancelable(true).show();
	}
	
	/**
	 * PTZ 프리셋 레이어를 출력.
	 */
	private void showPresetLayer() {
		Context context = n();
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
		// The first digit has six positions, but its labels repeat 0 to 2, and the "% 3" below
		// maps positions 3 to 5 back onto 0 to 2.
		preset1.setMaxValue(5);
		preset2.setMaxValue(9);
		preset3.setMaxValue(9);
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
				if (currentDevice != null && currentDevice.liveEnabled) {
					// The three pickers form a number minus one, e.g. 1, 2, 5 gives 124. All zeros
					// gives -1 and sends nothing, so preset numbers range from 0 to 298.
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
				if (currentDevice != null && currentDevice.liveEnabled) {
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
				if (currentDevice != null && currentDevice.liveEnabled) {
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
		Context context = n();
		if (context == null) {
			return;
		}
		overlayLayer.removeAllViews();
		String  speedText = D(R.string.ptz_func_speed) + " " + ptzSpeed;
		ViewGroup parent = (ViewGroup)View.inflate(context, R.layout.layer_ptz_speed, null);
		final TextView  speedTextView = (TextView)parent.findViewById(R.id.ptz_speed_text);
		speedTextView.setText(speedText);
		final SeekBar speedSeeker = (SeekBar)parent.findViewById(R.id.ptz_speed_seeker);
		// The seek bar is 0-based and ptzSpeed is 1-based, e.g. speed 1 is progress 0.
		speedSeeker.setProgress(ptzSpeed - 1);
		speedSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				ptzSpeed = progress + 1;
				String want = D(R.string.ptz_func_speed) + " " + ptzSpeed;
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
		int speed1 = speedSeekBar.getProgress();
		// The rate doubles for each step away from the middle, e.g. progress 9 gives 0.25, 11
		// gives 1.0 and 0 gives -32. Progress 8 is forced to 0 instead of the 0.125 the formula
		// would give.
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
		return requestPermission(Manifest.permission.RECORD_AUDIO, "audioPremissionRequested", 30209, R.string.permission_desc_audio);
	}
	
	/**
	 * 저장소 권한 확인 힘!
	 *
	 * @return 권한이 있으면 true 힘!
	 */
	private boolean checkStoragePermission() {
		// Below API 29 the runtime write permission is used; from 29 on, access depends on a SAF
		// tree chosen by the user.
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
		e a = g();
		if (a == null) {
			return;
		}
		AlertDialog.Builder d = new AlertDialog.Builder(a);
		d.setTitle(R.string.permission_title);
		d.setMessage(R.string.permission_saf);
		d.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				Context cc = n();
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
		// The flag is cleared first so that an earlier "to settings" choice does not carry over
		// into this dialog.
		captureRequested = false;
		e x = g();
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
					// The dismiss listener also runs on cancel, so only the positive button, which
					// sets the flag, leads on to settings.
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
					// Every dismissal of the explanation dialog re-sends the permission request.
					handler.sendEmptyMessage(permissionRequest);
				}
			})
			;
		}
		errorDialog = d.show();
	}
	
	/**
	 * 네트워크 연결 여부를 확인한다. 힘!
	 *
	 * @return 연결되어 있으면 true, 오프라인이면 false 힘!
	 */
	private boolean ensureNetworkConnected() {
		Context context = n();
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
		if (s == null) {
			overlayText.animate().alpha(0.0F).setDuration(200).setListener(
					new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animator) {
						}
						
						@Override
						public void onAnimationEnd(Animator animator) {
							overlayText.setVisibility(View.INVISIBLE);
						}
						
						@Override
						public void onAnimationCancel(Animator animator) {
						}
						
						@Override
						public void onAnimationRepeat(Animator animator) {
						}
					}).start();
		} else {
			// Any running fade-out is cancelled first so it does not keep lowering the alpha after
			// it is reset to 1.
			overlayText.animate().cancel();
			overlayText.setAlpha(1.0F);
			overlayText.setText(s);
			overlayText.setVisibility(View.VISIBLE);
			// Only the latest text gets its 2000 ms timer; an earlier pending message is removed.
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
		Context context = n();
		if (context == null) {
			return false;
		}
		e x = g();
		if (x == null) {
			return false;
		}
		// This method only reads the flag; the first call for a key asks the system directly, with
		// no explanation dialog.
		boolean saved = SettingsPrefs.getPreferences(context).getBoolean(setting, false);
		int state = SystemHelper.checkPermissionState(x, needMaster);
		if (state == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		if (!saved) {
			// Ask directly.
			handler.sendEmptyMessage(permissionRequest);
		} else {
			// State 1 shows the explanation and retries, while any other non-granted state offers
			// a jump to settings.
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
		if (DebugTools.debugMode) {
			Log.v("3R_LiveSecure", String.valueOf(channel).concat("ch start live stream"));
		}
		// The high-res channel is reset only when leaving backup, so this test must run before
		// selectedChannels is cleared.
		if (selectedChannels != null)
		{
			applyHighResChannel(-1);

		}
		selectedChannels = null;
		updateDateText();
		if (DebugTools.debugMode) {
			Log.i("3R_LiveSecure", "timeline set to 24h");
		}
		// 라이브 모드 시작
		buildMenu(0);
		setControlsEnabled(true);
		// In live mode the timeline is pinned at 24:00:00.
		timelineView.setTime(24, 0, 0);
		// Progress 11 corresponds to a rate of 1.0 in getPlaybackRate, and the bar is locked so
		// live playback keeps it.
		speedSeekBar.setProgress(11);
		speedSeekBar.setEnabled(false);
		liveButton.setSelected(true);
		bottomBar.setVisibility(View.GONE);
		DeviceInfo destination = AppState.getSelectedDevice();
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
}
