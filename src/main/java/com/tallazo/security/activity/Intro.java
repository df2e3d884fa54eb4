/*
 * Runs the launch screen as a Handler-driven chain of startup steps, each one a bit in stepFlags,
 * and ends by moving to the Main, Login or RequestRegister activity. processSteps runs the first
 * remaining step in a fixed order: network, FCM token, auto login, warning message, notice, then
 * launch URI. Each step, its AsyncTask chain or its popup clears its own bit and posts
 * MSG_FLOW_CONTROL to move on. Fetched accounts and devices are shared through AppState and
 * SettingsPrefs. startNextActivity only leaves once every bit is gone, including the one-second
 * splash bit, and going offline or into the background before that finishes the screen.
 */
package com.tallazo.security.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.tallazo.security.api.WebApi;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.storage.Database;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.device.ItemListStore;
import com.tallazo.security.device.Notice;
import com.tallazo.security.device.DeviceSummary;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.device.UserAccount;
import com.tallazo.security.ui.ConvertUtils;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.ui.SystemHelper;
import com.tallazo.security.json.NetConnect;
import com.tallazo.security.json.NetworkStateReceiver;
import com.tallazo.security.fcm.FcmMessagingService;
import com.tallazo.security.utils.BaseActivity;

import java.util.List;
import java.util.Map;

import kr.co.hcncctv.surveillance.R;

/**
 * First Activity of this app<br/>
 * Use to show logo and request FCM permission and token<br/>
 * <br/>
 * Start next activity(Login, Main or RequestRegister) after check network status
 */
public class Intro extends BaseActivity {
    private static final String TAG = "3R_Intro";

    // For internal message handling
    private static final int MSG_TIMER_EXPIRED = 22288;
    /**
     * Posted 100 ms after a good start in onCreate to run the first step; it is handled exactly
     * like MSG_FLOW_CONTROL.
     */
    private static final int MSG_SUCCESS = 30208;
    private static final int MSG_REQUEST_SMS_PERM = 30209;
    private static final int MSG_REQUEST_MAIN_PERM = 30210;
    /**
     * Posted one second after launch; it clears the splash bit, so the screen stays for at least
     * that long, then tries startNextActivity.
     */
    private static final int MSG_MOVE_NEXT = 30211;
    /**
     * Posted two seconds after an offline report, so the disconnect toast can be seen before the
     * screen finishes.
     */
    private static final int MSG_SERVER_ERROR = 30223;
    /**
     * Posted by every step when it ends, to run processSteps again for the next remaining bit.
     */
    private static final int MSG_FLOW_CONTROL = 58880;
    /**
     * onPause writes this into stepFlags: 0xF00000 shares no bit with any step flag, so
     * processSteps runs nothing and startNextActivity keeps returning early, yet the value is
     * non-zero, so onDestroy still exits the app.
     */
    private static final int MSG_GO_BACKGROUND = 15728640; // Do not use at internal logic
    /**
     * Handled when it reaches the handler, which onCreate also hands to the network receiver.
     */
    private static final int MSG_NET_CHANGED = 54784;
    // Internal flags
    private static final int STEP_SPLASH_DELAY = 0x1;
    /**
     * Each step owns one bit. processSteps runs them in its own order, not by bit value, so
     * message fetch (0x800) runs before notice (0x400) and scheme parsing (0x200).
     */
    private static final int STEP_NET_CHECK = 0x10;
    private static final int STEP_FCM_TOKEN = 0x20;
    private static final int STEP_AUTO_LOGIN = 0x40;
    private static final int STEP_NOTICE_FETCH = 0x400;
    private static final int STEP_PARSE_SCHEME = 0x200;
    private static final int STEP_MESSAGE_FETCH = 0x800;

    /**
     * Assigned only on the online path of onCreate, which is the only path that ever runs the
     * steps that write to it.
     */
    private TextView progressText = null;
    /**
     * Starts with every step bit set (0xE71); a cleared bit marks that step done, and zero lets
     * startNextActivity leave.
     */
    private int stepFlags = STEP_SPLASH_DELAY | STEP_NET_CHECK | STEP_FCM_TOKEN | STEP_AUTO_LOGIN
            | STEP_NOTICE_FETCH | STEP_PARSE_SCHEME | STEP_MESSAGE_FETCH;
    private Handler handler = null;
    private NetworkStateReceiver networkWatcher = null;
    /**
     * External settings from DebugTools, kept only when non-empty; when present they override the
     * login values and the FCM token.
     */
    private Map<String, String> debugParams = null;
    /**
     * Guards that stop a repeated MSG_FLOW_CONTROL from starting the same fetch twice while it is
     * pending; they are never reset, so each fetch runs at most once per instance.
     */
    private boolean noticeChecking = false;
    private boolean messageFetching = false;

    /**
     * Auto-login step: reads the saved id, password and connection token, lets debug settings
     * override them, and starts AutoLoginTask only when all three are non-empty. Otherwise both
     * the login and message bits are cleared, so the flow goes straight on to the notice step.
     */
    private void checkAutoLogin() {
        final SharedPreferences store = SettingsPrefs.getPreferences(getBaseContext());
        String userId = store.getString("userId", null);
        String password = store.getString("securedPw", null);
        String connectToken = store.getString("userToken", null);

        progressText.setText(R.string.intro_step_auto_login);

        // not use 'elif' for overriding missing value
        if (debugParams != null) {
            String tmp;

            // A debug id is used as both the user id and the password.
            tmp = debugParams.get("id");
            if (tmp != null && !tmp.isEmpty()) {
                userId = tmp;
                password = tmp;
            }

            tmp = debugParams.get("connect_token");
            if (tmp != null && !tmp.isEmpty())
                connectToken = tmp;

            // Setting the debug token here also covers an FCM step that timed out, so
            // AutoLoginTask's null-token check can still pass.
            tmp = debugParams.get("fcm_token");
            if (tmp != null && !tmp.isEmpty()) {
                // For debugging purpose
                AppState.setFcmToken(tmp);
            }
        }

        if (userId != null && !userId.isEmpty() && password != null && !password.isEmpty() &&
                connectToken != null && !connectToken.isEmpty()) {
            UserAccount account = new UserAccount(userId, password);
            account.connectToken = connectToken;
            // Returning leaves the login bit set; the task's onPostExecute decides how the flow
            // continues.
            asyncTask = new AutoLoginTask().execute(account);
            return;
        }

        clearStepFlag(STEP_AUTO_LOGIN);
        clearStepFlag(STEP_MESSAGE_FETCH);
        handler.sendEmptyMessage(MSG_FLOW_CONTROL);
    }

    /**
     * Message step: uses the account AppState holds after login and either skips the step or
     * starts MessageFetchTask, whose result opens the warning popup.
     */
    private void fetchMessages() {
        if (messageFetching)
            return;
        messageFetching = true;

        UserAccount account = AppState.getDeviceStore();
        // A retryCount of 0 skips the message fetch. Any other value is sent as the request id.
        if (account.retryCount == 0) {
            clearStepFlag(STEP_MESSAGE_FETCH);
            handler.sendEmptyMessage(MSG_FLOW_CONTROL);
            return;
        }

        progressText.setText(R.string.intro_step_get_message);

        DeviceSummary param = new DeviceSummary();
        // For example, a retryCount of 2 gives id "2", which onPopupClosed later treats specially.
        param.id = String.valueOf(account.retryCount);
        asyncTask = new MessageFetchTask().execute(param);
    }

    private void checkNotice() {
        if (noticeChecking)
            return;
        noticeChecking = true;

        SharedPreferences store = SettingsPrefs.getPreferences(getBaseContext());
        // Milliseconds since the saved hide date. With no date stored, the default 0 makes this
        // the current time, which is positive. A hide date still in the future makes it negative
        // and skips the fetch; for example, tomorrow's date checked at noon today.
        long lastGuiFire = System.currentTimeMillis() - store.getLong("hideNoticePopupDate", 0L);

        // A failCount below 1 also skips the notice.
        if (AppState.getDeviceStore().failCount < 1 || lastGuiFire < 0L) {
            clearStepFlag(STEP_NOTICE_FETCH);
            handler.sendEmptyMessage(MSG_FLOW_CONTROL);
            return;
        }

        progressText.setText(R.string.intro_step_get_notice);

        DeviceSummary param = new DeviceSummary();
        // Notice requests always use id "0".
        param.id = "0";
        asyncTask = new NoticeFetchTask().execute(param);
    }

    /**
     * Builds the one handler that serializes the flow on the main thread; timers, step completions
     * and network changes all arrive here. Messages that arrive after the activity is destroyed
     * are dropped, so delayed timers posted earlier do nothing once it is gone.
     */
    private void createHandler() {
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (isDestroyed())
                    return true;

                switch (msg.what) {
                    case MSG_SUCCESS:
                        processSteps();
                        break;
                    case MSG_REQUEST_SMS_PERM:
                        SystemHelper.requestPermissions(Intro.this, Manifest.permission.SEND_SMS);
                        break;
                    case MSG_REQUEST_MAIN_PERM:
                        // Clears the BaseActivity touch block before calling openAppSettings and
                        // finishing this screen.
                        touchBlocked = false;
                        openAppSettings();
                        finish();
                        break;
                    case MSG_TIMER_EXPIRED:
                        // The FCM token did not arrive in time, so the step is given up and the
                        // flow continues without a token from this attempt.
                        DisplayHelper.showToastRes(getBaseContext(), R.string.network_slowdown, Toast.LENGTH_SHORT);
                        clearStepFlag(STEP_FCM_TOKEN);
                        processSteps();
                        break;
                    case MSG_NET_CHANGED:
                        // Only a change to offline matters here; reconnecting needs no action.
                        if (NetworkStateReceiver.isOffline()) {
                            DisplayHelper.showToastRes(getBaseContext(), R.string.network_disconnect, Toast.LENGTH_LONG);
                            handler.sendEmptyMessageDelayed(MSG_SERVER_ERROR, 2000L);
                        }
                        break;
                    case MSG_SERVER_ERROR:
                        finish();
                        break;
                    case MSG_MOVE_NEXT:
                        // If steps are still running, startNextActivity returns early, and the
                        // last step's processSteps call starts the next activity instead.
                        clearStepFlag(STEP_SPLASH_DELAY);
                        startNextActivity();
                        break;
                    case MSG_FLOW_CONTROL:
                        processSteps();
                        break;
                    default:
                        break;
                }
                return isDestroyed();
            }
        });
    }

    /**
     * Ends the message step after the warning popup closes or the fetch fails. An id still equal
     * to "2" (from a retryCount of 2) replaces AppState's account with a new UserAccount, which
     * startNextActivity later reads for its login check.
     */
    private void onPopupClosed(DeviceSummary param) {
        if (param.id.equals("2"))
            AppState.setDeviceStore(new UserAccount());
        clearStepFlag(STEP_MESSAGE_FETCH);
        handler.sendEmptyMessage(MSG_FLOW_CONTROL);
    }

    private void initPushAndFcm() {
        progressText.setText(R.string.intro_step_check_fcm);
        // FCM step. Channels are set up only above API 25, where Android has notification
        // channels. The token request starts at once, or after the one-time permission dialog when
        // no answer is stored yet. The step bit is cleared later by fetchFcmToken's listener or by
        // its timeout, not here.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
            FcmMessagingService.ensureNotificationChannels(getBaseContext());

        // Request FCM permission if not cached
        if (!SettingsPrefs.getPreferences(getBaseContext()).contains("allowFcm"))
            askFcmPermission();
        else
            fetchFcmToken();

        // A readable "pushData" bundle in the launch intent is stored as the pending notice.
        Intent data = getIntent();
        // This runs right after the token request or dialog is started and does not wait for
        // either to finish.
        Bundle extra = data.getBundleExtra("pushData");
        if (extra != null) {
            Notice notice = new Notice();
            if (notice.readFromBundle(extra)) {
                AppState.setPendingNotice(notice);
            }
        }
    }

    /**
     * True when any bit of the mask is still set.
     */
    private boolean hasStepFlag(int mask) {
        return (stepFlags & mask) != 0x0;
    }

    @SuppressWarnings("ConstantConditions")
    private void initVersionInfo() {
        // Re-read configuration
        AppState.loadResources(getBaseContext());

        SharedPreferences settings = SettingsPrefs.getPreferences(getBaseContext());
        boolean useScreenLock = AppFlags.gridLayout;
        boolean useSosAlert = AppFlags.keepAwake;

        // The default is written only when the key is absent, so a value already stored is kept on
        // later launches.
        if (useScreenLock && !settings.getAll().containsKey("useSosAlert")) {
            if (DebugTools.debugMode)
                Log.v(TAG, "Set SOS feature default value to " + useSosAlert);

            settings.edit()
                    .putBoolean("useSosAlert", useSosAlert)
                    .apply();
        }

        TextView versionText = (TextView) findViewById(R.id.version_text);
        if (versionText != null) {
            try {
                String verName = getPackageManager().getPackageInfo(getBaseContext().getPackageName(), 0).versionName;
                versionText.setText("Version " + verName);
            } catch (PackageManager.NameNotFoundException ignore) {
                // Without package info, the version line is hidden rather than left blank.
                ignore.printStackTrace();
                versionText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs at most one step per call, the first bit still set in this order; each step posts
     * MSG_FLOW_CONTROL when it ends, so the chain moves one message at a time. For example, with
     * 0xE41 left (network and FCM done), the auto-login step runs next.
     */
    private void processSteps() {
        if (hasStepFlag(STEP_NET_CHECK))  // network check
            finishNetworkCheck();
        else if (hasStepFlag(STEP_FCM_TOKEN))  // fcm check
            initPushAndFcm();
        else if (hasStepFlag(STEP_AUTO_LOGIN))  // auto login
            checkAutoLogin();
        else if (hasStepFlag(STEP_MESSAGE_FETCH))  // messages
            fetchMessages();
        else if (hasStepFlag(STEP_NOTICE_FETCH))  // notice popup
            checkNotice();
        else if (hasStepFlag(STEP_PARSE_SCHEME))  // check uri scheme
            parseScheme();

        // Checked after the step call. Zero means everything, the splash delay included, is done.
        // A lone splash bit means the steps finished within the first second, and MSG_MOVE_NEXT
        // will start the next activity.
        if (stepFlags == 0x0)
            startNextActivity();
        else if (stepFlags == STEP_SPLASH_DELAY)
            progressText.setText(R.string.intro_step_start_app);
    }

    @SuppressLint("ConstantConditions")
    private void parseScheme() {
        progressText.setText(R.string.intro_step_parse_scheme);
        clearStepFlag(STEP_PARSE_SCHEME);

        Intent myIntent = getIntent();
        Uri uri = myIntent.getData();
        if (uri != null) {
            if (DebugTools.debugMode)
                Log.i(TAG, "Received scheme: " + uri);

            String userId = uri.getQueryParameter("id");
            String address = uri.getQueryParameter("ip");
            // A missing or unparsable port falls back to the -1 passed here, which the checks
            // below reject; port "8000" passes, and a URI with no port fails.
            int port = ConvertUtils.parseIntOr(uri.getQueryParameter("port"), -1);

            if (userId == null || userId.isEmpty())
                Log.e(TAG, "No ID");
            else if (address == null || address.isEmpty())
                Log.e(TAG, "No IP or address");
            else if (port < 0)
                Log.e(TAG, "No port");
            else
                AppState.setUri(uri);
        }

        handler.sendEmptyMessage(MSG_FLOW_CONTROL);
    }

    /**
     * Requests the instance token and starts a two-second timeout, and whichever comes first moves
     * the flow on. The success listener applies a debug token override if one is set, stores the
     * token, cancels the timeout and clears the FCM bit.
     */
    private void fetchFcmToken() {
        try {
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    // Set FCM token for push notification
                    String fcmToken = instanceIdResult.getToken();
                    if (debugParams != null) {
                        String tmp = debugParams.get("fcm_token");
                        if (tmp != null && !tmp.isEmpty())
                            fcmToken = tmp;
                    }

                    AppState.setFcmToken(fcmToken);
                    if (DebugTools.debugMode) {
                        Log.v(TAG, "Set token: " + fcmToken);
                        FcmMessagingService.saveTokenToFile(getApplicationContext(), fcmToken);
                    }

                    clearStepFlag(STEP_FCM_TOKEN);
                    // Removing the pending timeout stops MSG_TIMER_EXPIRED from showing the
                    // slowdown toast after a success.
                    handler.removeMessages(MSG_TIMER_EXPIRED);
                    handler.sendEmptyMessage(MSG_FLOW_CONTROL);
                }
            });
        } catch (IllegalStateException e) {
            // If the Firebase call throws IllegalStateException, the timeout path runs at once
            // instead of after two seconds.
            e.printStackTrace();

            handler.removeMessages(MSG_TIMER_EXPIRED);
            handler.sendEmptyMessage(MSG_TIMER_EXPIRED);

            return;
        }

        // Waiting on getting token
        handler.sendEmptyMessageDelayed(MSG_TIMER_EXPIRED, 2000L);
    }

    private void clearStepFlag(int mask) {
        // Removes the mask's bits and keeps the rest; for example, 0xE71 with 0x20 cleared becomes
        // 0xE51. Clearing a bit that is already clear changes nothing.
        stepFlags &= ~mask;
    }

    /**
     * Used by the login chain when the server reports a failure. The stored account is reset, the
     * message is resolved, and for codes 1008, 1009 and 1103 the saved credentials are cleared.
     * The flow waits on the non-cancelable dialog, and OK clears the login bit and continues.
     */
    private void showErrorDialog(NetConnect.ServerErrorMessage result) {
        AppState.setDeviceStore(new UserAccount());
        result.resolveMessage(getBaseContext());

        // These error codes invalidate the saved login information
        int code = result.errorCode;
        if (code == 1008 || code == 1009 || code == 1103)
            SettingsPrefs.clearCredentials(getBaseContext());

        new AlertDialog.Builder(this)
                .setTitle(R.string.info)
                .setMessage(result.message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        clearStepFlag(STEP_AUTO_LOGIN);
                        handler.sendEmptyMessage(MSG_FLOW_CONTROL);
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public void logout() {
        // On logout this screen only leaves fullscreen.
        AppState.setFullscreen(false);
    }

    @Override
    public void showPushAlert() {

    }

    @SuppressLint("StaticFieldLeak")
    private class AutoLoginTask extends AsyncTask<UserAccount, Void, UserAccount> {
        @Override
        protected void onPreExecute() {
            progressText.setText(R.string.intro_step_auto_login);
        }

        @Override
        protected UserAccount doInBackground(UserAccount... param) {
            UserAccount account = param[0];
            String fcmToken = AppState.getFcmToken();
            if (fcmToken == null) {
                return null;
            }

            int retryCount = 2;
            // retryCount goes from 2 to 1 for the first try and from 1 to 0 for the second. The
            // one-second pause also follows the last failure, so two failures take about two
            // seconds.
            while (retryCount-- > 0 && !isCancelled()) {
                boolean result = WebApi.initializedForApp(account, fcmToken);
                if (result)
                    return account;

                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ignore) {
                    // Do nothing
                }

                if (DebugTools.debugMode)
                    Log.w(TAG, "Retry count left: " + retryCount + " / 2");
            }

            return null;
        }

        @Override
        protected void onPostExecute(UserAccount account) {
            // A task that finishes after the activity is gone does nothing.
            if (isDestroyed())
                return;

            if (account != null && account.success) {
                AppState.setDeviceStore(account);
                clearStepFlag(STEP_AUTO_LOGIN);

                if (account.getErrors() == null) {
                    asyncTask = new PermissionTask().execute(account);
                    return;
                } else if (AppFlags.legacyMode) {
                    asyncTask = new DeviceListTask().execute(account);
                    return;
                }
            } else if (account != null) {
                // A non-null failure waits on the error dialog; a null result only shows a toast
                // and skips the login step.
                showErrorDialog(account);
                return;
            } else {
                DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
                clearStepFlag(STEP_AUTO_LOGIN);
            }

            handler.sendEmptyMessage(MSG_FLOW_CONTROL);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class PermissionTask extends AsyncTask<UserAccount, Void, UserAccount> {
        @Override
        protected void onPreExecute() {
            progressText.setText(R.string.intro_step_permissions);
        }

        @Override
        protected UserAccount doInBackground(UserAccount... param) {
            UserAccount account = param[0];

            int retryCount = 2;
            while (retryCount-- > 0 && !isCancelled()) {
                boolean result = WebApi.getPermission(account);
                if (result) {
                    if (!AppFlags.traceLogging)
                        account.removeError("100");
                    if (!AppFlags.proxyEnabled) {
                        account.removeError("300");
                        account.removeError("310");
                    }
                    return account;
                }

                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ignore) {
                    // Do nothing
                }

                if (DebugTools.debugMode)
                    Log.w(TAG, "Retry count left: " + retryCount + " / 2");
            }

            return null;
        }

        @Override
        protected void onPostExecute(UserAccount account) {
            // Success goes on to DeviceVerifyTask; the flow only resumes from a later task, the
            // error dialog or the null case.
            if (isDestroyed())
                return;

            if (account != null && account.success)
                asyncTask = new DeviceVerifyTask().execute(account);
            else if (account != null)
                showErrorDialog(account);
            else {
                DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
                clearStepFlag(STEP_AUTO_LOGIN);
                handler.sendEmptyMessage(MSG_FLOW_CONTROL);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class DeviceVerifyTask extends AsyncTask<UserAccount, Void, UserAccount> {
        @Override
        protected void onPreExecute() {
            progressText.setText(R.string.intro_step_device_list);
        }

        @Override
        protected UserAccount doInBackground(UserAccount... param) {
            UserAccount account = param[0];

            int retryCount = 2;
            while (retryCount-- > 0 && !isCancelled()) {
                boolean result = WebApi.getUsableDevice(account);
                if (result)
                    return account;

                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ignore) {
                    // Do nothing
                }

                if (DebugTools.debugMode)
                    Log.w(TAG, "Retry count left: " + retryCount + " / 2");
            }

            return null;
        }

        @Override
        protected void onPostExecute(UserAccount account) {
            if (isDestroyed())
                return;

            if (account != null && account.success) {
                AppState.setDeviceStore(account);
                if (AppFlags.legacyMode) {
                    asyncTask = new DeviceListTask().execute(account);
                    return;
                }
            } else if (account != null) {
                showErrorDialog(account);
                return;
            } else {
                DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
                clearStepFlag(STEP_AUTO_LOGIN);
            }

            handler.sendEmptyMessage(MSG_FLOW_CONTROL);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class DeviceListTask extends AsyncTask<UserAccount, Void, ItemListStore> {
        @Override
        protected void onPreExecute() {
            progressText.setText(R.string.intro_step_device_list);
        }

        @Override
        protected ItemListStore doInBackground(UserAccount... param) {
            UserAccount account = param[0];
            ItemListStore deviceList = new ItemListStore();

            // Get device list from server
            int retryCount = 2;
            while (retryCount-- > 0 && !isCancelled()) {
                boolean result = WebApi.getUserdataForMobile(account, deviceList);
                if (result) {
                    final List<DeviceInfo> items = deviceList.load();

                    // Add or update devices
                    for (final DeviceInfo item : items)
                        AppState.upsertDevice(item);

                    // Update orders
                    AppState.updateDeviceOrder(items);

                    return deviceList;
                }

                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ignore) {
                    // Do nothing
                }

                if (DebugTools.debugMode)
                    Log.w(TAG, "Retry count left: " + retryCount + " / 2");
            }

            return null;
        }

        @Override
        protected void onPostExecute(ItemListStore param) {
            if (isDestroyed())
                return;

            // Success and the null case both resume the flow; only a failed store stops at the
            // error dialog. startNextActivity later chooses RequestRegister when AppState has no
            // devices.
            if (param == null || !param.success) {
                if (param != null) {
                    showErrorDialog(param);
                    return;
                }
                DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
                clearStepFlag(STEP_AUTO_LOGIN);
            }

            handler.sendEmptyMessage(MSG_FLOW_CONTROL);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class MessageFetchTask extends AsyncTask<DeviceSummary, Void, DeviceSummary> {
        @Override
        protected DeviceSummary doInBackground(DeviceSummary... param) {
            UserAccount account = AppState.getDeviceStore();
            DeviceSummary param2 = param[0];

            int retryCount = 2;
            while (retryCount-- > 0 && !isCancelled()) {
                boolean result = WebApi.getWarningMessage(account, param2);
                if (result)
                    return param2;

                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ignore) {
                    // Do nothing
                }

                if (DebugTools.debugMode)
                    Log.w(TAG, "Retry count left: " + retryCount + " / 2");
            }

            return param2;
        }

        @Override
        protected void onPostExecute(DeviceSummary param) {
            if (isDestroyed())
                return;

            if (param != null) {
                if (param.success) {
                    showWarningPopup(param);
                } else {
                    DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
                    // A failed fetch is treated like a closed popup and ends the message step.
                    onPopupClosed(param);
                }
            } else {
                DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class NoticeFetchTask extends AsyncTask<DeviceSummary, Void, DeviceSummary> {
        @Override
        protected DeviceSummary doInBackground(DeviceSummary... param) {
            UserAccount account = AppState.getDeviceStore();
            DeviceSummary param2 = param[0];

            int retryCount = 2;
            while (retryCount-- > 0 && !isCancelled()) {
                boolean result = WebApi.getNoticeMessage(account, param2);
                if (result) {
                    return param2;
                }

                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ignore) {
                    // Do nothing
                }

                if (DebugTools.debugMode)
                    Log.w(TAG, "Retry count left: " + retryCount + " / 2");
            }

            return param2;
        }

        @Override
        protected void onPostExecute(DeviceSummary param) {
            if (isDestroyed())
                return;

            if (param != null && param.success) {
                showNoticePopup(param);
            } else {
                // With no notice to show, the step ends and the flow continues.
                clearStepFlag(STEP_NOTICE_FETCH);
                handler.sendEmptyMessage(MSG_FLOW_CONTROL);
            }
        }
    }

    /**
     * Lays a full-screen warning popup over the screen, with the summary's region as the title and
     * extra as the body. The flow stays paused until its close button calls onPopupClosed.
     */
    private void showWarningPopup(final DeviceSummary param) {
        final ViewGroup popup = (ViewGroup) View.inflate(getBaseContext(), R.layout.popup_warning, null);

        // Block any events
        popup.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        final TextView title = (TextView)popup.findViewById(R.id.title_text);
        title.setText(param.region);
        final TextView body = (TextView)popup.findViewById(R.id.message_text);
        body.setText(param.extra);
        // Enable close button
        final Button button = (Button)popup.findViewById(R.id.close_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do not save any values
                popup.setVisibility(View.GONE);
                onPopupClosed(param);
            }
        });

        addContentView(popup, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Asks whether push is allowed and stores either answer under allowFcm, whose presence stops
     * the question on later launches. The token is fetched in both cases, and the dialog cannot be
     * cancelled, so the flow waits for an answer.
     */
    private void askFcmPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Intro.this)
                .setTitle(R.string.fcm_dialog_title)
                .setMessage(R.string.fcm_dialog_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SettingsPrefs.getPreferences(getBaseContext())
                                .edit()
                                .putBoolean("allowFcm", true)
                                .apply();

                        dialog.dismiss();
                        fetchFcmToken();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SettingsPrefs.getPreferences(getBaseContext())
                                .edit()
                                .putBoolean("allowFcm", false)
                                .apply();

                        dialog.dismiss();
                        fetchFcmToken();
                    }
                })
                .setCancelable(false);
        builder.show();
    }

    private void showNoticePopup(final DeviceSummary param) {
        // Full-screen notice popup. Both buttons end the notice step, but only the
        // do-not-show-today button stores a hide date.
        final ViewGroup popup = (ViewGroup) View.inflate(getBaseContext(), R.layout.popup_notice, null);

        // Block any events
        popup.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        ((TextView)popup.findViewById(R.id.title_text)).setText(param.region);
        ((TextView)popup.findViewById(R.id.message_text)).setText(param.extra);

        // Hide until the start of the next day
        Button button = (Button)popup.findViewById(R.id.do_not_show_today);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hide date is one day (86,400,000 ms) after the value toDayStart returns for
                // now; checkNotice skips the notice while the current time is before it.
                long dayOffset = ConvertUtils.toDayStart(System.currentTimeMillis()) + 86400000L;
                // Save setting for hide popup
                SettingsPrefs.getPreferences(getBaseContext())
                        .edit()
                        .putLong("hideNoticePopupDate", dayOffset)
                        .apply();

                popup.setVisibility(View.GONE);
                clearStepFlag(STEP_NOTICE_FETCH);
                handler.sendEmptyMessage(MSG_FLOW_CONTROL);
            }
        });

        // Enable close button
        Button closeButton = (Button)popup.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do not save any values
                popup.setVisibility(View.GONE);

                clearStepFlag(STEP_NOTICE_FETCH);
                handler.sendEmptyMessage(MSG_FLOW_CONTROL);
            }
        });

        addContentView(popup, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // start next activity of this app
    private void startNextActivity() {
        progressText.setText(R.string.intro_step_start_app);
        // Called by MSG_MOVE_NEXT and by processSteps; whichever runs while bits remain returns
        // here, and the later of the two starts the next activity.
        if (stepFlags != 0x0) {
            if (DebugTools.debugMode)
                Log.v(TAG, "Not prepared yet");
            return;
        }

        NetConnect.ServerErrorMessage loginStore = AppState.getDeviceStore();
        List<DeviceInfo> items = AppState.getDevices();

        Intent intent;
        // Offline mode with a launch URI goes to Main whatever the login state; a failed login
        // goes to Login; a logged-in account with devices or a URI goes to Main; anything else
        // goes to RequestRegister.
        if (AppFlags.offlineMode && AppState.getUri() != null)
            intent = new Intent(getBaseContext(), Main.class);
        else if (!loginStore.success)
            intent = new Intent(getBaseContext(), Login.class);
        else if ((items != null && !items.isEmpty()) || AppState.getUri() != null)
            intent = new Intent(getBaseContext(), Main.class);
        else
            intent = new Intent(getBaseContext(), RequestRegister.class);

        startActivity(intent);
        // Finishing with stepFlags already at zero means onDestroy does not call exitApp.
        finish();
    }

    /**
     * The connectivity test itself is done in onCreate before the first step runs, so this step
     * only clears its bit.
     */
    private void finishNetworkCheck() {
        clearStepFlag(STEP_NET_CHECK);
        handler.sendEmptyMessage(MSG_FLOW_CONTROL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        DisplayHelper.setStatusBarStyle(this, R.color.indicator_color_intro, AppFlags.audioEnabled);
        DisplayHelper.applyOrientation(this);

        Database db = Database.init(getBaseContext());
        if (application != null) {
            application.addData(AppState.getInstance());
            application.addData(db);
        }

        initVersionInfo();

        // Get external settings
        debugParams = DebugTools.loadExternalSettings(getBaseContext());
        // An empty settings map is treated like none, so debugParams is either null or non-empty.
        if (debugParams != null && !debugParams.isEmpty())
            DisplayHelper.showToast(getBaseContext(), "DEBUG MODE ENABLED", Toast.LENGTH_LONG);
        else
            debugParams = null;

        createHandler();

        // Connection state is reset before any step makes a request.
        NetConnect.resetConnection();

        // Now get set to detect the network state
        networkWatcher = NetworkStateReceiver.register(this);
        networkWatcher.setHandler(handler);

        if (NetworkStateReceiver.isOffline()) {
            DisplayHelper.showToastRes(getBaseContext(), R.string.network_disconnect, Toast.LENGTH_SHORT);
            handler.sendEmptyMessageDelayed(MSG_SERVER_ERROR, 2000L);
        } else {
            progressText = (TextView) findViewById(R.id.progress_text);

            handler.sendEmptyMessageDelayed(MSG_SUCCESS, 100L);
            handler.sendEmptyMessageDelayed(MSG_MOVE_NEXT, 1000L);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (networkWatcher != null)
            networkWatcher.unregister(this);
        if (application != null && stepFlags != 0x0)
            application.exitApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (stepFlags != 0x0) {
            // Disable all steps before exit
            stepFlags = Intro.MSG_GO_BACKGROUND;
            finish();
        }
    }
}
