/*
 * Receives push messages, drops them according to the user's settings, and shows the rest.
 * Depending on screen state, settings and OS level, a push appears as a notification, a popup
 * activity or a service started with the push data. When the push asks for it, an alarm sound
 * plays at full alarm volume. onMessageReceived loads the saved list of notification ids and
 * cancels the oldest so that at most ten remain once the new id is added. It then lets a
 * PushNotificationBuilder listener pick how to show the push, and saves the updated list. The
 * static player and saved volume are also ended through stopSosSound by the popup classes.
 */
package com.tallazo.security.fcm;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.ui.ConvertUtils;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.ui.FileUtils;
import com.tallazo.security.ui.SystemHelper;
import com.tallazo.security.utils.ActivityUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import kr.co.hcncctv.surveillance.R;

public class FcmMessagingService extends FirebaseMessagingService {
    private static final String TAG = "DS_FCM";

    /**
     * One player shared by every instance and by the popups' stop calls; it is non-null from the
     * first play until stopSosSound releases it.
     */
    private static MediaPlayer sosMediaPlayer = null;
    /**
     * Alarm-stream volume from before the SOS sound raised it, or -1 when nothing is saved.
     */
    private static int savedVolume = -1;

    /**
     * Created lazily by ensureNotificationChannels on the API 26+ paths; stays null if the system
     * service was unavailable.
     */
    private NotificationManager notificationManager = null;

    /**
     * Returns the NotificationManager after making sure a high-importance channel exists whose id
     * is the notify action, and in test mode the two sound channels as well. Returns null when the
     * manager can't be obtained. Channels that already exist are not recreated.
     */
    public static NotificationManager ensureNotificationChannels(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return null;

        String action = ActivityUtils.getNotifyAction(context);
        if (nm.getNotificationChannel(action) == null) {
            NotificationChannel channel = new NotificationChannel(action, context.getString(R.string.push_channel), NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(channel);
        }

        if (AppFlags.testMode) {
            createSoundChannels(context, nm);
        }

        return nm;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // FCM

    private boolean isScreenOff() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm == null) return false;

        // isInteractive exists only from API 20, so older systems use isScreenOn.
        if (Build.VERSION.SDK_INT < 20)
            return !pm.isScreenOn();
        else
            return !pm.isInteractive();
    }

    /**
     * The path used below API 26. build() triggers the listener with the finished notification,
     * and the id is read from the builder afterwards.
     */
    private int showPopupNotification(Map<String, String> pushData) {
        PushNotificationBuilder builder = new PushNotificationBuilder(getBaseContext(), pushData);
        builder.setListener(new PushNotificationBuilder.Listener() {
            @Override
            public void onNotify(PushNotificationBuilder builder, Notification notification, int id) {
                SharedPreferences sp = FcmMessagingService.this.getSharedPreferences("settings", MODE_PRIVATE);
                // Read from the "settings" preference file, not from the SettingsPrefs file that
                // onMessageReceived uses; the default is true.
                if (sp.getBoolean("showFcmPopup", true)) {
                    // When the screen is off, the popup activity is shown instead of posting a
                    // notification. When the screen is on, systems below API 21 start the push
                    // service instead, and newer ones post with maximum priority so the
                    // notification appears as heads-up.
                    if (isScreenOff() && Build.VERSION.SDK_INT < 26) {
                        showPopupActivity(builder);
                    }
                    else {
                        if (Build.VERSION.SDK_INT < 21) {
                            FcmMessagingService.this.startPushService(builder);
                        }
                        else {
                            notification.priority = Notification.PRIORITY_MAX;
                            notifyDirect(notification, id);
                        }
                    }
                }
                else {
                    notifyDirect(notification, id);
                }

                // The SOS sound plays whichever way the push was shown.
                if (builder.shouldShowAlert()) {
                    playSosSound(getBaseContext());
                }
            }
        });

        builder.build();
        return builder.getNotificationId();
    }

    /**
     * The API 26+ path, where the notification goes to the channel that ensureNotificationChannels
     * creates.
     */
    private int notifyPush(Map<String, String> pushData) {
        PushNotificationBuilder builder = new PushNotificationBuilder(getBaseContext(), pushData);
        builder.setListener(new PushNotificationBuilder.Listener() {
            @Override
            public void onNotify(PushNotificationBuilder builder, Notification notification, int id) {
                if (notificationManager == null) {
                    // The channel must exist before notify, since Android 8+ does not post
                    // notifications to a missing channel.
                    notificationManager = ensureNotificationChannels(getBaseContext());
                }
                if (isScreenOff() && Build.VERSION.SDK_INT < 26) {
                    showPopupActivity(builder);
                }
                else {
                    if (Build.VERSION.SDK_INT < 21) {
                        startPushService(builder);
                    }
                    else if (notificationManager != null) {
                        notificationManager.notify(id, notification);
                    }
                }

                if (builder.shouldShowAlert()) {
                    playSosSound(getBaseContext());
                }
            }
        });

        builder.build();
        return builder.getNotificationId();
    }

    private void notifyDirect(Notification notification, int id) {
        NotificationManager nm = (NotificationManager) getBaseContext().getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(id, notification);
        }
    }

    /**
     * Cancels ids from the front of the list, the oldest because new ids are appended, until fewer
     * than ten remain. A list of 12 loses its first three and keeps nine, so adding the new id
     * makes ten. The list is changed in place, and the caller saves it.
     */
    private void cancelOldNotifications(List<Integer> idList) {
        NotificationManager nm = (NotificationManager) getBaseContext().getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;

        if (idList.size() < 10) {
            return;
        }

        // Keep fewer than 10 notifications by cancelling the oldest ones
        while (idList.size() >= 10) {
            int oldId = idList.remove(0);
            nm.cancel(oldId);
        }
    }

    /**
     * Same trimming through the cached manager; the size check comes first, so the channels are
     * only set up when something must be cancelled.
     */
    private void cancelOldNotificationsWithManager(List<Integer> idList) {
        if (idList.size() < 10) {
            return;
        }

        if (notificationManager == null) {
            notificationManager = ensureNotificationChannels(getBaseContext());
        }

        while (idList.size() >= 10) {
            int oldId = idList.remove(0);
            notificationManager.cancel(oldId);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Debug tools

    private void logPushToFile(Map<String, String> pushData) {
        // Debug only: appends a readable dump of the push keys and values to a text file in the
        // app's external "fcm" directory, and does nothing if that directory is unavailable.
        Context context = getBaseContext();
        if (context == null) return;

        File fcmDir = context.getExternalFilesDir("fcm");
        if (fcmDir == null || !fcmDir.exists()) return;

        // The file name is the formatted current time, so pushes with the same formatted time
        // append to one file.
        String filePath = fcmDir.getAbsolutePath() + File.separator + ConvertUtils.formatDateTime(System.currentTimeMillis(), 47648) + ".txt";
        File targetFile = new File(filePath);
        // Counts the bytes of the map's printed form in the default charset, not the received
        // payload.
        byte[] rawBytes = pushData.toString().getBytes();

        StringBuilder message = new StringBuilder();
        message.append("FCM receive: ").append(rawBytes.length).append(" bytes");
        message.append("\n").append("DeviceTime: ").append(ConvertUtils.formatDateTime(System.currentTimeMillis(), 47650));

        message.append("\n--------------------");
        for (String key : pushData.keySet()) {
            message.append("\n").append(key).append(": ").append(pushData.get(key));
        }

        message.append("\n--------------------").append("\n\n");
        try {
            if (!targetFile.exists() && !targetFile.createNewFile()) {
                Log.w(TAG, "Failed to create " + filePath);
                return;
            }

            // Opened in append mode, so repeated pushes add to the file instead of replacing it.
            BufferedWriter bw = new BufferedWriter(new FileWriter(targetFile, true));
            bw.write(message.toString());
            bw.flush();
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void saveTokenToFile(Context context, String token) {
        // Puts token.txt at the root of the app's external files directory; nothing is written
        // when that storage is unavailable.
        File root = context.getExternalFilesDir(".");
        if (root == null || !root.exists()) return;

        String message = token;
        FileUtils.saveString(message, root.getAbsolutePath() + "/token.txt");
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Push sound channels for vigilance set and reset

    @TargetApi(26)
    private static void createSoundChannels(Context context, NotificationManager nm) {
        // Both channels share these attributes; the set channel uses the alert sound and the reset
        // channel the release sound.
        Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alert);
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();

        String vigilance = ActivityUtils.getVigilanceAction(context);
        // A channel's sound is fixed when it is created, so existing channels are left as they
        // are.
        if (nm.getNotificationChannel(vigilance) == null) {
            NotificationChannel msgChannel = new NotificationChannel(vigilance, context.getString(R.string.set_vigilance_channel), NotificationManager.IMPORTANCE_HIGH);
            msgChannel.enableLights(true);
            msgChannel.setLightColor(Color.GREEN);
            msgChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            msgChannel.setSound(sound, attributes);
            nm.createNotificationChannel(msgChannel);
        }

        sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.release);
        String release = ActivityUtils.getReleaseAction(context);
        if (nm.getNotificationChannel(release) == null) {
            NotificationChannel msgChannel = new NotificationChannel(release, context.getString(R.string.reset_vigilance_channel), NotificationManager.IMPORTANCE_HIGH);
            msgChannel.enableLights(true);
            msgChannel.setLightColor(Color.RED);
            msgChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            msgChannel.setSound(sound, attributes);
            nm.createNotificationChannel(msgChannel);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Push window

    private void showPopupActivity(PushNotificationBuilder builder) {
        // When the app's notifications are disabled, nothing is shown on this path, since no
        // notification is posted either.
        if (SystemHelper.isNotificationEnabled(getBaseContext())) {
            Intent intent = new Intent(getBaseContext(), PushPopup.class);
            // NEW_TASK is needed because the activity is started from a service context.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // PushPopup reads the bundle back under the same key.
            intent.putExtra("pushData", builder.toBundle());
            startActivity(intent);
        } else {
            Log.i(TAG, "Notification setting disallowed, ignore!");
        }
    }

    private void startPushService(PushNotificationBuilder builder) {
        Intent service = new Intent("net.sgsafety.security.PushService");
        // Limits the action-based intent to services in this package.
        service.setPackage(this.getPackageName());
        service.putExtra("pushData", builder.toBundle());
        startService(service);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Play SOS sound in full volume

    private static void playSosSound(final Context context) {
        // A new SOS request while the sound is playing is dropped instead of restarting it.
        if (sosMediaPlayer != null && sosMediaPlayer.isPlaying()) {
            Log.i(TAG, "Ignore during SOS sound playing");
            return;
        }

        Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.fire);

        AudioManager am = (AudioManager) context.getSystemService(AUDIO_SERVICE);
        if (am != null) {
            // Saved only when nothing is saved yet, so a second play before stopSosSound does not
            // record the raised maximum as the volume to restore.
            if (savedVolume < 0) {
                savedVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
            }
            // Flags 0 change the volume without showing the volume UI or playing a sound.
            am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
        }

        try {
            if (sosMediaPlayer == null) {
                sosMediaPlayer = new MediaPlayer();
            } else {
                // Returns a player that exists but is not playing to the idle state, which
                // setDataSource requires; any error is caught below.
                sosMediaPlayer.stop();
                sosMediaPlayer.reset();
            }

            // Below API 26 the alarm stream is chosen by stream type. From 26 it is chosen by
            // alarm usage with enforced audibility.
            if (Build.VERSION.SDK_INT < 26) {
                sosMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            } else {
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                        .build();
                sosMediaPlayer.setAudioAttributes(attributes);
            }

            sosMediaPlayer.setDataSource(context, sound);
            sosMediaPlayer.prepare();
            sosMediaPlayer.setLooping(false);
            // When playback ends, stopSosSound releases the player and restores the volume, so the
            // next push builds a fresh player.
            sosMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    stopSosSound(context);
                }
            });
            sosMediaPlayer.start();
        } catch (Exception e) {
            // If setup fails, the alarm volume stays raised until stopSosSound runs.
            e.printStackTrace();
        }
    }

    /**
     * Releases the player and restores the saved volume; a second call finds both cleared and does
     * nothing.
     */
    public static void stopSosSound(Context context) {
        if (sosMediaPlayer != null) {
            sosMediaPlayer.stop();
            sosMediaPlayer.reset();
            sosMediaPlayer.release();
            sosMediaPlayer = null;
        }

        if (savedVolume != -1) {
            AudioManager am = (AudioManager) context.getSystemService(AUDIO_SERVICE);
            if (am != null) {
                am.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0);
            }
            // Cleared so that the next play saves the volume afresh.
            savedVolume = -1;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Base methods

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Log.i(TAG, "Push received!");
        // Loaded first, because debugMode is read right after.
        DebugTools.loadExternalSettings(getBaseContext());

        Map<String, String> pushData = msg.getData();
        if (DebugTools.debugMode) {
            logPushToFile(pushData);
        }

        // Check user definition setting, ignore it if user denied
        SharedPreferences sp = SettingsPrefs.getPreferences(getBaseContext());
        // Pushes are dropped unless allowFcm has been set to true; the default is false.
        if (!sp.getBoolean("allowFcm", false)) {
            Log.i(TAG, "User denied to receive push alert!");
            return;
        }

        // Check push alert prevention
        if (sp.getBoolean("usePrevent", false)) {
            // The stored time strings go to isWithinTimeRange as they are; the default range runs
            // across midnight.
            String preventStart = sp.getString("preventStart", "23 : 00");
            String preventEnd = sp.getString("preventEnd", "06 : 00");
            boolean banned = ActivityUtils.isWithinTimeRange(preventStart, preventEnd);
            if (banned) {
                Log.i(TAG, "Prevented push alert!");
                return;
            }
        }

        // Load FCM ID list
        String idListStr = sp.getString("fcmIdList", "");
        List<Integer> idList = ConvertUtils.parseIntList(idListStr);

        // Remove old ids over the notification limit
        int id;
        // The id list is trimmed before the new push is shown, so the new notification is never
        // among those cancelled.
        if (Build.VERSION.SDK_INT < 26) {
            cancelOldNotifications(idList);
            id = showPopupNotification(pushData);
        } else {
            cancelOldNotificationsWithManager(idList);
            id = notifyPush(pushData);
        }

        // Add push id to list
        idList.add(id);

        // Save FCM ID list
        idListStr = ConvertUtils.joinIntegers(idList);
        // apply() saves the list asynchronously; the next push reads it back as its starting list.
        sp.edit().putString("fcmIdList", idListStr).apply();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // The token always goes to AppState; the full token is logged and written to a file only
        // in debug mode.
        AppState.setFcmToken(token);
        if (DebugTools.debugMode) {
            Log.i(TAG, "Token refreshed: " + token);
            saveTokenToFile(getApplicationContext(), token);
        }
        else {
            Log.i(TAG, "Token refreshed");
        }
    }
}
