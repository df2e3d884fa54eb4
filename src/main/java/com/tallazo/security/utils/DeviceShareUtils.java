/*
 * Converts stored devices to and from three sharing formats and saves imported devices into
 * AppState: a versioned JSON list, a comma-separated QR payload with its bitmap, and an INI-style
 * import text. Every builder picks a device's address the same way: magicIp when P2P is on, else
 * publicIp with publicPort if set, else localIp with localPort. Every parser routes an address
 * back with the same split, using isPrivateAddress to choose local over public. buildDeviceJson
 * pairs with the version 2 JSON parser through CryptoUtil, while the QR and version 1 import paths
 * go through Dra2JniLib.
 */
package com.tallazo.security.utils;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.download.Dra2JniLib;
import com.tallazo.security.json.JsonResponse;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.ui.ConvertUtils;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.ui.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Only static helpers with no fields of their own; the device list they share is read through
 * AppState by findDuplicate and written by saveUniqueDevices.
 */
public class DeviceShareUtils {

    /**
     * Scans stored devices and returns the first that matches the candidate by public address and
     * port, or else by magicIp. When strict is set, that first match must also have an equal
     * deviceName. Returns null when nothing matches.
     */
    public static DeviceInfo findDuplicate(DeviceInfo candidate, boolean strict) {
        List<DeviceInfo> devices = AppState.getDevices();
        if (devices == null || devices.isEmpty()) {
            return null;
        }
        // A stored list of more than 1000 devices is not scanned at all, so every candidate counts
        // as unique.
        if (devices.size() > 1000) {
            return null;
        }
        for (DeviceInfo existing : devices) {
            // Skips the entry with the candidate's own serverIndex, so a device already in the
            // list is not reported as its own duplicate.
            if (existing.serverIndex.equals(candidate.serverIndex)) {
                continue;
            }
            if (existing.publicIp != null && !existing.publicIp.isEmpty() &&
                    existing.publicIp.equals(candidate.publicIp) && existing.publicPort == candidate.publicPort) {
                // In strict mode a name mismatch moves on to the next stored device, so the
                // magicIp test below is skipped for this entry.
                if (strict && (existing.deviceName == null || !existing.deviceName.equals(candidate.deviceName))) {
                    continue;
                }
                return existing;
            }
            // Empty or null magicIp values on stored entries never match, so devices with no P2P
            // address are not all treated as equal.
            if (existing.magicIp != null && !existing.magicIp.isEmpty() &&
                    existing.magicIp.equals(candidate.magicIp)) {
                if (strict && (existing.deviceName == null || !existing.deviceName.equals(candidate.deviceName))) {
                    continue;
                }
                return existing;
            }
        }
        return null;
    }

    /**
     * Writes the list as JSON by hand with version 200, which parseJsonDevices reads as major 2,
     * minor 0 and hands to parseDeviceV2. For an empty list the result is
     * {"version":200,"device_list":[ followed by two newlines and ]}.
     */
    public static String buildDeviceJson(List<DeviceInfo> devices) {
        StringBuilder b = new StringBuilder();
        b.append("{");
        b.append("\"version\":").append(200).append(",");
        b.append("\"device_list\":[\n");
        for (int index = 0; index < devices.size(); index++) {
            DeviceInfo d = devices.get(index);
            // fillDefaults runs on the caller's own objects, so the devices passed in are changed
            // as well as exported.
            d.fillDefaults();
            String addr;
            String port;
            if (index > 0) {
                // The separator comes before every entry except the first, so no comma follows the
                // last one.
                b.append(",\n");
            }
            if (d.p2pEnabled) {
                addr = d.magicIp;
                port = "0";
            } else {
                if (d.publicIp != null && !d.publicIp.isEmpty()) {
                    addr = d.publicIp;
                    port = String.valueOf(d.publicPort);
                } else {
                    addr = d.localIp;
                    port = String.valueOf(d.localPort);
                }
            }
            b.append("{");
            // String values pass through escapeField, and the port is a string too; flags are
            // written as bare true or false.
            b.append("\"name\":\"").append(escapeField(d.deviceName)).append("\",");
            b.append("\"addr\":\"").append(escapeField(addr)).append("\",");
            b.append("\"port\":\"").append(escapeField(port)).append("\",");
            b.append("\"umi\":").append(d.p2pEnabled).append(",");
            b.append("\"id\":\"").append(escapeField(d.loginId)).append("\",");
            b.append("\"pw\":\"").append(escapeField(d.password)).append("\",");
            b.append("\"ero\":").append(d.eventRecordOnly).append(",");
            b.append("\"ues\":").append(d.enhancedSearch).append(",");
            b.append("\"uh1\":").append(d.highResolution).append(",");
            b.append("\"ual\":").append(d.autoLogin).append(",");
            b.append("\"enc\":").append(d.encrypted);
            b.append("}");
        }
        b.append("\n]}");
        return b.toString();
    }

    private static String escapeField(String str) {
        // Null becomes an empty string before CryptoUtil.encrypt, and a null result also becomes
        // empty, so the JSON never holds the word null.
        str = (str == null) ? "" : str;
        String encrypted = CryptoUtil.encrypt(str);
        return (encrypted == null) ? "" : encrypted;
    }

    private static String encodeField(String value) {
        // Null or empty values give an empty string without calling CryptoUtil.decrypt, which
        // parseDeviceV2 applies to every string it reads.
        if (value == null || value.isEmpty()) {
            return "";
        }
        return CryptoUtil.decrypt(value);
    }

    private static String decryptField(String value) {
        // Reads version 1 import values through Dra2JniLib; empty input gives an empty string.
        if (value == null || value.isEmpty()) {
            return "";
        }
        return Dra2JniLib.decryptString(value);
    }

    // Formats: "P2P,addr,id,pw,name,enc" or "DDNS,addr,port,id,pw,name,enc"
    public static String toQrString(DeviceInfo device) {
        // Fills defaults first so the address and port chosen below are set before the payload is
        // built.
        device.fillDefaults();
        String addr;
        String port;
        if (device.p2pEnabled) {
            addr = device.magicIp;
            port = "0";
        } else {
            if (device.publicIp != null && !device.publicIp.isEmpty()) {
                addr = device.publicIp;
                port = String.valueOf(device.publicPort);
            } else {
                addr = device.localIp;
                port = String.valueOf(device.localPort);
            }
        }
        String name = device.deviceName;
        if (device.encrypted) {
            // Encrypted devices get addr, port and name from Dra2JniLib.encryptString(0, ...), and
            // encVal 2 below tells parseQrString to decrypt them; loginId and password are written
            // as they are.
            addr = Dra2JniLib.encryptString(0, addr);
            port = Dra2JniLib.encryptString(0, port);
            name = Dra2JniLib.encryptString(0, name);
        } else {
            try {
                // URL encoding turns spaces into "+" and commas into %2C; the "+" signs are then
                // put back as spaces. For example "my host" is encoded as my+host and written as
                // "my host".
                addr = URLEncoder.encode(addr, "UTF-8");
                addr = addr.replaceAll("\\+", " ");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        int encVal = device.encrypted ? 2 : 0;
        // The P2P form has no port field, which is how parseQrString tells the two forms apart.
        if (device.p2pEnabled) {
            return "P2P," + addr + "," + device.loginId + "," + device.password + "," + name + "," + encVal;
        }
        return "DDNS," + addr + "," + port + "," + device.loginId + "," + device.password + "," + name + "," + encVal;
    }

    /**
     * Renders the string as a QR code of width by height pixels, or returns null for an empty
     * string or when zxing throws WriterException.
     */
    public static Bitmap createQrBitmap(String qrString, int width, int height) {
        if (qrString.isEmpty()) {
            return null;
        }
        try {
            BarcodeFormat barcodeFormat = BarcodeFormat.QR_CODE;
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix bitMatrix = writer.encode(qrString, barcodeFormat, width, height);
            int[] pixels = new int[width * height];

            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    // Pixels are row-major: for width 200, the module at x 3, y 2 lands in index
                    // 403. Set modules are opaque black and the rest opaque white.
                    pixels[offset + x] = bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }

            // RGB_565 has no alpha channel, which is enough for a black-and-white image.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException exception) {
            exception.printStackTrace();
        }
        return null;
    }

    public static boolean isPrivateAddress(String ip) {
        if (ip == null) {
            return false;
        }
        if (ip.startsWith("10.") || ip.startsWith("192.168.")) {
            return true;
        }
        if (ip.startsWith("172.")) {
            String[] parts = ip.split("\\.");
            if (parts.length == 4) {
                // A second part that does not parse becomes 0, which falls outside 16 to 31, so
                // the address counts as public.
                int second = ConvertUtils.parseIntOr(parts[1], 0);
                return 15 < second && second < 32;
            }
        }
        return false;
    }

    /**
     * Reads INI-style text where [export] holds the file version, [Device%20Information] holds the
     * count, and each later [Device...] section holds one device. Returns null for an unsupported
     * file version or when the Device%20Information section is missing.
     */
    public static List<DeviceInfo> parseImportText(String content) {
        String[] lines = content.split("\n");

        List<DeviceInfo> devices = new ArrayList<>();
        DeviceInfo current = null;
        int count = 0;
        boolean hasDeviceInfoSection = false;
        int fileVersion = 0;
        boolean readingDeviceInfo = false;
        boolean readingExport = false;

        for (String line : lines) {
            // Trimming also drops the carriage return of Windows line endings left by splitting on
            // the newline.
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("[")) {
                // All square brackets are removed, so "[Device1]" becomes "Device1".
                String sectionName = line.replaceAll("[\\[\\]]", "");
                if (sectionName.equals("export")) {
                    readingExport = true;
                    readingDeviceInfo = false;
                } else if (sectionName.equals("Device%20Information")) {
                    hasDeviceInfoSection = true;
                    readingDeviceInfo = true;
                    readingExport = false;
                } else if (sectionName.startsWith("Device")) {
                    if (current != null) {
                        // The 1-based position, such as 3 for the third device, is passed before
                        // the device is added, and its address is resolved only now that the whole
                        // section is read.
                        current.ensureDefaults(devices.size() + 1);
                        assignPendingAddress(current);
                        devices.add(current);
                    }
                    current = new DeviceInfo();
                    current.cloudRegistered = false;
                } else {
                    // Any other section finishes the current device and ignores lines until a
                    // known section appears.
                    readingDeviceInfo = false;
                    readingExport = false;
                    if (current != null) {
                        current.ensureDefaults(devices.size() + 1);
                        assignPendingAddress(current);
                        devices.add(current);
                    }
                    current = null;
                }
            } else if (readingDeviceInfo || readingExport) {
                // The limit of 2 keeps later equals signs in the value, so "password=a=b" gives
                // "a=b".
                String[] parts = line.split("=", 2);
                if (parts.length < 2) {
                    continue;
                }
                // Keys are lowercased, so "File%20Version" and "COUNT" still match.
                String key = parts[0].trim().toLowerCase();
                String value = parts[1].trim();
                if (readingExport) {
                    if (key.equals("file%20version")) {
                        fileVersion = ConvertUtils.parseInt(value);
                    }
                } else {
                    // Keys seen before the first Device section are ignored except "count".
                    if (current == null) {
                        if (key.equals("count")) {
                            count = ConvertUtils.parseInt(value);
                        }
                        continue;
                    }
                    // fileVersion stays 0, plain text, unless [export] appears before the device
                    // sections; version 1 values are decrypted, and any other version aborts the
                    // whole import.
                    if (fileVersion == 0) {
                        applyTextField(key, value, current);
                    } else if (fileVersion == 1) {
                        applyEncryptedField(key, value, current);
                    } else {
                        Log.w("Example_Share", "Not support CMS export version: " + fileVersion);
                        return null;
                    }
                }
            }
        }

        if (current != null) {
            // The last device has no section after it, so it is finished here.
            current.ensureDefaults(devices.size() + 1);
            assignPendingAddress(current);
            devices.add(current);
        }

        // A count mismatch is only logged; the parsed devices are still returned.
        if (devices.size() != count) {
            Log.w("Example_Share", "Import device list not matched: " + devices.size() + " / " + count);
        }

        if (!hasDeviceInfoSection) {
            return null;
        }
        return devices;
    }

    /**
     * The address is resolved only once the whole section is read. "port" or "p2p" may come after
     * "ip" and decide p2pEnabled. A null address is not private, so it lands in publicIp.
     */
    private static void assignPendingAddress(DeviceInfo device) {
        // The value is cast from pendingAddress as a String.
        String address = (String) device.pendingAddress;
        if (device.p2pEnabled) {
            device.magicIp = address;
        } else if (isPrivateAddress(address)) {
            device.localIp = address;
        } else {
            device.publicIp = address;
        }
        // Cleared after routing, so the address is stored only in magicIp, localIp or publicIp.
        device.pendingAddress = null;
    }

    /**
     * Applies one plain-text line; keys it does not know are ignored.
     */
    private static void applyTextField(String key, String value, DeviceInfo device) {
        switch (key.toLowerCase()) {
            case "name": {
                device.deviceName = unescapeHex(value);
                break;
            }
            case "ip": {
                device.pendingAddress = value;
                break;
            }
            case "port": {
                int port = ConvertUtils.parseIntOr(value, 0);
                // Both ports are set because whether the address is local is known only when
                // assignPendingAddress runs.
                device.publicPort = port;
                device.localPort = port;
                // A port of 0, or one that does not parse, marks the device as P2P in this format.
                device.p2pEnabled = port == 0;
                break;
            }
            case "id": {
                device.loginId = value;
                break;
            }
            case "password": {
                device.password = value;
                break;
            }
        }
    }

    /**
     * Applies one version 1 line; ip, port, id and password are decrypted with Dra2JniLib, while
     * encryption and p2p are plain booleans.
     */
    private static void applyEncryptedField(String key, String value, DeviceInfo device) {
        switch (key.toLowerCase()) {
            case "name": {
                // The name is not decrypted, only unescaped, as in the plain format.
                device.deviceName = unescapeHex(value);
                break;
            }
            case "ip": {
                device.pendingAddress = decryptField(value);
                break;
            }
            case "port": {
                // Unlike the plain format, the port does not decide P2P here; the separate "p2p"
                // key does.
                int port = ConvertUtils.parseIntOr(decryptField(value), 0);
                device.publicPort = port;
                device.localPort = port;
                break;
            }
            case "id": {
                device.loginId = decryptField(value);
                break;
            }
            case "password": {
                device.password = decryptField(value);
                break;
            }
            case "encryption": {
                device.encrypted = ConvertUtils.parseBoolean(value);
                break;
            }
            case "p2p": {
                device.p2pEnabled = ConvertUtils.parseBoolean(value);
                break;
            }
        }
    }

    /**
     * Parses a JSON object whose version number is major times 100 plus minor. Any exception,
     * including a top-level value that is not an object, gives null, as does a missing
     * device_list.
     */
    public static List<DeviceInfo> parseJsonDevices(String raw) {
        JSONTokener tokener = new JSONTokener(raw);
        try {
            Object parsed = tokener.nextValue();
            JSONObject json = (JSONObject) parsed;
            JsonResponse response = new JsonResponse(json);

            int fullVersion = response.getInt("version");
            // For example 105 gives major 1 and minor 5, which selects parseDeviceV1; 200 gives
            // 2.0, which selects parseDeviceV2.
            int major = fullVersion / 100;
            int minor = fullVersion % 100;
            if (DebugTools.debugMode) {
                Log.v("Example_Share", "Device info JSON version " + major + "." + minor);
                Log.v("Example_Share", "Support json version 2.0");
            }
            // Only majors 1 and 2 are accepted, so 99 or 300 gives null.
            if (major < 1 || major > 2) {
                Log.w("Example_Share", "Not support version");
                return null;
            }

            JSONArray array = response.getArray("device_list");
            if (array != null) {
                List<DeviceInfo> devices = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JsonResponse device = new JsonResponse(array.getJSONObject(i));
                    DeviceInfo d;
                    if (major < 2) {
                        d = parseDeviceV1(device);
                    } else {
                        d = parseDeviceV2(device);
                    }
                    // Indexes are 1-based in list order, and defaults are filled using that index.
                    d.index = devices.size() + 1;
                    d.ensureDefaults(d.index);
                    devices.add(d);
                }
                return devices;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the long version 1 keys. Only the password goes through encodeField; name, id and
     * address are used as read. isEncrypt defaults to false when the key is absent.
     */
    private static DeviceInfo parseDeviceV1(JsonResponse device) throws JSONException {
        String name = device.getString("name");
        boolean useMagic = device.getBoolean("useMagicIp");
        String id = device.getString("id");
        String password = device.getString("password");
        boolean onlyEvents = device.getBoolean("onlyEventRecords");
        boolean enhancedSearch = device.getBoolean("useEnhancedSearch");
        boolean highres1Div = device.getBoolean("useHighres1Div");
        boolean autoLogin = device.getBoolean("useAutoLogin");
        boolean isEncrypt = device.getBoolean("isEncrypt", false);
        String address = device.getString("address");
        int port = device.getInt("port");

        DeviceInfo d = new DeviceInfo();
        d.deviceName = name;
        d.p2pEnabled = useMagic;
        d.loginId = id;
        d.password = encodeField(password);
        d.eventRecordOnly = onlyEvents;
        d.enhancedSearch = enhancedSearch;
        d.highResolution = highres1Div;
        d.autoLogin = autoLogin;
        d.encrypted = isEncrypt;
        d.needsSave = true;
        d.cloudRegistered = false;
        // A P2P device keeps only the address in magicIp and ignores the port; otherwise the
        // address and port go to the local or the public pair.
        if (useMagic) {
            d.magicIp = address;
            return d;
        }
        if (isPrivateAddress(address)) {
            d.localIp = address;
            d.localPort = port;
            return d;
        }
        d.publicIp = address;
        d.publicPort = port;
        return d;
    }

    /**
     * Reads the short keys that buildDeviceJson writes and passes every string, port included,
     * through encodeField to undo escapeField.
     */
    private static DeviceInfo parseDeviceV2(JsonResponse device) throws JSONException {
        String name = device.getString("name");
        boolean useMagic = device.getBoolean("umi");
        String id = device.getString("id");
        String password = device.getString("pw");
        boolean onlyEvents = device.getBoolean("ero");
        boolean enhancedSearch = device.getBoolean("ues");
        boolean highres1Div = device.getBoolean("uh1");
        boolean autoLogin = device.getBoolean("ual");
        boolean isEncrypt = device.getBoolean("enc", false);
        String address = encodeField(device.getString("addr"));
        // A port that is empty or does not parse becomes 0.
        int port = ConvertUtils.parseIntOr(encodeField(device.getString("port")), 0);

        DeviceInfo d = new DeviceInfo();
        d.deviceName = encodeField(name);
        d.p2pEnabled = useMagic;
        d.loginId = encodeField(id);
        d.password = encodeField(password);
        d.eventRecordOnly = onlyEvents;
        d.enhancedSearch = enhancedSearch;
        d.highResolution = highres1Div;
        d.autoLogin = autoLogin;
        d.encrypted = isEncrypt;
        d.needsSave = true;
        d.cloudRegistered = false;
        if (useMagic) {
            d.magicIp = address;
            return d;
        }
        if (isPrivateAddress(address)) {
            d.localIp = address;
            d.localPort = port;
            return d;
        }
        d.publicIp = address;
        d.publicPort = port;
        return d;
    }

    /**
     * Parses the payload built by toQrString into a new device. Returns null for empty data, a
     * type other than P2P or DDNS, or a missing address.
     */
    public static DeviceInfo parseQrString(String qrData) {
        if (qrData == null || qrData.isEmpty()) {
            Log.w("Example_Share", "No QR data");
            return null;
        }

        String addr = null;
        String port = null;
        String id = null;
        String password = null;
        String name = null;
        int encryption = 0;

        // String.split drops trailing empty strings, so input made only of commas such as ",,"
        // gives an empty array.
        String[] parts = qrData.split(",");
        if (parts.length < 1) {
            if (DebugTools.debugMode) {
                Log.w("Example_Share", "Not support type of QR code: " + qrData);
            }
            return null;
        }
        if (parts[0].equals("P2P")) {
            addr = parts.length > 1 ? parts[1] : null;
            id = parts.length > 2 ? parts[2] : null;
            password = parts.length > 3 ? parts[3] : null;
            name = parts.length > 4 ? parts[4] : null;
            encryption = parts.length > 5 ? ConvertUtils.parseIntOr(parts[5], 0) : 0;
        } else if (parts[0].equals("DDNS")) {
            addr = parts.length > 1 ? parts[1] : null;
            port = parts.length > 2 ? parts[2] : null;
            id = parts.length > 3 ? parts[3] : null;
            password = parts.length > 4 ? parts[4] : null;
            name = parts.length > 5 ? parts[5] : null;
            encryption = parts.length > 6 ? ConvertUtils.parseIntOr(parts[6], 0) : 0;
        }

        if (addr == null) {
            if (DebugTools.debugMode) {
                Log.w("Example_Share", "Not support type of QR code: " + qrData);
            }
            return null;
        }

        DeviceInfo d = new DeviceInfo();
        // A DDNS payload cut off before its port is also treated as P2P.
        d.p2pEnabled = port == null;
        d.encrypted = encryption > 0;
        d.needsSave = true;
        d.cloudRegistered = false;
        // Value 1 sets encrypted but reads the fields as plain text. Only values above 1 are
        // decrypted.
        if (encryption > 1) {
            if (d.p2pEnabled) {
                addr = Dra2JniLib.decryptString(addr);
                d.magicIp = addr;
            } else if (isPrivateAddress(Dra2JniLib.decryptString(addr))) {
                port = Dra2JniLib.decryptString(port);
                addr = Dra2JniLib.decryptString(addr);
                d.localIp = addr;
                d.localPort = ConvertUtils.parseInt(port);
            } else {
                port = Dra2JniLib.decryptString(port);
                addr = Dra2JniLib.decryptString(addr);
                d.publicIp = addr;
                d.publicPort = ConvertUtils.parseInt(port);
            }
            d.deviceName = Dra2JniLib.decryptString(name);
        } else {
            try {
                // URL decoding undoes the %2C and other escapes from toQrString; the spaces it
                // wrote stay spaces.
                addr = URLDecoder.decode(addr, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (d.p2pEnabled) {
                d.magicIp = addr;
            } else if (isPrivateAddress(addr)) {
                d.localIp = addr;
                d.localPort = ConvertUtils.parseInt(port);
            } else {
                d.publicIp = addr;
                d.publicPort = ConvertUtils.parseInt(port);
            }
            d.deviceName = name;
        }
        // loginId and password are never decrypted, matching toQrString, which never encrypts
        // them.
        d.loginId = id;
        d.password = password;
        d.fillDefaults();
        return d;
    }

    // Replaces "\xNN..." escape sequences with the character they encode.
    private static String unescapeHex(String value) {
        // Null or empty input gives an empty string.
        if (value == null || value.isEmpty()) {
            return "";
        }

        // The pattern takes a backslash, x and a run of at least two hex digits, so "\x41BC" is
        // one group.
        String[] matches = TextUtils.matchGroups("(\\\\x[0-9a-fA-F]{2,})", value, false);
        if (matches == null) {
            return value;
        }

        for (String group : matches) {
            // The first two hex digits decide the width. A value below 0x80 replaces the whole
            // matched group, trailing digits included, with one character: "\x41BC" becomes "A".
            int currentValue = Integer.parseInt(group.substring(2, 4), 16);
            if (currentValue < 0x80) {
                value = value.replace(group, String.valueOf((char) currentValue));
                continue;
            }

            // The count of leading one bits decides how many hex digits belong to the sequence.
            int sequenceLength = 2;
            for (int bit = 7; bit > -1; bit--) {
                if ((currentValue & (1 << bit)) != 0) {
                    sequenceLength += 2;
                } else {
                    break;
                }
            }
            // For example 0xC3 has two leading one bits, giving 6, so four hex digits are read.
            // 0xE3 has three, giving 8. 0x80 has one, giving 4, which is raised to 6.
            if (sequenceLength < 6) {
                sequenceLength = 6;
            }
            // A group with too few digits for its lead byte is left in the text unchanged.
            if (group.length() < sequenceLength) {
                continue;
            }

            currentValue = Integer.parseInt(group.substring(2, sequenceLength), 16);
            // String.replace changes every occurrence of the same group text in the value, not
            // only the first.
            value = value.replace(group, String.valueOf((char) currentValue));
        }
        return value;
    }

    /**
     * Saves each imported device that findDuplicate in strict mode finds no match for, and returns
     * how many were saved.
     */
    public static int saveUniqueDevices(List<DeviceInfo> importedDevices) {
        int savedCount = 0;
        for (DeviceInfo device : importedDevices) {
            // Import lists of 1000 or more devices skip the duplicate check, so every entry is
            // saved.
            if (importedDevices.size() < 1000 && findDuplicate(device, true) != null) {
                continue;
            }
            // The count goes up before upsertDevice, so it reports each device passed to it.
            savedCount++;
            device.fillDefaults();
            // As EditDevice saves a local device: its options are stored with it, and it gets the
            // entries that let it be managed.
            device.hasExtraParams = true;
            device.addDefaultChannels();
            AppState.upsertDevice(device);
        }
        return savedCount;
    }
}
