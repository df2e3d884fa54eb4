/*
 * Builds the push-notification settings screen: each check box and button writes its value
 * straight to the shared settings preferences as soon as it changes. setupButtons reads the stored
 * values, wires listeners and finishes with updateControlsEnabled, which works out which controls
 * are enabled from the current box states. Ringtone choice goes through a storage-permission
 * check, optional explanation dialogs and a Handler that re-requests the permission or opens app
 * settings once a dialog is dismissed. The quiet-hour buttons hold times as "HH : MM" text, and
 * four time pickers parse that text and store new times.
 */
package com.tallazo.security.activity.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.ui.SystemHelper;
import com.tallazo.security.utils.OptionMenuActivity;

import java.util.ArrayList;
import java.util.Locale;

import kr.co.hcncctv.surveillance.R;

/**
 * Settings screen whose controls each persist one preference key, with the screen's main rules on
 * which controls are enabled kept in updateControlsEnabled.
 */
public class PushSetting extends OptionMenuActivity {

    /**
     * One notification sound offered in the picker; title can be null and is then shown with the
     * default ringtone label.
     */
    private static class RingtoneItem {
        String title;
        Uri uri;
    }

    /**
     * Message codes for the Handler: the first asks for the storage permission, the second opens
     * the app's settings page.
     */
    private static final int requestRingtonePermission = 30210;
    private static final int permissionGranted = 30211;
    /**
     * Created in initHandler, so dialogs can post their follow-up actions to run after the dialog
     * has finished dismissing.
     */
    private Handler handler = null;

    private CheckBox vigilanceCheck = null;
    private CheckBox showPopupCheck = null;
    private CheckBox ringtoneCheck = null;
    private CheckBox vibrationCheck = null;
    private Button ringtoneButton = null;
    private CheckBox preventPushCheck = null;
    private CheckBox preventSosCheck = null;
    private CheckBox sosCheck = null;
    private Button preventStartButton = null;
    private Button preventEndButton = null;
    private Button preventStartSosButton = null;
    private Button preventEndSosButton = null;
    private TextView notiDisallowedText = null;
    private Button notiDisallowedButton = null;

    /**
     * Reloaded each time the picker opens; list positions match the adapter rows, so a click
     * position indexes straight into it.
     */
    private ArrayList<RingtoneItem> ringtones = null;
    /**
     * Holds the last row tapped and keeps that value across openings of the picker within this
     * activity.
     */
    private RingtoneItem selectedRingtone = null;
    /**
     * Shared between the settings dialog's positive button and its dismiss listener, which only
     * opens settings when the button set it.
     */
    private boolean settingRequested = false;

    /**
     * Reads the device's notification sounds into a list, one item per cursor row, and returns an
     * empty list when the cursor has no rows.
     */
    public static ArrayList<RingtoneItem> loadRingtones(Context context) {
        ArrayList<RingtoneItem> titles = new ArrayList<>();

        // Use ringtone manager from the device
        RingtoneManager manager = new RingtoneManager(context);
        // Restricts the cursor to notification sounds, so alarm and phone ringtones are not
        // listed.
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor cursor = manager.getCursor();

        while (cursor.moveToNext()) {
            RingtoneItem item = new RingtoneItem();
            item.title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            // The cursor position is the index RingtoneManager expects for the URI lookup, so
            // title and URI come from the same row.
            item.uri = manager.getRingtoneUri(cursor.getPosition());
            titles.add(item);
        }

        return titles;
    }

    /**
     * Reads every stored setting, sets each control to it and attaches listeners that save changes
     * at once. Listeners may refer to fields assigned further down, because they only run after
     * this method has returned.
     */
    @Override
    protected void setupButtons() {
        super.setupButtons();

        boolean b;
        SharedPreferences pref = SettingsPrefs.getPreferences(getBaseContext());

        ////////////////////////////////////////////////////////////////

        boolean usePush = pref.getBoolean("allowFcm", true);
        // The SOS alert default is true when AppFlags.keepAwake is set and false otherwise; a
        // stored value overrides both.
        boolean useSos = AppFlags.keepAwake ? pref.getBoolean("useSosAlert", true)
                : pref.getBoolean("useSosAlert", false);
        boolean useVigile = pref.getBoolean("useVigilanceAlert", false);

        // Only decides whether the SOS section is made visible; it is never hidden again here.
        boolean allowSos = AppFlags.gridLayout;

        CheckBox receivePushCheck = findViewById(R.id.receive_push_check);
        receivePushCheck.setChecked(usePush);
        // Turning push off passes false to updateControlsEnabled, which disables every dependent
        // control while leaving their stored values unchanged.
        receivePushCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = SettingsPrefs.getPreferences(getBaseContext()).edit();
            editor.putBoolean("allowFcm", isChecked).apply();
            updateControlsEnabled(isChecked);
        });

        showPopupCheck = findViewById(R.id.show_popup_check);
        showPopupCheck.setChecked(pref.getBoolean("showFcmPopup", true));
        showPopupCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = SettingsPrefs.getPreferences(getBaseContext()).edit();
            editor.putBoolean("showFcmPopup", isChecked).apply();
        });

        ////////////////////////////////////////////////////////////////

        b = pref.getBoolean("useRingtone", true);
        ringtoneCheck = findViewById(R.id.ringtone_check);
        ringtoneCheck.setChecked(b);
        // Only the ringtone button follows this box here; the enabled state of the box itself is
        // set by updateControlsEnabled.
        ringtoneCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = SettingsPrefs.getPreferences(getBaseContext()).edit();
            editor.putBoolean("useRingtone", isChecked).apply();
            ringtoneButton.setEnabled(isChecked);
        });

        //////////////////////////////////////////////////////////////

        b = pref.getBoolean("useVibration", true);
        vibrationCheck = findViewById(R.id.vibration_check);
        vibrationCheck.setChecked(b);
        vibrationCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = SettingsPrefs.getPreferences(getBaseContext()).edit();
            editor.putBoolean("useVibration", isChecked).apply();
        });

        ////////////////////////////////////////////////////////////////

        ringtoneButton = findViewById(R.id.ringtone_btn);
        // Tapping the button starts the permission check, and the picker opens only after it
        // passes.
        ringtoneButton.setOnClickListener(v -> checkRingtonePermission());

        //////////////////////////////////////////////////////////////

        b = pref.getBoolean("usePrevent", false);
        preventPushCheck = findViewById(R.id.prevent_push_check);
        preventPushCheck.setChecked(b);
        // The stored start and end times are kept while the period is off; only their buttons are
        // disabled.
        preventPushCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = SettingsPrefs.getPreferences(getBaseContext()).edit();
            editor.putBoolean("usePrevent", isChecked).apply();
            preventStartButton.setEnabled(isChecked);
            preventEndButton.setEnabled(isChecked);
        });

        // Quiet times are stored and shown as "HH : MM"; the pickers read the hour from characters
        // 0-1 and the minute from 5-6, so any new default must keep this layout.
        String defStart = "23 : 00";
        String defEnd = "06 : 00";
        String preventStart = pref.getString("preventStart", defStart);
        String preventEnd = pref.getString("preventEnd", defEnd);

        preventStartButton = findViewById(R.id.prevent_start_btn);
        preventStartButton.setText(preventStart);
        preventStartButton.setOnClickListener(v -> pickPreventStartTime());

        preventEndButton = findViewById(R.id.prevent_end_btn);
        preventEndButton.setText(preventEnd);
        preventEndButton.setOnClickListener(v -> pickPreventEndTime());

        ////////////////////////////////////////////////////////////////

        if (allowSos) {
            // Shows the SOS section only when the flag is set; its controls are set up and stored
            // the same way whether the section is visible or not.
            ViewGroup sosLayer = findViewById(R.id.sos_layer);
            sosLayer.setVisibility(View.VISIBLE);
        }

        sosCheck = findViewById(R.id.use_sos_check);
        sosCheck.setChecked(useSos);
        // sosCheck is enabled only while push is on, so passing true to updateControlsEnabled
        // matches the real push state.
        sosCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = SettingsPrefs.getPreferences(getBaseContext()).edit();
            editor.putBoolean("useSosAlert", isChecked).apply();
            // updateControlsEnabled then works these states out again from all boxes, so its rule
            // decides the final ringtone and vigilance states.
            ringtoneCheck.setEnabled(!isChecked);
            ringtoneButton.setEnabled(!isChecked);
            vigilanceCheck.setEnabled(isChecked);
            // Clearing vigilance when SOS is turned off fires the vigilance listener, which saves
            // false and runs updateControlsEnabled as well.
            if (!isChecked) vigilanceCheck.setChecked(false);
            updateControlsEnabled(true);
        });

        ////////////////////////////////////////////////////////////////

        vigilanceCheck = findViewById(R.id.use_vigilance_check);
        vigilanceCheck.setChecked(useVigile);
        vigilanceCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = SettingsPrefs.getPreferences(getBaseContext()).edit();
            editor.putBoolean("useVigilanceAlert", isChecked).apply();
            // Reachable only while push is on, as the box is enabled only then.
            updateControlsEnabled(true);
        });

        // Vigilance is only shown when trace logging is on, but its stored value is still loaded
        // and still counts in updateControlsEnabled.
        if (!AppFlags.traceLogging) {
            vigilanceCheck.setVisibility(View.GONE);
        }

        ////////////////////////////////////////////////////////////////

        b = pref.getBoolean("useSosSpecific", false);
        preventSosCheck = findViewById(R.id.prevent_sos_check);
        preventSosCheck.setChecked(b);
        preventSosCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = SettingsPrefs.getPreferences(getBaseContext()).edit();
            editor.putBoolean("useSosSpecific", isChecked).apply();
            preventStartSosButton.setEnabled(isChecked);
            preventEndSosButton.setEnabled(isChecked);
        });

        // SOS quiet times use the same defaults and "HH : MM" format as the general quiet period,
        // under their own keys.
        String sosStart = pref.getString("sosStartTime", defStart);
        String sosEnd = pref.getString("sosEndTime", defEnd);

        preventStartSosButton = findViewById(R.id.prevent_start_sos_btn);
        preventStartSosButton.setText(sosStart);
        preventStartSosButton.setOnClickListener(v -> pickSosStartTime());

        preventEndSosButton = findViewById(R.id.prevent_end_sos_btn);
        preventEndSosButton.setText(sosEnd);
        preventEndSosButton.setOnClickListener(v -> pickSosEndTime());

        ////////////////////////////////////////////////////////////////

        notiDisallowedText = findViewById(R.id.noti_disallowed_text);
        notiDisallowedButton = findViewById(R.id.noti_disallowed_btn);
        notiDisallowedButton.setOnClickListener(v -> openAppSettings());

        Button moveToSettingBtn = findViewById(R.id.move_to_setting_btn);
        moveToSettingBtn.setOnClickListener((v) -> {
            // Per-app notification channel settings exist only from Android 8 (O), so on older
            // releases this button does nothing.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                openNotificationSettings();
            }
        });

        ////////////////////////////////////////////////////////////////

        updateControlsEnabled(usePush);
        // updateControlsEnabled reads every box and button field, so it must run after all of them
        // are assigned above; the ringtone button then gets its stored name or the default label.
        refreshRingtoneLabel();
    }

    /**
     * Handles the two dialog follow-up codes: re-request the storage permission or open the app's
     * system settings.
     */
    private void initHandler() {
        handler = new Handler(msg -> {
            // Messages can arrive after the activity is gone; in that case they are dropped so no
            // dialog or permission request is started.
            if (isDestroyed()) {
                return true;
            }

            switch (msg.what) {
                case requestRingtonePermission: {
                    // The permission result comes back through onRequestPermissionsResult, which
                    // opens the picker on grant.
                    SystemHelper.requestPermissions(this, "android.permission.WRITE_EXTERNAL_STORAGE");
                    break;
                }
                case permissionGranted: {
                    openAppSettings();
                    break;
                }
            }
            return false;
        });
    }

    /**
     * Chooses how to reach the picker from the storage permission state returned by SystemHelper
     * and a stored flag that marks whether it was asked for before.
     */
    private void checkRingtonePermission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return;
        }

        SharedPreferences pref = SettingsPrefs.getPreferences(getBaseContext());
        boolean writeRequested = pref.getBoolean("storagePremissionRequested", false);

        int writeState = SystemHelper.checkPermissionState(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // State 0 goes straight to the picker; a first-time request goes through the Handler;
        // state 1 shows an explanation that asks again on dismiss; any other state offers the
        // settings page.
        if (writeState == 0) {
            showRingtonePicker();
        } else if (!writeRequested) {
            handler.sendEmptyMessage(requestRingtonePermission);
        } else if (writeState == 1) {
            showPermissionDialog(false, requestRingtonePermission, R.string.permission_desc_ringtone);
        } else {
            showPermissionDialog(true, requestRingtonePermission, R.string.permission_desc_ringtone);
        }
    }

    /**
     * With settingsState false, OK dismisses the dialog and the dismiss listener posts
     * responseEvent; with true, only "to settings" leads on to the settings page, and cancel does
     * nothing more.
     */
    @SuppressLint("NewApi")
    private void showPermissionDialog(boolean settingsState, int responseEvent, int message) {
        // Reset here so a choice made in an earlier dialog cannot trigger settings when this one
        // is cancelled.
        settingRequested = false;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.permission_title);
        builder.setMessage(message);

        if (!settingsState) {
            builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
            builder.setOnDismissListener(dialog -> handler.sendEmptyMessage(responseEvent));
        } else {
            builder.setPositiveButton(R.string.to_setting, (dialog, which) -> {
                settingRequested = true;
                dialog.dismiss();
            });

            builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
            // The dismiss listener runs for both buttons, so the flag is what tells the settings
            // choice apart from cancel.
            builder.setOnDismissListener(dialog -> {
                if (!settingRequested) return;

                handler.sendEmptyMessage(permissionGranted);
            });
        }

        builder.show();
    }

    /**
     * Lists the notification sounds in a single-choice dialog, plays a preview on each tap and
     * saves the chosen name and URI when OK is pressed.
     */
    private void showRingtonePicker() {
        ArrayAdapter<String> items = new ArrayAdapter<>(getBaseContext(),
                R.layout.item_simple_text);

        ringtones = loadRingtones(getBaseContext());
        for (int i = 0; i < ringtones.size(); ++i) {
            String title = ringtones.get(i).title;
            // A missing title would leave an empty row, so the default ringtone label is shown in
            // its place.
            if (title == null) {
                title = getString(R.string.ringtone_def);
            }
            items.add(title);
        }

        ListView container = new ListView(this);
        container.setAdapter(items);
        container.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        container.setSelector(R.color.gray_d7);
        // Tapping only previews and remembers the sound; nothing is saved until OK is pressed.
        container.setOnItemClickListener((parent, view, position, id) -> {
            selectedRingtone = ringtones.get(position);
            if (selectedRingtone.uri != null) {
                Ringtone ringtone = RingtoneManager.getRingtone(getBaseContext()
                        , selectedRingtone.uri);
                if (ringtone != null) {
                    ringtone.play();
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.use_ringtone);
        builder.setView(container);
        // If no sound was ever tapped, OK saves nothing and only refreshes the label and status
        // bar.
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            if (selectedRingtone != null) {
                SharedPreferences pref = SettingsPrefs.getPreferences(getBaseContext());
                SharedPreferences.Editor editor = pref.edit();
                // A sound with no URI is stored as an empty string, so "ringtoneUri" is always
                // present after a save.
                editor.putString("ringtoneName", selectedRingtone.title)
                    .putString("ringtoneUri", selectedRingtone.uri != null
                        ? selectedRingtone.uri.toString() : "").apply();
                setResult(RESULT_OK);
            }

            refreshRingtoneLabel();
            DisplayHelper.setStatusBarColorRes(this, R.color.indicator_color_light);
            dialog.dismiss();
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            DisplayHelper.setStatusBarColorRes(this, R.color.indicator_color_light);
            dialog.dismiss();
        });
        // With cancelling off, the dialog can only close through OK or Cancel, and both restore
        // the light status bar colour set dimmed below.
        builder.setCancelable(false);
        builder.show();

        // Dims the status bar while the dialog is open; each button sets it back before
        // dismissing.
        DisplayHelper.setStatusBarColorRes(this, R.color.indicator_color_dimmed);
    }

    /**
     * Opens a 24-hour time picker set to the SOS start time shown on its button, then saves and
     * shows the picked time.
     */
    private void pickSosStartTime() {
        try {
            String time = preventStartSosButton.getText().toString();
            // For "23 : 00" this gives "23" and "00"; text shorter than 7 characters or not made
            // of digits is caught below, and the picker is then not shown.
            String hourStr = time.substring(0, 2);
            String minuteStr = time.substring(5, 7);

            int hourOfDay = Integer.valueOf(hourStr, 10);
            int minute = Integer.valueOf(minuteStr, 10);

            TimePickerDialog dialog = new TimePickerDialog(this, (TimePickerDialog.OnTimeSetListener)
                    (view, hourOfDay1, minute1) -> {
                // Each field is padded to two digits so the "HH : MM" layout parsed above holds,
                // e.g. 7 and 5 become "07 : 05".
                String local = String.format(Locale.getDefault(), "%02d", hourOfDay1);
                String etc  = String.format(Locale.getDefault(), "%02d", minute1);
                String time1 = local + " : " + etc;

                SharedPreferences pref = SettingsPrefs.getPreferences(getBaseContext());
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("sosStartTime", time1).apply();

                preventStartSosButton.setText(time1);
            }, hourOfDay, minute, true);
            dialog.show();
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same parse, picker and save steps as the SOS start picker, for the general quiet period
     * start under "preventStart".
     */
    private void pickPreventStartTime() {
        try {
            String time = preventStartButton.getText().toString();
            String hourStr = time.substring(0, 2);
            String minuteStr = time.substring(5, 7);

            int hourOfDay = Integer.valueOf(hourStr, 10);
            int minute = Integer.valueOf(minuteStr, 10);

            TimePickerDialog dialog = new TimePickerDialog(this, (TimePickerDialog.OnTimeSetListener)
                    (view, hourOfDay1, minute1) -> {
                String local = String.format(Locale.getDefault(), "%02d", hourOfDay1);
                String etc  = String.format(Locale.getDefault(), "%02d", minute1);
                String time1 = local + " : " + etc;

                SharedPreferences pref = SettingsPrefs.getPreferences(getBaseContext());
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("preventStart", time1).apply();

                preventStartButton.setText(time1);
            }, hourOfDay, minute, true);
            dialog.show();
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps for the SOS quiet period end, saved under "sosEndTime".
     */
    private void pickSosEndTime() {
        try {
            String time = preventEndSosButton.getText().toString();
            String hourStr = time.substring(0, 2);
            String minuteStr = time.substring(5, 7);

            int hourOfDay = Integer.valueOf(hourStr, 10);
            int minute = Integer.valueOf(minuteStr, 10);

            TimePickerDialog dialog = new TimePickerDialog(this, (TimePickerDialog.OnTimeSetListener)
                    (view, hourOfDay1, minute1) -> {
                String local = String.format(Locale.getDefault(), "%02d", hourOfDay1);
                String etc  = String.format(Locale.getDefault(), "%02d", minute1);
                String time1 = local + " : " + etc;

                SharedPreferences pref = SettingsPrefs.getPreferences(getBaseContext());
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("sosEndTime", time1).apply();

                preventEndSosButton.setText(time1);
            }, hourOfDay, minute, true);
            dialog.show();
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps for the general quiet period end, saved under "preventEnd".
     */
    private void pickPreventEndTime() {
        try {
            String time = preventEndButton.getText().toString();
            String hourStr = time.substring(0, 2);
            String minuteStr = time.substring(5, 7);

            int hourOfDay = Integer.valueOf(hourStr, 10);
            int minute = Integer.valueOf(minuteStr, 10);

            TimePickerDialog dialog = new TimePickerDialog(this, (TimePickerDialog.OnTimeSetListener)
                    (view, hourOfDay1, minute1) -> {
                String local = String.format(Locale.getDefault(), "%02d", hourOfDay1);
                String etc  = String.format(Locale.getDefault(), "%02d", minute1);
                String time1 = local + " : " + etc;

                SharedPreferences pref = SettingsPrefs.getPreferences(getBaseContext());
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("preventEnd", time1).apply();

                preventEndButton.setText(time1);
            }, hourOfDay, minute, true);
            dialog.show();
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works out the enabled state of every dependent control from usePush and the current box
     * states; disabled controls keep their checked state and stored values.
     */
    private void updateControlsEnabled(boolean usePush) {
        boolean allow1 = preventPushCheck.isChecked();
        boolean allow2 = preventSosCheck.isChecked();
        boolean ringtone = ringtoneCheck.isChecked();
        boolean useSos = sosCheck.isChecked();
        boolean useVigile = vigilanceCheck.isChecked();

        showPopupCheck.setEnabled(usePush);

        // The ringtone box is open when SOS is off, or when SOS and vigilance are both on: with
        // push on, SOS on and vigilance off it is disabled, as is the ringtone button.
        ringtoneCheck.setEnabled(usePush && (!useSos || useVigile));

        vibrationCheck.setEnabled(usePush);
        ringtoneButton.setEnabled(usePush && ringtone && (!useSos || useVigile));

        sosCheck.setEnabled(usePush);
        // Vigilance is only offered while SOS is on.
        vigilanceCheck.setEnabled(usePush && useSos);

        preventPushCheck.setEnabled(usePush);
        preventStartButton.setEnabled(usePush && allow1);
        preventEndButton.setEnabled(usePush && allow1);

        // SOS quiet times need push and SOS on, and their buttons also need the SOS quiet box
        // checked.
        preventSosCheck.setEnabled(usePush && useSos);
        preventStartSosButton.setEnabled(usePush && useSos &&  allow2);
        preventEndSosButton.setEnabled(usePush && useSos && allow2);
    }

    /**
     * Shows the stored ringtone name, or the default label when no sound has been saved yet.
     */
    private void refreshRingtoneLabel() {
        SharedPreferences pref = SettingsPrefs.getPreferences(getBaseContext());
        String ringtoneName = pref.getString("ringtoneName", null);
        if (ringtoneName != null) {
            ringtoneButton.setText(ringtoneName);
        } else {
            ringtoneButton.setText(R.string.ringtone_def);
        }
    }

    /**
     * Sets up the layout and status bar, then either restarts the app when the state check fails
     * or builds the controls and picks the notification section for this Android release.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_setting);

        DisplayHelper.applyOrientation(this);
        DisplayHelper.setStatusBarColorRes(this, R.color.indicator_color_light);

        // On failure the method returns before the Handler and controls are created.
        if (!isStateValid()) {
            restartApp();
            return;
        }

        initHandler();
        setupButtons();

        ViewGroup channelLayer = findViewById(R.id.channel_noti_layer);
        ViewGroup desyncLayer = findViewById(R.id.non_channel_noti_layer);

        // Below Android 8 (O) the section without notification channels is shown; from O on the
        // channel section is shown instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            desyncLayer.setVisibility(View.VISIBLE);
            channelLayer.setVisibility(View.GONE);
        } else {
            desyncLayer.setVisibility(View.GONE);
            channelLayer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles only request code 0xAA00, logs each result and opens the picker or closes the screen
     * based on the storage permission result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions
            , int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != 0xAA00) {
            return;
        }

        // Pairs each permission with its result and stops at the shorter array, so a length
        // mismatch cannot overrun either one.
        int n = Math.min(permissions.length, grantResults.length);

        for (int i = 0; i < n; ++i) {
            String permission = permissions[i];
            int grantResult = grantResults[i];

            String message = permission + " permission "
                    + (grantResult == PackageManager.PERMISSION_GRANTED ? "granted" : "denied");

            Log.i("3R_Setting", message);

            switch (permission) {
                case "android.permission.WRITE_EXTERNAL_STORAGE": {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        showRingtonePicker();
                    } else {
                        DisplayHelper.showToastRes(getApplicationContext(),
                                R.string.permission_denied, Toast.LENGTH_LONG);
                        Log.e("3R_Setting", "Write external storage permission denied");
                        // A denied storage permission shows a toast and closes the whole settings
                        // screen, not just the picker.
                        finish();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Checked on every resume, so the warning and its settings button update after the user comes
     * back from the system settings.
     */
    @Override
    protected void onResume() {
        super.onResume();
        boolean notiEnabled = SystemHelper.isNotificationEnabled(getBaseContext());

        notiDisallowedText.setVisibility(notiEnabled ? View.GONE : View.VISIBLE);
        notiDisallowedButton.setVisibility(notiEnabled ? View.GONE : View.VISIBLE);
    }

}
