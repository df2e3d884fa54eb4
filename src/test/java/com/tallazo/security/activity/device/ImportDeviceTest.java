/*
 * Builds a fake storage tree with StorageHost.install, writes import files into its Surveillance
 * working folder and its Download folder, then walks the import screen through them. The first
 * openImport grants the capture folder through the picker. The test checks which files are listed
 * and how rejected formats are reported. It then imports JSON v2, JSON v1 and INI files, skipping
 * duplicates, and finally checks the order, fields and upload of the resulting device list.
 */
package com.tallazo.security.activity.device;

import static com.tallazo.security.activity.device.DeviceScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.tallazo.security.AppRunner;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.server.ApiServer;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.utils.CryptoUtil;
import com.tallazo.security.utils.DeviceShareUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
public class ImportDeviceTest {
    /**
     * Storage root from StorageHost.install; paths given to write are relative to it.
     */
    private File root;

    @Before
    public void legacy() throws Exception {
        AppFlags.legacyMode = true;
        root = StorageHost.install();
    }

    private void write(String path, String text) throws Exception {
        File file = new File(root, path);
        // Creates the Surveillance or Download folder on demand, so any nested path can be
        // written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds a local, non-cloud device. The address goes to magicIp when p2p is set and to
     * publicIp otherwise. Every device gets the login admin/1111.
     */
    private static DeviceInfo device(String name, String address, int port, boolean p2p) {
        DeviceInfo d = new DeviceInfo();
        d.cloudRegistered = false;
        d.deviceName = name;
        d.p2pEnabled = p2p;
        if (p2p) d.magicIp = address;
        else d.publicIp = address;
        d.publicPort = port;
        d.loginId = "admin";
        d.password = "1111";
        return d;
    }

    /**
     * Devices (legacy) -> import: the working folder and Downloads list their .pion/.db3/.exp
     * files; an unsupported and an empty file say so; a JSON v2 file, a JSON v1 file and an INI
     * export add their devices (duplicates skipped), an all-duplicate file says so; the list is
     * uploaded.
     */
    @Test
    public void importFromWorkingFolderAndDownloads() throws Exception {
        // The same two-device JSON is written three times. notes.txt never appears in the rows,
        // because only .pion, .db3 and .exp files are listed.
        String shared = DeviceShareUtils.buildDeviceJson(Arrays.asList(device("Shop", "shop.ddns.test", 8100, false),
                device("Barn", "barn-p2p", 0, true)));
        write("Surveillance/share.pion", shared);
        write("Surveillance/notes.txt", shared);
        write("Download/again.pion", shared);
        // A version 110 file with an encrypted password. After import, Dock holds "3333" in plain
        // text, and its address and port land in localIp and localPort.
        write("Download/old.db3", "{\"version\":110,\"device_list\":[{\"name\":\"Dock\",\"useMagicIp\":false,\"id\":\"admin\","
                + "\"password\":\"" + CryptoUtil.encrypt("3333") + "\",\"onlyEventRecords\":true,\"useEnhancedSearch\":true,"
                + "\"useHighres1Div\":false,\"useAutoLogin\":true,\"address\":\"10.0.0.7\",\"port\":7000}]}");
        // An INI export with two sections. Device2 repeats Shop's address and port, so only Gate
        // is new.
        write("Download/legacy.exp", "[export]\nfile%20version=0\n[Device%20Information]\ncount=2\n"
                + "[Device1]\nname=Gate\nip=192.168.0.20\nport=9100\nid=admin\npassword=2222\n"
                + "[Device2]\nname=Shop\nip=shop.ddns.test\nport=8100\nid=admin\npassword=1111\n");
        // Version 200 is accepted but lists no devices, which gives empty_import. Version 300
        // gives unsupport_import.
        write("Download/empty.db3", "{\"version\":200,\"device_list\":[]}");
        write("Download/future.pion", "{\"version\":300,\"device_list\":[]}");
        ApiServer server = server("402");
        server.addDevice(USER, "Office", "Seoul", false);
        DeviceManager screen = openFromSettings();

        ImportDevice importer = openImport(screen);
        // The working-folder header comes first, then its file, then the Downloads entry, then the
        // Download files in alphabetical order.
        assertEquals(Arrays.asList("Surveillance", "share.pion", text(R.string.import_from_downloads),
                "again.pion", "empty.db3", "future.pion", "legacy.exp", "old.db3"), rows(importer));
        pick(importer, "future.pion");
        assertEquals(text(R.string.unsupport_import), toast());
        pick(importer, "empty.db3");
        assertEquals(text(R.string.empty_import), toast());
        pick(importer, text(R.string.import_from_downloads));
        // Tapping the Downloads entry does not close the import screen.
        assertFalse(importer.isFinishing());

        pick(importer, "share.pion");
        assertEquals(text(R.string.possible_import, 2), dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(R.string.succeed_import, 2), toast());
        returnTo(screen, importer);

        // openImport answers the permission dialog only when it appears, so reopening works once
        // the folder is granted.
        importer = openImport(screen);
        pick(importer, "old.db3");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(R.string.succeed_import, 1), toast());
        returnTo(screen, importer);

        importer = openImport(screen);
        pick(importer, "legacy.exp");
        assertEquals(text(R.string.possible_import, 2), dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        // Two devices are found but one is added, because Shop already exists.
        assertEquals(text(R.string.succeed_import, 1), toast());
        returnTo(screen, importer);

        importer = openImport(screen);
        pick(importer, "again.pion");
        press(AlertDialog.BUTTON_POSITIVE);
        // Every device in again.pion is already present, so nothing is added and duplicate_import
        // is shown.
        assertEquals(text(R.string.duplicate_import), toast());
        returnTo(screen, importer);

        List<String> names = new ArrayList<>();
        for (DeviceInfo d : AppState.getDevices()) names.add(d.deviceName);
        // The server's Office stays first, and imported devices follow in import order, so Dock is
        // at index 3 and Gate at index 4.
        assertEquals(Arrays.asList("Office", "Shop", "Barn", "Dock", "Gate"), names);
        DeviceInfo dock = AppState.getDevices().get(3), gate = AppState.getDevices().get(4);
        assertEquals("10.0.0.7", dock.localIp);
        assertEquals(7000, dock.localPort);
        assertEquals("3333", dock.password);
        assertTrue(dock.eventRecordOnly);
        assertEquals("192.168.0.20", gate.localIp);
        assertEquals(9100, gate.localPort);
        // Gate was imported last, so seeing it on the server shows that the whole list was
        // uploaded.
        assertTrue(AppRunner.idleUntil(() -> server.accountInfo(USER).get("device_info").contains("\"name\":\"Gate\""), 10000));
    }
}
