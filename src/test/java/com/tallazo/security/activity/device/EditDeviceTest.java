/*
 * Drives the device editor in legacy mode through the shared DeviceScreens helpers, from a login
 * against a local server that holds one device. Option menu entry 0 opens the editor, and each
 * save attempt is followed by a check of the newest toast or dialog. Every return to the device
 * list goes through returnTo, which waits until the editor finishes and then hands its result
 * back. Each step is checked against both AppState's device list and the device_info JSON the
 * server stores for the account.
 */
package com.tallazo.security.activity.device;

import static com.tallazo.security.activity.device.DeviceScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.TextView;

import com.tallazo.security.AppRunner;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.server.ApiServer;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
public class EditDeviceTest {
    @Before
    public void legacy() {
        // Set before each test, so the flag is in place before the launch and login that
        // openFromSettings performs.
        AppFlags.legacyMode = true;
    }

    private static void save(EditDevice editor) {
        // Clicks save, then lets the app run for 100 ms so a posted toast or dialog exists before
        // the caller asserts on it.
        editor.findViewById(R.id.save_btn).performClick();
        AppRunner.idle(100);
    }

    /**
     * Devices (legacy) -> add by hand: each field check (name; P2P name, or address and port; ID
     * for auto-login), then saved and uploaded; the same DDNS endpoint again warns and saves on
     * OK; a tap on a row opens that device for editing, where a new name meets the name rules.
     */
    @Test
    public void addCheckDuplicateAndEdit() throws Exception {
        ApiServer server = server("402");
        // "Office" occupies index 0 of the device list, so every device added by hand later starts
        // at index 1.
        server.addDevice(USER, "Office", "Seoul", false);
        DeviceManager screen = openFromSettings();

        menu(screen, 0);
        EditDevice editor = AppRunner.awaitNext(5000);
        assertEquals(text(R.string.add_device), ((TextView) editor.findViewById(R.id.title_text)).getText().toString());
        save(editor);
        assertEquals(text(R.string.no_device_name), toast());
        field(editor, R.id.device_name_layer).setText("Home");
        save(editor);
        assertEquals(text(R.string.no_device_address), toast());
        // A P2P device needs its P2P name but no port.
        CheckBox p2p = editor.findViewById(R.id.magic_ip_layer).findViewById(R.id.checkbox);
        // Ticking P2P changes which rule fires: the address is still missing, so the toast stays
        // no_device_address.
        p2p.performClick();
        save(editor);
        assertEquals(text(R.string.no_device_address), toast());
        field(editor, R.id.address_layer).setText("home-p2p");
        // Port and ID are both cleared, so in P2P mode the missing ID is the only error left,
        // because P2P needs no port.
        field(editor, R.id.port_layer).setText("");
        field(editor, R.id.id_layer).setText("");
        save(editor);
        assertEquals(text(R.string.no_device_id), toast());
        // A second click unticks P2P, which brings back the address-plus-port checks.
        p2p.performClick();
        field(editor, R.id.address_layer).setText("home.ddns.test");
        field(editor, R.id.port_layer).setText("");
        save(editor);
        assertEquals(text(R.string.no_device_port), toast());
        field(editor, R.id.port_layer).setText("9000");
        field(editor, R.id.id_layer).setText("");
        save(editor);
        assertEquals(text(R.string.no_device_id), toast());
        field(editor, R.id.id_layer).setText("admin");
        field(editor, R.id.password_layer).setText("secret");
        save(editor);
        returnTo(screen, editor);
        // The upload is asynchronous, so this polls the server's copy of the device list for up to
        // 10 s.
        assertTrue(AppRunner.idleUntil(() -> server.accountInfo(USER).get("device_info").contains("\"name\":\"Home\""), 10000));
        DeviceInfo home = AppState.getDevices().get(1);
        assertEquals("home.ddns.test", home.publicIp);
        assertEquals(9000, home.publicPort);
        assertEquals("admin", home.loginId);

        // The same DDNS address and port again: warning, OK saves it anyway.
        menu(screen, 0);
        editor = AppRunner.awaitNext(5000);
        field(editor, R.id.device_name_layer).setText("Home again");
        field(editor, R.id.address_layer).setText("home.ddns.test");
        field(editor, R.id.port_layer).setText("9000");
        field(editor, R.id.id_layer).setText("admin");
        save(editor);
        // The warning names the existing device, "Home", that already holds home.ddns.test:9000.
        assertEquals(text(R.string.device_already_register, "Home"), dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        returnTo(screen, editor);
        // The list is now Office, Home and "Home again", so the duplicate was saved anyway.
        assertEquals(3, AppState.getDevices().size());

        // A tap on "Home" opens it with its values; a new name is saved and uploaded.
        androidx.recyclerview.widget.RecyclerView list = screen.findViewById(R.id.listview);
        // Without this measure and layout pass the RecyclerView would have no child views to tap.
        layout(list);
        // Row 1 is "Home". A hold of 0 ms turns the press into a tap, and press then waits out the
        // double-tap timeout.
        press(list.getChildAt(1).findViewById(R.id.slide_cover_layer), 0);
        editor = AppRunner.awaitNext(5000);
        assertEquals(text(R.string.edit_device), ((TextView) editor.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Home", field(editor, R.id.device_name_layer).getText().toString());
        assertEquals("home.ddns.test", field(editor, R.id.address_layer).getText().toString());
        assertEquals("9000", field(editor, R.id.port_layer).getText().toString());
        assertEquals("admin", field(editor, R.id.id_layer).getText().toString());
        field(editor, R.id.device_name_layer).setText("H");
        save(editor);
        // A one-letter name fails the rename length rule, and the editor stays open.
        assertEquals(text(R.string.rename_device_short), toast());
        field(editor, R.id.device_name_layer).setText("Home office");
        save(editor);
        returnTo(screen, editor);
        assertEquals("Home office", AppState.getDevices().get(1).deviceName);
        assertTrue(AppRunner.idleUntil(() -> server.accountInfo(USER).get("device_info").contains("\"name\":\"Home office\""), 10000));
    }
}
