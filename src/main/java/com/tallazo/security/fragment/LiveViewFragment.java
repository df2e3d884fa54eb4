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

public class LiveViewFragment extends BaseDeviceFragment {
	private Button audioButton;
	private Button speakerButton;
	private Button recordButton;
	private Button alertButton;
	private Button alert2Button;
	private Button accessControlButton;
	private Button presetButton;
	private Button nextButton;
	private Button editButton1;
	private Button editButton2;
	private Button channelButton;
	private Button editButton4;
	private Button editButton5;
	private Button editButton6;
	private Button dateButton;
	private Button editButton8;
	private CheckBox highResCheckBox;
	private ImageButton bottomMenuShowButton;
	private ImageButton liveButton;
	private View bottomMenuHandleLayer;
	private View bottomBar;
	private ControlListener overlayListener;
	private OverlayButton overlayButton;
	private ViewGroup disconnectMessageLayer;
	private ViewGroup connectionProgressLayer;
	private RenderView renderView;
	private TimelineView timelineView;
	private SeekBar speedSeekBar;
	private HorizontalScrollView bottomMenuScrollView;
	private FrameLayout overlayLayer;
	private AlertDialog channelDialog;
	private com.tallazo.security.utils.SafStorageHelper captureStore;
	private ViewGroup bottomPanel;
	private TextView overlayText;
	private TextView infoText;
	private ImageButton menuBackButton;
	private ImageButton nextButton2;
	private Button speedUpButton;
	private Button channelButton2;
	private Button calendarButton;
	private Button pauseButton;
	private Button stopButton;
	private Button recordButton2;
	private AlertDialog errorDialog = null;
	private com.tallazo.security.view.CalendarDialog playbackView = null;
	private com.tallazo.security.storage.AudioReader audioRecorder = new com.tallazo.security.storage.AudioReader();
	private VideoFrameListener frameListener = null;
	private com.tallazo.security.download.DraManager deviceController = null;
	private DeviceEventListener deviceListener = null;
	private String recordingPath = null;
	private int dvrPosition = 0;
	private int selectedChannel = -1;
	private int activeSubChannel = 0;
	private int selectedChannel2 = -1;
	private int channelIndex = -1;
	private int ptzSpeed = 1;
	private int[] playbackDate = null;
	private int recordIndex = 0;
	private int bottomMenuState = 0;
	private int freeControlState = 0;
	private boolean captureRequested = false;
	private boolean classicViewEnabled = false;
	private boolean audioEnabled = false;
	private boolean controlsLocked = false;
	private boolean ptzEnabled = false;
	private boolean captureHandled = false;
	private boolean frameHandled = false;
	private boolean dvrFlingEnabled = true;
	private boolean alarmAllowed = true;
	private boolean alertAllowed = true;

	// Slides the top menu out and leaves only the bottom menu bar of the bottom panel visible.
	private void setMenuStateAnimated(boolean animate) {
		bottomMenuHandleLayer.setVisibility(View.INVISIBLE);
		// The panel is pushed down by its height minus the handle and the menu bar, so only those
		// two stay on screen. For example, a 600 px panel with a 40 px handle and a 120 px bar
		// moves down 440 px.
		int offset = bottomPanel.getHeight() - bottomMenuHandleLayer.getHeight() - bottomMenuScrollView.getHeight();
		// When the overlay layer is showing, its height is also kept on screen. With a 100 px
		// overlay, the 440 px example becomes 340 px.
		if (overlayLayer.getVisibility() == View.VISIBLE) {
			offset -= overlayLayer.getHeight();
		}

		if (animate) {
			AccelerateInterpolator interpolator = new AccelerateInterpolator();
			selectAreaLayer.animate().translationY(-selectAreaLayer.getHeight()).setDuration(200L).setInterpolator(interpolator).start();
			AccelerateDecelerateInterpolator panelInterpolator = new AccelerateDecelerateInterpolator();
			bottomPanel.animate().translationY(offset).setDuration(200L).setInterpolator(panelInterpolator).start();
		} else {
			selectAreaLayer.setTranslationY(-selectAreaLayer.getHeight());
			bottomPanel.setTranslationY(offset);
		}

		// This matches state 1 of setPlayControlState, which also pauses the timeline.
		timelineView.pauseDrawing();
	}

	private void setAudioChannel(int channel) {
		com.tallazo.security.device.DeviceInfo device = com.tallazo.security.storage.AppState.getSelectedDevice();
		if (device != null) {
			deviceController.setAudio(device, channel);
			// The selection is read back from device.audioChannel after setAudio, not taken from
			// the argument. Any value above -1 counts as on.
			boolean on = false;
			if (device.audioChannel > -1) {
				on = true;
			}

			speakerButton.setSelected(on);
			optionMenuAdapter.setItemSelected(9L, on);
		}
	}

	private void setAudioEnabled(boolean val) {
		// Enabling without permission only logs, leaving audioEnabled and the buttons unchanged.
		// Disabling never checks permission.
		if (val && !checkAudioPermission()) {
			Log.i("3R_LiveSecure", "Audio permission not allowed");
		} else {
			audioEnabled = val;
			if (val) {
				audioRecorder.start(8000, 1024, new com.tallazo.security.storage.AudioReader.Listener() {
					@Override
					public void onData(byte[] data, int length) {
						com.tallazo.security.device.DeviceInfo device = com.tallazo.security.storage.AppState.getSelectedDevice();
						// Each chunk goes to whichever render tile is active when it arrives, so
						// changing the active tile redirects talk mid-stream.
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

			// The button and menu item 7 always mirror audioEnabled, so both stay in step
			// whichever one started the change.
			audioButton.setSelected(audioEnabled);
			optionMenuAdapter.setItemSelected(7L, audioEnabled);
		}
	}

	private void showActionWarning(final com.tallazo.security.device.DeviceInfo device) {
		// errorDialog is shared with the login and not-found dialogs, so at most one of them is
		// open at a time.
		if (errorDialog != null) {
			errorDialog.dismiss();
		}

		errorDialog = (new android.app.AlertDialog.Builder(t1())).setTitle(kr.co.hcncctv.surveillance.R.string.warning).
				setMessage(kr.co.hcncctv.surveillance.R.string.action_warning).
				setPositiveButton(kr.co.hcncctv.surveillance.R.string.ok, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						com.tallazo.security.download.DraManager manager = deviceController;
						// This toggles bit 2 of alarmFlags. It passes true when the bit is clear,
						// e.g. alarmFlags 1 gives true and 3 gives false.
						manager.setAlarm(device, 2, (device.alarmFlags & 2) == 0);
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

	private void startPlaybackView() {
		// A second call while the picker is open does nothing. playbackView is cleared only when
		// the picker closes.
		if (playbackView == null) {
			a.f.a.e activity = g();
			if (activity != null) {
				int[] dateParts = playbackDate;
				if (dateParts != null) {
					timelineView.fillTimeParts(dateParts);
				}

				// Without an earlier playback date, the picker opens on the current date.
				if (dateParts == null) {
					dateParts = com.tallazo.security.ui.ConvertUtils.toDateFields(System.currentTimeMillis());
				}

				if (recordingPath != null) {
					stopRecording();
				}

				com.tallazo.security.device.DeviceInfo device = com.tallazo.security.storage.AppState.getSelectedDevice();
				// Live display stops while the picker is open. Cancel restarts it through
				// startPlayback.
				deviceController.stopDisplay(device);
				playbackView = new com.tallazo.security.view.CalendarDialog(activity, dateParts, new com.tallazo.security.view.CalendarDialog.PickerListener() {
					@Override
					public void onCancel() {
						a.f.a.e activity = g();
						// Without an attached activity, the picker stays open and playbackView
						// stays set.
						if (activity != null) {
							startPlayback();
							playbackView.close(activity);
							playbackView = null;
						}
					}

					@Override
					public void onConfirm(int[] dates, int count) {
						Context context = n();
						if (context != null) {
							a.f.a.e activity = g();
							if (activity != null) {
								// With no records the picker stays open, so the user can choose
								// another date.
								if (count < 1) {
									com.tallazo.security.ui.DisplayHelper.showToastRes(context, kr.co.hcncctv.surveillance.R.string.no_record_data, 0);
									return;
								}

								if (dates != null) {
									playbackDate = dates;
									// recordIndex is reset before the index dialog opens, so a new
									// date never reuses an old index.
									recordIndex = 0;
									if (count > 1) {
										showRecordIndexDialog(count);
									}

									applyPlaybackDate();
								} else {
									startPlayback();
								}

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

	private void resetChannelView() {
		renderView.setHighResChannel(-1);
		renderView.setChannelCount(0);
		timelineView.setChannelCount(0);
		timelineView.reset();
		disconnectMessageLayer.setVisibility(View.VISIBLE);
		connectionProgressLayer.setVisibility(View.GONE);
	}

	private void contactEmergency() {
		// SMS takes precedence. When both flags are set, only the SMS is sent and no call is made.
		boolean callEnabled = com.tallazo.security.storage.AppFlags.callEnabled;
		boolean smsEnabled = com.tallazo.security.storage.AppFlags.smsEnabled;
		a.f.a.e activity = g();
		if (activity != null) {
			if (smsEnabled) {
				com.tallazo.security.device.UserAccount user = com.tallazo.security.storage.AppState.getUserAccount();
				com.tallazo.security.device.DeviceInfo device = com.tallazo.security.storage.AppState.getSelectedDevice();
				// The text is the nickname, a blank line, then the device location. A missing part
				// and its separator are left out, so with neither the SMS text is empty.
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

	private void showDeviceNotFoundDialog() {
		a.f.a.e activity = g();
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

	private void captureFrame() {
		Context context = n();
		if (context != null) {
			com.tallazo.security.view.frame.CaptureFrame[] frames = renderView.getVisibleChannels();
			if (frames != null) {
				// captureHandled is cleared before the permission check, so a refused capture also
				// leaves it false.
				captureHandled = false;
				if (!checkStoragePermission()) {
					Log.i("3R_LiveSecure", "Storage permission not allowed");
				} else {
					// The progress message carries the progress_capture string as arg1 and is sent
					// before the task starts.
					Message message = Message.obtain();
					message.what = 22784;
					message.arg1 = kr.co.hcncctv.surveillance.R.string.progress_capture;
					handler.sendMessage(message);
					task = (new CaptureFrameTask()).execute(frames);
				}
			} else {
				Log.w("3R_LiveSecure", "No frame for capture");
				com.tallazo.security.ui.DisplayHelper.showToastRes(context, kr.co.hcncctv.surveillance.R.string.frame_capture_failed, 0);
			}
		}
	}

	private void setPlayControlState(int state) {
		bottomMenuState = state;
		bottomMenuShowButton.setSelected(state != 0);
		bottomMenuHandleLayer.setVisibility(View.VISIBLE);
		Context context = n();
		if (context != null) {
			// The state is saved under "playControlStatePin", so it is available to restore later.
			com.tallazo.security.device.SettingsPrefs.getPreferences(context).edit().putInt("playControlStatePin", state).apply();
		}

		// State 0 hides the select area, and any other state shows it. Every nonzero state resumes
		// the timeline first, and state 1 pauses it again below.
		if (state == 0) {
			AccelerateInterpolator hideInterpolator = new AccelerateInterpolator();
			selectAreaLayer.animate().translationY(-selectAreaLayer.getHeight()).setDuration(200L).setInterpolator(hideInterpolator).start();
		} else {
			DecelerateInterpolator showInterpolator = new DecelerateInterpolator();
			selectAreaLayer.animate().translationY(0.0F).setDuration(200L).setInterpolator(showInterpolator).start();
			if (com.tallazo.security.ui.DebugTools.debugMode) {
				Log.i("3R_LiveSecure", "timeline resume by overlay menu");
			}
			resumeTimeline();
		}

		BaseInterpolator interpolator;
		ViewPropertyAnimator animator;
		if (state == 0) {
			interpolator = new AccelerateInterpolator();
			// In state 0 only the handle stays on screen.
			animator = bottomPanel.animate().translationY(bottomPanel.getHeight() - bottomMenuHandleLayer.getHeight());
		} else if (state == 1) {
			interpolator = new AccelerateDecelerateInterpolator();
			// This offset is the same one setMenuStateAnimated uses, so state 1 and that method
			// place the panel identically.
			int offset = bottomPanel.getHeight() - bottomMenuHandleLayer.getHeight() - bottomMenuScrollView.getHeight();
			if (overlayLayer.getVisibility() == View.VISIBLE) {
				offset -= overlayLayer.getHeight();
			}

			animator = bottomPanel.animate().translationY(offset);
		} else {
			// Any state other than 0 or 1 shows the full panel and redraws the timeline. The early
			// return skips pauseDrawing.
			DecelerateInterpolator panelInterpolator = new DecelerateInterpolator();
			bottomPanel.animate().translationY(0.0F).setDuration(200L).setInterpolator(panelInterpolator).start();
			timelineView.redraw();
			return;
		}

		animator.setDuration(200L).setInterpolator(interpolator).start();
		timelineView.pauseDrawing();
	}

	private void switchRenderMode(int channel) {
		if (recordingPath != null) {
			stopRecording();
		}

		int[] dateField = playbackDate;
		if (dateField != null) {
			timelineView.fillTimeParts(dateField);
		}

		com.tallazo.security.view.layout.LayoutModule module = renderView.getRenderModule();
		com.tallazo.security.view.layout.LayoutModule newModule = null;
		// Channel -1 means all channels: a paged layout in classic view, otherwise a grid. Any
		// other channel gets a single layout.
		if (channel == -1) {
			if (classicViewEnabled && !(module instanceof com.tallazo.security.view.layout.PagedLayout)) {
				newModule = new com.tallazo.security.view.layout.PagedLayout();
			} else if (!classicViewEnabled && !(module instanceof com.tallazo.security.view.layout.GridLayout)) {
				newModule = new com.tallazo.security.view.layout.GridLayout();
			}
		} else if (!(module instanceof com.tallazo.security.view.layout.SingleLayout)) {
			// The classic flag is fixed when the single layout is built. An existing single layout
			// is kept even if classicViewEnabled has changed since.
			newModule = new com.tallazo.security.view.layout.SingleLayout(classicViewEnabled);
		}

		// The module is replaced only when its type differs, and the old module's settings carry
		// over.
		if (newModule != null) {
			if (module != null) {
				newModule.copySettingsFrom(module);
			}

			renderView.setRenderModule(newModule);
		}

		renderView.setHighResChannel(channel);
		com.tallazo.security.device.DeviceInfo device = com.tallazo.security.storage.AppState.getSelectedDevice();
		int audioChannel = -1;
		if (device != null) {
			audioChannel = device.audioChannel;
		}

		// Audio follows the selected channel only if audio is already on and set to another
		// channel. Selecting all channels (-1) never changes it.
		if (channel > -1 && audioChannel > -1 && audioChannel != channel) {
			setAudioChannel(channel);
		}

		scheduleStatusRefresh();
	}

	private void showLoginDialog(final com.tallazo.security.device.DeviceInfo device) {
		Context context = n();
		if (context != null) {
			a.f.a.e activity = g();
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
								// Credentials are written straight into the device object and
								// encrypted there when the device is marked encrypted.
								device.loginId = idInput.getText().toString();
								device.loginPassword = passwordInput.getText().toString();
								if (device.encrypted) {
									device.encryptCredentials();
								}

								// The DVR position restarts at 0 for the new login.
								dvrPosition = 0;
								playDevice(device);
								dialogInterface.dismiss();
							}
						}).setNegativeButton(kr.co.hcncctv.surveillance.R.string.cancel, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Cancelling leaves the view in the disconnected state.
						resetChannelView();
						dialogInterface.dismiss();
					}
				}).setCancelable(false).show();
			}
		}
	}

	private void selectChannel(int channel) {
		if (recordingPath != null) {
			stopRecording();
		}

		com.tallazo.security.device.DeviceInfo device = com.tallazo.security.storage.AppState.getSelectedDevice();
		// On 4-channel devices, and when no device is selected, all channels are reset even for a
		// single-channel selection.
		if (channel != -1 && (device == null || device.channelCount != 4)) {
			renderView.resetChannel(channel);
		} else {
			renderView.resetChannels();
		}

		// If a high-res channel is still set after the reset, the layout falls back to all
		// channels.
		if (renderView.hasHighResChannel()) {
			channel = -1;
		}

		switchRenderMode(channel);

		// Streams use the high-res channel as switchRenderMode left it. A null playbackDate means
		// live.
		if (playbackDate == null) {
			startLiveStream(renderView.getHighResChannel());
		} else {
			startPlaybackStream(renderView.getHighResChannel());
		}

	}

	private void setupPtzControls() {
		Context context = n();
		if (context != null) {
			// Earlier overlay content is removed so repeated calls do not stack PTZ layers.
			overlayLayer.removeAllViews();
			ViewGroup ptzLayer = (ViewGroup) View.inflate(context, kr.co.hcncctv.surveillance.R.layout.layer_ptz_plus_minus, null);
			ImageButton plusButton = (ImageButton) ptzLayer.findViewById(kr.co.hcncctv.surveillance.R.id.plus_btn);
			plusButton.setOnTouchListener(new android.view.View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					com.tallazo.security.device.DeviceInfo device = com.tallazo.security.storage.AppState.getSelectedDevice();
					if (device != null && device.ptzSupported) {
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
							case MotionEvent.ACTION_POINTER_DOWN:
							case MotionEvent.ACTION_BUTTON_PRESS: {
								// The command is sent once on press at ptzSpeed. Every release,
								// cancel or outside event sends code 100 at speed 0.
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
							// Other actions are consumed so the gesture keeps reaching this
							// button.
							default:
								return true;
						}
					} else {
						// Without PTZ support the touch is not consumed.
						return false;
					}
				}
			});
			ImageButton minusButton = (ImageButton) ptzLayer.findViewById(kr.co.hcncctv.surveillance.R.id.minus_btn);
			minusButton.setOnTouchListener(new android.view.View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					com.tallazo.security.device.DeviceInfo device = com.tallazo.security.storage.AppState.getSelectedDevice();
					if (device != null && device.ptzSupported) {
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
							case MotionEvent.ACTION_POINTER_DOWN:
							case MotionEvent.ACTION_BUTTON_PRESS: {
								// The minus button mirrors the plus button, passing -1 to
								// getPtzCode.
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

	private void applyPlaybackDate() {
		// Audio is turned off before the date changes.
		setAudioChannel(-1);
		timelineView.reset();
		if (playbackDate == null) {
			// With no playback date, the timeline is set to 24:00:00 for live.
			timelineView.setTime(24, 0, 0);
			if (com.tallazo.security.ui.DebugTools.debugMode) {
				Log.v("3R_LiveSecure", "Change playback date, live");
				Log.i("3R_LiveSecure", "timeline set to 24h");
			}
		} else {
			// Indices 0 to 2 hold year, month and day, and 3 to 5 hold hour, minute and second.
			timelineView.setTime(playbackDate[3], playbackDate[4], playbackDate[5]);
			if (com.tallazo.security.ui.DebugTools.debugMode) {
				Log.v("3R_LiveSecure", "Change playback date: " + playbackDate[0] + "-" + playbackDate[1] + "-" + playbackDate[2]);
				Log.i("3R_LiveSecure", "timeline set to " + playbackDate[3] + ":" + playbackDate[4] + ":" + playbackDate[5]);
			}
		}

		setControlsEnabled(true);
		liveButton.setSelected(false);
		optionMenuAdapter.setItemChecked(14L, false);
		// Pending messages of this kind are dropped so they do not act after the date change.
		handler.removeMessages(58371);
		com.tallazo.security.device.DeviceInfo device = com.tallazo.security.storage.AppState.getSelectedDevice();
		// Display stops before the search data for the date is loaded.
		deviceController.stopDisplay(device);
		deviceController.loadSearchData(device);
		updateDateText();
	}
}
