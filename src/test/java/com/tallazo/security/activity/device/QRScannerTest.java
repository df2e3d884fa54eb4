/*
 * Drives the add-by-QR flow of the device list in a Robolectric run of the app. The test opens the
 * device screen, grants the camera permission, feeds two decoded codes to the scanner, and checks
 * the editor and the stored device that follow. The BarcodeDetector shadow lets the scanner build
 * a working detector. detect reaches into that detector by reflection and hands its processor a
 * Detections result, as the library would. Navigation goes through statically imported screen
 * helpers, and legacy mode is switched on before each test.
 */
package com.tallazo.security.activity.device;

import static com.tallazo.security.activity.device.DeviceScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.SparseArray;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.tallazo.security.AppRunner;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.download.Dra2JniLib;
import com.tallazo.security.server.ApiServer;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.utils.DeviceShareUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;

import kr.co.hcncctv.surveillance.R;

/**
 * Listing the vision package as instrumented is what lets Robolectric apply the shadow to
 * BarcodeDetector, a class outside the Android framework.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QRScannerTest.InstalledBarcodeDetector.class, instrumentedPackages = "com.google.android.gms.vision")
public class QRScannerTest {
    /** The host's part: Mobile Vision is installed on this phone, so its detector is operational. */
    @Implements(BarcodeDetector.class)
    public static class InstalledBarcodeDetector {
        @Implementation
        protected boolean isOperational() {
            // Reporting the detector as operational lets the scanner go on and use it instead of
            // treating detection as unavailable.
            return true;
        }
    }

    @Before
    public void legacy() {
        // The flag is static and is set before each test, so the screens opened below take their
        // legacy paths.
        AppFlags.legacyMode = true;
    }

    /** What the detector hands the app's processor after reading one QR code. */
    @SuppressWarnings("unchecked")
    private static void detect(QRScanner scanner, String rawValue) throws Exception {
        // The scanner's detector sits in a field named scanner and is read by reflection, with
        // access forced.
        Field field = QRScanner.class.getDeclaredField("scanner");
        field.setAccessible(true);
        Object detector = field.get(scanner);
        Detector.Processor<Barcode> processor = null;
        // The processor is found by its declared type among Detector's fields rather than by name.
        // If several fields matched, the last would win. If none matched, processor would stay
        // null.
        for (Field f : Detector.class.getDeclaredFields())
            if (f.getType() == Detector.Processor.class) {
                f.setAccessible(true);
                processor = (Detector.Processor<Barcode>) f.get(detector);
            }
        // A single QR barcode at key 0 that carries the raw text, the shape of a one-code read.
        Barcode barcode = new Barcode();
        barcode.format = Barcode.QR_CODE;
        barcode.rawValue = rawValue;
        SparseArray<Barcode> items = new SparseArray<>();
        items.put(0, barcode);
        // The final true is the detector-is-operational flag of Detections.
        Detector.Detections<Barcode> detections = new Detector.Detections<>(items, new Frame.Metadata(), true);
        // The detector calls its processor on its own thread.
        Detector.Processor<Barcode> target = processor;
        Thread thread = new Thread(() -> target.receiveDetections(detections));
        thread.start();
        // join waits until receiveDetections returns; the idle afterwards gives the app time to
        // act on it before the caller asserts.
        thread.join();
        AppRunner.idle(200);
    }

    /**
     * Devices (legacy) -> add by QR (camera allowed when asked): an invalid code is reported; a
     * P2P code the app's share code made (encrypted) adds the device: the editor opens with it,
     * and saving stores its credentials encrypted through the recorder library and uploads the
     * list.
     */
    @Test
    public void scanInvalidThenValidCode() throws Exception {
        // The account already holds one device, Office, so the scanned device becomes index 1 of
        // the list checked at the end.
        ApiServer server = server("402");
        server.addDevice(USER, "Office", "Seoul", false);
        DeviceManager screen = openFromSettings();

        // The first time, the system asks for the camera and the user allows it.
        menu(screen, 1);
        // The request is checked before the grant. The grant is recorded in the application shadow
        // before the callback runs, so both the callback result and any later permission check see
        // the camera as allowed.
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        QRScanner scanner = AppRunner.awaitNext(5000);
        // A Wi-Fi network code is a readable QR code but not a device share, so the scanner shows
        // the invalid-code text and stays open.
        detect(scanner, "WIFI:S:home;T:WPA;P:secret;;");
        assertEquals(text(R.string.invalid_qr_code), ((TextView) scanner.findViewById(R.id.result_text)).getText().toString());
        assertFalse(scanner.isFinishing());

        // The share is built as another phone would build it: the credentials are encrypted first,
        // then DeviceShareUtils turns the device into the QR text.
        DeviceInfo shared = new DeviceInfo();
        shared.cloudRegistered = false;
        shared.deviceName = "Shop";
        shared.p2pEnabled = true;
        shared.magicIp = "shop-p2p-01";
        shared.loginId = "admin";
        shared.password = "secret";
        shared.encryptLoginId();
        shared.encryptPassword();
        detect(scanner, DeviceShareUtils.toQrString(shared));
        returnTo(screen, scanner);

        EditDevice editor = AppRunner.awaitNext(5000);
        // The editor is filled from the decoded share; the login id shows in plain text although
        // the share carried it encrypted.
        assertEquals("Shop", field(editor, R.id.device_name_layer).getText().toString());
        assertEquals("shop-p2p-01", field(editor, R.id.address_layer).getText().toString());
        assertTrue(((CheckBox) editor.findViewById(R.id.magic_ip_layer).findViewById(R.id.checkbox)).isChecked());
        assertEquals("admin", field(editor, R.id.id_layer).getText().toString());
        editor.findViewById(R.id.save_btn).performClick();
        returnTo(screen, editor);

        // Index 1 follows Office. The stored id and password equal what Dra2JniLib.encryptString
        // returns for the arguments shown, while getLoginId gives back the plain id.
        DeviceInfo added = AppState.getDevices().get(1);
        assertEquals("Shop", added.deviceName);
        assertEquals(Dra2JniLib.encryptString(0, "admin"), added.loginId);
        assertEquals(Dra2JniLib.encryptString(1, "secret"), added.password);
        assertEquals("admin", added.getLoginId());
        // The upload is asynchronous, so idleUntil polls for up to 10000 ms until the server's
        // device_info for the user holds the new name.
        assertTrue(AppRunner.idleUntil(() -> server.accountInfo(USER).get("device_info").contains("\"name\":\"Shop\""), 10000));
    }
}
