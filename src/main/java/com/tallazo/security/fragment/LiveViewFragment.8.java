package com.tallazo.security.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.StringRes;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;
import com.tallazo.security.api.WebApi;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.device.UserAccount;
import com.tallazo.security.download.Dra2JniLib;
import com.tallazo.security.download.DraManager;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.ui.BitmapUtils;
import com.tallazo.security.ui.ConvertUtils;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.ui.FileUtils;
import com.tallazo.security.ui.SystemHelper;
import com.tallazo.security.utils.ActivityUtils;
import com.tallazo.security.utils.SafStorageHelper;
import com.tallazo.security.view.OverlayButton;
import com.tallazo.security.view.RenderView;
import com.tallazo.security.view.frame.CaptureFrame;
import com.tallazo.security.view.layout.GridLayout;
import com.tallazo.security.view.layout.LayoutModule;
import com.tallazo.security.view.layout.PagedLayout;
import com.tallazo.security.view.layout.SingleLayout;
import kr.co.hcncctv.surveillance.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;

public class LiveViewFragment extends BaseDeviceFragment {
    private final static int HANDLER_HIDE_PLAY_CONTROLS = 0xe400;

    private Button alertButton;
    private Button accessControlButton;
    private RenderView renderView;
    private SafStorageHelper captureStore;
    private TextView streamNameText;
    private Button channelButton2;
    private Button recordButton;

    private AlertDialog errorDialog = null;
    private DraManager deviceController = null;
    private DeviceEventListener deviceListener = null;

    /**
     * A non-null path means a recording's temporary folder exists and must be saved before the
     * layout changes.
     */
    private String recIntervalPath = null;
    private int currentPlayTime = 0;
    private int monitorSession = -1;
    private int channelIndex = -1;
    /**
     * When set, holds six date fields (year through second) used to name captures instead of the
     * current time.
     */
    private int[] captureTimestamp = null;
    private int recSession = 0;
    private boolean isClassicViewer = false;
    private boolean isAudioOn = false;
    private boolean isControlInteractive = false;

    /**
     * Handles the overlay's layout buttons. It switches between the classic paged viewer and the
     * default grid, or changes the column count.
     */
    private class ControlListener implements OverlayButton.OverlayListener {
        private void switchToClassic() {
            final Context context = getContext();
            if (context == null)
                return;

            SharedPreferences sp = SettingsPrefs.getPreferences(context);

            LayoutModule currentModule = renderView.getRenderModule();
            if ((null != currentModule) &&
                    !(currentModule instanceof PagedLayout)) {
                // The focused channel is kept only when the current layout shows one column. With
                // more columns it becomes -1, so the paged viewer is refreshed as a whole instead
                // of zooming to one channel.
                int focused = renderView.getActiveIndex();
                if (currentModule.getColumns() > 1)
                    focused = -1;

                isClassicViewer = true;

                sp.edit().putBoolean("viewerTypeClassic", true).apply();

                LayoutModule pagedModule = new PagedLayout();
                // Settings are carried over so the new layout keeps the current channels and
                // state.
                pagedModule.copySettingsFrom(currentModule);
                renderView.setRenderModule(pagedModule);
                renderView.syncModule();
                renderView.requestRender();

                updateViewerMenu();

                if (focused < 0) {
                    refreshLayout(-1);
                }  else {
                    focusChannel(focused);
                }
            }
        }

        private void switchToDefault() {
            final Context context = getContext();
            if (context == null)
                return;

            SharedPreferences sp = SettingsPrefs.getPreferences(context);

            LayoutModule currentModule = renderView.getRenderModule();
            if ((null != currentModule) &&
                    !(currentModule instanceof GridLayout)) {
                isClassicViewer = false;

                sp.edit().putBoolean("viewerTypeClassic", false).apply();

                LayoutModule gridModule = new GridLayout();
                gridModule.copySettingsFrom(currentModule);
                // A single-channel view becomes a one-column grid, so the same channel stays on
                // screen after the switch.
                if (currentModule instanceof SingleLayout)
                    gridModule.setColumns(1);
                renderView.setRenderModule(gridModule);
                renderView.syncModule();
                renderView.requestRender();

                updateViewerMenu();

                refreshLayout(-1);
            }
        }

        private void setColumnCount(int columns) {
            final Context context = getContext();
            if (context == null)
                return;

            SharedPreferences sp = SettingsPrefs.getPreferences(context);

            LayoutModule currentModule = renderView.getRenderModule();
            // Counts below 1 are ignored.
            if ((null != currentModule) &&
                    (columns >= 1)) {
                // In the paged viewer a one-column request does not change the column count. It
                // zooms to the channel now displayed, and nothing is saved to preferences.
                if ((1 == columns) &&
                        (currentModule instanceof PagedLayout)) {
                    CaptureFrame focusedChannel = renderView.getSortedChannel(renderView.displayChannel);
                    if (null != focusedChannel)
                        focusChannel(focusedChannel.channel);
                    return;
                }

                // A single-channel layout only takes the new count in memory. Only the other
                // layouts persist it under "viewerColumnCount".
                if (currentModule instanceof SingleLayout) {
                    currentModule.setColumns(columns);
                    focusChannel(-1);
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
            // While the overlay is shown, any pending auto-hide is cancelled. Hiding it starts the
            // timer again.
            if (shown) {
                handler.removeMessages(HANDLER_HIDE_PLAY_CONTROLS);
            } else {
                schedulePlayControlHide();
            }
        }

        @Override
        public void onButtonClicked(View v) {
            // Any active recording is stopped before the layout changes, whichever button was
            // pressed.
            if (null != recIntervalPath)
                stopRecording();

            String tag = (String) v.getTag();
            // Tag "c" selects the classic paged viewer and "s" the default grid. Any other tag is
            // read as a column count, and a tag that does not parse falls back to 1.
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

            // Frames with a zero or negative size are skipped. Every other frame adds one to the
            // count, and the count decides which toast appears.
            for (CaptureFrame param : params) {
                if ((param.width < 1) ||
                        (param.height < 1))
                    continue;

                visual = Bitmap.createBitmap(param.width, param.height, Bitmap.Config.ARGB_8888);
                if (null != visual) {
                    Dra2JniLib.captureFrame(visual, param.channel);

                    // A preset capture timestamp takes priority over the clock, so every frame
                    // saved in one run shares the same date in its name.
                    int[] timestamp = captureTimestamp;
                    if (null == timestamp)
                        timestamp = ConvertUtils.toDateFields(System.currentTimeMillis());
                    // 타이틀 생성
                    String msg = String.valueOf(param.channel + 1) + "ch";

                    // Fields 0 to 5 are written zero-padded as YYYY-MM-DD_hh.mm.ss. Dots are used
                    // in the time instead of colons.
                    String date = String.format(Locale.getDefault(), "%04d-%02d-%02d_%02d.%02d.%02d",
                            timestamp[0], timestamp[1], timestamp[2],
                            timestamp[3], timestamp[4], timestamp[5]);

                    String path = "capture_" + device.deviceName +
                            "_" + msg +
                            "_" + date + ".jpg";

                    if (captureStore.saveBitmap(context, visual, path)) {
                        // The saved name goes to the UI thread, which looks the file up and has it
                        // media-scanned.
                        publishProgress(path);
                        visual.recycle();
                    }

                    // Debug builds also save the OSD and picture layers as PNGs, using the same
                    // base name with an _osd or _sen suffix.
                    if (DebugTools.debugMode) {
                        overlay = renderView.getOsdBitmap(param.channel);
                        if (null != overlay) {
                            path = "capture_" + device.deviceName +
                                    "_" + msg +
                                    "_" + date +
                                    "_osd.png";

                            captureStore.saveBitmap(context, overlay, path);
                        }

                        overlay = renderView.getPictureBitmap(param.channel);
                        if (null != overlay) {
                            path = "capture_" + device.deviceName +
                                    "_" + msg +
                                    "_" + date +
                                    "_sen.png";

                            captureStore.saveBitmap(context, overlay, path);
                        }
                    }

                    write_success++;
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

            ActivityUtils.hideProgress(getMainActivity());

            @StringRes
            int message = R.string.frame_capture_failed;
            // A null result means the task stopped early (no context, device or frames), and a
            // count of 0 means no frame had a usable size. Both show the failure toast.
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
                    (null == recIntervalPath))
                return null;

            ArrayList<String> fileList = new ArrayList<>();

            DeviceInfo deviceInfo = AppState.getSelectedDevice();
            String prefix = deviceInfo != null
                    ? "[" + deviceInfo.deviceName + "] " : "";

            File recDir = new File(recIntervalPath);
            File[] recFiles = recDir.listFiles();
            if (recFiles != null) {
                for (File recFile : recFiles) {
                    // Missing or empty files are not copied, so a recording that produced nothing
                    // counts as a failure.
                    if (!recFile.exists() ||
                            (recFile.length() <= 0))
                        continue;
                    // 레코딩이 종료되어 파일로 출력되면 보기좋게 이름 달기
                    String path = prefix + BitmapUtils.getFileName(recFile.getAbsolutePath());
                    captureStore.copyFile(context, recFile, path);
                    fileList.add(path);
                }
            }
            // 파일 복사가 완료되면 임시 폴더 정리
            FileUtils.deleteFile(recDir);
            recIntervalPath = null;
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
            // Menu entry 4 is disabled once no recording is active.
            menuAdapter.setEnabledAt(4L, false);

            @StringRes
            int message = fileList.isEmpty() ? R.string.record_failed : R.string.record_succeed;
            DisplayHelper.showToastRes(context, message, Toast.LENGTH_SHORT);

            // A fragment requested during recording is opened only after saving finishes.
            if (null != childFragment)
                getMainActivity().showFragment(childFragment);
        }
    }
    
    @SuppressLint("StaticFieldLeak")
    private class ConnectTask extends AsyncTask<DeviceInfo, Void, DeviceInfo> {
        @Override
        protected DeviceInfo doInBackground(DeviceInfo... devices) {
            UserAccount account = AppState.getDeviceStore();
            DeviceInfo device = devices[0];

            // retry-- > 0 allows exactly two attempts. A one-second pause follows each failed
            // attempt, the last one included.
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

            // The checks run in a fixed order: transport failure, then the logout codes, then the
            // server's success flag, then the device's own level.
            if ((null == device) || (device.statusCode >= HttpURLConnection.HTTP_BAD_REQUEST)) {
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

            // Levels 2 and 3 return before setAlarmEnabled, so the alarm is never sent for them.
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
         * Kept as a field so onPostExecute can check the same device's addresses.
         */
        DeviceInfo con;

        @Override
        protected UserAccount doInBackground(DeviceInfo... devices) {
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

            if ((null == account) || (account.statusCode >= HttpURLConnection.HTTP_BAD_REQUEST)) {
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
                    // finishConnect is skipped on this path.
                    deviceController.connectDevice(deviceInfo, account, true, true);
                    return;
                }

                // Any earlier error dialog is dismissed so only one is shown.
                if (null != errorDialog)
                    errorDialog.dismiss();
                errorDialog = ActivityUtils.showAlert(activity
                        , R.string.error
                        , R.string.dvr_no_ip);
            }

            // Reached after a network error or a missing address. The logout and message-dialog
            // paths return before it.
            finishConnect();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadStatusTask extends AsyncTask<DeviceInfo, Void, DeviceInfo> {
        @Override
        protected DeviceInfo doInBackground(DeviceInfo... devices) {
            UserAccount account = AppState.getDeviceStore();
            DeviceInfo device = devices[0];

            // Devices not registered in the cloud skip the web call and are treated as successful.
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
                    (device.statusCode >= HttpURLConnection.HTTP_BAD_REQUEST)) {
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

            // Exactly one of the two buttons is visible, depending on the access type.
            accessControlButton.setVisibility(device.isAccessTypeOne() ? View.VISIBLE : View.GONE);
            alertButton.setVisibility(device.isAccessTypeOne() ? View.GONE : View.VISIBLE);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class StreamTask extends AsyncTask<DeviceInfo, Void, DeviceInfo> {
        @Override
        protected DeviceInfo doInBackground(DeviceInfo... devices) {
            UserAccount account = AppState.getDeviceStore();
            DeviceInfo device = devices[0];

            // As in LoadStatusTask, devices not registered in the cloud skip the web call and are
            // treated as successful.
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
                    (device.statusCode >= HttpURLConnection.HTTP_BAD_REQUEST)) {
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

            streamNameText.setText(device.deviceName);

            channelButton2.setVisibility(device.isLinkTypeTwo() ? View.VISIBLE : View.GONE);

            // With cloud sync on, building the menu and choosing the buttons are left to
            // LoadStatusTask. Stored in task, the chained run replaces this one.
            if (AppFlags.cloudSync) {
                task = new LoadStatusTask().execute(device);
                return;
            }

            // Without cloud sync the access-control button stays hidden and the alert button is
            // shown.
            buildMenu(channelIndex);

            accessControlButton.setVisibility(View.GONE);
            alertButton.setVisibility(View.VISIBLE);
        }
    }
}
