package com.tallazo.security.activity.setting;

import static com.tallazo.security.activity.device.DeviceScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;

import com.tallazo.security.AppRunner;
import com.tallazo.security.download.Dra2JniLib;
import com.tallazo.security.server.ApiServer;
import com.tallazo.security.storage.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
public class ManageDeviceTest {
    /** Settings -> devices: rename a cloud device through its recorder, delete one, keep the last. */
    @Test
    public void renameAndDeleteCloudDevices() throws Exception {
        ApiServer server = server("402");
        String front = server.addDevice(USER, "Front door", "Seoul", false);
        String back = server.addDevice(USER, "Warehouse", "Busan", false);
        server.setDeviceAddress(front, "", 0, "front.recorder.test", 9000, "");

        ManageDevice screen = openFromSettings();
        ListView list = screen.findViewById(R.id.listview);
        layout(list);
        assertEquals(2, list.getAdapter().getCount());
        // The recorder checks the cloud login (account key and token) as the cloud would.
        Dra2JniLib.registerRecorder("front.recorder.test", 9000, "cloud_connect:" + USER,
                AppState.getDeviceStore().connectToken, "Front door", new String[] {"Cam 1"}, 0);

        list.getChildAt(0).findViewById(R.id.slider_layer).performClick();
        AlertDialog rename = dialog();
        edit(rename).setText("Front gate");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppRunner.idleUntil(() -> text(R.string.rename_device_succeed).equals(dialogText()), 15000));
        press(AlertDialog.BUTTON_POSITIVE);
        layout(list);
        assertEquals("Front gate", texts(list.getChildAt(0)).get(0));
        assertTrue(server.calls().contains("GetDeviceConnectInfo"));

        // Swipe the second row open, delete it and confirm.
        list.getChildAt(1).findViewById(R.id.open_btn).performClick();
        list.getChildAt(1).findViewById(R.id.delete_btn).performClick();
        assertEquals(text(R.string.remove_device_warn, "Warehouse", text(R.string.sc_non)), dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppRunner.idleUntil(() -> list.getAdapter().getCount() == 1, 10000));
        assertFalse(server.deviceAccess(USER).containsKey(back));

        // The last device is not deleted.
        layout(list);
        list.getChildAt(0).findViewById(R.id.open_btn).performClick();
        list.getChildAt(0).findViewById(R.id.delete_btn).performClick();
        assertEquals(text(R.string.remove_device_last), dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, server.deviceAccess(USER).size());
    }

    /**
     * The rename dialog's name rules: blank, one character, more than 30 bytes (31 letters, or 11
     * Hangul syllables of 3 bytes each) are refused with their messages and the dialog stays; 10
     * Hangul syllables (30 bytes) are taken.
     */
    @Test
    public void renameNameRules() throws Exception {
        ApiServer server = server("402");
        server.addDevice(USER, "Front door", "Seoul", false);
        server.addDevice(USER, "Warehouse", "Busan", false);
        ManageDevice screen = openFromSettings();
        ListView list = screen.findViewById(R.id.listview);
        layout(list);
        list.getChildAt(0).findViewById(R.id.slider_layer).performClick();
        AlertDialog rename = dialog();
        String[][] refused = {{"   ", text(R.string.rename_device_hint)}, {"A", text(R.string.rename_device_short)},
                {"abcdefghijklmnopqrstuvwxyz01234", text(R.string.rename_device_long)},
                {"가나다라마바사아자차카", text(R.string.rename_device_long)}};
        for (String[] name : refused) {
            edit(rename).setText(name[0]);
            rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(name[0], name[1], toast());
            assertTrue(rename.isShowing());
        }
        edit(rename).setText("가나다라마바사아자차");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(rename.isShowing());
        // The device has no address on the server, so no connection is tried.
        assertTrue(AppRunner.idleUntil(() -> text(R.string.dvr_no_ip).equals(dialogText()), 10000));
    }
}
