/*
 * Service version of PushPopup that draws the push as an overlay window across the top of the
 * screen. Each start command rebuilds the builder from the "pushData" bundle and removes any
 * overlay still shown. It then inflates and adds a new view, plays alerts and arms a three-second
 * timer. The show button opens the app and Close stops the SOS sound. If neither is pressed, the
 * timer stops the sound, posts a silent notification and removes the overlay. Removing the overlay
 * also stops the service.
 */
package com.tallazo.security.fcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.tallazo.security.activity.Intro;
import com.tallazo.security.device.Notice;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.utils.BaseActivity;
import com.tallazo.security.utils.DSApplication;

import kr.co.hcncctv.surveillance.R;

public class PushPopupService extends Service {
    private PushNotificationBuilder notifier = null;
    private Notice pushData = null;

    private View popupView = null;

    private Handler handler = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service; binding is not supported.
        return null;
    }

    private void notifyAndDismiss() {
        // Alerts are disabled because the overlay already alerted, so the posted notification is
        // silent.
        this.notifier.disableAlerts();
        this.notifier.setListener(new PushNotificationBuilder.Listener() {
            @Override
            public void onNotify(PushNotificationBuilder builder, Notification notification, int id) {
                NotificationManager nm = (NotificationManager) getBaseContext().getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.notify(id, notification);
                }

                removePopup();
            }
        });
        this.notifier.build();
    }

    private void removePopup() {
        try {
            // removeView throws when the view is not attached; the exception is caught so that
            // stopSelf still runs.
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            if (wm != null) {
                wm.removeView(popupView);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        stopSelf();
    }

    private void createHandler() {
        // Message 0 is the auto-dismiss timer; both buttons remove it before acting.
        this.handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                FcmMessagingService.stopSosSound(getBaseContext());
                notifyAndDismiss();
                return true;
            }
        });
    }

    private void bindPopupViews() {
        // Inflated without a parent because the window manager attaches it as its own window.
        this.popupView = View.inflate(getBaseContext(), R.layout.popup_push, null);

        TextView textView0 = popupView.findViewById(R.id.title_text);
        textView0.setText(pushData.title);
        TextView textView1 = popupView.findViewById(R.id.message_text);
        textView1.setText(pushData.message);

        Button btn = popupView.findViewById(R.id.show_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing the timer keeps it from posting a notification after the app has been
                // opened.
                handler.removeMessages(0);
                openApp();
                removePopup();
            }
        });
        btn = popupView.findViewById(R.id.close_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.removeMessages(0);
                FcmMessagingService.stopSosSound(getBaseContext());
                removePopup();
            }
        });
    }

    private void openApp() {
        // Same hand-off as in PushPopup: Intro is launched when no activity is current; otherwise
        // the push goes through AppState to the current activity.
        Activity activity = ((DSApplication) getApplication()).getCurrentActivity();
        if (activity == null) {
            Intent intent = new Intent(getBaseContext(), Intro.class);
            // Required because startActivity is called from a service.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (this.pushData != null) {
                intent.putExtra("pushData", this.pushData.toBundle());
            }
            startActivity(intent);
        }
        else {
            if (this.pushData != null) {
                AppState.setExtras(pushData.toBundle());
                ((BaseActivity) activity).showPushAlert();
            }
            else {
                if (DebugTools.debugMode) {
                    Log.w("3R_Service", "Fuck! I can't handle this! But it has no bundle, ignore.");
                }
            }
        }
    }

    private void showPopupWindow() {
        // Full width, only as tall as the content, and pinned to the top by the gravity below.
        // TYPE_PHONE windows need the overlay permission. NOT_FOCUSABLE leaves key input to the
        // app underneath.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        lp.gravity = Gravity.TOP;

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (wm != null) {
            wm.addView(this.popupView, lp);
        }
    }

    private void playAlerts() {
        boolean showAlert = this.notifier.shouldShowAlert();
        boolean playRingtone = this.notifier.isRingtoneEnabled();
        boolean vibrate = this.notifier.isVibrationEnabled();

        // When an SOS sound is due, FcmMessagingService plays it, so the ringtone and vibration
        // are skipped.
        if (showAlert) {
            if (DebugTools.debugMode) {
                Log.v("3R_Service", "Ignore ringtone for SOS sound");
            }
            return;
        }

        if (playRingtone) {
            Uri ringtone = this.notifier.getRingtoneUri();
            if (ringtone == null)
                ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Ringtone rt = RingtoneManager.getRingtone(getBaseContext(), ringtone);
            if (rt != null) {
                rt.play();
            }
        }

        if (vibrate) {
            Vibrator vb = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // A single 800 ms vibration.
            if (vb != null)
                vb.vibrate(800);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Bundle bundle = intent.getBundleExtra("pushData");
        // Without push data nothing is shown, and the system does not restart the service.
        if (bundle == null) return START_NOT_STICKY;

        this.notifier = PushNotificationBuilder.fromBundle(getBaseContext(), bundle);
        this.pushData = notifier.getPushData();

        // A popup that is still shown is taken off the screen before its view is replaced.
        if (this.popupView != null) {
            try {
                ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(this.popupView);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The handler must exist before bindPopupViews, since the button listeners use it. The
        // view must be inflated before showPopupWindow adds it.
        createHandler();
        bindPopupViews();
        showPopupWindow();
        playAlerts();

        // Auto-dismiss after 3000 ms, shorter than PushPopup's five seconds.
        this.handler.sendEmptyMessageDelayed(0, 3000);

        return START_NOT_STICKY;
    }
}
