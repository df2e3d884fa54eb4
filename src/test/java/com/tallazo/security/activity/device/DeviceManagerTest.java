/*
 * Tests the device list screen with AppFlags.legacyMode set before each test, using the shared
 * helpers from DeviceScreens to build the server, open the screen from settings and send touches,
 * menus and dialog answers. Each test adds devices for USER, opens the list, and checks two
 * things: the names the RecyclerView shows, read through shown, and what the server stored in the
 * account's device_info and mobile_tree_info. The tests cover searching, drag reordering, sorting
 * by name and by type, refreshing to an order another phone stored, sharing selected local devices
 * as a .pion file, and deleting by swipe and in bulk.
 */
package com.tallazo.security.activity.device;

import static com.tallazo.security.activity.device.DeviceScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.tallazo.security.AppRunner;
import com.tallazo.security.activity.AccountSteps;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.server.ApiServer;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.utils.DeviceShareUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    @Before
    public void legacy() {
        // A static flag, set before every test so each screen opens in legacy mode.
        AppFlags.legacyMode = true;
    }

    private static List<String> shown(RecyclerView list) {
        // Lays the list out first so its children reflect the latest adapter data. Only rows
        // currently attached as children are read, which is why the 20-item test compares a
        // sublist and checks getItemCount separately.
        layout(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.name_text)).getText().toString());
        return names;
    }

    /**
     * Settings -> devices (legacy): the list loads from the user data, the search box filters by
     * initial consonants, a drag, a sort by name and a refresh each show and keep the new order;
     * every change is uploaded.
     */
    @Test
    public void loadSearchSortRefresh() throws Exception {
        ApiServer server = server("402");
        String[] names = {"Zulu", "강남 매장", "Alpha", "강릉 창고", "나주 공장"};
        List<String> ix = new ArrayList<>();
        // The first five devices take the given names and the rest are named "Site " plus a
        // letter, so i = 5 gives "Site F" and i = 19 gives "Site T". ix keeps the returned device
        // indexes in the order they were added.
        for (int i = 0; i < 20; i++)
            ix.add(server.addDevice(USER, i < names.length ? names[i] : "Site " + (char) ('A' + i), "Seoul", false));
        DeviceManager screen = openFromSettings();
        RecyclerView list = screen.findViewById(R.id.listview);
        assertTrue(server.calls().contains("GetUserdataForMobile"));
        // Before any change, the list follows the order in which the devices were added.
        assertEquals(Arrays.asList(names), shown(list).subList(0, 5));
        assertEquals(20, list.getAdapter().getItemCount());

        // 20 devices: the search box is shown and filters by initial consonants.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.search_layer).getVisibility());
        EditText search = screen.findViewById(R.id.search_input);
        // The filter matches the initial consonants of each syllable. "ㄱㄴ" matches only "강남 매장"
        // (ㄱㄴ ㅁㅈ). "ㄱ" also matches "강릉 창고" and "나주 공장", where ㄱ starts a later word.
        search.setText("ㄱㄴ");
        assertEquals(Arrays.asList("강남 매장"), shown(list));
        search.setText("ㄱ");
        assertEquals(Arrays.asList("강남 매장", "강릉 창고", "나주 공장"), shown(list));
        search.setText("");

        // A long press starts drag mode; the first row is dragged below the second.
        press(list.getChildAt(0).findViewById(R.id.slide_cover_layer), 1000);
        layout(list);
        View row = list.getChildAt(0);
        // The handle's centre in list coordinates, used as the start of the drag.
        float[] at = centre(row.findViewById(R.id.drag_handle), list);
        touch(list, MotionEvent.ACTION_DOWN, at[0], at[1]);
        // Ten moves of 0.15 row height each, 1.5 rows in all, with a 50 ms idle after each so the
        // list can swap rows step by step. The release point is 1.5 rows down as well.
        for (int step = 1; step <= 10; step++) {
            touch(list, MotionEvent.ACTION_MOVE, at[0], at[1] + step * row.getHeight() * 0.15f);
            AppRunner.idle(50);
        }
        touch(list, MotionEvent.ACTION_UP, at[0], at[1] + row.getHeight() * 1.5f);
        AppRunner.idle(1000);
        assertEquals(Arrays.asList("강남 매장", "Zulu"), shown(list).subList(0, 2));
        // Leaving drag mode uploads the new order, which now begins with ix[1] and then ix[0].
        screen.findViewById(R.id.cancel_btn).performClick();
        assertTrue(AppRunner.idleUntil(() -> uploadedOrder(server).startsWith(ix.get(1) + "," + ix.get(0) + ","), 10000));

        // Sort by name, after the warning.
        menu(screen, 5);
        assertEquals(text(R.string.sort_by_name_warning), dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        // Latin names come first: "Alpha" (ix[2]), then "Site F" (ix[5]), and the uploaded order
        // starts with those two indexes.
        assertEquals(Arrays.asList("Alpha", "Site F"), shown(list).subList(0, 2));
        assertTrue(AppRunner.idleUntil(() -> uploadedOrder(server).startsWith(ix.get(2) + "," + ix.get(5) + ","), 10000));

        // Another phone of the account stores another order; refresh shows it.
        String stored = server.accountInfo(USER).get("device_info");
        String order = "{\"version\":\"110\",\n\"list\":[\n\"" + ix.get(4) + "\",\"" + ix.get(3) + "\"]}";
        post(server, "SetUserdataForMobile", new JSONObject().put("connect_token", AppState.getDeviceStore().connectToken)
                .put("device_info", stored).put("mobile_tree_info", order));
        // Menu item 7 refreshes. The two listed devices lead, and the rest follow in their earlier
        // name order, starting with "Alpha".
        menu(screen, 7);
        assertTrue(AppRunner.idleUntil(() -> "나주 공장".equals(AppState.getDevices().get(0).deviceName), 10000));
        assertEquals(Arrays.asList("나주 공장", "강릉 창고", "Alpha"), shown(list).subList(0, 3));
    }

    /**
     * Builds a local, non-cloud device. A P2P device keeps its address in magicIp and gets no
     * port; any other device uses publicIp and the given port. The password is derived from the
     * name, so each device's credentials differ.
     */
    private static DeviceInfo local(String name, String address, int port, boolean p2p) {
        DeviceInfo d = new DeviceInfo();
        d.cloudRegistered = false;
        d.deviceName = name;
        d.p2pEnabled = p2p;
        if (p2p) d.magicIp = address;
        else d.publicIp = address;
        if (!p2p) d.publicPort = port;
        d.loginId = "admin";
        d.password = "pw-" + name;
        d.highResolution = false;
        return d;
    }

    /**
     * Devices (legacy) -> share, with the folder picked in Import from the same screen: nothing
     * selected says so; the selected local devices are written as a .pion file in the capture
     * folder and handed to an ACTION_SEND chooser; what the receiver reads imports back to the
     * same devices. With the folder gone, sharing asks for one: a cancelled picker shares nothing,
     * a picked one gets the file.
     */
    @Test
    public void exportSelectedDevices() throws Exception {
        // The file to import sits in the capture folder, and importing it there makes that folder
        // the one sharing writes to.
        File root = StorageHost.install();
        new File(root, "Surveillance").mkdir();
        List<DeviceInfo> devices = Arrays.asList(local("Shop", "shop.ddns.test", 8100, false), local("Barn", "barn-p2p", 0, true));
        Files.write(new File(root, "Surveillance/mine.pion").toPath(), DeviceShareUtils.buildDeviceJson(devices).getBytes(StandardCharsets.UTF_8));
        ApiServer server = server("402");
        server.addDevice(USER, "Office", "Seoul", false);
        DeviceManager screen = openFromSettings();
        // After the import the screen holds one cloud device, "Office", and the two local ones.
        importFile(screen, "mine.pion");

        // Menu item 2 enters share mode, which shows the file name field.
        menu(screen, 2);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.filename_input).getVisibility());
        screen.findViewById(R.id.export_btn).performClick();
        assertEquals(text(R.string.no_selected_device), toast());
        ((CheckBox) screen.findViewById(R.id.select_all_checkbox)).performClick();
        ((EditText) screen.findViewById(R.id.filename_input)).setText("site/list");
        screen.findViewById(R.id.export_btn).performClick();

        File file = new File(root, "Surveillance/sitelist.pion");
        assertTrue(file.exists());
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", stream.getScheme());
        String received;
        try (InputStream in = screen.getContentResolver().openInputStream(stream)) {
            received = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Reads the file back as a receiver would. It holds exactly two devices, equal field by
        // field and in order to the two local ones.
        List<DeviceInfo> back = DeviceShareUtils.parseJsonDevices(received);
        assertEquals(2, back.size());
        for (int i = 0; i < 2; i++) {
            DeviceInfo a = devices.get(i), b = back.get(i);
            assertEquals(Arrays.asList(a.deviceName, a.publicIp, a.publicPort, a.magicIp, a.p2pEnabled, a.loginId, a.password, a.highResolution),
                    Arrays.asList(b.deviceName, b.publicIp, b.publicPort, b.magicIp, b.p2pEnabled, b.loginId, b.password, b.highResolution));
        }

        // Back from the chooser; then the folder is removed, and sharing asks for one again.
        AccountSteps.resume(screen);
        // The files are deleted first because File.delete does not remove a folder that still has
        // entries.
        for (File f : new File(root, "Surveillance").listFiles()) f.delete();
        new File(root, "Surveillance").delete();
        screen.findViewById(R.id.export_btn).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // A cancelled folder picker starts nothing further.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        screen.findViewById(R.id.export_btn).performClick();
        // Picking the tree root writes the file at the same path again and opens the chooser once
        // more.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(StorageHost.treeUri("")));
        assertTrue(file.exists());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).getNextStartedActivity().getAction());
        // Cancel leaves share mode.
        screen.findViewById(R.id.cancel_btn).performClick();
    }

    /**
     * Devices (legacy) with cloud and imported local devices: sort by type puts the cloud devices
     * first; a swiped local device is deleted locally; in delete mode, with all selected, the cloud
     * devices go through DeleteDeviceInfo (one the server no longer knows answers 1201 and counts
     * as deleted) and the local one is removed; each change is uploaded.
     */
    @Test
    public void sortByTypeThenDelete() throws Exception {
        // The file is imported from Download, while Surveillance exists as the capture folder.
        File root = StorageHost.install();
        new File(root, "Surveillance").mkdir();
        new File(root, "Download").mkdir();
        Files.write(new File(root, "Download/mine.pion").toPath(), DeviceShareUtils.buildDeviceJson(Arrays.asList(
                local("Shop", "shop.ddns.test", 8100, false), local("Barn", "barn-p2p", 0, true))).getBytes(StandardCharsets.UTF_8));
        ApiServer server = server("402");
        server.addDevice(USER, "Office", "Seoul", false);
        String annex = server.addDevice(USER, "Annex", "Seoul", false);
        String kept = server.addDevice(USER, "Kept", "Seoul", false);
        DeviceManager screen = openFromSettings();
        importFile(screen, "mine.pion");
        RecyclerView list = screen.findViewById(R.id.listview);
        // Cloud devices come first in the order they were added, followed by the imported ones.
        assertEquals(Arrays.asList("Office", "Annex", "Kept", "Shop", "Barn"), shown(list));
        menu(screen, 5);
        press(AlertDialog.BUTTON_POSITIVE);
        // Sorting by name mixes both kinds alphabetically.
        assertEquals(Arrays.asList("Annex", "Barn", "Kept", "Office", "Shop"), shown(list));
        menu(screen, 6);
        assertEquals(text(R.string.sort_by_type_warning), dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        // Sorting by type puts the cloud devices first, and each group keeps its name order; the
        // upload then starts with annex, then kept.
        assertEquals(Arrays.asList("Annex", "Kept", "Office", "Barn", "Shop"), shown(list));
        assertTrue(AppRunner.idleUntil(() -> uploadedOrder(server).startsWith(annex + "," + kept + ","), 10000));

        // Swipe "Shop" open and delete it.
        View cover = list.getChildAt(4).findViewById(R.id.slide_cover_layer);
        touch(cover, MotionEvent.ACTION_DOWN, 300, 20);
        touch(cover, MotionEvent.ACTION_MOVE, 150, 20);
        touch(cover, MotionEvent.ACTION_MOVE, 60, 20);
        touch(cover, MotionEvent.ACTION_UP, 60, 20);
        AppRunner.idle(500);
        assertTrue(cover.getTranslationX() < 0);
        list.getChildAt(4).findViewById(R.id.delete_btn).performClick();
        assertEquals(text(R.string.remove_device, "Shop"), dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Annex", "Kept", "Office", "Barn"), shown(list));
        // Removing a local device changes only device_info, and that change is uploaded.
        assertTrue(AppRunner.idleUntil(() -> !server.accountInfo(USER).get("device_info").contains("Shop"), 10000));

        // Another phone of the account deletes "Annex" meanwhile.
        post(server, "DeleteDeviceInfo", new JSONObject().put("connect_token", AppState.getDeviceStore().connectToken).put("device_ix", annex));

        // Menu item 4 enters delete mode. Select-all covers the four remaining devices, and the
        // dialog names that count.
        menu(screen, 4);
        ((CheckBox) screen.findViewById(R.id.select_all_checkbox)).performClick();
        screen.findViewById(R.id.title_bar).findViewById(R.id.delete_btn).performClick();
        assertEquals(text(R.string.remove_device_list, 4), dialogText());
        // The server answers once the tap has been handled, as over a network (not within the
        // moment the tap takes here).
        CountDownLatch tapped = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                tapped.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tapped.countDown();
        // Four DeleteDeviceInfo calls are expected: the one posted above for Annex, and one from
        // the app for each of the three cloud devices, where the Annex call is answered with 1201
        // and still counts as deleted.
        assertTrue(AppRunner.idleUntil(() -> count(server.calls(), "DeleteDeviceInfo") == 4 && AppState.getDevices().isEmpty(), 15000));
        // With every device gone, the uploaded order list is empty.
        assertTrue(AppRunner.idleUntil(() -> uploadedOrder(server).isEmpty(), 10000));
        assertEquals(Arrays.asList(), shown(list));
        // The server keeps no device access for USER, and the local "Barn" is gone from
        // device_info.
        assertTrue(server.deviceAccess(USER).isEmpty());
        assertFalse(server.accountInfo(USER).get("device_info").contains("Barn"));
    }

    /** The device indexes of the order last uploaded, comma-separated. */
    private static String uploadedOrder(ApiServer server) {
        String tree = server.accountInfo(USER).get("mobile_tree_info");
        // For example, a tree of {"version":"110","list":["5","3"]} becomes "\"5\",\"3\"]}" after
        // the '[', and dropping whitespace, quotes, ']' and '}' leaves "5,3".
        return tree.substring(tree.indexOf('[') + 1).replaceAll("[\\s\"\\]}]", "");
    }

    private static void post(ApiServer server, String name, JSONObject body) throws Exception {
        // Posts a JSON body straight to the named endpoint, as another phone would. setDoOutput
        // turns the request into a POST. Closing the input stream completes the exchange.
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + name).openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        assertEquals(200, http.getResponseCode());
        http.getInputStream().close();
    }

    /**
     * Counts how many times a call name occurs, including repeats.
     */
    static int count(List<String> calls, String name) {
        int n = 0;
        for (String c : calls) if (c.equals(name)) n++;
        return n;
    }
}
