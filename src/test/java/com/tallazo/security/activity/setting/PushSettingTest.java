/*
 * Tests the push settings screen: each option is written to the settings preferences as soon as it
 * changes, and dependent options are enabled or disabled with it. The SDK level is set by changing
 * Build.VERSION.SDK_INT just before the screen opens and is put back after each test, which
 * selects between the channel-based layout and the older layout with a ringtone picker. For the
 * older path a small content provider stands in for the system media store, and a helper delivers
 * the storage permission answer to the screen by hand.
 */
package com.tallazo.security.activity.setting;

import static com.tallazo.security.activity.setting.SettingsRoute.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.tallazo.security.AppRunner;
import com.tallazo.security.activity.Main;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.server.ApiServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
public class PushSettingTest {
    /**
     * The real level, read once, so restoreSdk can put back what open() changes.
     */
    private static final int SDK = Build.VERSION.SDK_INT;

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
    }

    /**
     * Kept so a test can open the push screen again after the first one has closed.
     */
    private Main main;

    /** Taps the ringtone button; the system answers the permission request the screen made. */
    private static void answerStorageRequest(PushSetting s, int result) {
        s.findViewById(R.id.ringtone_btn).performClick();
        AppRunner.idle(100);
        ShadowActivity.PermissionsRequest request = shadowOf(s).getLastRequestedPermission();
        assertNotNull(request);
        if (result == PackageManager.PERMISSION_GRANTED)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        // Cleared just before the callback so a toast checked afterwards comes from this answer.
        ShadowToast.reset();
        s.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        AppRunner.idle(100);
    }

    /**
     * The SDK level is set after settings is open but before the push screen starts, so only
     * PushSetting is created with it.
     */
    private PushSetting open(int sdk) throws Exception {
        ApiServer server = AppRunner.start();
        server.addAccount("admin", "Admin1234!", "Admin", "200");
        server.addDevice("admin", "Office", "Seoul", false);
        main = openSettings("admin", "Admin1234!");
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        main.findViewById(R.id.push_setting_btn).performClick();
        return next();
    }

    private static SharedPreferences prefs() {
        return SettingsPrefs.getPreferences(RuntimeEnvironment.getApplication());
    }

    private static boolean enabled(PushSetting s, int id) {
        return s.findViewById(id).isEnabled();
    }

    /**
     * Opens the time picker from the given button, sets the time and confirms it.
     */
    private static void pickTime(PushSetting s, int button, int hour, int minute) {
        s.findViewById(button).performClick();
        TimePickerDialog picker = (TimePickerDialog) dialog();
        picker.updateTime(hour, minute);
        click(picker, TimePickerDialog.BUTTON_POSITIVE);
    }

    /** The system's media store, with one notification sound. */
    public static class MediaStoreSounds extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (!uri.getPath().startsWith("/internal/")) return cursor;
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                String column = projection[i];
                row[i] = column.equals("_id") ? 7L : column.startsWith("\"") ? column.replace("\"", "")
                        : column.startsWith("title") ? (column.equals("title") ? "Chime" : "chime") : null;
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as started.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void optionsAreSavedAsTheyChange() throws Exception {
        PushSetting s = open(SDK);
        // Ringtone and vibration belong to the system's notification channels from API 26.
        assertEquals(View.VISIBLE, s.findViewById(R.id.channel_noti_layer).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.non_channel_noti_layer).getVisibility());
        assertTrue(((CheckBox) s.findViewById(R.id.receive_push_check)).isChecked());

        s.findViewById(R.id.show_popup_check).performClick();
        // Each click writes its preference at once; no save button is involved.
        assertFalse(prefs().getBoolean("showFcmPopup", true));
        s.findViewById(R.id.receive_push_check).performClick();
        assertFalse(prefs().getBoolean("allowFcm", true));
        // With pushes off, every option that depends on them is disabled.
        for (int id : new int[] {R.id.show_popup_check, R.id.prevent_push_check, R.id.use_sos_check})
            assertFalse(enabled(s, id));
        s.findViewById(R.id.receive_push_check).performClick();
        assertTrue(prefs().getBoolean("allowFcm", false));
        assertTrue(enabled(s, R.id.show_popup_check));

        // Quiet hours.
        assertEquals("23 : 00", ((Button) s.findViewById(R.id.prevent_start_btn)).getText().toString());
        assertFalse(enabled(s, R.id.prevent_start_btn));
        s.findViewById(R.id.prevent_push_check).performClick();
        assertTrue(prefs().getBoolean("usePrevent", false));
        pickTime(s, R.id.prevent_start_btn, 22, 30);
        pickTime(s, R.id.prevent_end_btn, 7, 5);
        // Times are stored as two-digit hour and minute with " : " between them, so 7 and 5 become
        // "07 : 05".
        assertEquals("22 : 30", prefs().getString("preventStart", null));
        assertEquals("07 : 05", prefs().getString("preventEnd", null));
        assertEquals("07 : 05", ((Button) s.findViewById(R.id.prevent_end_btn)).getText().toString());

        // SOS options.
        assertEquals(View.VISIBLE, s.findViewById(R.id.sos_layer).getVisibility());
        assertFalse(enabled(s, R.id.prevent_sos_check));
        // The SOS quiet-hours check is enabled only once SOS alerts are on.
        s.findViewById(R.id.use_sos_check).performClick();
        assertTrue(prefs().getBoolean("useSosAlert", false));
        assertTrue(enabled(s, R.id.prevent_sos_check));
        s.findViewById(R.id.prevent_sos_check).performClick();
        assertTrue(prefs().getBoolean("useSosSpecific", false));
        pickTime(s, R.id.prevent_start_sos_btn, 1, 0);
        assertEquals("01 : 00", prefs().getString("sosStartTime", null));
    }

    @Test
    public void ringtonePickerOpensOnceStorageIsGranted() throws Exception {
        // Below API 26 the app picks the ringtone itself (and below API 29 needs storage for it),
        // from the notification sounds of the system's media store.
        Robolectric.setupContentProvider(MediaStoreSounds.class, "media");
        // API 24 selects the older layout and the storage request.
        PushSetting s = open(Build.VERSION_CODES.N);
        assertEquals(View.VISIBLE, s.findViewById(R.id.non_channel_noti_layer).getVisibility());
        // Denied: the screen says so and closes.
        answerStorageRequest(s, PackageManager.PERMISSION_DENIED);
        assertEquals(text(R.string.permission_denied), toast());
        // A denial ends the screen with a toast.
        assertTrue(s.isFinishing());
        finished();

        main.findViewById(R.id.push_setting_btn).performClick();
        s = next();
        answerStorageRequest(s, PackageManager.PERMISSION_GRANTED);
        assertNotNull("ringtone picker", dialog());
        assertEquals(text(R.string.use_ringtone), String.valueOf(shadowOf((AlertDialog) dialog()).getTitle()));
        AlertDialog picker = (AlertDialog) dialog();
        ListView list = (ListView) shadowOf(picker).getView();
        // One row: the only sound the provider returns.
        assertEquals(1, list.getAdapter().getCount());
        tapRow(list, 0);
        click(picker, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Chime", prefs().getString("ringtoneName", null));
        // The stored address is the internal audio path with the provider's _id 7 appended.
        assertEquals("content://media/internal/audio/media/7", prefs().getString("ringtoneUri", null));
        assertEquals("Chime", ((Button) s.findViewById(R.id.ringtone_btn)).getText().toString());
    }
}
