/*
 * Keeps the app's shared session state in one lazily created instance: the device list, the
 * selected and focused devices, the push token, launch extras, notices and two strings read from
 * resources. Every static method except hasInstance goes through getInstance, so the first call of
 * any accessor creates the instance, and nothing is synchronized. The device list is the core:
 * callers replace it, merge into it, remove from it or reorder it, and look devices up by
 * serverIndex or by the low 31 bits of a stream handle. loadResources must run before
 * getCsPhoneNumber or parseChannelNumber can return anything other than null or -1.
 */
package com.tallazo.security.storage;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import kr.co.hcncctv.surveillance.R;

import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.device.Notice;
import com.tallazo.security.device.UserAccount;
import com.tallazo.security.ui.ConvertUtils;

public class AppState {
    private boolean alarmEnabled;
    /**
     * Created on the first getInstance call; hasInstance reports whether that has happened yet.
     */
    private static AppState instance = null;
    private String fcmToken = null;
    private Bundle extras = null;
    private List<DeviceInfo> devices = null;
    private DeviceInfo selectedDevice = null;
    private DeviceInfo focusedDevice = null;
    private Uri uri = null;
    private int selectedIndex = 0;
    private boolean fullscreen = false;
    /**
     * Set by markRefreshing, cleared by clearRefreshing, and read only by canRefresh.
     */
    private boolean refreshing = false;
    private String csPhoneNumber = null;
    /**
     * Filled by loadResources; parseChannelNumber reads capture group 1 of this pattern as the
     * channel number.
     */
    private String channelRegex = null;
    private boolean networkReady;
    /**
     * Starts as a new UserAccount, so getDeviceStore returns null only after setDeviceStore(null).
     */
    private UserAccount deviceStore = new UserAccount();
    private Notice pendingNotice = null;
    private List<Notice> channels = null;

    public static boolean isFullscreen() {
        return getInstance().fullscreen;
    }

    public static void setAlarmEnabled(boolean value) {
        getInstance().alarmEnabled = value;
    }

    /**
     * Unlike every other accessor here, this check does not create the instance.
     */
    public static boolean hasInstance() {
        return instance != null;
    }

    public static void clearRefreshing() {
        getInstance().refreshing = false;
    }

    /**
     * Removes every entry whose serverIndex equals the argument's, not just the first. The i--
     * keeps the index on the slot the next element just shifted into: with [A, A, B] and A, i=0
     * removes the first A, returns to 0, removes the second A, and B stays. A null argument or a
     * null serverIndex throws NullPointerException.
     */
    public static void removeDevice(DeviceInfo deviceInfo) {
        if (getInstance().devices == null || getInstance().devices.isEmpty()) return;

        for (int i = 0; i < getInstance().devices.size(); i++) {
            if (getInstance().devices.get(i).serverIndex.equals(deviceInfo.serverIndex)) {
                getInstance().devices.remove(i);
                i--;
            }
        }
    }

    /**
     * Each removeDevice call scans the whole list, so this takes time proportional to both list
     * sizes; a null argument throws only when the device list is non-empty.
     */
    public static void removeDevices(List<DeviceInfo> list) {
        if (getInstance().devices == null || getInstance().devices.isEmpty()) return;

        for (DeviceInfo item : list) {
            removeDevice(item);
        }
    }

    /**
     * Drops every hidden device, using the same index step-back as removeDevice so adjacent hidden
     * entries are all removed.
     */
    public static void removeHidden() {
        if (getInstance().devices == null || getInstance().devices.isEmpty()) return;

        for (int i = 0; i < getInstance().devices.size(); i++) {
            if (getInstance().devices.get(i).hidden) {
                getInstance().devices.remove(i);
                i--;
            }
        }
    }

    public static Uri getUri() {
        return getInstance().uri;
    }

    public static void setUri(Uri value) {
        getInstance().uri = value;
    }

    public static void setSelectedIndex(int value) {
        getInstance().selectedIndex = value;
    }

    public static void setChannels(List<Notice> notices) {
        getInstance().channels = notices;
    }

    /**
     * Both lookups throw Resources.NotFoundException if a string is missing, leaving the earlier
     * fields as they were.
     */
    public static void loadResources(Context context) {
        Resources resources = context.getResources();
        String cs = resources.getString(R.string.cs_tel_no);
        getInstance().csPhoneNumber = cs;
        String chan = resources.getString(R.string.event_log_ch_regex);
        getInstance().channelRegex = chan;
    }

    /**
     * Builds a new list with devices in the order given, matched by serverIndex, then appends
     * unmatched devices in their previous order. For example, devices [A, B, C] and order [C, X,
     * A] give [C, A, B]; X matches nothing and is skipped. The list is replaced, so a reference
     * taken earlier from getDevices keeps the old order, and a null device list throws
     * NullPointerException.
     */
    public static void updateDeviceOrder(List<DeviceInfo> order) {
        if (order == null || order.isEmpty()) return;

        ArrayList<DeviceInfo> available = new ArrayList<>(getInstance().devices);
        ArrayList<DeviceInfo> reordered = new ArrayList<>();
        for (DeviceInfo target : order) {
            int i = 0;
            while (i < available.size()) {
                DeviceInfo candidate = available.get(i);
                if (target.serverIndex.equals(candidate.serverIndex)) {
                    reordered.add(candidate);
                    available.remove(i);
                    break;
                }
                i++;
            }
        }

        reordered.addAll(available);
        getInstance().devices = reordered;
    }

    public static void sortDevicesByName() {
        if (getInstance().devices == null || getInstance().devices.size() < 2) return;

        // Sorts the shared list in place, ignoring case through toLowerCase; Collections.sort is
        // stable, so devices with equal names keep their order, and a null deviceName throws.
        Collections.sort(getInstance().devices, new Comparator<DeviceInfo>() {
            @Override
            public int compare(DeviceInfo a, DeviceInfo b) {
                String nameA = a.deviceName.toLowerCase();
                String nameB = b.deviceName.toLowerCase();
                return nameA.compareTo(nameB);
            }
        });
    }

    /**
     * Moves cloud-registered devices to the front while both groups keep their relative order:
     * [A(no), B(yes), C(no)] becomes [B, A, C]. The same list object is emptied and refilled, so
     * earlier references see the new order.
     */
    public static void sortPinnedFirst() {
        if (getInstance().devices == null || getInstance().devices.size() < 2) return;

        ArrayList<DeviceInfo> pinned = new ArrayList<>();
        ArrayList<DeviceInfo> others = new ArrayList<>();
        while (getInstance().devices.size() > 0) {
            DeviceInfo item = getInstance().devices.remove(0);
            if (item.cloudRegistered) {
                pinned.add(item);
            } else {
                others.add(item);
            }
        }
        getInstance().devices.addAll(pinned);
        getInstance().devices.addAll(others);
    }

    public static void markRefreshing() {
        getInstance().refreshing = true;
    }

    public static DeviceInfo getFocusedDevice() {
        return getInstance().focusedDevice;
    }

    public static void setFocusedDevice(DeviceInfo info) {
        getInstance().focusedDevice = info;
    }

    /**
     * Refreshes connection details of the first device with the same serverIndex and never adds
     * one. Creating an empty list here means later reads get an empty list rather than null.
     */
    public static void updateDevice(DeviceInfo other) {
        if (getInstance().devices == null) {
            getInstance().devices = new ArrayList<>();
        }
        for (DeviceInfo match : getInstance().devices) {
            if (match.serverIndex.equals(other.serverIndex)) {
                match.updateConnectionInfo(other);
                break;
            }
        }
    }

    /**
     * Merges into the first device with the same serverIndex; an unknown device is appended only
     * if it is not cloud-registered, so an unknown cloud-registered device is dropped.
     */
    public static void upsertDevice(DeviceInfo itemO) {
        if (getInstance().devices == null) {
            getInstance().devices = new ArrayList<>();
        }
        for (DeviceInfo existing : getInstance().devices) {
            if (existing.serverIndex.equals(itemO.serverIndex)) {
                existing.mergeConnectionInfo(itemO);
                return;
            }
        }
        if (!itemO.cloudRegistered) {
            getInstance().devices.add(itemO);
        }
    }

    public static boolean canRefresh() {
        return AppFlags.refreshAllowed && getInstance().refreshing;
    }

    public static UserAccount getDeviceStore() {
        return getInstance().deviceStore;
    }

    public static void setDeviceStore(UserAccount store) {
        getInstance().deviceStore = store;
    }

    public static String getCsPhoneNumber() {
        return getInstance().csPhoneNumber;
    }

    public static DeviceInfo getSelectedDevice() {
        return getInstance().selectedDevice;
    }

    public static void setSelectedDevice(DeviceInfo info) {
        getInstance().selectedDevice = info;
    }

    /**
     * Returns the live list, so changes a caller makes go straight into the shared state; it is
     * null until a device method creates it or setDevices is called.
     */
    public static List<DeviceInfo> getDevices() {
        return getInstance().devices;
    }

    public static void setDevices(List<DeviceInfo> devices) {
        getInstance().devices = devices;
    }

    /**
     * False while the device list is missing or empty, so live view and security have no device
     * to open.
     */
    public static boolean hasRegisteredDevice() {
        return getInstance().devices != null && !getInstance().devices.isEmpty();
    }

    public static Notice getPendingNotice() {
        return getInstance().pendingNotice;
    }

    public static void setPendingNotice(Notice notice) {
        getInstance().pendingNotice = notice;
    }

    public static Bundle getExtras() {
        return getInstance().extras;
    }

    public static void setExtras(Bundle bundle) {
        getInstance().extras = bundle;
    }

    public static String getFcmToken() {
        return getInstance().fcmToken;
    }

    public static void setFcmToken(String token) {
        getInstance().fcmToken = token;
    }

    /**
     * Returns the first device whose serverIndex equals the id, or null for a null id, a missing
     * list or no match.
     */
    public static DeviceInfo findDeviceById(String deviceId) {
        if (deviceId == null) return null;
        if (getInstance().devices == null) return null;

        for (DeviceInfo item : getInstance().devices) {
            if (item.serverIndex.equals(deviceId)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Compares only the low 31 bits of each handle, so 2147483653 (2^31 + 5) matches a liveHandle
     * of 5. It checks the selected device first, then preferredInfo even if it is not in the list,
     * then the list in order. A null list returns null before either shortcut is tried.
     */
    public static DeviceInfo findDeviceByLiveHandle(long hashValue, DeviceInfo preferredInfo) {
        if (getInstance().devices == null) return null;

        long filter = 2147483647L;
        long masked = hashValue & filter;
        DeviceInfo current = getSelectedDevice();
        if (current != null && (current.liveHandle & filter) == masked) {
            return current;
        }

        if (preferredInfo != null && (preferredInfo.liveHandle & filter) == masked) {
            return preferredInfo;
        }

        for (DeviceInfo item : getInstance().devices) {
            if ((item.liveHandle & filter) == masked) {
                return item;
            }
        }

        return null;
    }

    public static DeviceInfo findDeviceByPlayHandle(long value, DeviceInfo item) {
        if (getInstance().devices == null) return null;

        // Uses the same 31-bit matching and search order as findDeviceByLiveHandle.
        long filter = 2147483647L;
        long hashValue = value & filter;
        DeviceInfo current = getSelectedDevice();
        if (current != null && (current.playHandle & filter) == hashValue) {
            return current;
        }

        if (item != null && (item.playHandle & filter) == hashValue) {
            return item;
        }

        for (DeviceInfo dev : getInstance().devices) {
            if ((dev.playHandle & filter) == hashValue) {
                return dev;
            }
        }

        return null;
    }

    public static DeviceInfo findDeviceBySearchHandle(long value, DeviceInfo item) {
        if (getInstance().devices == null) return null;

        // Uses the same 31-bit matching and search order as findDeviceByLiveHandle.
        long filter = 2147483647L;
        long hashValue = value & filter;
        DeviceInfo current = getSelectedDevice();
        if (current != null && (current.searchHandle & filter) == hashValue) {
            return current;
        }

        if (item != null && (item.searchHandle & filter) == hashValue) {
            return item;
        }

        for (DeviceInfo dev : getInstance().devices) {
            if ((dev.searchHandle & filter) == hashValue) {
                return dev;
            }
        }

        return null;
    }

    public static AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    public static int getSelectedIndex() {
        return getInstance().selectedIndex;
    }

    /**
     * Returns -1 unless regexParsing is on, the pattern has been loaded and input is non-null. The
     * pattern is compiled on every call and needs at least one capture group; a whole-string match
     * is tried first, then a search anywhere in the input, and group 1 goes to
     * ConvertUtils.parseInt. An invalid pattern is logged and gives -1.
     */
    public static int parseChannelNumber(String input) {
        if (AppFlags.regexParsing &&
                getInstance().channelRegex != null &&
                input != null) {
            try {
                Pattern pattern = Pattern.compile(getInstance().channelRegex);
                Matcher matcher = pattern.matcher(input);
                if (matcher.matches() || matcher.find()) {
                    return ConvertUtils.parseInt(matcher.group(1));
                }
            } catch (PatternSyntaxException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    public static List<Notice> getChannels() {
        return getInstance().channels;
    }

    /**
     * Returns the first hidden device in list order, or null when the list is missing or none is
     * hidden.
     */
    public static DeviceInfo findFirstMarked() {
        List<DeviceInfo> list = getInstance().devices;
        if (list == null) return null;

        for (DeviceInfo item : list) {
            if (item.hidden) {
                return item;
            }
        }

        return null;
    }

    public static void setNetworkReady(boolean ready) {
        getInstance().networkReady = ready;
    }

    /**
     * Returns true as soon as any device's hasEntry accepts the name, and false for a missing
     * list.
     */
    public static boolean hasDeviceMatching(String name) {
        if (getInstance().devices == null) return false;

        for (DeviceInfo dev : getInstance().devices) {
            if (dev.hasEntry(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True for a missing or empty list, since no device is visible; otherwise true only when every
     * device is hidden.
     */
    public static boolean allDevicesMarked() {
        if (getInstance().devices == null || getInstance().devices.isEmpty()) return true;

        Iterator<DeviceInfo> iter = getInstance().devices.iterator();
        while (iter.hasNext()) {
            if (!iter.next().hidden) {
                return false;
            }
        }

        return true;
    }

    public static void setFullscreen(boolean fullscreen) {
        getInstance().fullscreen = fullscreen;
    }
}
