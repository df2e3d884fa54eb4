/*
 * Drives CalendarDialog against a simulated recorder. Dra2JniLib learns of one recorder with one
 * recording, a device pointing at it becomes the selected one, and DraManager connects to it
 * before the dialog opens. The dialog is then worked only through its views, found by their text.
 * Each listener call is logged to answers, so the final comparison checks both what was reported
 * and in what order.
 */
package com.tallazo.security.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallazo.security.AppRunner;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.device.UserAccount;
import com.tallazo.security.download.DraManager;
import com.tallazo.security.download.Dra2JniLib;
import com.tallazo.security.storage.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
public class CalendarDialogTest {
    /**
     * One entry per listener call, in arrival order.
     */
    private final List<String> answers = new ArrayList<>();

    /**
     * Depth-first search for a TextView whose text equals text, children in layout order; the
     * first match wins, and null means none.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void marksRecordedDaysConfirmsADateWithItsCountAndCancels() throws Exception {
        // The selected device's recorder holds recordings on 2024-02-10, on channel 1.
        AppRunner.start();
        Dra2JniLib.registerRecorder("rec.example", 9000, "admin", "1234", "NVR", new String[] {"A", "B"}, 0);
        Dra2JniLib.addRecording("rec.example", 2024, 2, 10, 1, 0, 600, false);
        DeviceInfo device = new DeviceInfo();
        // Address, port and password match the recorder registered above.
        device.serverIndex = "ld1";
        device.cloudRegistered = false;
        device.publicIp = "rec.example";
        device.publicPort = 9000;
        device.password = "1234";
        AppState.setDevices(new ArrayList<>(Collections.singletonList(device)));
        AppState.setSelectedDevice(device);
        DraManager.getInstance().connectDevice(device, new UserAccount("owner", "pw"), true, true);
        // The connection is set up asynchronously; this idles for up to 10000 ms until
        // searchConnected, so the dialog opens on a connected device.
        assertTrue(AppRunner.idleUntil(() -> device.searchConnected, 10000));

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The initial value is year, month, day, hour, minute, second (2024-02-20 10:20:30). The
        // time part carries into every confirmed date.
        CalendarDialog picker = new CalendarDialog(host, new int[] {2024, 2, 20, 10, 20, 30}, new CalendarDialog.PickerListener() {
            @Override
            public void onCancel() {
                answers.add("cancel");
            }

            @Override
            public void onConfirm(int[] dates, int count) {
                answers.add(dates[0] + "-" + dates[1] + "-" + dates[2] + " " + dates[3] + ":" + dates[4] + ":" + dates[5] + " x" + count);
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        assertEquals("2024-02", find(root, "2024-02").getText().toString());
        TextView recorded = find(root, "10");
        // Day 10, which has a recording, is bold and drawn in a different colour from day 11,
        // which has none.
        assertEquals(Typeface.BOLD, recorded.getTypeface().getStyle());
        assertEquals(0xff3c9be6, recorded.getCurrentTextColor());
        assertEquals(0xffaaaaaa, find(root, "11").getCurrentTextColor());

        // OK straight away confirms the initial day with count 0, as 20 February has no recording.
        find(root, host.getString(R.string.ok)).performClick();
        // Picking day 10 and confirming reports x1, its one recording.
        recorded.performClick();
        find(root, host.getString(R.string.ok)).performClick();
        // A day of the next month: nothing recorded there.
        find(root, ">").performClick();
        assertEquals("2024-03", find(root, "2024-03").getText().toString());
        find(root, "5").performClick();
        find(root, host.getString(R.string.ok)).performClick();
        // Cancel and the back key each report one cancel, yet the dialog stays open until close is
        // called.
        find(root, host.getString(R.string.cancel)).performClick();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertArrayEquals(new String[] {"2024-2-20 10:20:30 x0", "2024-2-10 10:20:30 x1", "2024-3-5 10:20:30 x0", "cancel", "cancel"},
                answers.toArray());
        assertTrue(dialog.isShowing());
        picker.close(host);
        assertFalse(dialog.isShowing());
    }
}
