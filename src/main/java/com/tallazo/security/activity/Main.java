/*
 * Hosts the main screen: one content page fragment beside a side menu, plus a chain of account
 * checks that runs once after start. onCreate builds a Handler, gives it to the network receiver,
 * and calls setupContent. setupContent picks the first page and posts a delayed message that
 * starts the InitialCheckTask chain. The Handler also passes network changes to DraManager and the
 * current page, and ends the back-press exit window. Push notices arrive through onNewIntent or
 * showPushAlert and reach a page through replaceFragment, which keeps contentFragment, the status
 * bar and the side menu in step.
 */
package com.tallazo.security.activity;

import androidx.fragment.app.FragmentTransaction;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.tallazo.security.fragment.SideMenu;
import com.tallazo.security.fragment.SettingFragment;
import com.tallazo.security.fragment.VigilanceFragment;
import com.tallazo.security.utils.BaseActivity;

import java.util.List;

import kr.co.hcncctv.surveillance.R;

public class Main extends BaseActivity {
    private static final String DEBUG_TAG = "3R_Main";

    /**
     * Message codes for the Handler built in initHandler. MSG_HIDE_TOAST ends the double-back exit
     * window, MSG_POST_INITIALIZE starts the account checks, and MSG_REFRESH_DEV pushes the
     * network state to the devices and the page.
     */
    private static final int MSG_HIDE_TOAST = 52480;
    private static final int MSG_POST_INITIALIZE = 22272;
    private static final int MSG_REFRESH_DEV = 54784;

    /**
     * Created in initHandler and given to the network receiver in onCreate; stays null if onCreate
     * returns early for an invalid state.
     */
    private android.os.Handler handler = null;
    private com.tallazo.security.json.NetworkStateReceiver messageBroker = null;
    /**
     * The page shown in R.id.main_contents_layer. It is set once by the create methods in
     * setupContent and after that only by replaceFragment, and it is null until setupContent runs.
     */
    private com.tallazo.security.fragment.BaseDeviceFragment contentFragment = null;
    private SideMenu sideMenu = null;
    /**
     * Holds the DraManager instance, not a list; it is released in onDestroy.
     */
    private com.tallazo.security.download.DraManager deviceList = null;

    /**
     * backPressed is true for 2 seconds after a first back press; sideMenuOpen mirrors whether the
     * menu is shown; initialCheckPending lets MSG_POST_INITIALIZE start the check chain only once.
     */
    private boolean backPressed = false;
    private boolean sideMenuOpen = false;
    private boolean initialCheckPending = true;

    /**
     * Last step of the check chain: calls WebApi.getEventPlayTime with the account. Like the other
     * check tasks, it tries at most twice, sleeps one second after each failed call, and passes
     * the account on only when a call returned true.
     */
    @SuppressLint("StaticFieldLeak")
    private class AuthCheckTask extends android.os.AsyncTask<com.tallazo.security.device.UserAccount, Void, com.tallazo.security.device.UserAccount> {
        @Override
        protected com.tallazo.security.device.UserAccount doInBackground(com.tallazo.security.device.UserAccount... params) {
            com.tallazo.security.device.UserAccount authInfo = params[0];
            // With retry at 2, the first failure sleeps, logs 1 left, decrements to 1 and loops.
            // The second failure sleeps, logs 0 left, decrements to 0, and the loop ends with
            // null. An interrupted sleep is ignored and the loop goes on.
            int retry = 2;

            do {
                if (isCancelled()) {
                    return null;
                } else if (com.tallazo.security.api.WebApi.getEventPlayTime(authInfo)) {
                    return authInfo;
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }

                    if (com.tallazo.security.ui.DebugTools.debugMode) {
                        Log.w(DEBUG_TAG, "Retry count left: " + (retry - 1) + " / 2");
                    }
                }
            } while (--retry > 0);

            return null;
        }

        @Override
        protected void onPostExecute(com.tallazo.security.device.UserAccount userAccount) {
            // The result can arrive after the activity is gone, so the UI is not touched then.
            if (isDestroyed()) {
                return;
            }

            // An errorCode of 1302 is accepted the same as success.
            if (userAccount != null && (userAccount.success || userAccount.errorCode == 1302)) {
                initialCheckPending = false;
            } else if (userAccount != null) {
                showErrorDialog(userAccount);
            }
        }
    }

    /**
     * First step of the chain, started from MSG_POST_INITIALIZE: fetches the profile with
     * WebApi.getProfile and, on success, picks the next step from the app flags.
     */
    @SuppressLint("StaticFieldLeak")
    private class InitialCheckTask extends android.os.AsyncTask<com.tallazo.security.device.UserAccount, Void, com.tallazo.security.device.UserAccount> {
        @Override
        protected com.tallazo.security.device.UserAccount doInBackground(com.tallazo.security.device.UserAccount... params) {
            com.tallazo.security.device.UserAccount authInfo = params[0];
            int retry = 2;

            do {
                if (isCancelled()) {
                    return null;
                } else if (com.tallazo.security.api.WebApi.getProfile(authInfo)) {
                    return authInfo;
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }

                    if (com.tallazo.security.ui.DebugTools.debugMode) {
                        Log.w(DEBUG_TAG, "Retry count left: " + (retry - 1) + " / 2");
                    }
                }
            } while (--retry > 0);

            return null;
        }

        @Override
        protected void onPostExecute(com.tallazo.security.device.UserAccount userAccount) {
            if (isDestroyed()) {
                return;
            }

            if (userAccount != null && userAccount.success) {
                boolean useWifiOnly = com.tallazo.security.storage.AppFlags.wifiOnly;
                boolean allowWcs = com.tallazo.security.storage.AppFlags.previewEnabled;

                // wifiOnly comes first: PrimaryCheckTask runs and itself goes on to AuthCheckTask
                // when preview is enabled, so AuthCheckTask runs at most once either way. With
                // both flags false, the chain stops here.
                if (useWifiOnly) {
                    asyncTask = new PrimaryCheckTask().execute(userAccount);
                } else if (allowWcs) {
                    asyncTask = new AuthCheckTask().execute(userAccount);
                }
            } else if (userAccount != null) {
                showErrorDialog(userAccount);
            }
        }
    }

    /**
     * Signs out on the server in the background while a progress dialog shows, then resets the
     * stored session and returns to Login.
     */
    @SuppressLint("StaticFieldLeak")
    private class LogoutTask extends android.os.AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            com.tallazo.security.api.WebApi.logOut(com.tallazo.security.storage.AppState.getDeviceStore());
            return null;
        }

        @Override
        protected void onPreExecute() {
            com.tallazo.security.utils.ActivityUtils.showProgress(Main.this, R.string.progress_logout);
        }

        @Override
        protected void onPostExecute(Void v) {
            // If the activity is already destroyed, none of the clean-up below runs, including the
            // clearing of saved credentials.
            if (isDestroyed()) {
                return;
            }

            com.tallazo.security.utils.ActivityUtils.hideProgress(Main.this);
            // Saved credentials are cleared, and AppState gets an empty account and no devices,
            // before Login starts, so the next screen finds no session.
            com.tallazo.security.device.SettingsPrefs.clearCredentials(getBaseContext());
            com.tallazo.security.storage.AppState.setDeviceStore(new com.tallazo.security.device.UserAccount());
            com.tallazo.security.storage.AppState.setDevices(null);

            Intent loginIntent = new Intent(getBaseContext(), Login.class);
            startActivity(loginIntent);
            finish();
        }
    }

    /**
     * Middle step, run only when wifiOnly is set: calls WebApi.getUrgentMessage, then hands on to
     * AuthCheckTask when preview is enabled.
     */
    @SuppressLint("StaticFieldLeak")
    private class PrimaryCheckTask extends android.os.AsyncTask<com.tallazo.security.device.UserAccount, Void, com.tallazo.security.device.UserAccount> {
        @Override
        protected com.tallazo.security.device.UserAccount doInBackground(com.tallazo.security.device.UserAccount... params) {
            com.tallazo.security.device.UserAccount authInfo = params[0];
            int retry = 2;

            do {
                if (isCancelled()) {
                    return null;
                } else if (com.tallazo.security.api.WebApi.getUrgentMessage(authInfo)) {
                    return authInfo;
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }

                    if (com.tallazo.security.ui.DebugTools.debugMode) {
                        Log.w(DEBUG_TAG, "Retry count left: " + (retry - 1) + " / 2");
                    }
                }
            } while (--retry > 0);

            return null;
        }

        @Override
        protected void onPostExecute(com.tallazo.security.device.UserAccount userAccount) {
            if (isDestroyed()) {
                return;
            }

            if (userAccount != null && userAccount.success) {
                boolean allowWcs = com.tallazo.security.storage.AppFlags.previewEnabled;

                if (allowWcs) {
                    asyncTask = new AuthCheckTask().execute(userAccount);
                }
            } else if (userAccount != null) {
                showErrorDialog(userAccount);
            }
        }
    }

    /**
     * Brings the status bar, side menu and orientation into line with contentFragment;
     * replaceFragment calls it after each switch. The page's canGoBack picks the dark colour and
     * menu theme, getDefaultPage picks the highlighted menu item, and shouldInterceptBack frees
     * rotation.
     */
    public void applyStatusBar() {
        // Adjust UI elements
        boolean isDarkMode = contentFragment.canGoBack();
        com.tallazo.security.ui.DisplayHelper.setStatusBarStyle(this, isDarkMode ? R.color.indicator_color_dark : R.color.indicator_color_light, false);

        sideMenu.selectMenuItem(contentFragment.getDefaultPage());
        sideMenu.applyTheme(isDarkMode);

        // Adjust orientation
        if (contentFragment.shouldInterceptBack()) {
            // SCREEN_ORIENTATION_FULL_USER exists only from API 18, so older devices get
            // SCREEN_ORIENTATION_USER.
            int newLock = android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ?
                    ActivityInfo.SCREEN_ORIENTATION_USER : ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
            setRequestedOrientation(newLock);
        } else {
            com.tallazo.security.ui.DisplayHelper.applyOrientation(this);
        }
    }

    /**
     * Chooses the first page when AppState.canRefresh() is false, using the page classes' static
     * permission checks. A pending notice wins if event permission is granted, and it is cleared
     * so it opens only once. Without that permission the notice stays pending and the usual choice
     * below runs.
     */
    private void createFragment(int menuDefault) {
        boolean enableVigilance = com.tallazo.security.storage.AppFlags.traceLogging;
        boolean enableEventLog = com.tallazo.security.storage.AppFlags.proxyEnabled;

        com.tallazo.security.device.Notice noticeData = com.tallazo.security.storage.AppState.getPendingNotice();
        if (noticeData != null && com.tallazo.security.fragment.EventLogFragment.hasEventPermission()) {
            contentFragment = new com.tallazo.security.fragment.EventLogFragment();

            Bundle fragmentArgs = noticeData.toBundle();
            contentFragment.setArguments(fragmentArgs);

            com.tallazo.security.storage.AppState.setPendingNotice(null);
        } else {
            // A stored Uri opens live view whatever menuDefault or the permissions say.
            if (com.tallazo.security.storage.AppState.getUri() != null) {
                contentFragment = new com.tallazo.security.fragment.LiveViewFragment();
                return;
            }

            // menuDefault is the saved start index: 0 vigilance, 1 live view, 2 event log, 3
            // settings, 4 gallery. If the chosen page is blocked, the fallbacks run in order.
            // Example: with menuDefault 2, proxyEnabled false and neither vigilance nor live view
            // allowed, the event log fallback also fails on proxyEnabled, so SettingFragment
            // results.
            if (menuDefault == 0 && VigilanceFragment.hasVigilancePermission() && enableVigilance) {
                contentFragment = new VigilanceFragment();
            } else if (menuDefault == 1 && com.tallazo.security.fragment.LiveViewFragment.isPermissionGranted()) {
                contentFragment = new com.tallazo.security.fragment.LiveViewFragment();
            } else if (menuDefault == 2 && com.tallazo.security.fragment.EventLogFragment.hasEventPermission() && enableEventLog) {
                contentFragment = new com.tallazo.security.fragment.EventLogFragment();
            } else if (menuDefault == 4) {
                contentFragment = new com.tallazo.security.fragment.GalleryFragment();
            } else if (menuDefault == 3) {
                contentFragment = new SettingFragment();
            } else if (VigilanceFragment.hasVigilancePermission() && enableVigilance) {
                contentFragment = new VigilanceFragment();
            } else if (com.tallazo.security.fragment.LiveViewFragment.isPermissionGranted()) {
                contentFragment = new com.tallazo.security.fragment.LiveViewFragment();
            } else if (com.tallazo.security.fragment.EventLogFragment.hasEventPermission() && enableEventLog) {
                contentFragment = new com.tallazo.security.fragment.EventLogFragment();
            } else {
                contentFragment = new SettingFragment();
            }
        }
    }

    /**
     * Makes the same choice as createFragment for the canRefresh() case, but a notice is checked
     * against its own device. The event log opens when that device is unknown or has entry "300".
     */
    private void createFragmentWithSession(int menuDefault) {
        com.tallazo.security.device.Notice noticeData = com.tallazo.security.storage.AppState.getPendingNotice();
        if (noticeData != null) {
            com.tallazo.security.device.DeviceInfo deviceData = com.tallazo.security.storage.AppState.findDeviceById(noticeData.deviceIdx);
            if (deviceData == null || deviceData.hasEntry("300")) {
                contentFragment = new com.tallazo.security.fragment.EventLogFragment();

                Bundle extras = noticeData.toBundle();
                contentFragment.setArguments(extras);

                com.tallazo.security.storage.AppState.setPendingNotice(null);
                return;
            }

            // When the device lacks that entry, the toast shows and the notice stays pending. The
            // Uri check is skipped because it sits in the else branch, so the menu choice below
            // decides the page.
            com.tallazo.security.ui.DisplayHelper.showToastRes(getBaseContext(), R.string.menu_permission_event_log, Toast.LENGTH_SHORT);
        } else if (com.tallazo.security.storage.AppState.getUri() != null) {
            contentFragment = new com.tallazo.security.fragment.LiveViewFragment();
            return;
        }

        boolean enableVigilance = com.tallazo.security.storage.AppFlags.traceLogging;
        boolean enableEventLog = com.tallazo.security.storage.AppFlags.proxyEnabled;

        if (menuDefault == 0 && VigilanceFragment.hasVigilancePermission() && enableVigilance) {
            contentFragment = new VigilanceFragment();
        } else if (menuDefault == 1 && com.tallazo.security.fragment.LiveViewFragment.isPermissionGranted()) {
            contentFragment = new com.tallazo.security.fragment.LiveViewFragment();
        } else if (menuDefault == 2 && com.tallazo.security.fragment.EventLogFragment.hasEventPermission() && enableEventLog) {
            contentFragment = new com.tallazo.security.fragment.EventLogFragment();
        } else if (menuDefault == 4) {
            contentFragment = new com.tallazo.security.fragment.GalleryFragment();
        } else if (menuDefault == 3) {
            contentFragment = new SettingFragment();
        } else if (VigilanceFragment.hasVigilancePermission() && enableVigilance) {
            contentFragment = new VigilanceFragment();
        } else if (com.tallazo.security.fragment.LiveViewFragment.isPermissionGranted()) {
            contentFragment = new com.tallazo.security.fragment.LiveViewFragment();
        } else if (com.tallazo.security.fragment.EventLogFragment.hasEventPermission() && enableEventLog) {
            contentFragment = new com.tallazo.security.fragment.EventLogFragment();
        } else {
            contentFragment = new SettingFragment();
        }
    }

    /**
     * Builds the main-thread Handler whose Callback does all message work. Returning false lets
     * the Handler's own handleMessage run after it. After destroy it returns true, so delayed
     * messages do nothing.
     */
    private void initHandler() {
        handler = new android.os.Handler(new android.os.Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                com.tallazo.security.device.UserAccount userAccount;
                String token;

                if (isDestroyed()) {
                    return true;
                }

                switch (msg.what) {
                    case MSG_HIDE_TOAST:
                        backPressed = false;
                        break;

                    case MSG_REFRESH_DEV:
                        // The devices are notified through DraManager first, and then the page's
                        // onMenuSelected gets the receiver's network code.
                        int connType = com.tallazo.security.json.NetworkStateReceiver.state;

                        updateDevices(connType);
                        contentFragment.onMenuSelected(connType);
                        break;

                    case MSG_POST_INITIALIZE:
                        // The flag is cleared before the task starts, so a repeat of this message
                        // does nothing. A null or empty connect token means no checks run at all.
                        if (initialCheckPending) {
                            initialCheckPending = false;
                            userAccount = com.tallazo.security.storage.AppState.getDeviceStore();
                            token = userAccount.connectToken;

                            if (token != null && !token.isEmpty()) {
                                asyncTask = new InitialCheckTask().execute(userAccount);
                            }
                        }
                        break;
                }

                return false;
            }
        });
    }

    /**
     * Picks and adds the first page, then schedules the account checks. It posts to handler, so
     * onCreate calls initHandler first.
     */
    private void setupContent() {
        sideMenu = (SideMenu) getSupportFragmentManager().findFragmentById(R.id.main_side_menu);

        // Without a saved start index, the app starts on vigilance (0) when traceLogging is set,
        // else on live view (1).
        int defaultPage = com.tallazo.security.storage.AppFlags.traceLogging ? 0 : 1;
        SharedPreferences prefs = com.tallazo.security.device.SettingsPrefs.getPreferences(getBaseContext());
        int menuDefault = prefs.getInt("startMenuIndex", defaultPage);
        // The channel OSD type the settings page saved (0 name, 1 index) is what the pages show.
        com.tallazo.security.storage.AppState.setSelectedIndex(prefs.getInt("channOsdType", 0));
        boolean isLoginInit = com.tallazo.security.storage.AppState.canRefresh();

        if (isLoginInit) {
            createFragmentWithSession(menuDefault);
        } else {
            createFragment(menuDefault);
        }

        // Both create methods assign contentFragment on every path, so the add always has a page.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.main_contents_layer, contentFragment);
        transaction.commit();

        // The checks start 100 ms later from the Handler on the main thread, after this method has
        // returned.
        handler.sendEmptyMessageDelayed(MSG_POST_INITIALIZE, 100);
    }

    /**
     * Resolves the returned account's message before showing it. The dialog can only be closed
     * with OK.
     */
    private void showErrorDialog(com.tallazo.security.device.UserAccount userAccount) {
        userAccount.resolveMessage(getBaseContext());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.info)
                .setMessage(userAccount.message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }

    public void closeSideMenu(boolean noAnimation) {
        // Does nothing before setupContent has set a page. As in openSideMenu, the page gets
        // onRefresh before the menu changes.
        if (contentFragment == null) {
            return;
        }

        contentFragment.onRefresh();

        sideMenu.hideMenu(noAnimation);
        sideMenuOpen = false;
    }

    /**
     * Called by the event log page when the event viewer returns, before the page reloads its list
     * from page 1. The viewer plays the event through the shared DraManager, so the devices get
     * Main's stream override again and the page is told, the same way as after a network change.
     */
    public void onEventViewed() {
        handler.sendEmptyMessage(MSG_REFRESH_DEV);
    }

    /**
     * Opens the event log for a notice when permission is granted, and otherwise shows only a
     * toast. replaceFragment still ignores it if the event log is already shown.
     */
    public void showEventLog(com.tallazo.security.device.Notice noticeData) {
        if (com.tallazo.security.fragment.EventLogFragment.hasEventPermission()) {
            com.tallazo.security.fragment.EventLogFragment fragment = new com.tallazo.security.fragment.EventLogFragment();
            Bundle fragmentArgs = noticeData.toBundle();

            fragment.setArguments(fragmentArgs);
            replaceFragment(fragment);
        } else {
            com.tallazo.security.ui.DisplayHelper.showToastRes(getBaseContext(), R.string.menu_permission_event_log, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Notices always open the settings page with the notice's bundle, and no permission check
     * applies.
     */
    public void showNotice(com.tallazo.security.device.Notice noticeData) {
        SettingFragment fragment = new SettingFragment();
        Bundle fragmentArgs = noticeData.toBundle();

        fragment.setArguments(fragmentArgs);
        replaceFragment(fragment);
    }

    public void showSecurityPage(com.tallazo.security.device.Notice noticeData) {
        boolean enabled;

        // With a session, the notice's device must be known and have entry "200"; without one, the
        // live view permission check decides.
        if (com.tallazo.security.storage.AppState.canRefresh()) {
            com.tallazo.security.device.DeviceInfo deviceData = com.tallazo.security.storage.AppState.findDeviceById(noticeData.deviceIdx);
            enabled = deviceData != null && deviceData.hasEntry("200");
        } else {
            enabled = com.tallazo.security.fragment.LiveViewFragment.isPermissionGranted();
        }

        if (enabled) {
            com.tallazo.security.fragment.LiveViewFragment fragment = new com.tallazo.security.fragment.LiveViewFragment();
            Bundle fragmentArgs = noticeData.toBundle();

            fragment.setArguments(fragmentArgs);
            replaceFragment(fragment);
        } else {
            com.tallazo.security.ui.DisplayHelper.showToastRes(getBaseContext(), R.string.menu_permission_security, Toast.LENGTH_SHORT);
        }
    }

    public void openSideMenu(boolean noAnimation) {
        // Refused while no page exists, while the page sets keepVisible, or while a progress
        // dialog is up. sideMenuOpen changes only when the menu is actually shown.
        if (contentFragment == null || contentFragment.keepVisible || com.tallazo.security.utils.ActivityUtils.isProgressShowing(this)) {
            return;
        }

        contentFragment.onRefresh();

        sideMenu.showMenu(noAnimation);
        sideMenuOpen = true;
    }

    /**
     * Only a live view page is asked to request its feed again; other pages are left as they are.
     */
    public void refreshFragment() {
        if (contentFragment instanceof com.tallazo.security.fragment.LiveViewFragment) {
            ((com.tallazo.security.fragment.LiveViewFragment) contentFragment).requestLiveFeed();
        }
    }

    /**
     * Tells DraManager of the network change for every known device, with code 2 on a
     * high-speed network, 1 when only online, else 0. A null or empty list does nothing.
     */
    public void updateDevices(int connType) {
        // This local list has the same name as the DraManager field, so the loop reaches the
        // manager through this.deviceList.
        List<com.tallazo.security.device.DeviceInfo> deviceList = com.tallazo.security.storage.AppState.getDevices();
        if (deviceList == null || deviceList.isEmpty()) {
            return;
        }

        int overrideStream = 0;

        // High speed is checked first, so a fast connection gets 2 even though it is also online.
        if (com.tallazo.security.json.NetworkStateReceiver.isHighSpeedNetwork()) {
            overrideStream = 2;
        } else if (com.tallazo.security.json.NetworkStateReceiver.isOnline()) {
            overrideStream = 1;
        }

        for (com.tallazo.security.device.DeviceInfo deviceData : deviceList) {
            this.deviceList.notifyNetworkBroken(deviceData, overrideStream);
        }
    }

    /**
     * Switches the shown page. Because pages are compared by getDefaultPage, a second notice for
     * the page already open is dropped along with its arguments.
     */
    public void replaceFragment(com.tallazo.security.fragment.BaseDeviceFragment fragment) {
        // Ignore stacking on same page
        if (contentFragment != null && contentFragment.getDefaultPage() == fragment.getDefaultPage()) {
            return;
        }

        // Let the current page refuse the replacement
        if (contentFragment != null && !contentFragment.canReplace(fragment)) {
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.replace(R.id.main_contents_layer, fragment);
        // commitAllowingStateLoss lets this run after state is saved, as it can from onNewIntent
        // or a task callback, without an IllegalStateException. The change can be lost if the
        // activity is recreated.
        transaction.commitAllowingStateLoss();

        // contentFragment is updated before applyStatusBar, which reads it, and closeSideMenu then
        // refreshes the new page.
        contentFragment = fragment;
        applyStatusBar();

        closeSideMenu(true);
    }

    public void toggleSideMenu(boolean noAnimation) {
        if (sideMenuOpen) {
            closeSideMenu(noAnimation);
        } else {
            openSideMenu(noAnimation);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // touchBlocked comes from BaseActivity and swallows every touch.
        if (touchBlocked) {
            Log.i(DEBUG_TAG, "Touch disabled");
            return true;
        }

        // With the menu open, a touch to the right of the menu's width is consumed whole. Only
        // ACTION_DOWN closes the menu, and the rest of that gesture never reaches the page.
        if (sideMenuOpen && sideMenu != null && event.getX() > sideMenu.getMenuWidth()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                closeSideMenu(true);
            }

            return true;
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Order matters: the Handler exists before the receiver gets it and before setupContent posts
     * to it. An invalid state restarts the app and returns early, leaving messageBroker and
     * deviceList null, which onDestroy checks for.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        com.tallazo.security.ui.DisplayHelper.setStatusBarColorRes(this, R.color.indicator_color_light);
        com.tallazo.security.ui.DisplayHelper.applyOrientation(this);

        if (!isStateValid()) {
            restartApp();
            return;
        }

        initHandler();
        messageBroker = com.tallazo.security.json.NetworkStateReceiver.register(this);
        messageBroker.setHandler(handler);
        deviceList = com.tallazo.security.download.DraManager.getInstance();

        setupContent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (deviceList != null) {
            deviceList.release(false);
        }

        if (messageBroker != null) {
            messageBroker.unregister(this);
        }
    }

    /**
     * Back is handled in order: close the open menu, then close the page's overlays when
     * listVisible, then start a 2-second exit window with a toast. A second back inside that
     * window falls through to super.onKeyUp, which handles back the usual way.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (sideMenuOpen) {
                closeSideMenu(true);
                return true;
            } else if (contentFragment.listVisible) {
                contentFragment.closeOverlays();
                return true;
            } else if (!backPressed) {
                backPressed = true;
                com.tallazo.security.ui.DisplayHelper.showToastRes(getBaseContext(), R.string.press_back_for_exit, Toast.LENGTH_SHORT);
                handler.sendEmptyMessageDelayed(MSG_HIDE_TOAST, 2000);
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleSideMenu(true);
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * A push that arrives while this activity runs comes here. Its "pushData" bundle becomes a
     * Notice, which goes to settings when noticeFlag is set and to the event log otherwise.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (com.tallazo.security.ui.DebugTools.debugMode) {
            Log.v(DEBUG_TAG, "Here comes a new FCM");
        }

        Bundle bundle = intent.getBundleExtra("pushData");
        if (bundle != null) {
            com.tallazo.security.device.Notice noticeData = new com.tallazo.security.device.Notice();

            noticeData.readFromBundle(bundle);

            if (noticeData.noticeFlag) {
                showNotice(noticeData);
            } else {
                showEventLog(noticeData);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Runtime permissions exist from API 23, so results are passed to the page only on those
        // versions and only once a page exists.
        if (contentFragment == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.e(DEBUG_TAG, "Request permission result ignored");
        } else {
            contentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void logout() {
        if (com.tallazo.security.ui.DebugTools.debugMode) {
            Log.v(DEBUG_TAG, "Logout process");
        }

        asyncTask = new LogoutTask().execute();
    }

    /**
     * Push data stored in AppState is cleared before it is handled, so each stored bundle opens a
     * page at most once; routing matches onNewIntent.
     */
    @Override
    public void showPushAlert() {
        if (com.tallazo.security.ui.DebugTools.debugMode) {
            Log.v(DEBUG_TAG, "Push alert process");
        }

        Bundle bundle = com.tallazo.security.storage.AppState.getExtras();
        if (bundle != null) {
            com.tallazo.security.storage.AppState.setExtras(null);
            com.tallazo.security.device.Notice noticeData = new com.tallazo.security.device.Notice();

            noticeData.readFromBundle(bundle);

            if (noticeData.noticeFlag) {
                showNotice(noticeData);
            } else {
                showEventLog(noticeData);
            }
        }
    }
}
