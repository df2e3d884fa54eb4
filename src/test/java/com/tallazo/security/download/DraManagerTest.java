/*
 * Exercises DraManager against a simulated recorder registered through Dra2JniLib. It covers
 * connecting, a wrong-password failure, disconnecting, live frames per channel, recording search
 * and playback speed, alarm output, arming mode, renaming and backup. Every DownloadListener
 * callback is recorded by method name in events. Each step clears that list before the call whose
 * callback it then waits for, and reads the results from fields the manager sets on the
 * DeviceInfo.
 */
package com.tallazo.security.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallazo.security.AppRunner;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.device.ScheduleTimes;
import com.tallazo.security.device.UserAccount;
import com.tallazo.security.storage.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** DraManager as the app calls it, against a recorder registered with the recorder library. */
@RunWith(RobolectricTestRunner.class)
public class DraManagerTest {
    /**
     * Callbacks and frame listeners may add entries from other threads while the test thread
     * reads; a copy-on-write list lets both proceed without locking.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final UserAccount account = new UserAccount("owner", "pw");
    private final Calendar today = Calendar.getInstance();
    private DraManager manager;
    private DeviceInfo device;

    @Before
    public void setUp() throws Exception {
        AppRunner.start();
        // Registers a recorder at rec.example:9000 with user admin and password 1234, the name
        // "Shop NVR" and three channel names; the final 2 matches the alarm count asserted after
        // connecting.
        Dra2JniLib.registerRecorder("rec.example", 9000, "admin", "1234", "Shop NVR", new String[] {"Door", "Yard", "Gate"}, 2);
        device = new DeviceInfo();
        device.serverIndex = "ld1";
        // The device points at the registered recorder's host, port and password.
        device.cloudRegistered = false;
        device.deviceName = "Shop";
        device.publicIp = "rec.example";
        device.publicPort = 9000;
        device.password = "1234";
        // AppState gets a mutable list holding only this device.
        AppState.setDevices(new ArrayList<>(Collections.singletonList(device)));
        manager = DraManager.getInstance();
        // A dynamic proxy records every DownloadListener method by name without a hand-written
        // implementation of each one.
        manager.setListener((DownloadListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DownloadListener.class},
                (proxy, method, args) -> {
                    // Calls declared on Object are not recorded: equals compares identity and the
                    // others return the identity hash, so the manager can compare or hash its
                    // listener.
                    if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0] : System.identityHashCode(proxy);
                    events.add(method.getName());
                    return null;
                }));
    }

    /**
     * Treats onIdle as the sign of a finished connection; live and playback choose which sessions
     * connectDevice opens.
     */
    private void connect(boolean live, boolean playback) {
        events.clear();
        manager.connectDevice(device, account, live, playback);
        // The recorded events are printed if the connection never reports onIdle.
        assertTrue("not connected: " + events, AppRunner.idleUntil(() -> events.contains("onIdle"), 10000));
    }

    private boolean await(String event) {
        return AppRunner.idleUntil(() -> events.contains(event), 10000);
    }

    @Test
    public void connectReadsNamesAWrongPasswordFailsWithAReasonAndDisconnectReports() {
        connect(true, false);
        assertTrue(device.liveConnected);
        assertEquals(3, device.channelCount);
        assertEquals(2, device.alarmCount);
        // fetchDeviceName copies the recorder's name "Shop NVR" over the local name "Shop".
        assertTrue(manager.fetchDeviceName(device));
        assertEquals("Shop NVR", device.deviceName);
        assertEquals("Door", manager.getCamName(device, 0));
        assertEquals("Gate", manager.getCamName(device, 2));

        events.clear();
        manager.disconnectDevice(device);
        assertTrue(await("onDeleted"));
        // Disconnecting reports onRemoved first and ends with onDeleted; the live handle is reset
        // to 0.
        assertEquals("onRemoved", events.get(0));
        assertFalse(device.liveConnected);
        assertEquals(0, device.liveHandle);

        // With the wrong password the attempt reports onPrepared but never onIdle. It leaves
        // REASON_LOGIN and a reason text that names the user admin.
        device.password = "4321";
        events.clear();
        manager.connectDevice(device, account, true, false);
        assertTrue(await("onPrepared"));
        assertFalse(events.contains("onIdle"));
        assertEquals(Dra2JniLib.REASON_LOGIN, device.reasonCode);
        assertTrue(device.reasonText, device.reasonText.contains("admin"));
    }

    @Test
    public void liveFramesOfTheShownChannelsReachTheStreamCallback() {
        Map<Integer, Integer> widths = new ConcurrentHashMap<>();
        // Only frames of this device's live handle count; the map keeps the latest width per
        // channel.
        Dra2JniLib.setStreamListener(new Dra2JniLib.StreamFrameCallback() {
            @Override
            public void onLiveFrame(long handle, int year, int month, int day, int hour, int minute, int second, int millis, int channel, int width, int height, boolean isKeyFrame) {
                if (handle == device.liveHandle) widths.put(channel, width);
            }

            @Override
            public void onPlaybackFrame(long handle, int year, int month, int day, int hour, int minute, int second, int millis, int channel, int width, int height, boolean isKeyFrame) {
            }
        });
        connect(true, false);
        // Sub streams of channels 0 and 2.
        manager.startLive(device, 0, 5);
        // Waits until two channels report, then idles 500 ms so any other channel would also show
        // up; sub streams report width 352.
        assertTrue(AppRunner.idleUntil(() -> widths.size() == 2, 5000));
        AppRunner.idle(500);
        // TreeMap copies compare the contents as a fixed snapshot, independent of map type.
        assertEquals(new TreeMap<>(Map.of(0, 352, 2, 352)), new TreeMap<>(widths));
        // The main stream of channel 1 alone.
        manager.startLive(device, 2, 0);
        // Cleared after the switch so sub-stream widths from before do not remain; the main stream
        // reports 704.
        widths.clear();
        assertTrue(AppRunner.idleUntil(() -> !widths.isEmpty(), 5000));
        AppRunner.idle(500);
        assertEquals(Map.of(1, 704), widths);
        // After stopping, 300 ms lets frames already in flight land, then a clear followed by 600
        // ms of silence shows no more arrive.
        manager.stopDisplay(device);
        AppRunner.idle(300);
        widths.clear();
        AppRunner.idle(600);
        assertTrue(widths.isEmpty());
    }

    @Test
    public void searchFindsTheRecordedDayAndPlaybackFollowsTimeAndRate() {
        // Calendar months are zero-based, hence the +1.
        int year = today.get(Calendar.YEAR), month = today.get(Calendar.MONTH) + 1, day = today.get(Calendar.DAY_OF_MONTH);
        // Seconds of the day: channel 0 recorded from 3600 to 5400 (01:00 to 01:30), channel 1
        // from 4200 to 4260 (01:10 to 01:11).
        Dra2JniLib.addRecording("rec.example", year, month, day, 0, 3600, 5400, false);
        Dra2JniLib.addRecording("rec.example", year, month, day, 1, 4200, 4260, true);
        List<int[]> frames = new CopyOnWriteArrayList<>();
        Dra2JniLib.setStreamListener(new Dra2JniLib.StreamFrameCallback() {
            @Override
            public void onLiveFrame(long handle, int year, int month, int day, int hour, int minute, int second, int millis, int channel, int width, int height, boolean isKeyFrame) {
            }

            @Override
            public void onPlaybackFrame(long handle, int y, int m, int d, int hour, int minute, int second, int millis, int channel, int width, int height, boolean isKeyFrame) {
                // Each frame becomes {yyyymmdd, channel, seconds of day}; 01:10:05 gives 4205.
                frames.add(new int[] {y * 10000 + m * 100 + d, channel, hour * 3600 + minute * 60 + second});
            }
        });
        connect(true, true);
        // Also waits for onCompleted from connecting with playback before searching.
        assertTrue(await("onCompleted"));

        // One mask per channel, with bit day-1 set for a day with recordings; on the 15th that is
        // 1 << 14.
        int[] masks = new int[32];
        manager.getSearchMonth(device, month, year, masks);
        assertEquals(1 << (day - 1), masks[0]);
        assertEquals(1 << (day - 1), masks[1]);

        // A day without recordings loads, but has nothing to play.
        int otherDay = day == 1 ? 2 : day - 1;
        events.clear();
        // otherDay is yesterday, or the 2nd when today is the 1st, so it stays in this month and
        // has no recordings.
        manager.loadSearchRei(device, year, month, otherDay, 0);
        assertTrue(await("onAdded"));
        // Time array is year, month, day, hour, minute, second, here 01:10:00 on the empty day, at
        // rate 1.0.
        manager.startPlayback(device, 0, -1, new int[] {year, month, otherDay, 1, 10, 0}, 1.0);
        AppRunner.idle(600);
        assertTrue(frames.isEmpty());

        events.clear();
        manager.loadSearchRei(device, year, month, day, 0);
        assertTrue(await("onAdded"));
        ScheduleTimes[] hours = manager.getSearchHours(device);
        // Search hours come back in milliseconds: 3600 s becomes 3600000.
        assertArrayEquals(new long[] {3600000, 5400000}, hours[0].getStartTimes());
        assertArrayEquals(new long[] {4200000, 4260000}, hours[1].getEndTimes());

        manager.startPlayback(device, 0, -1, new int[] {year, month, day, 1, 10, 0}, 1.0);
        assertTrue(AppRunner.idleUntil(() -> frames.size() > 4, 5000));
        int[] first = frames.get(0);
        assertEquals(year * 10000 + month * 100 + day, first[0]);
        // The first frame falls within five seconds of 01:10:00, which is 4200 s.
        assertTrue(first[2] >= 4200 && first[2] < 4205);
        // Both channels recorded at 01:10.
        assertTrue(frames.stream().anyMatch(f -> f[1] == 1));

        // At 32x each frame is 6.4 s further on; past 01:11 only channel 0 has recordings.
        manager.setPlayRate(device, 32.0);
        // 4300 s is 01:11:40, past channel 1's end at 4260, so frames after that come from channel
        // 0 alone.
        assertTrue(AppRunner.idleUntil(() -> frames.get(frames.size() - 1)[2] > 4300, 5000));
        frames.clear();
        assertTrue(AppRunner.idleUntil(() -> frames.size() >= 2, 5000));
        int step = frames.get(1)[2] - frames.get(0)[2];
        // 6.4 s per frame rounds to whole seconds, so consecutive steps are 6 or 7.
        assertTrue("step " + step, step == 6 || step == 7);
        assertTrue(frames.stream().allMatch(f -> f[1] == 0));
    }

    @Test
    public void alarmOutputArmingModeNameAndBackup() throws Exception {
        connect(true, false);
        manager.startLive(device, 0, -1);

        events.clear();
        // Switching output 1 on sets alarmOutputs to 1 and the first entry of the status array, so
        // outputs are numbered from 1 here.
        manager.setAlarm(device, 1, true);
        assertTrue(await("onWaiting"));
        assertEquals(1, device.alarmOutputs);
        int[] status = new int[2];
        Dra2JniLib.draLiveGetAlarmStatus(device.liveHandle, status);
        assertArrayEquals(new int[] {1, 0}, status);
        events.clear();
        manager.setAlarm(device, 1, false);
        assertTrue(await("onWaiting"));
        assertEquals(0, device.alarmOutputs);

        events.clear();
        // setAlertMode returns 0 at once; the new level 2 arrives with onRetry.
        assertEquals(0, manager.setAlertMode(device, account, 2));
        assertTrue(await("onRetry"));
        assertEquals(2, device.levelA);
        // levelA is zeroed first so the 2 read back can only come from the recorder.
        device.levelA = 0;
        events.clear();
        manager.requestVigilanceMode(device);
        assertTrue(await("onRetry"));
        assertEquals(2, device.levelA);

        events.clear();
        assertTrue(manager.setDeviceName(device, "Front NVR"));
        assertTrue(await("onResumed"));
        assertEquals("Front NVR", device.deviceName);
        // The rename is checked both on the device and in the name the library returns.
        assertEquals("Front NVR", Dra2JniLib.byteArrToString(Dra2JniLib.draGetDvrName(device.liveHandle)));

        File folder = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "backup");
        // mkdirs must create the folder, so the backup starts in an empty directory.
        assertTrue(folder.mkdirs());
        events.clear();
        assertTrue(manager.startBackup(device, folder.getAbsolutePath()));
        assertTrue(await("onToggled"));
        File[] files = folder.listFiles();
        // Starting the backup reports onToggled and has already created three files.
        assertEquals(3, files.length);
        events.clear();
        manager.stopBackup(device);
        assertTrue(await("onToggled"));
        // Stopping reports onToggled again, and the first listed file then contains "until".
        assertTrue(new String(Files.readAllBytes(files[0].toPath())).contains("until"));
    }
}
