package com.tallazo.security.fcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.tallazo.security.NotiStarter;
import com.tallazo.security.device.Notice;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.utils.ActivityUtils;

import java.util.HashMap;
import java.util.Map;

import kr.co.hcncctv.surveillance.R;

/**
 * Creates Android notifications and attaches parsed push payload data.
 */
public class PushNotificationBuilder {
    /**
     * Receives each notification this builder produces, together with the id chosen for it. On the
     * legacy path it is called from applyAlerts; on the channel path it is called right after the
     * notification is built.
     */
    public interface Listener {
        void onNotify(PushNotificationBuilder builder, Notification notification, int notificationId);
    }

    private Context context;
    private Map<String, String> data;

    private boolean sosAlert;
    private boolean vigilanceAlert;
    private boolean sosSpecific;
    private boolean ringtoneEnabled;
    private boolean vibrationEnabled;
    private boolean inSosTime;

    private int notificationId;
    private int largeIconRes;
    private int smallIconRes;
    private String ringtoneUri;

    private Listener listener = null;

    private Notice notice;
    private CharSequence title = null;
    private CharSequence body = null;
    private CharSequence contents = null;
    private String scheme = null;
    // 0: none, 1: vigilance set, 2: vigilance released
    private int eventType = 0;

    /**
     * Creates a builder from Firebase data payload.
     *
     * Parameters:
     * - context: Android context.
     * - data: Firebase data payload.
     */
    public PushNotificationBuilder(Context context, Map<String, String> data) {
        this.context = context;
        this.data = data;

        SharedPreferences prefs = SettingsPrefs.getPreferences(context);
        // The default here is AppFlags.keepAwake, not a fixed value, so a user who never set this
        // option follows that flag.
        sosAlert = prefs.getBoolean("useSosAlert", AppFlags.keepAwake);
        vigilanceAlert = prefs.getBoolean("useVigilanceAlert", false);
        sosSpecific = prefs.getBoolean("useSosSpecific", false);
        ringtoneEnabled = prefs.getBoolean("useRingtone", true);
        vibrationEnabled = prefs.getBoolean("useVibration", true);
        ringtoneUri = prefs.getString("ringtoneUri", null);

        // Casting the millisecond clock to int keeps only the low 32 bits, so the id can be
        // negative. The same value is also used as the PendingIntent request code.
        notificationId = (int) System.currentTimeMillis();
        largeIconRes = R.mipmap.ic_launcher;
        smallIconRes = R.mipmap.icon_push_noti;

        inSosTime = ActivityUtils.isWithinTimeRange(
                prefs.getString("sosStartTime", "23 : 00"),
                prefs.getString("sosEndTime", "06 : 00"));

        // Order matters: applyPushData copies title and body into notice, so readPayload must run
        // first.
        readPayload();
        applyPushData();
    }

    /**
     * Creates a notification builder on the channel matching the event type.
     *
     * Parameters:
     * - contentIntent: PendingIntent used when the notification is tapped.
     *
     * Returns:
     * - notification builder instance.
     */
    private NotificationCompat.Builder initBuilder(PendingIntent contentIntent) {
        NotificationCompat.Builder builder;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), largeIconRes);

        String channelId = null;
        // Only in test mode does the event type pick its own channel. Otherwise every push uses
        // the notify channel.
        if (AppFlags.testMode) {
            switch (eventType) {
            case 1:
                channelId = ActivityUtils.getVigilanceAction(context);
                break;

            case 2:
                channelId = ActivityUtils.getReleaseAction(context);
                break;

            default:
                channelId = ActivityUtils.getNotifyAction(context);
                break;
            }
        } else {
            channelId = ActivityUtils.getNotifyAction(context);
        }

        builder = new NotificationCompat.Builder(context, channelId);
        builder.setTicker(body);
        builder.setContentTitle(title);
        builder.setContentText(body);
        builder.setLargeIcon(bitmap);
        builder.setSmallIcon(smallIconRes);
        builder.setAutoCancel(true);

        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }

        return builder;
    }

    private Notification buildLegacy(PendingIntent contentIntent) {
        // A payload missing title or body yields null, and the listener is never called for it.
        if (title == null || body == null) {
            Log.w("3R_FCM", "Invalid notification, ignore");
            return null;
        }

        NotificationCompat.Builder builder = initBuilder(contentIntent);

        // An empty contents string is treated the same as an absent one.
        if (contents != null && contents.length() > 0) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
            style.bigText(contents);
            Notification notification = style.build();
            applyAlerts(notification);
            return notification;
        } else {
            Notification notification = builder.build();
            applyAlerts(notification);
            return notification;
        }
    }

    /**
     * Builds channel-based notifications for Android 8+.
     *
     * Parameters:
     * - contentIntent: PendingIntent to launch when tapped.
     *
     * Returns:
     * - Notification instance or null when payload is invalid.
     */
    private Notification buildChannelNotification(PendingIntent contentIntent) {
        if (title == null || body == null) {
            Log.w("3R_FCM", "Invalid notification, ignore");
            return null;
        }

        NotificationCompat.Builder builder = initBuilder(contentIntent);

        Notification notification;
        // On Android 8+ sound and vibration come from the channel. So applyAlerts is skipped on
        // this path and the listener is called directly.
        if (contents != null && contents.length() > 0) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
            style.bigText(contents);
            notification = style.build();
        } else {
            notification = builder.build();
        }

        if (listener != null) {
            listener.onNotify(this, notification, notificationId);
        }
        return notification;
    }

    /**
     * Sets the event type based on event code.
     *
     * Parameters:
     * - code: Notice event code string.
     */
    private void applyEventCode(String code) {
        // A null or unlisted code leaves eventType at 0.
        if (code == null) {
            return;
        }

        switch (code) {
        case "5001":
        case "5002":
        case "6001":
        case "6002":
            eventType = 1;
            break;

        case "5000":
        case "6000":
            eventType = 2;
            break;

        default:
            break;
        }
    }

    /**
     * Creates the PendingIntent to load app launch activity with push data.
     *
     * Returns:
     * - PendingIntent instance.
     */
    private PendingIntent createContentIntent() {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // A non-empty scheme opens by URI. Otherwise NotiStarter is launched explicitly.
        if (scheme != null && !scheme.isEmpty()) {
            intent.setData(Uri.parse(scheme));
        } else {
            intent.setClass(context, NotiStarter.class);
        }

        // notice is already set here, because the constructor ran applyPushData.
        attachPushData(intent);
        // Using notificationId as the request code keeps one notification's PendingIntent from
        // replacing another's extras. FLAG_ONE_SHOT lets it be sent only once.
        return PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Creates builder from a Bundle.
     *
     * Parameters:
     * - context: Context.
     * - bundle: Bundle containing push fields.
     *
     * Returns:
     * - PushNotificationBuilder instance.
     */
    public static PushNotificationBuilder fromBundle(Context context, Bundle bundle) {
        // Missing bundle keys become null entries.
        Map<String, String> map = new HashMap<String, String>();
        map.put("title", bundle.getString("title"));
        map.put("body", bundle.getString("body"));
        map.put("contents", bundle.getString("contents"));
        map.put("scheme", bundle.getString("scheme"));
        map.put("device_name", bundle.getString("device_name"));
        map.put("event_code", bundle.getString("event_code"));
        map.put("event_time", bundle.getString("event_time"));
        map.put("event_param", bundle.getString("event_param"));
        map.put("notice_flag", bundle.getString("notice_flag"));
        return new PushNotificationBuilder(context, map);
    }

    /**
     * Copies push payload values into the model and computes the event type.
     */
    private void applyPushData() {
        // copy into a model object
        notice = new Notice();
        notice.deviceIdx = data.get("device_name");
        notice.code = data.get("event_code");
        notice.time = data.get("event_time");
        notice.param = data.get("event_param");
        applyEventCode(notice.code);

        // test-mode - set alarm uri
        if (AppFlags.testMode) {
            // This depends on the eventType set by applyEventCode just above. For eventType 0 the
            // ringtone from preferences is kept.
            setRingtoneUri();
        }

        String flagStr = data.get("notice_flag");
        // Only the exact string "1" sets the flag.
        if (flagStr != null && flagStr.equals("1")) {
            notice.noticeFlag = true;
        }

        // copy from notification data
        if (title != null) {
            notice.title = title.toString();
        }
        if (body != null) {
            notice.message = body.toString();
        }
    }

    /**
     * Reads title/body/content/scheme fields from payload.
     */
    private void readPayload() {
        title = data.get("title");
        body = data.get("body");
        contents = data.get("contents");
        scheme = data.get("scheme");
    }

    /**
     * Adds push data bundle to the provided intent.
     *
     * Parameters:
     * - intent: Intent used to start the activity.
     */
    private void attachPushData(Intent intent) {
        if (notice != null) {
            intent.putExtra("pushData", notice.toBundle());
        }
    }

    /**
     * Applies sound and vibration based on user prefs.
     *
     * Parameters:
     * - noti: Notification object to update.
     *
     * Returns:
     * - Updated notification object.
     */
    private Notification applyAlerts(Notification noti) {
        // sound handling
        if (ringtoneEnabled && !sosAlert) {
            // With sosAlert on, no sound is set at all. An empty URI counts as unset.
            if (ringtoneUri != null && !ringtoneUri.isEmpty()) {
                // External URI
                noti.sound = Uri.parse(ringtoneUri);
            } else {
                // Default system sound
                noti.defaults |= Notification.DEFAULT_SOUND;
            }
        }

        // vibration handling
        if (vibrationEnabled) {
            noti.defaults |= Notification.DEFAULT_VIBRATE;
        } else {
            // An explicit one-entry zero pattern means no vibration, rather than leaving the
            // vibration choice open.
            long pattern[] = { 0 };
            noti.vibrate = pattern;
        }

        if (listener != null) {
            listener.onNotify(this, noti, notificationId);
        }
        return noti;
    }

    /**
     * Sets a ringtone resource reference based on event type.
     */
    private void setRingtoneUri() {
        String pack = "android.resource://" + context.getPackageName() + "/";
        switch (eventType) {
        case 1:
            ringtoneUri = pack + R.raw.set_vigilance_ringtone;
            break;

        case 2:
            ringtoneUri = pack + R.raw.reset_vigilance_ringtone;
            break;
        }
    }

    /**
     * Builds the notification, supporting channels on Android 8+.
     *
     * Returns:
     * - Notification instance or null.
     */
    public Notification build() {
        PendingIntent contentIntent = createContentIntent();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Legacy path (Android < 8)
            return buildLegacy(contentIntent);
        } else {
            // Channel path (Android ≥ 8)
            return buildChannelNotification(contentIntent);
        }
    }

    /**
     * Returns parsed push data.
     *
     * Returns:
     * - Notice instance.
     */
    public Notice getPushData() {
        return notice;
    }

    /**
     * Returns notification id.
     *
     * Returns:
     * - int id.
     */
    public int getNotificationId() {
        return notificationId;
    }

    /**
     * Returns ringtone enabled state.
     *
     * Returns:
     * - boolean enabled.
     */
    public boolean isRingtoneEnabled() {
        return ringtoneEnabled;
    }

    /**
     * Returns ringtone URI if available.
     *
     * Returns:
     * - Uri or null.
     */
    public Uri getRingtoneUri() {
        return ringtoneUri != null ? Uri.parse(ringtoneUri) : null;
    }

    /**
     * Determines if the UI should show an alert for this push.
     *
     * Returns:
     * - true when the alert dialog should be shown.
     */
    public boolean shouldShowAlert() {
        // Vigilance set and release events never alert unless vigilanceAlert is on.
        if (vigilanceAlert == false && eventType != 0) {
            return false;
        }

        // With sosSpecific on, an alert shows only inside the SOS time window. Otherwise the
        // result simply follows sosAlert.
        boolean sosEnabled = sosSpecific && !inSosTime ? false : sosAlert;
        return sosEnabled;
    }

    public boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Disables ringtone and vibration flags.
     */
    public void disableAlerts() {
        // This only affects a later applyAlerts call, so it must happen before build(). sosAlert
        // is left unchanged.
        this.ringtoneEnabled = false;
        this.vibrationEnabled = false;
    }

    /**
     * Serializes parsed payload fields into a Bundle.
     *
     * Returns:
     * - Bundle containing payload fields.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // This copies the raw payload, including keys this class never parses. Null values are
        // kept.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }
}
