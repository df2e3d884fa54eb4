/*
 * Robolectric tests that drive the live page through the LiveSteps helpers: each test logs in with
 * a set of permission codes, opens the live page, clicks or touches its buttons, then checks what
 * Dra2JniLib recorded for the device's live handle, the files written under StorageHost, the
 * toasts and dialogs shown and the requests the test server received. Static AppFlags and server
 * flags are set before the page opens or the button is pressed that reads them.
 */
package com.tallazo.security.fragment;

import static com.tallazo.security.fragment.LiveSteps.click;
import static com.tallazo.security.fragment.LiveSteps.field;
import static com.tallazo.security.fragment.LiveSteps.render;
import static com.tallazo.security.fragment.LiveSteps.touch;
import static com.tallazo.security.fragment.LiveSteps.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import com.tallazo.security.AppRunner;
import com.tallazo.security.activity.AccountSteps;
import com.tallazo.security.activity.DispatchPopup;
import com.tallazo.security.api.ApiEndpoint;
import com.tallazo.security.api.WebApi;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.device.UserAccount;
import com.tallazo.security.download.Dra2JniLib;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.utils.StorageHost;
import com.tallazo.security.view.element.PictureView;
import com.tallazo.security.view.layout.SingleLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
public class LiveActionsTest {
    /**
     * The application is used for string lookups, for the broadcasts it sent and for granting
     * permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each recorded command becomes text such as "[1, 0, 1]", so whole lists compare with
     * assertEquals. The list keeps every command sent since the page opened, in order, so later
     * checks take subList ranges that skip the earlier commands.
     */
    private static List<String> ptz(DeviceInfo device) {
        List<String> sent = new ArrayList<>();
        for (int[] command : Dra2JniLib.ptzCommands(device.liveHandle)) sent.add(Arrays.toString(command));
        return sent;
    }

    /**
     * Lens buttons act on press and release rather than on click: the down starts the move and the
     * up sends the stop, so both events are sent at (5, 5), inside the button.
     */
    private static void press(int id) {
        touch(view(id), MotionEvent.ACTION_DOWN, 5, 5);
        touch(view(id), MotionEvent.ACTION_UP, 5, 5);
    }

    private String text(int id) {
        return app.getString(id);
    }

    /**
     * One channel in PTZ mode; the pan, lens, speed, preset and one-push commands are checked in
     * the order they are sent.
     */
    @Test
    public void ptzModeDirectionLensControlsAndPresets() throws Exception {
        AppFlags.cacheEnabled = true;
        LiveSteps.start("200");
        LiveSteps.openLive();
        DeviceInfo device = AppState.getSelectedDevice();
        // Gives the render view an 800 by 600 size, so the drag points below fall inside it.
        LiveSteps.draw(800, 600);

        // PTZ mode works on one channel, with the lens and preset controls in the bar.
        click(R.id.ptz_control_btn);
        assertTrue(render().getRenderModule() instanceof SingleLayout);
        assertEquals(0, render().getHighResChannel());
        assertEquals(View.VISIBLE, view(R.id.ptz_zoom_btn).getVisibility());

        // A drag to the right pans right (1) at speed 1; letting go stops (100).
        touch(render(), MotionEvent.ACTION_DOWN, 300, 300);
        touch(render(), MotionEvent.ACTION_MOVE, 500, 300);
        touch(render(), MotionEvent.ACTION_UP, 500, 300);
        // A 200 px drag sends one pan command on the move and one stop on the release, which
        // leaves two commands in the list.
        assertEquals(Arrays.asList("[1, 0, 1]", "[100, 0, 0]"), ptz(device));

        // Zoom in, focus out, iris open at speed 5; each release stops.
        click(R.id.ptz_zoom_btn);
        press(R.id.plus_btn);
        click(R.id.ptz_focus_btn);
        press(R.id.minus_btn);
        // The iris command below carries speed 5 after progress 4, so the sent speed is the
        // progress plus one.
        click(R.id.ptz_speed_btn);
        ((SeekBar) view(R.id.ptz_speed_seeker)).setProgress(4);
        click(R.id.ptz_iris_btn);
        press(R.id.plus_btn);
        // The two drag commands come first, so the six lens commands sit at indexes 2 to 7.
        assertEquals(Arrays.asList("[4, 0, 1]", "[100, 0, 0]", "[7, 0, 1]", "[100, 0, 0]", "[8, 0, 5]", "[100, 0, 0]"),
                ptz(device).subList(2, 8));

        // Presets: 000 is refused; 125 is preset 124, set, deleted and called.
        click(R.id.ptz_preset_btn);
        click(R.id.preset_set_btn);
        // The refused preset sends nothing, so the count stays at the eight commands so far.
        assertEquals(8, ptz(device).size());
        ((NumberPicker) view(R.id.preset_num_1_input)).setValue(1);
        ((NumberPicker) view(R.id.preset_num_2_input)).setValue(2);
        ((NumberPicker) view(R.id.preset_num_3_input)).setValue(5);
        click(R.id.preset_set_btn);
        click(R.id.preset_del_btn);
        click(R.id.preset_call_btn);
        click(R.id.ptz_one_push_btn);
        // Set, delete and call each add one command, and one-push adds [33, 0, 1], filling indexes
        // 8 to 11.
        assertEquals(Arrays.asList("[23, 0, 124]", "[24, 0, 124]", "[25, 0, 124]", "[33, 0, 1]"), ptz(device).subList(8, 12));

        // Leaving PTZ mode gives the drag back to the layout.
        click(R.id.ptz_control_btn);
        // Leaving the mode unselects the button and hides the lens controls again.
        assertFalse(view(R.id.ptz_control_btn).isSelected());
        assertEquals(View.GONE, view(R.id.ptz_zoom_btn).getVisibility());
    }

    /**
     * Captures and recordings from a live page that shows four channels.
     */
    @Test
    public void captureSavesAJpegPerShownChannelAndRecordCopiesTheBackupIntoTheGallery() throws Exception {
        // The storage root; the capture folder appears under it once the grant is given.
        File storage = StorageHost.install();
        LiveSteps.start("200");
        LiveSteps.openLive();
        LiveSteps.draw(800, 600);
        // Waits until channel 3 reports a stream width, so every shown channel has a frame to
        // save.
        assertTrue(AppRunner.idleUntil(() -> render().getChannel(3).streamWidth > 0, 5000));

        // The first capture asks for the folder to work in; the user grants the whole storage.
        click(R.id.capture_btn);
        AlertDialog ask = AccountSteps.waitDialog();
        assertEquals(text(R.string.permission_saf), AccountSteps.message(ask));
        AccountSteps.answer(ask, DialogInterface.BUTTON_POSITIVE);
        Intent pick = shadowOf(LiveSteps.main).getNextStartedActivityForResult().intent;
        // The picker's answer goes straight to Main; the grant is the tree of the whole storage.
        shadowOf(LiveSteps.main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(StorageHost.treeUri("")));
        assertTrue(AppRunner.idleUntil(() -> text(R.string.frame_captured).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000));
        File gallery = new File(storage, text(R.string.capture_path));
        File[] shots = gallery.listFiles();
        // One shot per shown channel, four in all. FF D8 is the JPEG start-of-image marker, so
        // each file holds a JPEG.
        assertEquals(4, shots.length);
        for (File shot : shots) {
            assertTrue(shot.getName(), shot.getName().matches("capture_Shop_[1-4]ch_\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d\\.jpg"));
            byte[] bytes = Files.readAllBytes(shot.toPath());
            assertEquals((byte) 0xFF, bytes[0]);
            assertEquals((byte) 0xD8, bytes[1]);
        }
        // Each saved shot is also announced to the media scanner.
        assertEquals(4, scans(".jpg"));

        // Where no shot can be written, the capture says it failed.
        File kept = new File(storage, "kept");
        // A plain file takes the capture folder's name, so no shot can be written. The real folder
        // is kept aside and put back below, so the recording step finds it.
        assertTrue(gallery.renameTo(kept) && gallery.createNewFile());
        click(R.id.capture_btn);
        assertTrue(AppRunner.idleUntil(() -> text(R.string.frame_capture_failed).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000));
        assertTrue(gallery.delete() && kept.renameTo(gallery));

        // Recording needs 300 MB free; it records into a folder of its own, then copies into the gallery.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's StatFs uses 4096-byte blocks: 60000 free blocks is 245,760,000 bytes,
        // under the 300 MB asked for, while 1 << 19 blocks (registered below) is 2 GiB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 60000, 60000);
        click(R.id.record_btn);
        assertEquals(text(R.string.not_enough_space), AccountSteps.message(AccountSteps.waitDialog()));
        // Closes the warning, so the next press starts recording.
        AccountSteps.answer(AccountSteps.waitDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        click(R.id.record_btn);
        assertTrue(view(R.id.record_btn).isSelected());
        // The live fragment keeps the path of its temporary recording folder in its field
        // deviceSearchKey.
        String temp = field(LiveSteps.main.getSupportFragmentManager().findFragmentById(R.id.main_contents_layer), "deviceSearchKey");
        assertEquals(app.getExternalCacheDir(), new File(temp).getParentFile());
        // The folder lies in the app's external cache and holds one file per channel.
        assertEquals(4, new File(temp).listFiles().length);
        click(R.id.record_btn);
        assertTrue(AppRunner.idleUntil(() -> text(R.string.record_succeed).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000));
        assertFalse(view(R.id.record_btn).isSelected());
        // Stopping copies the recordings out and deletes the temporary folder.
        assertFalse(new File(temp).exists());
        int recorded = 0;
        // Only non-empty copies named with the "[Shop] capture_" prefix count as recordings.
        for (File file : gallery.listFiles()) if (file.getName().startsWith("[Shop] capture_") && file.length() > 0) recorded++;
        assertEquals(4, recorded);
        assertEquals(4, scans(".mp4"));
    }

    /** Media scans asked for files of the working folder with the given ending. */
    private int scans(String ending) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction()) && DocumentsContract.getDocumentId(intent.getData()).endsWith(ending))
                count++;
        return count;
    }

    /**
     * Talk, listen and alarm outputs on an account with permission codes 200, 201 and 202.
     */
    @Test
    public void talkSendsRecordedAudioListenFollowsTheChannelAndAlarmOutputsSwitch() throws Exception {
        AppFlags.notifyOnEvent = true;
        AppFlags.batteryOptimized = true;
        AppFlags.demoMode = true;
        LiveSteps.start("200", "201", "202");
        LiveSteps.openLive();
        DeviceInfo device = AppState.getSelectedDevice();

        // Talk asks for the microphone, then sends 8 kHz PCM blocks to the recorder.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The microphone source paces itself like a real one: at 8 kHz there are 8 samples per
            // millisecond, so a block of 1024 samples sleeps 128 ms.
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    // An interrupted read returns 0 samples.
                    return 0;
                }
                // Fills every sample with the constant 1000.
                Arrays.fill(buffer, offset, offset + size, (short) 1000);
                return size;
            }
        });
        click(R.id.talk_btn);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(LiveSteps.main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Hands Main the permission result as the system dialog would, after the grant is recorded
        // for the application.
        LiveSteps.main.onRequestPermissionsResult(43520, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(view(R.id.talk_btn).isSelected());
        // At least 4096 bytes shows that several blocks reached the recorder.
        assertTrue(AppRunner.idleUntil(() -> Dra2JniLib.option(device.liveHandle, "talkBytes") != null
                && Dra2JniLib.option(device.liveHandle, "talkBytes") >= 4096, 5000));
        click(R.id.talk_btn);
        assertFalse(view(R.id.talk_btn).isSelected());
        // After stopping, the count must stay the same for 400 ms of real time, so no read still
        // sends.
        int sent = Dra2JniLib.option(device.liveHandle, "talkBytes");
        LiveSteps.waitReal(400);
        assertEquals(sent, (int) Dra2JniLib.option(device.liveHandle, "talkBytes"));

        // The speaker plays the active channel's audio, and a second press turns it off.
        click(R.id.speaker_btn);
        // Audio 0 is the active channel, and -1 means that audio is off.
        assertEquals(0, (int) Dra2JniLib.option(device.liveHandle, "audio"));
        assertTrue(view(R.id.speaker_btn).isSelected());
        click(R.id.speaker_btn);
        assertEquals(-1, (int) Dra2JniLib.option(device.liveHandle, "audio"));

        // Output 1 switches at once; output 2 asks first; the recorder's status lights the buttons.
        int[] outputs = new int[2];
        click(R.id.alert_btn);
        assertTrue(AppRunner.idleUntil(() -> view(R.id.alert_btn).isSelected(), 5000));
        click(R.id.alert_2_btn);
        AlertDialog ask = AccountSteps.waitDialog();
        assertEquals(text(R.string.action_warning), AccountSteps.message(ask));
        // While the warning is open, output 2 is still off.
        Dra2JniLib.draLiveGetAlarmStatus(device.liveHandle, outputs);
        assertArrayEquals(new int[] {1, 0}, outputs);
        AccountSteps.answer(ask, DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppRunner.idleUntil(() -> view(R.id.alert_2_btn).isSelected(), 5000));
        Dra2JniLib.draLiveGetAlarmStatus(device.liveHandle, outputs);
        assertArrayEquals(new int[] {1, 1}, outputs);
        // Both outputs switch off again, as the recorder's status and the unlit buttons show.
        click(R.id.alert_btn);
        click(R.id.alert_2_btn);
        assertTrue(AppRunner.idleUntil(() -> !view(R.id.alert_btn).isSelected() && !view(R.id.alert_2_btn).isSelected(), 5000));
        Dra2JniLib.draLiveGetAlarmStatus(device.liveHandle, outputs);
        assertArrayEquals(new int[] {0, 0}, outputs);
    }

    /**
     * Door, dispatch, police, sensor, OSD and reconnect features, all turned on by flags and by
     * the server's flags for the device.
     */
    @Test
    public void doorDispatchPoliceSensorsOsdAndReboot() throws Exception {
        AppFlags.notifyOnEvent = true;
        AppFlags.batteryOptimized = true;
        AppFlags.demoMode = true;
        AppFlags.cloudSync = true;
        AppFlags.useHttps = true;
        AppFlags.wifiOnly = true;
        AppFlags.locationEnabled = true;
        // With the vigilance pages on, the account keeps its vigilance permission (100); live view stays the start page.
        AppFlags.traceLogging = true;
        LiveSteps.start("200", "100");
        // The start menu index is saved before the page opens.
        SettingsPrefs.getPreferences(app).edit().putInt("startMenuIndex", 1).commit();
        // Access control, dispatch and vigilance flags are set on the server for the device before
        // the live page opens.
        LiveSteps.server.setAccessControl(LiveSteps.deviceIx, 1);
        LiveSteps.server.setDispatchFlag(LiveSteps.deviceIx, 2);
        LiveSteps.server.setVigilanceFlag(LiveSteps.deviceIx, 2);
        // The urgent message the account keeps for police SMS.
        ApiEndpoint.baseUrl = LiveSteps.server.baseUrl();
        // Logs in straight through WebApi to store the urgent message that the police SMS reads.
        UserAccount user = new UserAccount("owner", "pw1234");
        user.decryptPassword();
        assertTrue(WebApi.logIn(user, "seed") && WebApi.setUrgentMessage(user, "Burglary at the shop"));
        LiveSteps.openLive();
        DeviceInfo device = AppState.getSelectedDevice();
        // Sensor text for channel index 1, which is shown over pictures[1].
        Dra2JniLib.setSensorText("p2p-shop", 1, "23/45/10/0/1/0/2");

        // Without 202 output 2 is off limits; the door replaces output 1.
        assertTrue(AppRunner.idleUntil(() -> view(R.id.door_btn).getVisibility() == View.VISIBLE, 5000));
        assertFalse(view(R.id.alert_2_btn).isEnabled());
        assertEquals(View.GONE, view(R.id.alert_btn).getVisibility());

        // The door opens only while the site is not armed (2) or at home (3).
        int[] outputs = new int[32];
        click(R.id.door_btn);
        assertTrue(AccountSteps.toastShown(R.string.access_control_deny_lock));
        LiveSteps.server.setVigilanceFlag(LiveSteps.deviceIx, 3);
        click(R.id.door_btn);
        assertTrue(AccountSteps.toastShown(R.string.access_control_deny_athome));
        Dra2JniLib.draLiveGetAlarmStatus(device.liveHandle, outputs);
        // Both refusals leave the door output off.
        assertEquals(0, outputs[31]);
        LiveSteps.server.setVigilanceFlag(LiveSteps.deviceIx, 1);
        click(R.id.door_btn);
        assertTrue(AccountSteps.toastShown(R.string.access_control_opened_msg));
        Dra2JniLib.draLiveGetAlarmStatus(device.liveHandle, outputs);
        assertEquals(1, outputs[31]);

        // Guard dispatch through its popup.
        assertEquals(View.VISIBLE, view(R.id.dispatch_btn).getVisibility());
        click(R.id.dispatch_btn);
        // Main is paused, so the popup activity comes forward; awaitNext returns the next activity
        // started.
        LiveSteps.controller.pause();
        DispatchPopup popup = AppRunner.awaitNext(5000);
        popup.findViewById(R.id.dispatch_btn).performClick();
        assertTrue(AccountSteps.toastShown(R.string.request_dispatch_succeed));
        assertTrue(popup.isFinishing());
        LiveSteps.controller.resume();
        // The server logs a dispatch request as account name and device index.
        assertEquals(Arrays.asList("owner:" + LiveSteps.deviceIx), LiveSteps.server.dispatchRequests());

        // Police: an SMS to 112 with the urgent message and the site's address; a call without SMS.
        click(R.id.police_sms_btn);
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals("112", sms.getStringExtra("address"));
        // The SMS body is the urgent message, a blank line, then the site's address.
        assertEquals("Burglary at the shop\n\n12 Main St", sms.getStringExtra("sms_body"));
        // Pausing and resuming stands for leaving the messaging app and coming back to Main.
        LiveSteps.controller.pause().resume();
        AppFlags.wifiOnly = false;
        click(R.id.police_call_btn);
        assertEquals(Uri.parse("tel:112"), shadowOf(app).getNextStartedActivity().getData());
        LiveSteps.controller.pause().resume();
        // The live page must be streaming again before the overlays are checked.
        assertTrue(AppRunner.idleUntil(LiveSteps::live, 10000));

        // Sensor values over channel 2, warnings marked.
        PictureView[] pictures = field(render(), "pictures");
        // The overlay text is set later, on another pass, so a failed read counts as not ready and
        // the poll goes on.
        assertTrue(AppRunner.idleUntil(() -> {
            try {
                return field(pictures[1], "text") != null;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        assertEquals(text(R.string.temperature) + "23°C\n" + text(R.string.humidity) + "!45%!\n" + text(R.string.smoke) + "10μg/m³\n"
                + text(R.string.dust) + text(R.string.dust_bad), field(pictures[1], "text"));
        assertNull(pictures[0].getBitmap());

        // The OSD toggles.
        click(R.id.osd_toggle_btn);
        // Each press toggles the overlay flag of the render view.
        assertFalse(render().overlayEnabled);
        click(R.id.osd_toggle_btn);
        assertTrue(render().overlayEnabled);

        // Rebooting the recorder drops the connection; the page connects again.
        LiveSteps.main.refreshFragment();
        // Waiting for the drop first keeps the next check from passing on the old connection.
        assertTrue(AppRunner.idleUntil(() -> !device.liveConnected, 5000));
        assertTrue(AppRunner.idleUntil(LiveSteps::live, 10000));
    }
}
