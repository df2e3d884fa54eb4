package com.tallazo.security.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tallazo.security.activity.DispatchPopup;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.device.Notice;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.download.DraManager;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.storage.Database;
import com.tallazo.security.ui.ConvertUtils;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.view.RenderView;
import com.tallazo.security.view.TimelineView;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import kr.co.hcncctv.surveillance.R;

public class LiveViewFragment extends BaseDeviceFragment {
    private RenderView renderView;
    private ViewGroup bottomPanel;
    private View bottomMenuHandleLayer;
    private ImageButton bottomMenuShowButton;
    private ImageButton menuBackButton;
    private HorizontalScrollView bottomMenuScrollView;
    private Button speedUpButton;
    private Button channelButton2;
    private Button pauseButton;
    private Button stopButton;
    private Button recordButton2;
    private Button alertButton;
    private Button alert2Button;
    private Button accessControlButton;
    private Button audioButton;
    private Button speakerButton;
    private Button recordButton;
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
    private TextView dateText;
    private CheckBox lockCheckBox;
    private FrameLayout overlayLayer;
    private TimelineView timelineView;
    private SeekBar speedSeekBar;

    private DraManager deviceController = null;
    private DeviceEventListener controlTask = null;
    private String deviceSearchKey = null;

    private int selectedChannel = -1;
    private int selectedChannel2 = -1;
    private int channelIndex = -1;
    private ControlListener overlayListener;

    private int[] selectedChannels = null; // YYYY/MM/DD/00:00:00 : Play Time
    private int playTimeUnused = 0;

    private int bottomMenuState = 0;
    private int freeControlState = 0;
    private boolean controlsLocked = false;
    private boolean stateFlag = false;
    private boolean dvrFlingEnabled = true;

    private void showSensorInfo(int deviceIndex, String urlParams) {
        // The string must split on "/" into at least 7 fields: values 0-2, warning flags 3-5 (only
        // "1" marks a warning) and a dust level in 6. With fewer fields nothing is shown. For
        // example, "23/45/10/0/1/0/2" gives 23°C, !45%!, 10μg/m³ and the bad-dust text.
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
        // A dust level other than "0" to "3" leaves only the dust label with no value after it.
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

        dateText = layer.findViewById(R.id.select_security_area_text);
        bottomPanel = layer.findViewById(R.id.button_layer);
        bottomPanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int lastHeight = 0;

            @Override
            public void onGlobalLayout() {
                // This reacts only when the panel grows taller than any height seen so far. A
                // shrink never repositions the menus, and lastHeight belongs to this one listener.
                if (lastHeight < bottomPanel.getHeight()) {
                    lastHeight = bottomPanel.getHeight();

                    // While the edit controls are shown, the menus are slid instead of being
                    // placed by bottomMenuState.
                    if (controlsLocked) {
                        slideMenus(false);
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
                // The button cycles 0 to 2 to 1 to 0. Any state other than 0 or 2 falls back to 0,
                // and only the 0 and 2 cases save playControlStateFree.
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
        timelineView = layer.findViewById(R.id.timeline_view);
        timelineView.setOnTimelineListener(new TimelineView.TimelineListener() {
            @Override
            public void onScrubbed(int seconds) {
                DeviceInfo deviceInfo = AppState.getSelectedDevice();
                if (deviceInfo == null || !deviceInfo.connected) {
                    Log.v("3R_LiveSecure", "Device not connected");
                    return;
                }

                // This splits seconds of the day for display; for example, 3725 gives 01:02:05.
                int hour = seconds / 3600;
                seconds -= hour * 3600;

                int min = seconds / 60;
                seconds -= min * 60;

                showOverlayText(String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, min, seconds));
            }

            @Override
            public void onTimeSelected(int seconds) {
                DeviceInfo deviceInfo = AppState.getSelectedDevice();
                if (deviceInfo == null || !deviceInfo.connected) {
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
                    // Touching the timeline cancels the pending auto-hide, and letting go restarts
                    // it.
                    handler.removeMessages(58368);
                } else {
                    schedulePlayControlHide();
                }
            }
        });
    }

    private boolean isSameDayAsPlayTime() {
        if (selectedChannels == null) {
            // 라이브 화면입니다.
            return true;
        }

        // 재생 시간이 오늘인가?
        final int[] todayFields = ConvertUtils.toDateFields(System.currentTimeMillis());
        // selectedChannels holds year, month and day in 0-2 and hour, minute and second in 3-5.
        // Only the date fields are compared.
        return todayFields[0] == selectedChannels[0] &&
                todayFields[1] == selectedChannels[1] &&
                todayFields[2] == selectedChannels[2];
    }

    private void seekPlayback(int time) {
        boolean live = false;
        // A null play time means live view. Seeking from live builds today's date and starts a
        // playback stream on the high-res channel, instead of seeking an existing playback.
        if (selectedChannels == null) {
            // Create play time
            selectedChannels = ConvertUtils.toDateFields(System.currentTimeMillis());
            live = true;
        }

        // Writes the new time into 3-5 and keeps the date in 0-2; for example, 45000 gives
        // 12:30:00.
        selectedChannels[3] = time / 3600;
        time -= selectedChannels[3] * 3600;

        selectedChannels[4] = time / 60;
        time -= selectedChannels[4] * 60;

        selectedChannels[5] = time;
        showOverlayText(String.format(Locale.getDefault(), "%02d:%02d:%02d",
                selectedChannels[3], selectedChannels[4], selectedChannels[5]));

        if (live) {
            applyHighResChannel(-1);
            startPlaybackStream(renderView.getHighResChannel());
        } else {
            DeviceInfo deviceInfo = AppState.getSelectedDevice();
            deviceController.seekPlay(deviceInfo, selectedChannels);
            timelineView.setTime(selectedChannels[3], selectedChannels[4], selectedChannels[5]);
        }

        // A speed bar left at position 8 is moved to 11 after every seek.
        if (speedSeekBar.getProgress() == 8) {
            speedSeekBar.setProgress(11);
        }
    }

    private void openAppSettings() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The "package:" URI tells the details screen which app to open. NEW_TASK is needed here
        // because the intent opens another app's screen.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }

    private void tintNumberPicker(NumberPicker picker, int color) {
        final int count = picker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = picker.getChildAt(i);
            // The tint runs once for each EditText child, which is the picker's input field.
            if (child instanceof EditText) {
                try {
                    // getDeclaredField looks only in the exact class of the picker, so a subclass
                    // or a missing field throws. That is caught and logged, and the picker then
                    // keeps its default colours.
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
        Bundle args = getArguments();
        if (args == null) {
            return null;
        }

        Notice notice = new Notice();
        // Only a bundle that reads as a Notice selects a device. Otherwise this returns null
        // without a dialog.
        if (notice.readFromBundle(args)) {
            int deviceIndex = findDeviceIndex(notice.deviceIdx);

            DeviceInfo deviceInfo = getDeviceAt(deviceIndex);
            // This runs whether or not the device is found.
            overlayListener.switchToDefault();

            if (deviceInfo != null) {
                selectedChannel = AppState.parseChannelNumber(notice.param);
                if (notice.time != null) {
                    // A notice without a time opens live view, and a notice with a time opens
                    // playback at that moment.
                    selectedChannels = ConvertUtils.toDateFields(ConvertUtils.parseDateTime(notice.time, 47650));
                } else {
                    selectedChannels = null;
                }

                updateDateText();

                if (selectedChannel2 != deviceIndex) {
                    selectedChannel2 = deviceIndex;
                }

                return deviceInfo;
            }

            Log.e("3R_LiveSecure", "Device not found");
            showDeviceNotFoundDialog();
        }

        return null;
    }

    private DeviceInfo loadFromUri() {
        DeviceInfo deviceInfo = null;
        // With fling disabled, the first marked device is the fallback when no URI is pending.
        if (!dvrFlingEnabled) {
            deviceInfo = AppState.findFirstMarked();
        }

        Uri uri = AppState.getUri();
        if (uri == null) {
            return deviceInfo;
        }

        // The URI is cleared before it is checked, so a bad link is used up once and not retried.
        // An invalid link returns null, which drops the fallback device too.
        AppState.setUri(null);

        String id = uri.getQueryParameter("id"); // Device ID
        String password = uri.getQueryParameter("pw"); // Device password
        String ip = uri.getQueryParameter("ip"); // Device IP address
        // A missing or unparsable port gives -1, which is rejected below. Port 0 passes the check.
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

        // An absent password becomes empty so serverIndex always has three newline-separated
        // parts.
        if (password == null) {
            password = "";
        }

        deviceInfo = new DeviceInfo();
        deviceInfo.external = true;
        // This key marks the device as external and holds its ID and password.
        deviceInfo.serverIndex = id + "\n" + password + "\nexternal";
        deviceInfo.publicIp = ip;
        deviceInfo.publicPort = port;
        deviceInfo.deviceName = getString(R.string.external_device_prefix);
        deviceInfo.addChannelEntry("200");

        String name = uri.getQueryParameter("name"); // Device name
        String date = uri.getQueryParameter("date"); // Play date
        String time = uri.getQueryParameter("time"); // Play time

        // Playback needs both date and time; if either is missing or empty, the device opens in
        // live view.
        if (date == null || date.isEmpty() || time == null || time.isEmpty()) {
            selectedChannels = null;
        } else {
            int[] dateArray = ConvertUtils.toDateFields(ConvertUtils.parseDateTime(date + " " + time,
                    47650));
            // Only the first six date fields are copied into the play time.
            selectedChannels = new int[]{
                    dateArray[0], dateArray[1], dateArray[2],
                    dateArray[3], dateArray[4], dateArray[5]
            };
        }

        updateDateText();

        if (name != null && !name.isEmpty()) {
            // The name is appended to the prefix string, or ip:port is appended when no name is
            // given.
            deviceInfo.deviceName += name;
        } else {
            deviceInfo.deviceName += ip + ":" + port;
        }

        List<DeviceInfo> devices = AppState.getDevices();
        // This is read before the new device is added, so it equals the device count without it.
        selectedChannel2 = devices != null ? devices.size() : 0;

        deviceAdapter.add(deviceInfo);
        AppState.removeHidden();
        AppState.upsertDevice(deviceInfo);
        return deviceInfo;
    }

    private void setupBackButtons() {
        ImageButton backButton = titleBar.findViewById(R.id.menu_btn);
        if (backButton != null) {
            backButton.setImageResource(R.drawable.icon_back_btn);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requireActivity().finish();
                }
            });
        }

        menuBackButton.setImageResource(R.drawable.icon_back_btn);
        menuBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requireActivity().finish();
            }
        });
    }

    private void updateMenuLayout() {
        // Running slide animations are cancelled first so they cannot overwrite the positions set
        // below.
        selectAreaLayer.animate().cancel();
        bottomPanel.animate().cancel();

        switch (bottomMenuState) {
            // State 0 and any unknown state hide both layers. The select area moves up by its full
            // height and the panel drops so only its handle shows.
            default:
                selectAreaLayer.setTranslationY(-selectAreaLayer.getHeight());
                bottomPanel.setTranslationY(bottomPanel.getHeight() - bottomMenuHandleLayer.getHeight());
                timelineView.pauseDrawing();
                break;
            case 1:
                // State 1 shows the handle and the button row, plus the overlay when it is
                // visible; the timeline stays hidden. For example, a 300 px panel with a 40 px
                // handle and a 100 px row drops by 160 px.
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
                // The timeline is drawn only when the panel is fully open (state 2).
                timelineView.redraw();
                break;
        }
    }

    private void openDispatchPopup() {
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
        // Any pending hide is removed first so only one is ever queued. With the lock box checked,
        // no hide is scheduled and the controls stay up.
        handler.removeMessages(58368);
        if (!lockCheckBox.isChecked()) {
            handler.sendEmptyMessageDelayed(58368, 3000L);
        }
    }

    private void resetPlayControls() {
        setPtzEnabled(false);
        setAudioEnabled(false);
        alertButton.setSelected(false);
        alert2Button.setSelected(false);

        optionMenuAdapter.setItemVisible(5L, false);
        optionMenuAdapter.setItemVisible(6L, false);
    }

    private void reconnectDevice() {
        DeviceInfo deviceInfo = AppState.getSelectedDevice();
        if (deviceInfo == null) {
            return;
        }

        deviceInfo.resetSort();
        renderView.resetSortOrder();
        // External devices, which come from a link, are not saved to the database.
        if (!deviceInfo.external) {
            Database.saveDevice(deviceInfo);
        }
    }

    private void scheduleStatusRefresh() {
        // Only one status refresh is queued at a time. It runs after 1 s and only when location is
        // on and channelIndex is 0.
        handler.removeMessages(35328);
        if (AppFlags.locationEnabled && channelIndex == 0) {
            handler.sendEmptyMessageDelayed(35328, 1000L);
        }
    }

    private void showNormalControls() {
        DeviceInfo deviceInfo = AppState.getSelectedDevice();

        speedUpButton.setVisibility(View.VISIBLE);
        // Each button below is shown according to a device property or an app flag. Buttons from
        // the edit set are hidden.
        channelButton2.setVisibility(deviceInfo != null && deviceInfo.isLinkTypeTwo() ? View.VISIBLE : View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.VISIBLE);
        recordButton2.setVisibility(View.VISIBLE);

        boolean ptzAvailable = deviceInfo != null && deviceInfo.isAccessTypeOne();

        alertButton.setVisibility(ptzAvailable ? View.GONE : View.VISIBLE);
        alert2Button.setVisibility(AppFlags.demoMode ? View.VISIBLE : View.GONE);
        updatePermissions();
        accessControlButton.setVisibility(ptzAvailable ? View.VISIBLE : View.GONE);
        audioButton.setVisibility(AppFlags.darkTheme ? View.VISIBLE : View.GONE);
        speakerButton.setVisibility(AppFlags.animations ? View.VISIBLE : View.GONE);
        recordButton.setVisibility(View.VISIBLE);
        presetButton.setVisibility(AppFlags.showThumbnails ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(AppFlags.wifiOnly ? View.VISIBLE : View.GONE);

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

        // Leaving edit mode unlocks the menus and restores the saved bottomMenuState.
        if (controlsLocked) {
            controlsLocked = false;
            setPlayControlState(bottomMenuState);
        }
    }

    private void showEditControls() {
        // Edit controls appear only when cacheEnabled is set. controlsLocked makes later panel
        // growth slide the menus instead of laying them out.
        if (!AppFlags.cacheEnabled) {
            return;
        }
        controlsLocked = true;

        speedUpButton.setVisibility(View.GONE);
        channelButton2.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.GONE);
        recordButton2.setVisibility(View.GONE);
        alertButton.setVisibility(View.GONE);
        alert2Button.setVisibility(View.GONE);
        accessControlButton.setVisibility(View.GONE);
        audioButton.setVisibility(View.GONE);
        speakerButton.setVisibility(View.GONE);
        recordButton.setVisibility(View.GONE);
        presetButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);

        editButton1.setVisibility(View.VISIBLE);
        editButton2.setVisibility(View.VISIBLE);
        channelButton.setVisibility(View.VISIBLE);
        editButton4.setVisibility(View.VISIBLE);
        editButton5.setVisibility(View.VISIBLE);
        editButton6.setVisibility(View.VISIBLE);
        dateButton.setVisibility(View.VISIBLE);
        editButton8.setVisibility(View.VISIBLE);

        // The selection on the edit buttons is reset each time they appear. dateButton and
        // editButton6 keep theirs.
        editButton1.setSelected(false);
        editButton2.setSelected(false);
        channelButton.setSelected(false);
        editButton4.setSelected(false);
        editButton5.setSelected(false);
    }

    private void setDefaultChannelNames(final int channels) {
        for (int i = 0; i < channels; i++) {
            // Channel labels are one-based, so index 0 shows "CH 1".
            String name = "CH " + (i + 1);
            renderView.setOsdText(i, name);
        }
    }

    private void loadChannelNames(final int channels) {
        DeviceInfo deviceInfo = AppState.getSelectedDevice();
        for (int i = 0; i < channels; i++) {
            String name = deviceController.getCamName(deviceInfo, i);
            // A camera with no name from the device gets the same default label.
            if (name == null || name.isEmpty()) {
                name = "CH " + (i + 1);
            }
            renderView.setOsdText(i, name);
        }
    }
}
