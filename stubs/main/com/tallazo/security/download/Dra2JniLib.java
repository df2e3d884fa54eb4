/*
 * Answers the native bridge's calls from in-memory tables, without any native code or network.
 * registerRecorder, addRecording and setSensorText fill a map of recorders keyed by lower-cased
 * address. Each *New call adds a Session under its handle. Start and connect calls queue connect
 * on the single worker thread, which checks the session against that map and reports through
 * status on the listener method picked by draSetCb. The same worker calls deliverFrames every 200
 * ms; it keeps each channel's last colour and size in frames, which updateTexture and captureFrame
 * then read.
 */
package com.tallazo.security.download;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the JNI bridge to the recorder's native client library, which talks to the
 * recorder (live view, recording search, playback, PTZ, alarm outputs, arming, backup, talk). That
 * library can't be had, so this class simulates recorders that the run registers
 * (registerRecorder, addRecording, setSensorText): logins are checked against them, and live and
 * playback frames are one plain colour per channel. What a session sent that the library has no
 * call to read back (PTZ commands, talk audio, options) is kept for option and ptzCommands.
 * Handles are non-zero and unique in their low 31 bits. Status events, messages and frames come
 * from one worker thread, in call order.
 */
public class Dra2JniLib {
    public interface EventListener {
        void onLiveStatus(long handle, int type, int result);

        void onSearchStatus(long handle, int type, int result);

        void onPlayStatus(long handle, int type, int result);

        void onLiveMessage(long handle, int msg, int position, String detail);

        void onPlayMessage(long handle, int msg, int result, String detail);
    }

    public interface StreamFrameCallback {
        void onLiveFrame(long handle, int year, int month, int day, int hour, int minute, int second, int millis, int channel, int width, int height, boolean isKeyFrame);

        void onPlaybackFrame(long handle, int year, int month, int day, int hour, int minute, int second, int millis, int channel, int width, int height, boolean isKeyFrame);
    }

    public static final int CONNECTED = 65537, DISCONNECTED = 65538, DATA_INFO_LOADED = 131075, REI_LOADED = 131091,
            PLAY_END = 196612, BACKUP_STARTED = 458800, BACKUP_STOPPED = 458801, NAME_CHANGED = 458805,
            MODE_SET = 458848, MODE_REPORT = 458849, SENSORS_LOADED = 458787, MSG_ALARM = 8;
    public static final int REASON_NOT_FOUND = 1, REASON_LOGIN = 2, REASON_NO_P2P_MASTER = 3, REASON_NOT_CONNECTED = 4, REASON_REBOOT = 5;
    private static final int LIVE = 0, SEARCH = 1, PLAY = 2, FRAME_MS = 200;

    private static class Recorder {
        String id, password, name;
        int port, alarms, outputs, mode = 1, modeRefusal;
        String[] cameras, sensors;
        final List<int[]> recordings = new ArrayList<>(); // {yyyymmdd, channel, from second, to second, event}
    }

    private static class Session {
        final int kind;
        final long handle;
        volatile Recorder recorder;
        volatile String host, id, password, p2pMaster, reasonText = "";
        volatile File backupFolder;
        volatile List<File> backup;
        volatile int port, cb = -1, reason, high, low, date, reiDate;
        volatile long clientId;
        volatile boolean decoder, avCb, eventCb, connected, eventOnly, moved, ended;
        volatile double rate = 1, position;
        volatile String[] sensors;
        final Map<String, Integer> options = new ConcurrentHashMap<>();
        final List<int[]> ptz = new CopyOnWriteArrayList<>();

        Session(int kind, long handle) {
            this.kind = kind;
            this.handle = handle;
        }
    }

    private static final Map<String, Recorder> recorders = new ConcurrentHashMap<>();
    private static final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    // Colour, width and height of the last frame of each channel.
    private static final int[][] frames = new int[32][];
    private static long lastId = 0;
    private static volatile EventListener eventListener;
    private static volatile StreamFrameCallback streamListener;
    private static ScheduledExecutorService worker;

    // ---- Registration of simulated recorders (by the run that uses them) ----

    /**
     * A recorder reachable at address:port (a P2P name with port 0), accepting one id and password,
     * with one camera per name and the given number of alarm outputs. Registering an address again
     * replaces it.
     */
    public static void registerRecorder(String address, int port, String id, String password, String name, String[] cameraNames, int alarmCount) {
        Recorder r = new Recorder();
        r.port = port;
        r.id = id;
        r.password = password;
        r.name = name;
        r.cameras = cameraNames.clone();
        r.sensors = new String[cameraNames.length];
        r.alarms = alarmCount;
        recorders.put(address.toLowerCase(Locale.ROOT), r);
    }

    /**
     * A recording of channel on year-month-day (month 1..12) from fromSecond to toSecond of the day.
     */
    public static void addRecording(String address, int year, int month, int day, int channel, int fromSecond, int toSecond, boolean event) {
        recorders.get(address.toLowerCase(Locale.ROOT)).recordings.add(new int[] {year * 10000 + month * 100 + day, channel, fromSecond, toSecond, event ? 1 : 0});
    }

    public static void setSensorText(String address, int channel, String text) {
        recorders.get(address.toLowerCase(Locale.ROOT)).sensors[channel] = text;
    }

    /** While result != 0 the recorder refuses mode changes with it (open doors as bits << 2, or -1: reader disconnected). */
    public static void setModeRefusal(String address, int result) {
        recorders.get(address.toLowerCase(Locale.ROOT)).modeRefusal = result;
    }

    public static void unregisterRecorders() {
        recorders.clear();
    }

    /** What a session was last told by its option calls ("audio", "skip", "decMode", ...; "talkBytes" is the talk audio sent), or null. */
    public static Integer option(long handle, String name) {
        return session(handle).options.get(name);
    }

    /** The PTZ commands a live session sent to its recorder, each {command, channel, value}, in order. */
    public static List<int[]> ptzCommands(long handle) {
        return session(handle).ptz;
    }

    // ---- Library, listeners, handles ----

    public static void draInit() {
        worker();
    }

    public static synchronized void draExit() {
        sessions.clear();
        eventListener = null;
        if (worker != null) worker.shutdownNow();
        worker = null;
    }

    public static void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    public static void setStreamListener(StreamFrameCallback listener) {
        streamListener = listener;
    }

    public static void resetStreamListener(StreamFrameCallback listener) {
        if (listener == null || listener == streamListener) streamListener = null;
    }

    private static synchronized long nextId() {
        return ++lastId;
    }

    private static long newSession(int kind) {
        long handle = ((long) (kind + 1) << 32) | nextId();
        sessions.put(handle, new Session(kind, handle));
        return handle;
    }

    // An unknown handle gets a detached session that is not connected, so calls on it do nothing.
    private static Session session(long handle) {
        Session s = sessions.get(handle);
        return s != null ? s : new Session(-1, handle);
    }

    private static synchronized ScheduledExecutorService worker() {
        if (worker == null) {
            worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "Dra2JniLib");
                thread.setDaemon(true);
                return thread;
            });
            worker.scheduleAtFixedRate(Dra2JniLib::deliverFrames, FRAME_MS, FRAME_MS, TimeUnit.MILLISECONDS);
        }
        return worker;
    }

    private static void status(Session s, int type, int result) {
        EventListener listener = eventListener;
        if (listener == null) return;
        if (s.cb == 0) listener.onLiveStatus(s.handle, type, result);
        else if (s.cb == 1) listener.onSearchStatus(s.handle, type, result);
        else if (s.cb == 2) listener.onPlayStatus(s.handle, type, result);
    }

    private static void reply(Session s, int type, int result) {
        worker().execute(() -> status(s, type, result));
    }

    private static void message(Session s, int msg, int position) {
        worker().execute(() -> {
            EventListener listener = eventListener;
            if (listener != null && s.eventCb) listener.onLiveMessage(s.handle, msg, position, "");
        });
    }

    private static List<Session> liveSessions(Recorder r) {
        List<Session> list = new ArrayList<>();
        for (Session s : sessions.values()) if (s.kind == LIVE && s.connected && s.recorder == r) list.add(s);
        return list;
    }

    public static void draSetCb(long handle, int kind) {
        session(handle).cb = kind;
    }

    public static int draGetReason(long handle, StringBuffer buffer, int capacity) {
        Session s = session(handle);
        buffer.append(s.reasonText, 0, Math.min(capacity, s.reasonText.length()));
        return s.reason;
    }

    public static String byteArrToString(byte[] bytes) {
        if (bytes == null) return null;
        int length = 0;
        while (length < bytes.length && bytes[length] != 0) length++;
        return new String(bytes, 0, length, StandardCharsets.UTF_8);
    }

    private static byte[] cString(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(bytes, bytes.length + 1);
    }

    // ---- Login and connection (live, search and play alike) ----

    public static void draSetLogin(long handle, String host, int port, String id, String password, int timeoutSec) {
        Session s = session(handle);
        s.host = host;
        s.port = port;
        s.id = id;
        s.password = password;
    }

    /**
     * No P2P master is contacted here. connect only checks that this string is set when the port
     * is 0, so any host, port and path pass that check.
     */
    public static void draSetP2PMaster(long handle, String host, int port, String path) {
        session(handle).p2pMaster = host + ":" + port + "/" + path;
    }

    public static void draSetP2PConnectType(long handle, int type) {
        session(handle).options.put("p2pType", type);
    }

    private static void fail(Session s, int reason, String text) {
        s.connected = false;
        s.reason = reason;
        s.reasonText = text;
        status(s, CONNECTED, reason);
        status(s, DISCONNECTED, 0);
    }

    // Stored credentials may come in this library's own encoding, so they are decoded first.
    private static void connect(Session s) {
        Recorder r = s.host == null ? null : recorders.get(s.host.toLowerCase(Locale.ROOT));
        if (r == null || r.port != s.port) {
            fail(s, REASON_NOT_FOUND, "No recorder answers at " + s.host + ":" + s.port);
        } else if (s.port == 0 && s.p2pMaster == null) {
            fail(s, REASON_NO_P2P_MASTER, "No P2P master set for " + s.host);
        } else if (!r.id.equals(decryptString(s.id)) || !r.password.equals(decryptString(s.password))) {
            fail(s, REASON_LOGIN, "Login refused for user " + decryptString(s.id));
        } else {
            s.recorder = r;
            s.connected = true;
            s.reason = 0;
            s.reasonText = "";
            status(s, CONNECTED, 0);
        }
    }

    private static int stop(Session s) {
        if (!s.connected) return -1;
        if (s.backup != null) draLiveStopBackup(s.handle);
        s.connected = false;
        reply(s, DISCONNECTED, 0);
        return 0;
    }

    private static void broken(long handle, int code) {
        Session s = session(handle);
        s.connected = false;
        s.reason = code;
        s.reasonText = "Network broken (" + code + ")";
    }

    public static int draNumCam(long handle) {
        Session s = session(handle);
        return s.connected ? s.recorder.cameras.length : 0;
    }

    public static int draNumAlarm(long handle) {
        Session s = session(handle);
        return s.connected ? s.recorder.alarms : 0;
    }

    public static byte[] draGetCamName(long handle, int channel) {
        Session s = session(handle);
        return s.connected && channel >= 0 && channel < s.recorder.cameras.length ? cString(s.recorder.cameras[channel]) : null;
    }

    public static byte[] draGetDvrName(long handle) {
        Session s = session(handle);
        return s.connected ? cString(s.recorder.name) : null;
    }

    // ---- Live ----

    public static long draLiveNew(int type, int flags) {
        // type and flags are ignored here. Every live session behaves alike, whatever stream type
        // or flags the caller asks for.
        return newSession(LIVE);
    }

    public static void draLiveDelete(long handle) {
        sessions.remove(handle);
    }

    public static void draLiveDecodeInstance(long handle, int count, int flags) {
        session(handle).decoder = count > 0;
    }

    public static void draLiveSetAvCb(long handle) {
        session(handle).avCb = true;
    }

    public static void draLiveSetEventCb(long handle) {
        session(handle).eventCb = true;
    }

    public static void draLiveSetDecMode(long handle, int mode) {
        session(handle).options.put("decMode", mode);
    }

    /**
     * The channel is ignored and the session keeps one "skip" value. A later call for another
     * channel overwrites it, so option reports only the last skip sent, not one per channel.
     */
    public static void draLiveSetSkipp(long handle, int channel, int skip) {
        session(handle).options.put("skip", skip);
    }

    public static void draLiveAudio(long handle, int channel) {
        session(handle).options.put("audio", channel);
    }

    public static void draLiveStart(long handle) {
        Session s = session(handle);
        worker().execute(() -> connect(s));
    }

    public static int draLiveStop(long handle) {
        return stop(session(handle));
    }

    public static void draLiveNetworkBroken(long handle, int code) {
        broken(handle, code);
    }

    /** Main-stream and sub-stream channel masks, -1 for all channels, 0 and 0 for none. */
    public static void draLiveShowEx(long handle, int highMask, int lowMask, int flags) {
        Session s = session(handle);
        s.high = highMask;
        s.low = lowMask;
    }

    public static void draLiveSetDvrName(long handle, String name) {
        Session s = session(handle);
        if (!s.connected || name == null) return;
        s.recorder.name = name;
        for (Session live : liveSessions(s.recorder)) reply(live, NAME_CHANGED, 0);
    }

    public static int draLivePtz(long handle, int command, int channel, int value) {
        Session s = session(handle);
        if (!s.connected || channel < 0 || channel >= s.recorder.cameras.length) return -1;
        s.ptz.add(new int[] {command, channel, value});
        return 0;
    }

    /** Every session of the recorder (live, search and play) drops with reason 5. */
    public static int draLiveRebootDvr(long handle) {
        Session s = session(handle);
        if (!s.connected) return -1;
        Recorder r = s.recorder;
        for (Session any : sessions.values()) {
            if (!any.connected || any.recorder != r) continue;
            any.connected = false;
            any.reason = REASON_REBOOT;
            any.reasonText = "Recorder restarting";
            reply(any, DISCONNECTED, REASON_REBOOT);
        }
        return 0;
    }

    public static void draLiveRequestDVRTALKProtocol(long handle, int channel, byte[] pcm, int size) {
        Session s = session(handle);
        if (s.connected) s.options.merge("talkBytes", size, Integer::sum);
    }

    /** Output i is bit i of mask and value; bit 31 is the door output. Changed outputs are reported as message 8. */
    public static int draLiveAlarm(long handle, int mask, int value) {
        Session s = session(handle);
        if (!s.connected) return -1;
        Recorder r = s.recorder;
        if ((mask & ~((r.alarms >= 31 ? 0x7FFFFFFF : (1 << r.alarms) - 1) | 0x80000000)) != 0) return -2;
        int changed = r.outputs ^ ((r.outputs & ~mask) | (value & mask));
        r.outputs ^= changed;
        for (Session live : liveSessions(r)) {
            for (int i = 0; i < 32; i++) if ((changed >>> i & 1) != 0) message(live, MSG_ALARM, i);
        }
        return 0;
    }

    public static void draLiveGetAlarmStatus(long handle, int[] status) {
        Session s = session(handle);
        for (int i = 0; i < status.length && i < 32; i++) status[i] = s.connected ? s.recorder.outputs >>> i & 1 : 0;
    }

    /** Modes 1 release, 2 secure, 3 at home; other live sessions of the recorder get 458849 with 0. */
    public static int draLiveSgSetMode(long handle, int mode, String code) {
        Session s = session(handle);
        if (!s.connected || mode < 1 || mode > 3) return -1;
        if (s.recorder.modeRefusal != 0) {
            reply(s, MODE_SET, s.recorder.modeRefusal);
            return 0;
        }
        s.recorder.mode = mode;
        for (Session live : liveSessions(s.recorder)) reply(live, live == s ? MODE_SET : MODE_REPORT, live == s ? mode : 0);
        return 0;
    }

    public static void draLiveSgGetMode(long handle) {
        Session s = session(handle);
        if (s.connected) reply(s, MODE_REPORT, s.recorder.mode);
    }

    /** Loads the channels' sensor texts and reports 458787 when they can be read. */
    public static void draLiveRequestSenCam(long handle) {
        Session s = session(handle);
        if (!s.connected) return;
        s.sensors = s.recorder.sensors.clone();
        reply(s, SENSORS_LOADED, 0);
    }

    public static byte[] draLiveGetSenCamValue(long handle, int channel) {
        Session s = session(handle);
        return s.sensors != null && channel >= 0 && channel < s.sensors.length && s.sensors[channel] != null ? cString(s.sensors[channel]) : cString("");
    }

    public static int draLiveSetBackupName(long handle, String dir, String name) {
        Session s = session(handle);
        if (!s.connected || name == null) return -1;
        s.backupFolder = dir == null ? new File(name) : new File(dir, name);
        return 0;
    }

    /** Writes one file per shown channel into the backup folder, named as the gallery expects. */
    public static int draLiveStartBackup(long handle, int mode) {
        Session s = session(handle);
        if (!s.connected || s.backup != null || s.backupFolder == null || !s.backupFolder.isDirectory()) return -1;
        String time = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss", Locale.US).format(new Date());
        List<File> files = new ArrayList<>();
        for (int ch = 0; ch < s.recorder.cameras.length; ch++) {
            if (!shown(s.high, ch) && !shown(s.low, ch)) continue;
            File file = new File(s.backupFolder, String.format(Locale.US, "capture_%s_%02dch_%s.mp4", s.recorder.cameras[ch], ch + 1, time));
            if (!append(file, s.recorder.name + " channel " + (ch + 1) + " backup from " + time + "\n")) return -1;
            files.add(file);
        }
        if (files.isEmpty()) return -1;
        s.backup = files;
        reply(s, BACKUP_STARTED, 0);
        return 0;
    }

    public static void draLiveStopBackup(long handle) {
        Session s = session(handle);
        if (s.backup == null) return;
        for (File file : s.backup) append(file, "until " + new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss", Locale.US).format(new Date()) + "\n");
        s.backup = null;
        reply(s, BACKUP_STOPPED, 0);
    }

    private static boolean append(File file, String text) {
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(text);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ---- Search (recording index) ----

    public static long draSearchNew(int type) {
        return newSession(SEARCH);
    }

    public static void draSearchDelete(long handle) {
        sessions.remove(handle);
    }

    public static void draSearchSetFilterRei(long handle, int eventOnly) {
        session(handle).eventOnly = eventOnly != 0;
    }

    public static void draSearchConnect(long handle) {
        Session s = session(handle);
        worker().execute(() -> connect(s));
    }

    public static int draSearchDisconnect(long handle) {
        return stop(session(handle));
    }

    public static long draClientId(long searchHandle) {
        Session s = session(searchHandle);
        if (s.clientId == 0) s.clientId = nextId();
        return s.clientId;
    }

    public static void draSearchLoadDataInfo(long handle) {
        Session s = session(handle);
        reply(s, DATA_INFO_LOADED, s.connected ? 0 : REASON_NOT_CONNECTED);
    }

    /** Loads the recording index of one day (month 1..12); hour is where the caller's view starts. */
    public static void draSearchLoadRei(long handle, int month, int year, int day, int hour) {
        Session s = session(handle);
        if (s.connected) s.reiDate = year * 10000 + month * 100 + day;
        reply(s, REI_LOADED, s.connected ? 0 : REASON_NOT_CONNECTED);
    }

    private static List<int[]> recordings(Session s) {
        List<int[]> list = new ArrayList<>();
        if (s.recorder != null) for (int[] rec : s.recorder.recordings) if (!s.eventOnly || rec[4] == 1) list.add(rec);
        return list;
    }

    // Whether a recording (an event one if eventOnly) of channel (-1 any) on date overlaps from..to.
    private static boolean recorded(Session s, int date, int channel, int from, int to, boolean eventOnly) {
        for (int[] rec : recordings(s)) {
            if (rec[0] == date && (channel < 0 || rec[1] == channel) && rec[2] < to && rec[3] > from && (!eventOnly || rec[4] == 1)) return true;
        }
        return false;
    }

    private static List<Integer> months(Session s) {
        TreeSet<Integer> months = new TreeSet<>();
        for (int[] rec : recordings(s)) months.add(rec[0] / 100);
        return new ArrayList<>(months);
    }

    public static int draSearchMonthIndex(long handle, int month, int year) {
        return months(session(handle)).indexOf(year * 100 + month);
    }

    /** dayMask[channel] gets bit (day - 1) for each day with recordings of that channel. */
    public static void draSearchGetMonth(long handle, int index, int[] channels, int[] days, int[] dayMask) {
        Session s = session(handle);
        List<Integer> months = months(s);
        if (index < 0 || index >= months.size()) return;
        int all = 0;
        Arrays.fill(dayMask, 0);
        for (int[] rec : recordings(s)) {
            if (rec[0] / 100 != months.get(index)) continue;
            all |= 1 << (rec[0] % 100 - 1);
            if (rec[1] < dayMask.length) dayMask[rec[1]] |= 1 << (rec[0] % 100 - 1);
        }
        channels[0] = s.recorder.cameras.length;
        days[0] = Integer.bitCount(all);
    }

    /** Per minute of the hour: record[m] 1 when recorded, event[m] 1 when an event recording. */
    public static void draSearchGetReiHour(long handle, int hour, int channel, char[] record, char[] event) {
        Session s = session(handle);
        for (int m = 0; m < record.length && m < event.length; m++) {
            int from = hour * 3600 + m * 60;
            record[m] = (char) (recorded(s, s.reiDate, channel, from, from + 60, false) ? 1 : 0);
            event[m] = (char) (recorded(s, s.reiDate, channel, from, from + 60, true) ? 1 : 0);
        }
    }

    /** The loaded day as yyyymmdd, or -1 when that day has no recordings. */
    public static int draSearchGetDateId(long handle, int[] dateId) {
        Session s = session(handle);
        if (s.reiDate == 0 || !recorded(s, s.reiDate, -1, 0, 86400, false)) return -1;
        dateId[0] = s.reiDate;
        return 0;
    }

    // ---- Playback ----

    public static long draPlayNew(long clientId) {
        long handle = newSession(PLAY);
        session(handle).clientId = clientId;
        return handle;
    }

    public static void draPlayDelete(long handle) {
        sessions.remove(handle);
    }

    public static void draPlayDecodeInstance(long handle, int count) {
        session(handle).decoder = count > 0;
    }

    public static void draPlaySetAvCb(long handle) {
        session(handle).avCb = true;
    }

    public static void draPlaySetEventCb(long handle) {
        session(handle).eventCb = true;
    }

    public static void draPlaySetDecMode(long handle, int mode) {
        session(handle).options.put("decMode", mode);
    }

    public static void draPlaySetErecOnly(long handle, int eventOnly) {
        session(handle).eventOnly = eventOnly != 0;
    }

    public static void draPlaySetSkipp(long handle, int channel, int skip) {
        session(handle).options.put("skip", skip);
    }

    public static void draPlaySetSkipMode(long handle, int enhanced) {
        session(handle).options.put("skipMode", enhanced);
    }

    public static void draPlayAudio(long handle, int channel) {
        session(handle).options.put("audio", channel);
    }

    /** Connects the play session through a connected search session of the same client. */
    public static void draPlayStart(long handle, long searchHandle) {
        Session s = session(handle), search = session(searchHandle);
        worker().execute(() -> {
            if (!search.connected || search.clientId != s.clientId) {
                fail(s, REASON_NOT_CONNECTED, "Search session " + searchHandle + " is not connected");
                return;
            }
            s.recorder = search.recorder;
            s.connected = true;
            s.reason = 0;
            s.reasonText = "";
            status(s, CONNECTED, 0);
        });
    }

    public static int draPlayStop(long handle) {
        return stop(session(handle));
    }

    public static void draPlayNetworkBroken(long handle, int code) {
        broken(handle, code);
    }

    public static void draPlaySetDate(long handle, int dateId) {
        Session s = session(handle);
        s.date = dateId;
        s.moved = true;
        s.ended = false;
    }

    /** 1 normal, 0 pause, negative backwards. */
    public static void draPlayRate(long handle, double rate) {
        session(handle).rate = rate;
    }

    public static void draPlayPos(long handle, double secondsOfDay) {
        Session s = session(handle);
        s.position = secondsOfDay;
        s.moved = true;
        s.ended = false;
    }

    public static void draPlayShowEx(long handle, int highMask, int lowMask) {
        Session s = session(handle);
        s.high = highMask;
        s.low = lowMask;
        s.moved = true;
    }

    // ---- Frames ----

    private static boolean shown(int mask, int channel) {
        return mask == -1 || (channel < 32 && (mask >>> channel & 1) != 0);
    }

    private static int colour(int channel) {
        return 0xFF000000 | ((channel * 61 + 64) & 0xFF) << 16 | ((channel * 123 + 128) & 0xFF) << 8 | ((channel * 185 + 192) & 0xFF);
    }

    // Live frames carry the clock, playback frames the play position, which moves by rate per
    // tick. A play session past its last recording in its direction reports 196612 once.
    private static void deliverFrames() {
        Calendar now = Calendar.getInstance();
        for (Session s : sessions.values()) {
            if (!s.connected || !s.decoder || !s.avCb || s.kind == SEARCH) continue;
            int[] time = {now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                    now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), now.get(Calendar.MILLISECOND)};
            if (s.kind == PLAY) {
                if (s.date == 0 || s.ended || (s.rate == 0 && !s.moved)) continue;
                if (!s.moved) s.position += s.rate * FRAME_MS / 1000.0;
                s.moved = false;
                if (s.rate >= 0 ? !recorded(s, s.date, -1, (int) s.position, 86400, false) : !recorded(s, s.date, -1, 0, (int) s.position + 1, false)) {
                    s.ended = true;
                    status(s, PLAY_END, 0);
                    continue;
                }
                int p = (int) s.position;
                time = new int[] {s.date / 10000, s.date / 100 % 100, s.date % 100, p / 3600, p / 60 % 60, p % 60, (int) (s.position * 1000) % 1000};
            }
            for (int ch = 0; ch < s.recorder.cameras.length && ch < 32; ch++) {
                if (!shown(s.high, ch) && !shown(s.low, ch)) continue;
                if (s.kind == PLAY && !recorded(s, s.date, ch, (int) s.position, (int) s.position + 1, false)) continue;
                boolean main = shown(s.high, ch);
                // The sizes are fixed here: 704x480 for a main-stream channel and 352x240 for a
                // sub-stream one, whatever the recorder, rather than the resolution of an actual
                // stream.
                frames[ch] = new int[] {colour(ch), main ? 704 : 352, main ? 480 : 240};
                StreamFrameCallback listener = streamListener;
                if (listener == null) continue;
                if (s.kind == LIVE) listener.onLiveFrame(s.handle, time[0], time[1], time[2], time[3], time[4], time[5], time[6], ch, frames[ch][1], frames[ch][2], true);
                else listener.onPlaybackFrame(s.handle, time[0], time[1], time[2], time[3], time[4], time[5], time[6], ch, frames[ch][1], frames[ch][2], true);
            }
        }
    }

    /**
     * Uploads the channel's last frame as Y, U and V textures (units 0 to 2). The frame is one
     * colour, so each plane is a single texel and the whole texture is used: the returned extent is
     * maxTextureSize on both axes, or 0 when the channel has no frame.
     */
    public static float[] updateTexture(int channel, int npot, int maxTextureSize, int[] textureIds) {
        // npot is ignored. Each plane is uploaded as a single 1x1 luminance texel computed from
        // the channel's colour, not a decoded picture. For example, channel 0 is red 64, green
        // 128, blue 192 and gives Y 121, U 165, V 94.
        int[] frame = frames[channel];
        if (frame == null) return new float[] {0, 0};
        int r = frame[0] >> 16 & 0xFF, g = frame[0] >> 8 & 0xFF, b = frame[0] & 0xFF;
        int[] yuv = {(299 * r + 587 * g + 114 * b) / 1000, 128 + (-169 * r - 331 * g + 500 * b) / 1000, 128 + (500 * r - 419 * g - 81 * b) / 1000};
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, 1, 1, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE,
                    ByteBuffer.allocateDirect(4).put(0, (byte) yuv[i]));
        }
        return new float[] {maxTextureSize, maxTextureSize};
    }

    public static void resetTexture(int channel) {
        frames[channel] = null;
    }

    /** Fills the bitmap with the channel's last frame, black when it has none. */
    public static void captureFrame(Bitmap bitmap, int channel) {
        int[] frame = frames[channel];
        bitmap.eraseColor(frame == null ? 0xFF000000 : frame[0]);
    }

    // ---- Strings: a reversible encoding of this stand-in ("~", key digit, hex of masked UTF-8) ----

    public static String encryptString(int key, String text) {
        if (text == null) return null;
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder("~").append(key & 1);
        for (int i = 0; i < bytes.length; i++) sb.append(String.format(Locale.US, "%02x", (bytes[i] ^ mask(key & 1, i)) & 0xFF));
        return sb.toString();
    }

    /** Text not in this encoding is returned as it is. */
    public static String decryptString(String text) {
        if (text == null || !text.matches("~[01]([0-9a-f]{2})*")) return text;
        byte[] bytes = new byte[(text.length() - 2) / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (Integer.parseInt(text.substring(2 + 2 * i, 4 + 2 * i), 16) ^ mask(text.charAt(1) - '0', i));
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static int mask(int key, int index) {
        return (0x5A + 37 * index + 101 * key) & 0xFF;
    }
}
