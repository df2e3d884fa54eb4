package com.tallazo.security.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.device.UserAccount;
import com.tallazo.security.download.DraManager;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.storage.Database;
import com.tallazo.security.ui.ConvertUtils;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.view.ActivityCallbacks;
import com.tallazo.security.view.OverlayButton;
import com.tallazo.security.view.RenderView;
import com.tallazo.security.view.layout.GridLayout;
import com.tallazo.security.view.layout.LayoutModule;
import com.tallazo.security.view.layout.PagedLayout;
import com.tallazo.security.view.layout.PtzJoystick;
import java.util.Locale;
import kr.co.hcncctv.surveillance.R;

/**
 * Live and playback screen for the selected device. It handles the channel grid, the bottom play
 * controls, PTZ gestures and the overlay button that picks a layout.
 */
public class LiveViewFragment extends BaseDeviceFragment {
    private static final int MESSAGE_CONTROL_REHIDE = 58368;

    /**
     * These values are stored in preferences as ints, so changing them changes the meaning of
     * saved settings.
     */
    private static final int STATE_CLOSED = 0;
    private static final int STATE_OPENED = 2;

    /**
     * Keys passed to statusNotifier. Each must stay distinct, or two controls would share one
     * state.
     */
    private static final int CF_C2 = 2;
    private static final int CF_PLAY_RATE = 8;
    private static final int CF_RECORD = 4;
    private static final int CF_STOP = 3;
    private static final int CF_PLAY = 14;
    private static final int CF_AUDIO = 7;
    private static final int CF_SPEAKER = 9;
    private static final int CF_ZOOM_PTZ = 10;
    private static final int CF_PRESET = 16;
    private static final int CF_CALENDAR = 1;
    private static final int CF_ALERT = 5;
    private static final int CF_ALERT2 = 6;
    private static final int CF_CAPTURE = 11;
    private static final int CF_TELEMETRY = 13;
    private static final int CF_SDTIMELINE = 17;
    private static final int CF_CHVIEW = 12;
    private static final int CF_ACCESS = 15;

    private DraManager deviceController = null;
    private String deviceSearchKey = null;

    private OverlayButton overlayButton;

    private int dvrPosition = 0;
    private int selectedChannel = -1;
    private int activeSubChannel = 0;
    private int selectedChannel2 = -1;
    private int channelIndex = -1;

    private int ptzSpeed = 1;
    /**
     * Null means live view. Otherwise it holds year, month and day of the playback date, read by
     * updateDateText.
     */
    private int[] selectedChannels = null;

    private int bottomMenuState = STATE_CLOSED;
    private int freeControlState = STATE_CLOSED;

    private boolean classicViewEnabled = false;
    private boolean audioEnabled = false;
    private boolean dvrFlingEnabled = true;

    /** view fields */
    private HorizontalScrollView bottomMenuScrollView;
    private FrameLayout overlayLayer;
    private RenderView renderView;
    private TextView toastText;
    private ViewGroup bottomPanel;
    private ViewGroup disconnectMessageLayer;
    private ViewGroup connectionProgressLayer;
    private CheckBox highResCheckBox;
    private Button calendarButton;
    private Button channelButton2;
    private Button pauseButton;
    private Button stopButton;
    private Button recordButton2;
    private Button accessControlButton;
    private Button alertButton;
    private Button alert2Button;
    private Button audioButton;
    private Button speakerButton;
    private Button presetButton;
    private Button nextButton;
    private Button recordButton;
    private Button speedUpButton;
    private SeekBar speedSeekBar;

    private View bottomBar;
    private ControlListener overlayListener;

    private void bindDisconnectLayer(ViewGroup layout) {
        disconnectMessageLayer = layout.findViewById(R.id.disconnect_message_layer);
        Button retryButton = disconnectMessageLayer.findViewById(R.id.reconnect_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserAccount userAccount = AppState.getDeviceStore();
                DeviceInfo deviceInfo = AppState.getSelectedDevice();
                // Controls are hidden before reconnecting, which uses the currently selected
                // device and account.
                hideControls();
                deviceController.connectDevice(deviceInfo, userAccount, true, true);
            }
        });

        connectionProgressLayer = layout.findViewById(R.id.connection_progress_layer);
    }

    private void updateDateText() {
        String dateText;
        int[] dateFields;

        // The year goes on the first line as four digits, with month and day below as two digits
        // each.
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
        Context context = getContext();
        if (context == null) {
            return;
        }

        overlayListener = new ControlListener();
        overlayButton = rootLayout.findViewById(R.id.overlay_button);

        overlayButton.setAnchor(speedUpButton);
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

        // The tags tell the eight inflated buttons apart, since they share one layout.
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

        // With cacheEnabled, all eight buttons share the upper row. Otherwise the grid sizes stay
        // above and the classic and scroll buttons go below. The grid sizes are listed largest
        // first.
        if (AppFlags.cacheEnabled) {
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
        // Mirrors each bottom-bar button into statusNotifier. Call it after button states change
        // so both stay in step.
        statusNotifier.setEnabled(CF_CALENDAR, calendarButton.isEnabled());
        statusNotifier.setEnabled(CF_C2, channelButton2.isEnabled());

        statusNotifier.setEnabled(CF_PLAY, pauseButton.isEnabled());
        statusNotifier.setSelected(CF_PLAY, pauseButton.isSelected());

        statusNotifier.setEnabled(CF_STOP, stopButton.isEnabled());

        statusNotifier.setEnabled(CF_RECORD, recordButton2.isEnabled());
        statusNotifier.setSelected(CF_RECORD, recordButton2.isSelected());

        statusNotifier.setEnabled(CF_ACCESS, accessControlButton.isEnabled());

        statusNotifier.setEnabled(CF_ALERT, alertButton.isEnabled());
        statusNotifier.setSelected(CF_ALERT, alertButton.isSelected());

        statusNotifier.setEnabled(CF_ALERT2, alert2Button.isEnabled());
        statusNotifier.setSelected(CF_ALERT2, alert2Button.isSelected());

        statusNotifier.setEnabled(CF_AUDIO, audioButton.isEnabled());
        // Audio selection follows audioEnabled rather than the button's own selected state.
        statusNotifier.setSelected(CF_AUDIO, audioEnabled);

        statusNotifier.setEnabled(CF_SPEAKER, speakerButton.isEnabled());
        statusNotifier.setSelected(CF_SPEAKER, speakerButton.isSelected());

        statusNotifier.setEnabled(CF_ZOOM_PTZ, recordButton.isEnabled());
        statusNotifier.setSelected(CF_ZOOM_PTZ, recordButton.isSelected());

        // Preset counts as enabled when either the preset or the next button is.
        statusNotifier.setEnabled(CF_PRESET, presetButton.isEnabled() || nextButton.isEnabled());

        // Controls without a button of their own follow the calendar button's enabled state.
        boolean enabled = calendarButton.isEnabled();
        /** others */
        statusNotifier.setEnabled(CF_PLAY_RATE, enabled);
        statusNotifier.setEnabled(CF_CAPTURE, enabled);
        statusNotifier.setEnabled(CF_TELEMETRY, enabled);
        statusNotifier.setEnabled(CF_CHVIEW, enabled);
        statusNotifier.setEnabled(CF_SDTIMELINE, enabled);
    }

    private void setupPlayRateControls(ViewGroup rootLayout) {
        // The play-rate text layer is shown only when autoLogin is set.
        if (!AppFlags.autoLogin) {
            ViewGroup group = rootLayout.findViewById(R.id.playrate_text_layer);
            group.setVisibility(View.GONE);
        }

        bottomMenuScrollView = rootLayout.findViewById(R.id.scroll_view);

        // View.setOnScrollChangeListener needs API 23, which is the first level above
        // LOLLIPOP_MR1. On older devices, scrolling does not restart the hide timer.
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
                if (deviceInfo != null && deviceInfo.connected) {
                    // The rate is sent only when channelIndex is 1. A rate of 0 shows the pause
                    // glyph; otherwise, for example, 1.5 shows "x1.5".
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
                // A pending hide is cancelled while the slider is dragged and scheduled again on
                // release, so the controls stay up during the drag.
                handler.removeMessages(MESSAGE_CONTROL_REHIDE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                schedulePlayControlHide();
            }
        });

        toastText = rootLayout.findViewById(R.id.toast_text);
        bottomBar = rootLayout.findViewById(R.id.ptz_control_layer);
    }

    private void updateViewerNames() {
        LayoutModule module = renderView.getRenderModule();
        String[] grpTags = new String[6];

        // Labels are filled from index 5 down so they line up with the upper buttons, which are
        // ordered largest first. For any other module type the labels stay null.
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
        speedUpButton.setSelected(classicViewEnabled);
    }

    private void setupRenderView(ViewGroup rootLayout) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        SharedPreferences preferences = SettingsPrefs.getPreferences(context);
        // Column count defaults to 3. The layout type comes from the classic-view preference.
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
        // Without an activity, nothing below runs and the render view stays unbound.
        if (activity == null) {
            return;
        }

        renderView = rootLayout.findViewById(R.id.renderview);
        renderView.setRenderModule(layoutModule);
        renderView.setOnRenderListener(new ActivityCallbacks(activity) {

            @Override
            public void onSeek(int code, int old_index, int new_index) {
                DeviceInfo deviceInfo = AppState.getSelectedDevice();
                int msg = deviceInfo != null ? deviceInfo.currentChannel : -1;

                // Audio is switched only when both channels are valid and differ, so reselecting
                // the same channel sends nothing.
                if (new_index > -1 && msg > -1 && msg != new_index) {
                    deviceController.setAudio(deviceInfo, new_index);
                }

                // Play controls come back only for a real selection while the high-res box is
                // unchecked. A closed menu is restored to the free state; an open one just
                // restarts its hide timer.
                if (new_index != -1 && !highResCheckBox.isChecked()) {
                    if (bottomMenuState == STATE_CLOSED) {
                        setPlayControlState(freeControlState);
                    } else {
                        schedulePlayControlHide();
                    }
                }
            }

            @Override
            public void onTimeChanged(int code, int old_index, int new_index) {
                if (DebugTools.LOG_ENABLED) {
                    Log.v("3R_LiveSecure", "Double clicked, change view: " + new_index);
                }

                // selectChannel sees -1 here rather than the previous selection.
                selectedChannel = -1;
                selectChannel(new_index);
            }

            @Override
            public void setBusy(boolean busy) {
                // A non-null search key restarts recording on every fling, before any channel or
                // DVR change.
                if (deviceSearchKey != null) {
                    beginRecording();
                }

                if (renderView == null) {
                    Log.e("3R_LiveSecure", "Fling, no renderView: ASSERT!");
                } else if (deviceAdapter == null) {
                    Log.e("3R_LiveSecure", "Fling, no deviceAdapter: ASSERT!");
                } else {
                    if (renderView.hasHighResChannel()) {
                        // A fling with busy true moves the high-res tile forward and false moves
                        // it back. With 4 channels, index 3 moves forward to 0 and index 0 moves
                        // back to 3.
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

                        int code = deviceInfo != null ? deviceInfo.currentChannel : -1;
                        // The active index is read after highResIndex has moved, so audio, render
                        // mode and the stream all follow the newly highlighted channel.
                        int index = renderView.getActiveIndex();
                        if (index > -1 && code > -1 && code != index) {
                            deviceController.setAudio(deviceInfo, index);
                        }

                        renderView.resetChannels();
                        switchRenderMode(index);

                        if (DebugTools.LOG_ENABLED) {
                            Log.v("3R_LiveSecure", "Fling, change channel");
                        }
                        // A null selectedChannels means live view. Otherwise it holds a playback
                        // date, so the new channel keeps playing back that date.
                        if (selectedChannels == null) {
                            startLiveStream(index);
                        } else {
                            startPlaybackStream(index);
                        }
                    } else if (dvrFlingEnabled) { /** change DVR */
                        int index = findAdjacentDevice(busy);
                        // An index equal to or past the adapter count means there is no device to
                        // move to, and the fling does nothing.
                        if (index < deviceAdapter.getCount()) {
                            selectedChannel2 = index;
                            // Clearing the playback date makes the new DVR open in live view.
                            // dvrPosition also starts again from 0.
                            selectedChannels = null;
                            DeviceInfo deviceInfo = (DeviceInfo) deviceAdapter.getItem(selectedChannel2);

                            if (DebugTools.LOG_ENABLED) {
                                if (deviceInfo == null) {
                                    Log.w("3R_LiveSecure", "Fling, change DVR: null (" + selectedChannel2 + ")");
                                } else {
                                    Log.v("3R_LiveSecure", "Fling, change DVR: " + deviceInfo.name + " (" + selectedChannel2 + ")");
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
                // The indices are tested as bit masks. Recording restarts only when the new
                // selection shares no bit with the current one. activeSubChannel is updated after
                // this test, so the comparison uses the previous value.
                if (deviceSearchKey != null && (activeSubChannel & index) == 0) {
                    beginRecording();
                }

                DeviceInfo deviceInfo = AppState.getSelectedDevice();
                int code = deviceInfo != null ? deviceInfo.currentChannel : -1;
                int msg = renderView.getActiveIndex();
                if (msg > -1 && code > -1 && code != msg) {
                    deviceController.setAudio(deviceInfo, msg);
                }

                activeSubChannel = index;
                deviceController.setDisplayMode(deviceInfo, 0, index);
            }

            @Override
            public void onZoomChanged(int what, float value, int channel) {
                // Speed comes from the zoom value only when cacheEnabled is off, rounded up and
                // capped at 6. For example, 2.3 gives 3 and 7.5 gives 6. Otherwise the previous
                // speed is kept, which starts at 1.
                if (!AppFlags.cacheEnabled) {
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
                        // Any gesture code not listed, such as 3 or 7, sends stop code 100 with
                        // speed 0.
                        deviceController.setPtz(deviceInfo, channel, 100, 0);
                }
            }

            @Override
            public void onModeChanged(int mode) {
                DeviceInfo deviceInfo = AppState.getSelectedDevice();
                // The mode value is passed in the channel argument, with stop code 100 and speed
                // 0.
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

                // Exactly 32 entries are copied, so both fields and channelLayout must hold at
                // least 32. Temporary devices are updated in memory but not saved.
                System.arraycopy(fields, 0, deviceInfo.channelLayout, 0, 32);
                if (!deviceInfo.temporary) {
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
                // This listener runs on every layout pass. Work happens only when the bottom panel
                // size changes. The new size is stored before the context check, so a pass that
                // returns early is not retried until the size changes again.
                if (lastWidth != bottomPanel.getWidth() ||
                        lastHeight != bottomPanel.getHeight()) {
                    lastWidth = bottomPanel.getWidth();
                    lastHeight = bottomPanel.getHeight();

                    renderView.requestRender();

                    Context context = getContext();
                    if (context == null) {
                        return;
                    }

                    // Play-control preferences are read once, on the first size change.
                    if (firstLayout) {
                        firstLayout = false;

                        SharedPreferences preferences = SettingsPrefs.getPreferences(context);
                        freeControlState = preferences.getInt("playControlStateFree", STATE_OPENED);
                        boolean alwaysVisible = preferences.getBoolean("playControlPin", false);
                        int visiblePlayControl = preferences.getInt("playControlStatePin", -1);

                        // Migrate the older open/closed setting to the pinned state
                        if (visiblePlayControl < 0) {
                            visiblePlayControl = preferences.getBoolean("playControlOpen", true) ?
                                    STATE_OPENED : STATE_CLOSED;

                            preferences.edit().putInt("playControlStatePin", visiblePlayControl).apply();
                        }

                        // The stored pinned state is applied only when pinning is on and that
                        // state is not closed.
                        if (alwaysVisible && visiblePlayControl != STATE_CLOSED) {
                            setPlayControlState(visiblePlayControl);
                        }
                    }
                }
            }
        });

        // Uses the context captured at the start of this method.
        PtzJoystick ptzJoystick = new PtzJoystick();
        ptzJoystick.init(context);
        renderView.setPtzModule(ptzJoystick);
    }
}
