/*
 * Shows an incoming push as a non-cancelable dialog over the lock screen and turns the screen on.
 * It rebuilds a PushNotificationBuilder from the "pushData" bundle in its intent. Unless an SOS
 * sound is due, it plays a ringtone and vibration, and it arms a five-second timer. View stops the
 * SOS sound and opens the app at the push; Close only stops the sound. If neither is pressed, the
 * timer stops the sound, posts the push as a silent notification and closes the activity. Without
 * push data the activity finishes at once.
 */
package com.tallazo.security.fcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.WindowManager;

import com.tallazo.security.activity.Intro;
import com.tallazo.security.device.Notice;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.utils.BaseActivity;
import com.tallazo.security.utils.DSApplication;

import kr.co.hcncctv.surveillance.R;

public class PushPopup extends Activity {
    /**
     * Set only in showDialog and left null when the intent has no bundle; onCreate uses this to
     * decide whether to arm the timer.
     */
    private PushNotificationBuilder notifier = null;
    /**
     * Kept so that onDestroy can dismiss it along with the activity.
     */
    private AlertDialog dialog = null;
    private Notice pushData = null;

    private Handler handler;

    private void notifyAndDismiss() {
        // Alerts are disabled before the rebuild because the popup already alerted, so the posted
        // notification stays silent.
        notifier.disableAlerts();
        notifier.setListener(new PushNotificationBuilder.Listener() {
            @Override
            public void onNotify(PushNotificationBuilder builder, Notification notification, int id) {
                NotificationManager nm = (NotificationManager) getBaseContext().getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.notify(id, notification);
                }

                // The activity closes only after the notification has been posted.
                PushPopup.this.finish();
            }
        });
        notifier.build();
    }

    private void createHandler() {
        // Message 0 is the auto-dismiss timer; both buttons and onDestroy remove it so it cannot
        // fire after the popup is gone.
        this.handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                FcmMessagingService.stopSosSound(getBaseContext());
                notifyAndDismiss();
                return true;
            }
        });
    }

    private void openApp() {
        // With no current activity, the app is launched through Intro with the push data.
        // Otherwise the data goes to AppState and the current activity is asked to show the push
        // alert.
        Activity activity = ((DSApplication) getApplication()).getCurrentActivity();
        if (activity == null) {
            Intent intent = new Intent(getBaseContext(), Intro.class);
            if (this.pushData != null) {
                intent.putExtra("pushData", this.pushData.toBundle());
            }
            startActivity(intent);
        }
        else {
            if (this.pushData != null) {
                AppState.setExtras(this.pushData.toBundle());
                ((BaseActivity) activity).showPushAlert();
            }
            else {
                if (DebugTools.debugMode) {
                    Log.w("3R_Push", "Fuck! I can't handle this! But it has no bundle, ignore.");
                }
            }
        }
    }

    private void showDialog() {
        Intent intent = getIntent();
        // Same key that FcmMessagingService uses when it starts this activity.
        Bundle bundle = intent.getBundleExtra("pushData");
        if (bundle == null) {
            if (DebugTools.debugMode) {
                Log.w("3R_Push", "Push data not found, ignore");
            }
            finish();
            return;
        }

        this.notifier = PushNotificationBuilder.fromBundle(getBaseContext(), bundle);
        this.pushData = this.notifier.getPushData();
        // Below API 26 the keyguard is also dismissed; from 26 the window only turns the screen on
        // and shows over the lock screen.
        if (Build.VERSION.SDK_INT < 26) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(pushData.title)
            .setMessage(pushData.message)
            .setPositiveButton(R.string.view, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling the timer first stops it from posting a notification after the
                    // user has opened the app.
                    handler.removeMessages(0);
                    FcmMessagingService.stopSosSound(getBaseContext());

                    openApp();
                    finish();
                }
            })
            .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.removeMessages(0);
                    FcmMessagingService.stopSosSound(getBaseContext());
                    finish();
                }
            }).setCancelable(false);

        this.dialog = builder.show();
        playAlerts();
    }

    private void playAlerts() {
        // When an SOS sound is due, FcmMessagingService plays it, so the ringtone and vibration
        // are both skipped.
        boolean showAlert = this.notifier.shouldShowAlert();
        boolean playRingtone = this.notifier.isRingtoneEnabled();
        boolean vibrate = this.notifier.isVibrationEnabled();

        if (showAlert) {
            if (DebugTools.debugMode) {
                Log.v("3R_Push", "Ignore ringtone for SOS sound");
            }
            return;
        }

        if (playRingtone) {
            Uri ringtone = this.notifier.getRingtoneUri();
            // No ringtone in the push falls back to the system default notification sound.
            if (ringtone == null)
                ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Ringtone rt = RingtoneManager.getRingtone(getBaseContext(), ringtone);
            if (rt != null) {
                rt.play();
            }
        }

        if (vibrate) {
            Vibrator vb = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vb != null){
                if (Build.VERSION.SDK_INT < 26) {
                    // Vibrates for 800 ms; VibrationEffect is used from API 26.
                    vb.vibrate(800);
                }
                else {
                    vb.vibrate(VibrationEffect.createOneShot(800, VibrationEffect.DEFAULT_AMPLITUDE));
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Base methods

    @Override
    public void finish() {
        super.finish();
        // Pairs with the fade-in in onCreate: the popup fades out while the screen behind it stays
        // put.
        overridePendingTransition(R.anim.stay, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in, R.anim.stay);
        // The handler is created before showDialog so that the dialog buttons and onDestroy always
        // find it non-null.
        createHandler();
        showDialog();
        // Auto dismiss only when push data was loaded
        if (this.notifier != null) {
            // Fires notifyAndDismiss after 5000 ms unless a button removes the message first.
            this.handler.sendEmptyMessageDelayed(0, 5000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the timer stops notifyAndDismiss from running on a destroyed activity.
        this.handler.removeMessages(0);
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }
}
