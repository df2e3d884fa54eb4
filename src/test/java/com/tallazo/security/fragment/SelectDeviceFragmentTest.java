/*
 * Checks the device picker page on a 411x891 dp screen, after MainTest.login and with the
 * account's two devices read from AppState. With the device list emptied, the live page hands over
 * to the picker, which carries the live menu id and lists no rows. With the list restored, tapping
 * a row stores that device's server index as lastDevice and selects it. The tap then opens the
 * page named by fragmentMenuId, or the page set by startMenuIndex when no id was given.
 */
package com.tallazo.security.fragment;

import static com.tallazo.security.activity.MainTest.content;
import static com.tallazo.security.activity.MainTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.ListView;

import com.tallazo.security.AppRunner;
import com.tallazo.security.activity.Main;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.server.ApiServer;
import com.tallazo.security.storage.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SelectDeviceFragmentTest {
    /**
     * The list of whatever page Main currently shows.
     */
    private static ListView rows(Main main) {
        return content(main).getView().findViewById(R.id.listview);
    }

    private static void tap(ListView list, int position) {
        // Passes the row view, its position and the position as the item id. The 500 ms idle lets
        // the page switch complete.
        list.performItemClick(list.getChildAt(position), position, position);
        AppRunner.idle(500);
    }

    @Test
    public void pickStoresDeviceAndOpensAskedPage() throws Exception {
        ApiServer server = AppRunner.start();
        server.addAccount("owner1", "pass1234!", "Owner", "200", "401", "402");
        server.addDevice("owner1", "Shop", "Seoul", false);
        String home = server.addDevice("owner1", "Home", "Busan", false);
        Main main = login(server, "owner1", "pass1234!");
        AppRunner.idle(300);
        List<DeviceInfo> devices = AppState.getDevices();
        assertEquals(2, devices.size());

        // Live view opened while the account holds no device shows the picker, asked to come back to live view.
        AppState.setDevices(new ArrayList<>());
        main.replaceFragment(new GalleryFragment());
        main.replaceFragment(new LiveViewFragment());
        AppRunner.idle(500);
        assertTrue(content(main) instanceof SelectDeviceFragment);
        // The live menu id is passed as fragmentMenuId so that a pick returns to live view.
        assertEquals(R.id.live_stream_menu, content(main).getArguments().getInt("fragmentMenuId"));
        assertEquals(0, rows(main).getAdapter().getCount());

        // The picker as a page opens it, with the devices listed: a tap stores the device and opens the page asked for.
        AppState.setDevices(devices);
        main.replaceFragment(new GalleryFragment());
        Bundle args = new Bundle();
        args.putInt("fragmentMenuId", R.id.live_stream_menu);
        SelectDeviceFragment picker = new SelectDeviceFragment();
        picker.setArguments(args);
        main.replaceFragment(picker);
        AppRunner.idle(500);
        ListView list = rows(main);
        assertEquals(2, list.getAdapter().getCount());
        tap(list, 1);
        // Row 1 is Home, the second device added, so its server index is stored.
        assertEquals(home, SettingsPrefs.getPreferences(main).getString("lastDevice", null));
        assertTrue(content(main) instanceof LiveViewFragment);
        assertSame(devices.get(1), AppState.getSelectedDevice());

        // Without a page asked for, the saved start page opens.
        SettingsPrefs.getPreferences(main).edit().putInt("startMenuIndex", 4).commit();
        main.replaceFragment(new SelectDeviceFragment());
        AppRunner.idle(500);
        tap(rows(main), 0);
        // Row 0 is the first device, Shop.
        assertEquals(devices.get(0).serverIndex, SettingsPrefs.getPreferences(main).getString("lastDevice", null));
        assertTrue(content(main) instanceof GalleryFragment);
    }
}
