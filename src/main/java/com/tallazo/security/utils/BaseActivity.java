/*
 * Base class for the app's activities. It keeps each activity registered with DSApplication
 * through acquire in onCreate and release in onDestroy, and calls restartApp when the application
 * data has been lost. touchBlocked is set when any activity launch starts and cleared in onResume
 * or onActivityResult; while it is set, further launches and all touch input are ignored. onResume
 * also enforces logout through the AppState fullscreen flag and handles pending push extras.
 * Permission requests go through checkPermission, which falls back to showPermissionDialog.
 */
package com.tallazo.security.utils;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.tallazo.security.activity.Intro;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.device.UserAccount;
import com.tallazo.security.fcm.FcmMessagingService;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.storage.Database;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.ui.SystemHelper;

import kr.co.hcncctv.surveillance.R;
import androidx.fragment.app.FragmentActivity;

/**
 * Built-in function for all activity
 */
abstract public class BaseActivity extends FragmentActivity {
    /**
     * Application instance
     */
    protected DSApplication application;

    /**
     * Any task stored here is cancelled with interruption by cancelTask when the activity is
     * destroyed.
     */
    protected AsyncTask asyncTask = null;

    /**
     * 더블클릭 방지값
     */
    protected boolean touchBlocked = false;

    /**
     * 앱 재시작 중인지 여부
     */
    private boolean restarting = false; // Protect double execution

    /**
     * 액티비티가 종료 되었는지 (안드로이드 버전이 낮을 경우 isDestroyed가 존재하지 않아 수동으로 처리)
     */
    private boolean destroyed = false;

    /**
     * 앱 권한 설정을 요청했는지 여부
     */
    protected boolean permissionSettingRequested = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true marks the event as handled, so no view in the window receives touches
        // while a launch is pending.
        if (this.touchBlocked) {
            Log.i("DS_Activity", "Touch disabled");
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean isDestroyed() {
        // Below API 17 the framework method does not exist, so the flag set in onDestroy is used
        // instead.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ) return this.destroyed;
        else {
            return super.isDestroyed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results return here when the launch used a requestCode of zero or more; those launched
        // with -1 rely on onResume to clear the block.
        this.touchBlocked = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            this.application = (DSApplication)getApplication();

            // acquire fails when DSApplication has no data, for example after the process was
            // recreated without going through the normal start. The app is then relaunched instead
            // of continuing with empty state.
            if ( !this.application.acquire() ) {
                Log.e("DS_Activity", "Invalid state!!");
                this.restartApp();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // This path is reached, for example, when getApplication is not a DSApplication. The
            // display helper is then initialised directly so that screens can still draw.
            DisplayHelper.init(this.getApplicationContext());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        this.destroyed = true;
        // release can end the process with System.exit when this was the last counted activity, in
        // which case the steps after it may not run.
        if ( this.application!=null ) this.application.release();

        this.cancelTask();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returning to this screen ends any pending launch, so touches and launches are allowed
        // again.
        this.touchBlocked = false;

        FcmMessagingService.stopSosSound(this.getBaseContext());

        if ( this.application!=null ) {
            // The data list can be missing after the system recreates the process; the app is
            // restarted instead of running on cleared static state.
            if ( !this.application.isDataLoaded() ) {
                if ( DebugTools.debugMode ) {
                    new Exception("Invalid static variable").printStackTrace();
                } else {
                    Log.e("DS_Activity", "Static variable may removed, forced restart app!");
                }

                this.restartApp();
                return;
            }

            this.application.setCurrentActivity(this);
        }

        // A logout dialog may have set this flag; each activity that resumes while it is set
        // finishes itself.
        if ( AppState.isFullscreen() ) this.logout();

        /**
         * Push data
         */
        if ( AppState.getExtras()!=null ) {
            this.showPushAlert();
        }
    }

    /**
     * Cancel all task
     */
    public void cancelTask() {
        if ( this.asyncTask!=null ) this.asyncTask.cancel(true);
    }

    /**
     * Returns true only when the permission is already granted (state 0). On the first ask it
     * shows the system request. After that, state 1 shows an OK dialog that requests again when
     * closed, and any other state offers the settings screen. This method only reads the flag
     * stored under key.
     */
    protected boolean checkPermission(String permission, String key, int msgId) {
        SharedPreferences prefs = SettingsPrefs.getPreferences(this.getBaseContext());

        boolean alreadyAsk = prefs.getBoolean(key, false);
        int state = SystemHelper.checkPermissionState(this, permission);

        boolean shouldShowRequest = false;

        if ( state==0 ) {
            return true;
        } else if ( !alreadyAsk ) {
            SystemHelper.requestPermissions(this, permission);
        } else {
            if ( state==1 ) {
                shouldShowRequest = false;
            } else {
                shouldShowRequest = true;
            }

            this.showPermissionDialog(permission, shouldShowRequest, msgId);
        }

        return false;
    }

    /**
     * @return true if valid state, if false then stop all process.
     */
    protected boolean isStateValid() {
        // While a restart is pending, every caller is told to stop, so no work is done on state
        // that is about to be thrown away.
        if ( this.restarting ) return false;

        if ( !(Database.isReady() && AppState.hasInstance()) ) {
            if ( DebugTools.debugMode ) {
                new Exception("Invalid static variable").printStackTrace();
            } else {
                Log.e("DS_Activity", "Static variable may removed!");
            }

            return false;
        }

        return true;
    }

    @Override
    public void startActivity(Intent intent) {
        // Sending plain launches through startActivityForResult puts them under the same
        // duplicate-launch guard. A requestCode of -1 asks for no result, so onResume is what
        // clears touchBlocked afterwards.
        this.startActivityForResult(intent, -1);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if ( this.touchBlocked ) {
            Log.i("DS_Activity", "Avoid duplicated execute");
            return;
        }

        // The block is set before the launch, so a second tap that arrives before this screen
        // resumes is dropped.
        this.touchBlocked = true;
        super.startActivityForResult(intent, requestCode);
    }

    public void hideKeyboard() {
        View view = this.getCurrentFocus();
        // A focused view is needed because hiding the keyboard requires its window token; with no
        // focus nothing is done.
        if ( view!=null ) {
            InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if ( imm!=null ) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public void logout() {
        if ( DebugTools.debugMode ) Log.v("DS_Activity", "Logout process");

        // Only this activity is finished here; the activities beneath close through the AppState
        // flag check in onResume.
        this.finish();
    }

    protected void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + this.getPackageName()));

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        // This goes through the overridden startActivity, so it is subject to touchBlocked and
        // sets it.
        startActivity(intent);
    }

    /**
     * 시스템 설정 화면 띄우기
     */
    protected void openNotificationSettings() {
        Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        // The package is passed as an extra because this settings screen is opened by action name
        // and has no data URI.
        intent.putExtra("android.provider.extra.APP_PACKAGE", this.getPackageName());

        startActivity(intent);
    }

    /**
     * Push message alert
     */
    public void showPushAlert() {
        if ( DebugTools.debugMode ) Log.v("DS_Activity", "Push alert process");

        UserAccount user = AppState.getDeviceStore();
        // A toast is shown only when refresh is not allowed and the account has no error "300";
        // otherwise the activity finishes.
        if ( !AppState.canRefresh() && !user.hasError("300") ) {
            DisplayHelper.showToastRes(this.getBaseContext(), R.string.menu_permission_event_log, Toast.LENGTH_SHORT);
        }
        else this.finish();
    }

    /**
     * 앱 다시 시작
     */
    public void restartApp() {
        if ( this.restarting ) return;

        this.restarting = true; // 중복 실행 방지

        if ( DebugTools.debugMode ) Log.w("DS_Activity", "Forced restart application!");

        Intent intent = new Intent(this.getApplicationContext(), Intro.class);
        // Request code 14 together with FLAG_CANCEL_CURRENT replaces any earlier pending restart
        // intent instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 14, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Set alarm to start application
        AlarmManager alarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
        if ( alarmManager!=null ) {
            // Intro is scheduled 500 ms ahead and the process is then exited, so the new launch
            // starts with fresh static state. Without an AlarmManager nothing is scheduled,
            // restarting stays true, and isStateValid keeps returning false.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pendingIntent);
            // Clear all data
            if ( this.application!=null ) this.application.exitApp(this);
            else System.exit(0);
        }
    }

    /**
     * 앱 권한 설정 메시지 표시
     */
    @SuppressLint("NewApi")
    protected void showPermissionDialog(String permission, boolean smartSave, int msgId) {
        // The flag is reset first so that a choice made in an earlier dialog cannot open the
        // settings screen when this one closes.
        this.permissionSettingRequested = false;

        AlertDialog.Builder builder;
        if ( smartSave ) {
            builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.permission_title)
                    .setMessage(msgId)
                    .setPositiveButton(R.string.to_setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            permissionSettingRequested = true;

                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The settings screen opens only when the dismissal came from the
                            // settings button; cancel or back just closes the dialog.
                            if ( permissionSettingRequested ) openAppSettings();
                        }
                    });
        } else {
            builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.permission_title)
                    .setMessage(msgId)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Any dismissal of this dialog, including back, shows the system
                            // permission request again.
                            SystemHelper.requestPermissions(BaseActivity.this, permission);
                        }
                    });
        }

        builder.show();
    }
}
