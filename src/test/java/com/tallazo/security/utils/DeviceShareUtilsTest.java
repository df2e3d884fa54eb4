/*
 * Round-trips devices through the two sharing formats: the JSON of a .pion export and the QR
 * string. The device helper builds a DeviceInfo whose address lands in one of three fields
 * depending on its kind. The seen helper lists what a receiver can observe, so comparing seen
 * lists ignores fields the formats do not carry.
 */
package com.tallazo.security.utils;

import static org.junit.Assert.assertEquals;

import com.tallazo.security.device.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceShareUtilsTest {
    /**
     * A p2p device keeps its address as magicIp; otherwise isPrivateAddress picks the local or the
     * public pair. The password holds a space and a plus, which both encodings must keep.
     */
    private static DeviceInfo device(String name, String address, int port, boolean p2p, boolean encrypted) {
        DeviceInfo d = new DeviceInfo();
        d.cloudRegistered = false;
        d.deviceName = name;
        d.p2pEnabled = p2p;
        if (p2p) d.magicIp = address;
        else if (DeviceShareUtils.isPrivateAddress(address)) {
            d.localIp = address;
            d.localPort = port;
        } else {
            d.publicIp = address;
            d.publicPort = port;
        }
        d.loginId = "admin";
        d.password = "p w+1";
        // Both credentials are stored encrypted; seen reads the login through getLoginId and the
        // password as stored.
        if (encrypted) {
            d.encryptLoginId();
            d.encryptPassword();
        }
        return d;
    }

    /** What a reader of the device learns: name, where it is, how to log in, its options. */
    private static List<Object> seen(DeviceInfo d) {
        // Only one of magicIp and the public pair is read, chosen by p2pEnabled. The last four
        // items are the options the export carries.
        return Arrays.asList(d.deviceName, d.p2pEnabled, d.p2pEnabled ? d.magicIp : d.publicIp + ":" + d.publicPort,
                d.localIp + ":" + d.localPort, d.getLoginId(), d.password, d.encrypted,
                d.eventRecordOnly, d.enhancedSearch, d.highResolution, d.autoLogin);
    }

    /** A .pion export and a QR code each read back to the devices that were shared. */
    @Test
    public void exportAndQrRoundTrip() {
        DeviceInfo ddns = device("Gate", "gate.ddns.test", 8100, false, false);
        ddns.eventRecordOnly = true;
        ddns.enhancedSearch = false;
        // Combines a non-ASCII name, a private address and encryption.
        DeviceInfo lan = device("창고 카메라", "192.168.1.30", 9000, false, true);
        lan.highResolution = false;
        DeviceInfo p2p = device("Shop", "shop-p2p-42", 0, true, false);
        p2p.autoLogin = false;
        List<DeviceInfo> shared = Arrays.asList(ddns, lan, p2p);

        // The export keeps order, so device i is compared with imported device i.
        List<DeviceInfo> imported = DeviceShareUtils.parseJsonDevices(DeviceShareUtils.buildDeviceJson(shared));
        assertEquals(3, imported.size());
        for (int i = 0; i < 3; i++) assertEquals(seen(shared.get(i)), seen(imported.get(i)));

        // The QR code carries name, address, login and encryption (the options keep their defaults).
        DeviceInfo lanPublic = device("Yard", "yard.ddns.test", 7000, false, true);
        // An address containing a space.
        DeviceInfo spaced = device("Hall", "hall cam.test", 7100, false, false);
        for (DeviceInfo d : Arrays.asList(ddns, lan, p2p, lanPublic, spaced)) {
            DeviceInfo scanned = DeviceShareUtils.parseQrString(DeviceShareUtils.toQrString(d));
            // Rebuilds the device from the address a QR code would carry: magicIp for p2p,
            // otherwise the public pair, or the local pair when no public address is set.
            // fillDefaults then matches the scanned device's option state.
            DeviceInfo expected = device(d.deviceName, d.p2pEnabled ? d.magicIp : d.publicIp.isEmpty() ? d.localIp : d.publicIp,
                    d.publicIp.isEmpty() ? d.localPort : d.publicPort, d.p2pEnabled, d.encrypted);
            expected.fillDefaults();
            assertEquals(seen(expected).subList(0, 7), seen(scanned).subList(0, 7));
        }
    }
}
