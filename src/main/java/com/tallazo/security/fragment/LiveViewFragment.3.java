package com.tallazo.security.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.download.DraManager;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.ui.FileUtils;
import com.tallazo.security.utils.ActivityUtils;
import com.tallazo.security.view.OverlayButton;
import com.tallazo.security.view.RenderView;
import com.tallazo.security.view.TimelineView;
import kr.co.hcncctv.surveillance.R;

import java.io.File;

public class LiveViewFragment extends BaseDeviceFragment {
    private static final String TAG = "3R_LiveSecure";

    /**
     * 300 MiB, i.e. 300 * 1024 * 1024 = 314,572,800 bytes. Recording is refused below this much
     * free storage.
     */
    private static final long MINIMUM_SPACE = 300L * 1024L * 1024L;

    private Button audioButton;
    private Button speakerButton;
    private Button overlayButtonTemp;
    private Button alertButton;
    private Button alert2Button;
    private Button accessControlButton;
    private Button prevChannelButton;
    private Button nextButton;
    private Button editButton1;
    private Button editButton2;
    private Button channelButton;
    private Button editButton4;
    private Button editButton5;
    private Button editButton6;
    private Button dateButton;
    private Button editButton8;
    private ImageButton liveButton;
    private OverlayButton overlayButton;
    private ViewGroup disconnectMessageLayer;
    private ViewGroup connectionProgressLayer;
    private RenderView renderView;
    private TimelineView timelineView;
    private FrameLayout overlayLayer;
    private Button speedUpButton;
    private Button channelButton2;
    private Button calendarButton;
    private Button pauseButton;
    private Button captureButton;
    private Button recordButton2;

    private AlertDialog errorDialog = null;

    private DraManager deviceController = null;

    private String deviceSearchKey = null;
    private int dvrPosition = 0;
    private int[] selectedChannels = null;

    private boolean classicViewEnabled = false;
    private boolean audioEnabled = false;
    private boolean controlsLocked = false;
    private boolean ptzEnabled = false;
    private boolean recordRequested = false;
    private boolean alertAllowed = true;
    private boolean alert2Allowed = true;

    /**
     * Starts a backup into a new folder named by the current time under the external cache dir.
     * deviceSearchKey holds that folder path, and a non-null value marks recording as running.
     * Every failure path leaves it null, so the next record press tries again.
     */
    private void prepareRecording() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        a.f.a.e activity = getActivity();
        if (activity == null) {
            return;
        }

        long available = FileUtils.getAvailableStorage();
        if (available < MINIMUM_SPACE) {
            Log.w(TAG, "Not enough space for recording: " + available + " byte(s)");

            // Only one space warning stays on screen; a repeated press replaces the earlier
            // dialog.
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
        // Example: a cache dir of /x/cache and a time of 1700000000000 give
        // /x/cache/1700000000000.
        deviceSearchKey = baseDir.getAbsolutePath()
                + File.separator + timestamp;

        File saveFolder = new File(deviceSearchKey);
        if (!saveFolder.exists()) {
            if (saveFolder.mkdirs()) {
                if (DebugTools.debugMode) {
                    Log.v(TAG, "Create new save folder");
                }
            } else {
                Log.e(TAG, "Failed to create save folder");
                // Cleared so the record button does not treat a folder that was never created as
                // an active recording.
                deviceSearchKey = null;
                return;
            }
        }

        DeviceInfo device = AppState.getSelectedDevice();
        boolean recording = deviceController.startBackup(device, deviceSearchKey);

        if (recording) {
            recordButton2.setSelected(true);
        } else {
            // A refused backup must not leave the path set, or the next press would go to the stop
            // branch.
            deviceSearchKey = null;
            recordButton2.setSelected(false);
        }

        // Status key 4 mirrors whether a backup actually started, not whether one was requested.
        statusNotifier.setState(4L, recording);
    }

    // Maps the selected lens control (zoom, focus, iris) and direction to a PTZ command code
    private int getPtzCode(int value) {
        // Checked in the order zoom, focus, iris, and the first selected control wins. A positive
        // value picks the first code of each pair; zero or a negative value picks the second. The
        // null checks allow a call before bindButtons has run.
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

        // 100 is returned when no lens control is selected.
        return 100;
    }

    /**
     * Stops the running backup of the selected device after posting a progress message. It does
     * nothing when no recording folder is set.
     */
    private void beginRecording() {
        if (deviceSearchKey == null) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = 22784;
        // arg1 carries the progress string resource for the handler.
        msg.arg1 = R.string.progress_recording;
        handler.sendMessage(msg);

        DeviceInfo device = AppState.getSelectedDevice();
        deviceController.stopBackup(device);
    }

    /**
     * With canRefresh the "200" entry is looked up through the devices, otherwise in the device
     * store.
     */
    public static boolean isPermissionGranted() {
        if (AppState.canRefresh()) {
            return AppState.hasDeviceMatching("200");
        } else {
            return AppState.getDeviceStore().hasPermission("200");
        }
    }

    private void requestRecording() {
        // Set before the permission check, so it stays true even when permission is missing.
        recordRequested = true;

        if (!checkRecordPermission()) {
            Log.i(TAG, "Storage permission not allowed");
            return;
        }

        prepareRecording();
    }

    private void hideControls() {
        disconnectMessageLayer.setVisibility(View.GONE);
        connectionProgressLayer.setVisibility(View.GONE);
    }

    /**
     * failCount is read as a bit mask: bit 0 (value 1) is alarm output 1 and bit 1 (value 2) is
     * output 2. Example: 3 selects both buttons, 2 only the second. Status keys 5 and 6 follow the
     * same bits.
     */
    private void refreshAlertStates() {
        DeviceInfo device = AppState.getSelectedDevice();

        if (device != null) {
            boolean alarm1 = (device.failCount & 1) != 0;
            boolean alarm2 = (device.failCount & 2) != 0;

            alertButton.setSelected(alarm1);
            alert2Button.setSelected(alarm2);

            statusNotifier.setState(5L, alarm1);
            statusNotifier.setState(6L, alarm2);
        }
    }

    private void hidePtzPanel() {
        overlayLayer.removeAllViews();
        overlayLayer.setVisibility(View.GONE);
    }

    /**
     * Each allowed flag is refreshed only while its AppFlags switch is set. Otherwise it keeps its
     * last value, which starts as true.
     */
    private void updatePermissions() {
        if (AppFlags.notifyOnEvent) {
            if (AppState.canRefresh()) {
                DeviceInfo device = AppState.getSelectedDevice();
                alertAllowed = device != null && device.hasEntry("201");
            } else {
                alertAllowed = AppState.getDeviceStore().hasPermission("201");
            }

            alertButton.setEnabled(alertAllowed);
        }

        if (AppFlags.batteryOptimized) {
            if (AppState.canRefresh()) {
                DeviceInfo device = AppState.getSelectedDevice();
                alert2Allowed = device != null && device.hasEntry("202");
            } else {
                alert2Allowed = AppState.getDeviceStore().hasPermission("202");
            }

            alert2Button.setEnabled(alert2Allowed);
        }
    }

    /**
     * Must run after renderView is set, because the OSD button reads renderView.overlayEnabled
     * here. Each device action below goes ahead only when a device is selected and its
     * localDisabled flag is true.
     */
    private void bindButtons(ViewGroup parent) {
        speedUpButton = parent.findViewById(R.id.viewer_btn);
        speedUpButton.setSelected(classicViewEnabled);

        speedUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ptzEnabled) {
                    return;
                }

                overlayButton.show();
                schedulePlayControlHide();
            }
        });

        channelButton2 = parent.findViewById(R.id.dispatch_btn);
        channelButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfo device = AppState.getSelectedDevice();

                if (device == null || !device.localDisabled) {
                    Log.v(TAG, "Device not connected");
                    return;
                }

                openDispatchPopup();
                schedulePlayControlHide();
            }
        });

        pauseButton = parent.findViewById(R.id.ptz_control_btn);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfo device = AppState.getSelectedDevice();

                if (device == null || !device.localDisabled) {
                    Log.v(TAG, "Device not connected");
                    return;
                }

                setPtzEnabled(!ptzEnabled);
                schedulePlayControlHide();
            }
        });

        captureButton = parent.findViewById(R.id.capture_btn);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfo device = AppState.getSelectedDevice();

                if (device == null || !device.localDisabled) {
                    Log.v(TAG, "Device not connected");
                    return;
                }

                captureFrame();
                schedulePlayControlHide();
            }
        });

        recordButton2 = parent.findViewById(R.id.record_btn);
        recordButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfo device = AppState.getSelectedDevice();

                if (device == null || !device.localDisabled) {
                    Log.v(TAG, "Device not connected");
                    return;
                }

                // A non-null folder path means a backup is running, so this press ends it.
                if (deviceSearchKey != null) {
                    beginRecording();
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
                if (device == null || !device.localDisabled) {
                    Log.v(TAG, "Device not connected");
                    return;
                }

                schedulePlayControlHide();

                boolean refresh = AppState.canRefresh();

                // The per-device "201" entry is checked only when canRefresh is true. Otherwise
                // the click goes straight to the device.
                if (refresh && !device.hasEntry("201")) {
                    DisplayHelper.showToastRes(context,
                            R.string.no_permission_alarm_out_1, Toast.LENGTH_SHORT);
                } else {
                    // Toggles output 1: it is switched on when bit 0 is clear. Example: failCount
                    // 1 gives enable false.
                    boolean enable = (device.failCount & 1) == 0;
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
                if (device == null || !device.localDisabled) {
                    Log.v(TAG, "Device not connected");
                    return;
                }

                schedulePlayControlHide();

                // Turning output 2 off needs no permission check. Turning it on goes through the
                // "202" check and then showActionWarning instead of setting the alarm directly.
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
                if (device == null || !device.localDisabled) {
                    Log.v(TAG, "Device not connected");
                    return;
                }

                boolean refresh = AppState.canRefresh();

                // Needs the "100" permission, taken from the device when canRefresh is true and
                // from the device store otherwise. The started task is kept in task.
                if (refresh) {
                    if (device.hasEntry("100")) {
                        task = new ConnectTask().execute(device);
                    } else {
                        DisplayHelper.showToastRes(context,
                                R.string.access_control_deny_permission, Toast.LENGTH_SHORT);
                    }
                } else if (AppState.getDeviceStore().hasPermission("100")) {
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

                if (device == null || !device.localDisabled) {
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

                if (device == null || !device.localDisabled) {
                    Log.v(TAG, "Device not connected");
                    return;
                }

                applyHighResChannel(renderView.getActiveIndex());
                schedulePlayControlHide();
            }
        });

        overlayButtonTemp = parent.findViewById(R.id.osd_toggle_btn);
        overlayButtonTemp.setSelected(renderView.overlayEnabled);
        overlayButtonTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOsdEnabled(!renderView.overlayEnabled);
                schedulePlayControlHide();
            }
        });

        prevChannelButton = parent.findViewById(R.id.police_call_btn);
        prevChannelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoDialog();
            }
        });

        nextButton = parent.findViewById(R.id.police_sms_btn);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoDialog();
            }
        });

        editButton1 = parent.findViewById(R.id.ptz_zoom_btn);
        editButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is read before showEditControls runs. This handler only ever sets
                // the button selected; a second press closes the panel through hidePtzPanel.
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

                if (device == null || !device.localDisabled) {
                    Log.v(TAG, "Device not connected");
                    return;
                }

                deviceController.controlPtz(device, renderView.getActiveIndex(), 33, 1);
            }
        });

        dateButton = parent.findViewById(R.id.ptz_menu_btn);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfo device = AppState.getSelectedDevice();

                if (device == null || !device.localDisabled) {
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

                if (device == null || !device.localDisabled) {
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

                if (device == null || !device.localDisabled) {
                    Log.v(TAG, "Device not connected");
                    return;
                }

                startPlaybackView();
            }
        });

        liveButton = parent.findViewById(R.id.live_btn);
        liveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfo device = AppState.getSelectedDevice();

                if (device == null || !device.localDisabled) {
                    Log.v(TAG, "Device not connected");
                    return;
                }

                if (DebugTools.debugMode) {
                    Log.v(TAG, "Live button activated");
                }

                // With no selected channels, the timeline is only moved to 24:00:00 and no stream
                // is restarted.
                if (selectedChannels == null) {
                    timelineView.setTime(24, 0, 0);
                    return;
                }

                // showLiveView runs only when the play time is on another day. The channels are
                // reset and the high-res channel restarted in both cases.
                if (!isSameDayAsPlayTime()) {
                    showLiveView();
                }

                renderView.resetChannels();
                int channel = renderView.getHighResChannel();
                startLiveStream(channel);
            }
        });
    }

    /**
     * A null device forces enabled to false. Every later dereference of device sits behind a
     * short-circuit &&, so none of them runs when device is null.
     */
    private void setControlsEnabled(boolean enabled) {
        DeviceInfo device = AppState.getSelectedDevice();
        if (device == null) {
            enabled = false;
        }

        speedUpButton.setEnabled(enabled);
        channelButton2.setEnabled(enabled && device.isLinkTypeTwo());
        // PTZ, record and talk are available only when selectedChannels is null.
        pauseButton.setEnabled(enabled && selectedChannels == null);
        captureButton.setEnabled(enabled);
        recordButton2.setEnabled(enabled && selectedChannels == null);
        audioButton.setEnabled(enabled && selectedChannels == null);
        speakerButton.setEnabled(enabled);
        overlayButtonTemp.setEnabled(enabled);
        accessControlButton.setEnabled(enabled);
        prevChannelButton.setEnabled(enabled);
        nextButton.setEnabled(enabled);

        // In strict mode the alarm outputs ignore selectedChannels and depend only on the allowed
        // flags.
        if (AppFlags.strictMode) {
            alertButton.setEnabled(enabled && alertAllowed);
            alert2Button.setEnabled(enabled && alert2Allowed);
        } else {
            alertButton.setEnabled(enabled && selectedChannels == null && alertAllowed);
            alert2Button.setEnabled(enabled && selectedChannels == null && alert2Allowed);
        }

        calendarButton.setEnabled(enabled);
        liveButton.setEnabled(enabled);

        // Selected states are shown only while enabled, so a disabled panel never appears active.
        pauseButton.setSelected(enabled && ptzEnabled);
        recordButton2.setSelected(enabled && deviceSearchKey != null);
        audioButton.setSelected(enabled && audioEnabled);
        // A lastStatus of -1 or lower leaves the speaker button unselected.
        speakerButton.setSelected(enabled && device.lastStatus > -1);
        overlayButtonTemp.setSelected(enabled && renderView.overlayEnabled);
        alertButton.setSelected(enabled && (device.failCount & 1) != 0);
        alert2Button.setSelected(enabled && (device.failCount & 2) != 0);

        updateButtonStates();
    }
}
