package com.tallazo.security.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.device.UserAccount;
import com.tallazo.security.download.Dra2JniLib;
import com.tallazo.security.download.DraManager;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.ui.SystemHelper;
import com.tallazo.security.utils.ActivityUtils;
import com.tallazo.security.utils.SafStorageHelper;
import com.tallazo.security.view.CalendarDialog;
import com.tallazo.security.view.OverlayButton;
import com.tallazo.security.view.RenderView;
import com.tallazo.security.view.TimelineView;

/**
 * Live and playback screen for the selected device. It drives the render view, timeline, PTZ,
 * talk, capture and recording, and keeps the device connection across pause and resume.
 */
public class LiveViewFragment extends BaseDeviceFragment {
    private CalendarDialog playbackView = null;
    private RenderView renderView;
    private VideoFrameListener captureTask = null;
    private DraManager deviceController = null;
    private DeviceEventListener controlTask = null;
    private SafStorageHelper captureStore;
    private String deviceSearchKey = null;
    private TimelineView timelineView;
    private OverlayButton overlayButton;
    private SeekBar speedSeekBar;
    private Button pauseButton;
    private Button accessControlButton;
    private Button recordButton;
    private Button speakerButton;
    private ImageButton nextButton2;
    private ImageButton menuBackButton;
    private ViewGroup bottomPanel;
    private View ptzControlLayer;
    private Button alertButton;
    private Button alert2Button;
    private int dvrPosition = 0;
    private int selectedChannel = -1;
    private int activeSubChannel = 0;
    private int selectedChannel2 = -1;
    private CheckBox highResCheckBox;
    private int channelIndex = -1;
    private int[] selectedChannels = null;
    private int playTimeUnused = 0;
    private int bottomMenuState = 0;
    private boolean audioEnabled = false;
    private boolean controlsLocked = false;
    private boolean ptzEnabled = false;
    private boolean flagB = false;
    private boolean flagC = false;
    private boolean dvrFlingEnabled = true;
    private boolean alertAllowed = true;
    private boolean alert2Allowed = true;
    private ViewGroup connectionProgressLayer;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Result of the storage location pick. On success, continue the same pending action as
        // after a storage permission grant, chosen by flagB.
        if (requestCode == 54959) {
            if (captureStore.handlePickResult(context, requestCode, resultCode, data)) {
                if (this.flagB) {
                    this.prepareRecording();
                } else {
                    this.captureFrame();
                }
            } else {
                DisplayHelper.showToastRes(context, kr.co.hcncctv.surveillance.R.string.permission_denied, 0);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Context context = this.getContext();
        if (context == null) {
            return;
        }

        if (requestCode == 43520) {
            // Walk only the shorter of the two arrays, so a length mismatch cannot index past
            // either one.
            int count = Math.min(permissions.length, grantResults.length);

            for (int index = 0; index < count; ++index) {
                int grantResult = grantResults[index];
                SharedPreferences sharedPreferences = SettingsPrefs.getPreferences(context);
                String permission = permissions[index];
                StringBuilder builder = new StringBuilder();
                builder.append(permission);
                builder.append(" permission ");
                String sdcardString = "granted";
                builder.append(grantResult == 0 ? sdcardString : "denied");
                Log.i("3R_LiveSecure", builder.toString());
                byte permissionsType = -1;
                int hashCode = permission.hashCode();
                // This is Java's string switch: hashCode picks the case, and equals guards against
                // another string with the same hash. Any other permission leaves permissionsType
                // at -1 and does nothing.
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
                        // Read the stored flag before writing it. The explanation dialog then
                        // appears only when the request was never recorded before, so it is not
                        // shown again on later denials. The key spelling must stay as written, or
                        // earlier saved values are lost.
                        boolean isRequestedPermissions = sharedPreferences.getBoolean("storagePremissionRequested", false);
                        sharedPreferences.edit().putBoolean("storagePremissionRequested", true).apply();
                        // 0 is PackageManager.PERMISSION_GRANTED. On grant, resume the action that
                        // needed storage: recording when flagB is set, otherwise a single frame
                        // capture.
                        if (grantResult == 0) {
                            if (flagB) {
                                prepareRecording();
                            } else {
                                captureFrame();
                            }
                        } else if (!isRequestedPermissions) {
                            Log.w("3R_LiveSecure", "Write external storage permission denied");
                            int messageCode = 0;
                            int messageId = 0;
                            if (flagB) {
                                messageId = kr.co.hcncctv.surveillance.R.string.permission_desc_record;
                                // 30209, 30210 and 30211 are also the message codes the handler in
                                // clearHandler turns into permission requests. Keep the values the
                                // same in both places.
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
                        if (grantResult == 0) {
                            setAudioEnabled(true);
                        } else if (!audioRequestedPermission) {
                            Log.w("3R_LiveSecure", "Record audio permission denied");
                            showPermissionDialog(true, 30209, kr.co.hcncctv.surveillance.R.string.permission_desc_audio);
                        }
                }
            }
        }
    }

    /**
     * Rebuilds the option menu for a mode: 0 for live, 1 for playback. The ids given here are the
     * action codes switched on in setupOptionMenu, so the two must change together. Item 17 is
     * always added, even with no usable device.
     */
    private void buildMenu(int mode) {
        this.optionMenuAdapter.clear();
        this.channelIndex = mode;
        DeviceInfo deviceInfo = AppState.getSelectedDevice();
        boolean showPoliceDispatch = false;
        if (AppFlags.showThumbnails || AppFlags.wifiOnly) {
            showPoliceDispatch = true;
        }

        boolean showDemoOptions = AppFlags.demoMode;
        boolean showGlowEffect = AppFlags.strictMode;
        boolean showHapticFeedback = AppFlags.animations;
        boolean showAccessibilityFocus = AppFlags.darkTheme;

        // With no selected device, or localDisabled false, only the reset item is added. The click
        // handler needs localDisabled true before it acts on any item.
        if (deviceInfo == null || !deviceInfo.localDisabled) {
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
            this.optionMenuAdapter.setHighlightedById(4L, this.deviceSearchKey != null);
            if (deviceInfo.isAccessTypeOne()) {
                this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.access_control_open, 15);
            } else {
                this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.play_alert, 5);
                // Bit 0 of failCount marks the first alert as active and bit 1 marks the second.
                // The menu mirrors each alert button's enabled state.
                this.optionMenuAdapter.setHighlightedById(5L, (deviceInfo.failCount & 1) != 0);
                this.optionMenuAdapter.setEnabledById(5L, this.alertButton.isEnabled());
            }

            if (showDemoOptions) {
                this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.play_alert2, 6);
                this.optionMenuAdapter.setHighlightedById(6, (deviceInfo.failCount & 2) != 0);
                this.optionMenuAdapter.setEnabledById(6, this.alert2Button.isEnabled());
            }

            if (showAccessibilityFocus) {
                this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.talk, 7);
                this.optionMenuAdapter.setHighlightedById(7, this.audioEnabled);
            }

            if (showHapticFeedback) {
                this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.speaker, 9);
                // Speaker shows as active for any lastStatus of 0 or more.
                this.optionMenuAdapter.setHighlightedById(9L, deviceInfo.lastStatus > -1);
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
                this.optionMenuAdapter.setHighlightedById(5L, (deviceInfo.failCount & 1) != 0);
                if (showDemoOptions) {
                    this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.play_alert2, 6);
                    this.optionMenuAdapter.setHighlightedById(6, (deviceInfo.failCount & 2) != 0);
                }
            }

            if (deviceInfo.isAccessTypeOne()) {
                this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.access_control_open, 15);
            }

            if (showHapticFeedback) {
                this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.speaker, 9);
                this.optionMenuAdapter.setHighlightedById(9L, deviceInfo.lastStatus > -1);
            }

            this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.osd, 10);
            this.optionMenuAdapter.setHighlightedById(10L, this.renderView.overlayEnabled);
            if (showPoliceDispatch) {
                this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.request_dispatch_police, 16);
            }

            // Playback transport items exist only in mode 1. Their rates are set directly in the
            // click handler.
            this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.playback_play, 8);
            this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.playback_pause, 11);
            this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.playback_ff, 13);
            this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.playback_rew, 12);
        }

        this.optionMenuAdapter.addItemResWithId(kr.co.hcncctv.surveillance.R.string.reset_sort, 17);
        this.optionMenuAdapter.notifyDataSetChanged();
    }

    private void setOsdEnabled(boolean flag) {
        this.renderView.overlayEnabled = flag;
        this.renderView.requestRender();
        this.recordButton.setSelected(flag);
        this.optionMenuAdapter.setHighlightedById(10L, flag);
    }

    /**
     * 회전 설정
     */
    private void setPtzEnabled(boolean flag) {
        this.ptzEnabled = flag;
        // PTZ is switched off when it is being disabled, and also whenever playback channels are
        // selected. ptzEnabled still keeps the requested value.
        if (this.selectedChannels != null || !flag) {
            DeviceInfo deviceInfo = AppState.getSelectedDevice();
            this.deviceController.setPtz(deviceInfo, this.renderView.getActiveIndex(), 100, 0);
            this.renderView.setPTZmode(false);
            this.ptzControlLayer.setVisibility(View.GONE);
        } else {
            // PTZ drives one channel, so focus the active channel first when no single channel is
            // shown yet.
            if (!this.renderView.hasHighResChannel()) {
                this.selectChannel(this.renderView.getActiveIndex());
            }

            this.renderView.setPTZmode(true);
            this.renderView.resetModule();
            // Reset alpha to 1 before starting the fade. A previous 2000 ms fade leaves it at 0,
            // and the hint would then stay invisible.
            this.ptzControlLayer.setAlpha(1.0F);
            this.ptzControlLayer.setVisibility(View.VISIBLE);
            this.ptzControlLayer.animate().setDuration(2000L).setInterpolator(new AccelerateInterpolator()).alpha(0.0F).start();
        }

        this.pauseButton.setSelected(this.ptzEnabled);
        this.optionMenuAdapter.setHighlightedById(14L, this.ptzEnabled);
        // With cacheEnabled, enabling PTZ switches to the edit controls and slides the menus.
        // Otherwise the bottom panel goes back to its saved state.
        if (flag && AppFlags.cacheEnabled) {
            this.showEditControls();
            this.slideMenus(true);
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
        this.handler = new Handler(new android.os.Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // After destroy, or once detached from an activity, messages are consumed without
                // touching views.
                if (destroyed) {
                    return true;
                } else {
                    a.f.a.e owner = getActivity();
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
                            // device with localDisabled set.
                            case 35328:
                                if (channelIndex != 0) {
                                    break;
                                }

                                deviceInfo = AppState.getSelectedDevice();
                                if (deviceInfo != null && deviceInfo.localDisabled) {
                                    Dra2JniLib.draLiveRequestSenCam(deviceInfo.lastConnectTime);
                                }
                                break;
                            case 58368:
                                // Auto-hide of the play controls is skipped while the high-res box
                                // is checked or the controls are locked.
                                if (!highResCheckBox.isChecked() && !controlsLocked) {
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
                                // dvrPosition is stepped back before replaying. 58380 resets it to
                                // 0 instead.
                                --dvrPosition;
                                deviceInfo = (DeviceInfo) message.obj;
                                if (deviceInfo != null) {
                                    playDevice(deviceInfo);
                                }
                                break;
                            case 58380:
                                deviceInfo = (DeviceInfo) message.obj;
                                if (deviceInfo != null) {
                                    dvrPosition = 0;
                                    playDevice(deviceInfo);
                                }
                                break;
                            case 58381:
                                deviceInfo = (DeviceInfo) message.obj;
                                if (deviceInfo != null && (!deviceInfo.flagV || !deviceInfo.flagW)) {
                                    dvrPosition = 0;
                                    deviceController.disconnectDevice(deviceInfo);
                                }
                        }

                        // Returns destroyed, so while the fragment is alive the message is
                        // reported as not handled.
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

    /**
     * Back closes one layer per call, in this order: option menu, device list, overlay button,
     * then single-channel view. updateListVisibility must test the same layers.
     */
    @Override
    public void closeOverlays() {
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
            // the current mode: startLive when no playback channels are selected, startPlayback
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
        // listVisible is true while any layer that closeOverlays would close is open.
        this.listVisible = (this.optionMenuListView != null && this.optionMenuListView.getVisibility() == View.VISIBLE) || (this.deviceListView != null && this.deviceListView.getVisibility() == View.VISIBLE) || this.overlayButton.getVisibility() == View.VISIBLE || this.renderView.hasHighResChannel();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregister the listeners that onResume installs, so the controller and the native stream
        // stop calling into a destroyed view.
        this.renderView.setOnRenderListener(null);
        this.deviceController.removeListener(this.controlTask);
        Dra2JniLib.resetStreamListener(this.captureTask);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.renderView.onPause();
        this.timelineView.pauseDrawing();
        // In playback, fill the timeline segments for the selected channels before the view goes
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
            // disconnect when both flagV and flagW are set on the device.
            this.handler.sendMessageDelayed(message, 20000L);
        }

        this.setPtzEnabled(false);
        this.setAudioEnabled(false);
        // Leave PTZ, talk and single-channel view before pausing, so the next resume starts from
        // the normal multi-channel layout.
        this.applyHighResChannel(-1);
        if (this.deviceSearchKey != null) {
            // A recording is still running when deviceSearchKey is set. The record menu item calls
            // this same method to end a recording in that state.
            this.beginRecording();
        }

    }

    @Override
    public int getDefaultPage() {
        return kr.co.hcncctv.surveillance.R.id.live_stream_menu;
    }

    public void requestLiveFeed() {
        DeviceInfo deviceInfo = AppState.getSelectedDevice();
        this.deviceController.rebootDvr(deviceInfo);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are attached on every resume and removed in onDestroyView.
        this.deviceController.setListener(this.controlTask);
        Dra2JniLib.setStreamListener(this.captureTask);
        this.renderView.onResume();
        // The timeline is redrawn only when the bottom menu is in state 2.
        if (this.bottomMenuState == 2) {
            this.timelineView.redraw();
        }

        // Cancel the delayed disconnect that onPause queued. It must run before any reconnect
        // below, or the pending message could drop the new connection.
        this.handler.removeMessages(58381);
        if (this.flagC && this.ensureNetworkConnected()) {
            UserAccount deviceStore = AppState.getDeviceStore();
            DeviceInfo selectedDevice = AppState.getSelectedDevice();
            // Connect only when refresh is not allowed, or when the selected device has entry
            // "200".
            if (!AppState.canRefresh() || selectedDevice != null && selectedDevice.hasEntry("200")) {
                this.deviceController.connectDevice(selectedDevice, deviceStore, true, true);
            }
        } else {
            this.connectionProgressLayer.setVisibility(View.GONE);
        }

        // flagC is false only on the first resume. That resume does no reconnect here;
        // setupContent has already called selectDevice. Every later resume reconnects, if the
        // network check passes.
        this.flagC = true;
    }

    @Override
    protected void setupDeviceList(ViewGroup content) {
        super.setupDeviceList(content);
        this.deviceAdapter.prepare();
        ImageButton menuButton = content.findViewById(kr.co.hcncctv.surveillance.R.id.select_security_area_btn);
        // dvrFlingEnabled must be set before this runs; setupContent assigns it first.
        menuButton.setVisibility(this.dvrFlingEnabled ? View.VISIBLE : View.GONE);
        this.menuBackButton = content.findViewById(kr.co.hcncctv.surveillance.R.id.sub_menu_btn);
        this.menuBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveViewFragment.this.getMainActivity().setDrawerOpen(true);
            }
        });
        this.nextButton2 = content.findViewById(kr.co.hcncctv.surveillance.R.id.sub_option_btn);
        this.nextButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty option menu the button always hides the menu, never shows it.
                boolean show = false;

                if (LiveViewFragment.this.optionMenuAdapter.getCount() > 0) {
                    show = LiveViewFragment.this.optionMenuListView.getVisibility() != View.VISIBLE;
                    LiveViewFragment.this.animateOptionMenu(show);
                } else {
                    LiveViewFragment.this.animateOptionMenu(show);
                }

            }
        });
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
                // Picking a device from the list clears the playback channels, so it always starts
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
                // Menu actions run only for a selected device with localDisabled set. Otherwise
                // the tap is ignored and the menu stays open.
                if (selectedDevice != null && selectedDevice.localDisabled) {
                    // the item id carries the action, not the list position
                    switch ((int) id) {
                        case 2:
                            openDispatchPopup();
                            break;
                        case 3:
                            captureFrame();
                            break;
                        case 4:
                            // Record toggles: with no recording key it requests recording
                            // (permission or storage pick first), otherwise it stops through
                            // beginRecording.
                            if (deviceSearchKey == null) {
                                requestRecording();
                            } else {
                                beginRecording();
                            }
                            break;
                        case 5:
                            if (alertButton.isEnabled()) {
                                alertButton.performClick();
                            }
                            break;
                        case 6:
                            if (alert2Button.isEnabled()) {
                                // Keep each play rate and its seek bar position in step: 1.0 sits
                                // at 11, 0.0 at 8, -32.0 at 0 and 32.0 at 16. Changing one without
                                // the other leaves the bar showing the wrong speed.
                                alert2Button.performClick();
                            }
                            break;
                        case 7:
                            setAudioEnabled(!audioEnabled);
                            break;
                        case 8:
                            deviceController.setPlayRate(selectedDevice, 1.0);
                            speedSeekBar.setProgress(11);
                            break;
                        case 9:
                            speakerButton.performClick();
                            break;
                        case 10:
                            recordButton.performClick();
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
                            showInfoDialog();
                            break;
                        case 17:
                            reconnectDevice();
                    }

                    animateOptionMenu(false);
                }
            }
        });
    }

    @Override
    protected void setupContent(ViewGroup content) {
        Context context = this.getContext();

        if (context == null) {
            return;
        }

        // The controller and both listeners are created before any view setup, because the setup
        // steps below use them.
        this.controlTask = new DeviceEventListener();
        this.deviceController = DraManager.getInstance();
        this.captureTask = new VideoFrameListener();
        UserAccount deviceStore = AppState.getDeviceStore();
        // Computed before setupDeviceList, which reads it to show or hide the area button.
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
        this.setupBackButtons(content);
        String connectId = deviceStore.connectToken;
        // A null token is stored as empty before a new one is requested, so later code never sees
        // null.
        if (connectId == null || connectId.isEmpty()) {
            deviceStore.connectToken = "";
            this.requestConnectToken();
        }

        this.showNormalControls();
        this.updateViewerNames();
        this.deviceAdapter.refresh();
        this.selectDevice();
    }
}
