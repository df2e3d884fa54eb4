/*
 * Serves JSON endpoints and a multipart log upload from one in-process HttpServer, with every
 * account, device, session, event and notice kept in maps and lists that the public seeding and
 * reading methods fill and inspect. Each request to /API/<name> has its body parsed and passed to
 * the synchronized call method, which switches on the name and replies HTTP 200 with result and
 * result_message. The reply is HTTP 404 instead when the name is unknown, is listed by failCalls,
 * or is GetNoticeList with no notices. Most endpoints first resolve connect_token to a Session,
 * and once endSessions, a password reset, a repeat login with the same mobile_key or an account
 * removal sets endedBy, those calls answer that code. codesOn supplies each account's codes on a
 * device, and those codes decide which devices appear in device listings, device calls and event
 * searches.
 */
package com.tallazo.security.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for the app's backend web API (the server behind ApiEndpoint.baseUrl, which can't be had
 * here) and for the log upload host. It runs in the same JVM as the tests and the start command,
 * bound to 127.0.0.1 on a free port, and answers every endpoint that WebApi and SideMenu call the
 * way the app reads it (POST, JSON body, HTTP 200 with result/result_message; shared/notes/api.md).
 * All state is kept in memory and follows from what was stored and sent. What no app call creates
 * (accounts to begin with, devices, events, notices, warnings, vigilance flags) is set, and what
 * the server would send elsewhere (SMS codes, dispatches) is read, through the public methods
 * below.
 */
public class ApiServer {
    // Result codes. 1008, 1009, 1103, 1201 and 1302 keep the meaning the app's callers give them.
    static final int OK = 0;
    static final int SERVER_ERROR = 100;
    static final int ACCOUNT_GONE = 1008;
    static final int SESSION_REPLACED = 1009;
    static final int UNKNOWN_ID = 1101;
    static final int WRONG_PASSWORD = 1102;
    static final int BAD_TOKEN = 1103;
    static final int ID_TAKEN = 1104;
    static final int BAD_SIGN_UP_KEY = 1105;
    static final int BAD_APPROVAL_CODE = 1106;
    static final int NOT_APPROVED = 1107;
    static final int NOT_ALLOWED = 1108;
    static final int NO_DEVICE = 1201;
    static final int DEVICE_NOT_ACCESSIBLE = 1202;
    static final int BAD_PARAMETER = 1301;
    static final int NOT_STORED = 1302;
    // Not a result code: GetNoticeList answers HTTP 404 when there is no notice.
    static final int HTTP_NOT_FOUND = 404;

    static final String[] MASTER_CODES = {"100", "200", "300", "310", "401", "402"};
    static final long APPROVAL_LIFETIME = 3 * 60 * 1000L;
    static final long APPROVED_WINDOW = 10 * 60 * 1000L;

    private static class ApiError extends Exception {
        final int code;

        ApiError(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    private static class Account {
        String ix, id, pw, name, tel = "", mobile = "", email = "";
        Account owner;                  // null for a master account
        int type = -1;                  // account_type: -1 normal mode, 21 or 22 remote mode
        Set<String> codes = new TreeSet<>();
        final Map<Device, Set<String>> access = new LinkedHashMap<>(); // assigned devices, per-device codes
        String vigilancePw, urgentMessage;
        Integer prevTime, postTime;
        String deviceInfo = "", treeInfo = "";
        int warningFlag;
        String warningTitle, warningMessage;
        String approvalCode;
        long approvalExpires, approvedAt;
    }

    private static class Device {
        String ix, name, location, serviceCode;
        Account owner;
        String deviceIp = "", routerIp = "", p2pName = "";
        int devicePort, routerPort;
        int vigilanceFlag = 1, accessControl, dispatchFlag;
    }

    private static class Session {
        final Account account;
        String mobileKey;
        int endedBy;                    // 0 while valid, else the code its calls answer

        Session(Account account, String mobileKey) {
            this.account = account;
            this.mobileKey = mobileKey;
        }
    }

    private static class Event {
        Device device;
        String code, param, title, message, time;
        int order;
    }

    private static class Notice {
        String ix, title, message;
        boolean popup;
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> signUpKeys = new HashMap<>();
    private final List<Event> events = new ArrayList<>();
    private final List<Notice> notices = new ArrayList<>();
    // The event filter codes GetBaseEvent returns: the codes the app has labels for.
    private final List<String> baseEvents = Arrays.asList(
            "1000", "2000", "2100", "2400", "2402", "3000", "5000", "8000", "9000");
    private final List<String> dispatches = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();
    private Map<String, String> lastUpload;
    private List<String> failing = new ArrayList<>();
    private int lastAccountIx, lastDeviceIx, lastNoticeIx, lastEventOrder;
    private HttpServer http;

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Life cycle

    /** Starts a new, empty server on 127.0.0.1 at a free port. */
    public static ApiServer start() throws IOException {
        ApiServer server = new ApiServer();
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.http.createContext("/API/", server::serveApi);
        server.http.createContext("/upload", server::serveUpload);
        server.http.start();
        return server;
    }

    /** Stops the server at once. */
    public void stop() {
        http.stop(0);
    }

    /** The base URL for ApiEndpoint: "http://127.0.0.1:<port>/API/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/API/";
    }

    /** The URL that takes the log upload (multipart POST). */
    public String uploadUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/upload";
    }

    /** Lowercase hex SHA-256 of the UTF-8 text: the form in which the app sends passwords. */
    public static String sha256(String plain) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(plain.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b & 0xFF));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Seeding and reading, for tests

    /** Adds a master account with the given permission codes; returns its account_ix. */
    public synchronized String addAccount(String id, String plainPassword, String name, String... permissions) {
        return createAccount(normalizeId(id), sha256(plainPassword), name, null, permissions).ix;
    }

    /** Adds a sub-user owned by ownerId (as AddUserAccount does) with the given codes; returns its account_ix. */
    public synchronized String addUser(String ownerId, String id, String plainPassword, String name, String... permissions) {
        Account owner = seeded(ownerId);
        Account user = createAccount(normalizeId(id), sha256(plainPassword), name, owner, permissions);
        user.type = owner.type == -1 ? -1 : 22;
        return user.ix;
    }

    /** Sets an account's phone number and e-mail address. */
    public synchronized void setProfile(String id, String mobile, String email) {
        Account account = seeded(id);
        account.mobile = mobile;
        account.email = email;
    }

    /** Sets account_type: -1 normal mode, 21 remote mode with user administration, 22 remote mode without. */
    public synchronized void setAccountType(String id, int type) {
        seeded(id).type = type;
    }

    /** Sets the warning flag sent at login (0 none, 1 warning, 2 blocked) and its popup text. */
    public synchronized void setWarning(String id, int flag, String title, String message) {
        Account account = seeded(id);
        account.warningFlag = flag;
        account.warningTitle = title;
        account.warningMessage = message;
    }

    /** Makes the named APIs answer HTTP 404 until the next call of this, as a server fault would. */
    public synchronized void failCalls(String... names) {
        failing = Arrays.asList(names);
    }

    /** Makes the account's current tokens answer code from now on (1103 unknown, 1009 replaced, 1008 gone). */
    public synchronized void endSessions(String id, int code) {
        endSessions(seeded(id), code);
    }

    /** Adds a device owned by ownerId (service code "02" when standalone, else "01"); returns its device_ix. */
    public synchronized String addDevice(String ownerId, String name, String location, boolean standalone) {
        Device device = new Device();
        device.ix = String.valueOf(++lastDeviceIx);
        device.name = name;
        device.location = location;
        device.serviceCode = standalone ? "02" : "01";
        device.owner = seeded(ownerId);
        devices.put(device.ix, device);
        return device.ix;
    }

    /** Sets the addresses GetDeviceConnectInfo reports for a device. */
    public synchronized void setDeviceAddress(String deviceIx, String deviceIp, int devicePort, String routerIp, int routerPort, String p2pName) {
        Device device = seededDevice(deviceIx);
        device.deviceIp = deviceIp;
        device.devicePort = devicePort;
        device.routerIp = routerIp;
        device.routerPort = routerPort;
        device.p2pName = p2pName;
    }

    /** Assigns a device to a user who doesn't own it, with per-device codes (used in remote mode). */
    public synchronized void assignDevice(String userId, String deviceIx, String... permissions) {
        seeded(userId).access.put(seededDevice(deviceIx), new TreeSet<>(Arrays.asList(permissions)));
    }

    /** Sets the vigilance state the recorder would report: 1 released, 2 armed, 3 at home. */
    public synchronized void setVigilanceFlag(String deviceIx, int flag) {
        seededDevice(deviceIx).vigilanceFlag = flag;
    }

    /** Sets access_control for a device (1 = door control available). */
    public synchronized void setAccessControl(String deviceIx, int value) {
        seededDevice(deviceIx).accessControl = value;
    }

    /** Sets dispatch_flag for a device (2 = guard dispatch service). */
    public synchronized void setDispatchFlag(String deviceIx, int flag) {
        seededDevice(deviceIx).dispatchFlag = flag;
    }

    /** Records an event of a device, time as "yyyy-MM-dd HH:mm:ss" (device-local). */
    public synchronized void addEvent(String deviceIx, String code, String param, String title, String message, String time) {
        Event event = new Event();
        event.device = seededDevice(deviceIx);
        event.code = code;
        event.param = param;
        event.title = title;
        event.message = message;
        event.time = time;
        event.order = ++lastEventOrder;
        events.add(event);
    }

    /** Adds a notice for every account (popup: shown once at login); returns its notification_ix. */
    public synchronized String addNotice(String title, String message, boolean popup) {
        Notice notice = new Notice();
        notice.ix = String.valueOf(++lastNoticeIx);
        notice.title = title;
        notice.message = message;
        notice.popup = popup;
        notices.add(notice);
        return notice.ix;
    }

    /** The approval code last "sent by SMS" to the account, or null when none is pending. */
    public synchronized String approvalCodeFor(String id) {
        return seeded(id).approvalCode;
    }

    /** The dispatch requests received, in order, each as "account_id:device_ix". */
    public synchronized List<String> dispatchRequests() {
        return new ArrayList<>(dispatches);
    }

    /** The names of the API endpoints called so far, in order. */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    /** The mobile_key (push token) of each live session of the account, in no order. */
    public synchronized List<String> mobileKeys(String id) {
        List<String> keys = new ArrayList<>();
        for (Session s : sessions.values())
            if (s.endedBy == 0 && s.account.id.equals(normalizeId(id))) keys.add(s.mobileKey);
        return keys;
    }

    /** The form fields of the last log upload (name to value), or null before any. */
    public synchronized Map<String, String> lastUpload() {
        return lastUpload;
    }

    /** The stored values of an account under the API's key names, or null when there is no such account. */
    public synchronized Map<String, String> accountInfo(String id) {
        Account a = accounts.get(normalizeId(id));
        if (a == null)
            return null;
        Map<String, String> info = new LinkedHashMap<>();
        info.put("account_ix", a.ix);
        info.put("account_id", a.id);
        info.put("account_pw", a.pw);
        info.put("name", a.name);
        info.put("tel", a.tel);
        info.put("mobile", a.mobile);
        info.put("email", a.email);
        info.put("owner", a.owner == null ? null : a.owner.id);
        info.put("account_type", String.valueOf(a.type));
        info.put("permission_list", String.join(",", a.codes));
        info.put("vigilance_pw", a.vigilancePw);
        info.put("urgent_message", a.urgentMessage);
        info.put("prev_time", a.prevTime == null ? null : a.prevTime.toString());
        info.put("post_time", a.postTime == null ? null : a.postTime.toString());
        info.put("device_info", a.deviceInfo);
        info.put("mobile_tree_info", a.treeInfo);
        info.put("warning_flag", String.valueOf(a.warningFlag));
        return info;
    }

    /** The devices an account can use, device_ix to its permission_list on that device. */
    public synchronized Map<String, String> deviceAccess(String id) {
        Account account = seeded(id);
        Map<String, String> access = new LinkedHashMap<>();
        for (Device device : visibleDevices(account))
            access.put(device.ix, String.join(",", codesOn(account, device)));
        return access;
    }

    private Account seeded(String id) {
        Account account = accounts.get(normalizeId(id));
        if (account == null)
            throw new IllegalArgumentException("No account " + id);
        return account;
    }

    private Device seededDevice(String ix) {
        Device device = devices.get(ix);
        if (device == null)
            throw new IllegalArgumentException("No device " + ix);
        return device;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // HTTP

    private void serveApi(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/API/".length());
        Object request;
        try {
            // Android's JSONTokener takes raw newlines inside strings, which the app sends.
            request = new JSONTokener(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).nextValue();
        } catch (JSONException e) {
            request = null;
        }
        JSONObject response;
        try {
            response = call(name, request instanceof JSONObject ? (JSONObject) request : null);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        int status = response == null ? 404 : response.optInt("result") == HTTP_NOT_FOUND ? 404 : 200;
        send(exchange, status, "application/json;charset=UTF-8", String.valueOf(response == null ? "{}" : response));
    }

    // Takes the log upload as NetConnect.uploadMultipart sends it and keeps its fields.
    private void serveUpload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (!"POST".equals(exchange.getRequestMethod()) || at < 0) {
            send(exchange, 400, "text/plain;charset=UTF-8", "multipart POST expected\n");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new LinkedHashMap<>();
        for (String part : body.split("--" + type.substring(at + "boundary=".length()).trim(), -1)) {
            int split = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (split < 0 || nameAt < 0 || nameAt > split)
                continue;
            String value = part.substring(split + 4);
            // The CRLF before the next boundary belongs to the delimiter.
            if (value.endsWith("\r\n"))
                value = value.substring(0, value.length() - 2);
            fields.put(part.substring(nameAt + 6, part.indexOf('"', nameAt + 6)), value);
        }
        synchronized (this) {
            lastUpload = fields;
        }
        send(exchange, 200, "text/plain;charset=UTF-8", "OK " + fields.keySet() + "\n");
    }

    private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Endpoints

    // Answers one API call; null for an unknown endpoint name or one failCalls named. q is null when the body isn't a JSON object.
    private synchronized JSONObject call(String name, JSONObject q) throws JSONException {
        calls.add(name);
        if (failing.contains(name))
            return null;
        JSONObject r = new JSONObject();
        int code = OK;
        try {
            if (q == null)
                throw new ApiError(BAD_PARAMETER);
            switch (name) {
                // Login and session
                case "LogIn": {
                    Account a = existing(q, "account_id");
                    if (!a.pw.equals(str(q, "account_pw")))
                        throw new ApiError(WRONG_PASSWORD);
                    String mobileKey = str(q, "mobile_key");
                    // A new login from the same phone replaces that phone's earlier session.
                    for (Session s : sessions.values())
                        if (s.account == a && s.endedBy == 0 && s.mobileKey.equals(mobileKey))
                            s.endedBy = SESSION_REPLACED;
                    String token = randomHex(16);
                    sessions.put(token, new Session(a, mobileKey));
                    r.put("connect_token", token);
                    putSession(r, a);
                    break;
                }
                case "InitializedForApp": {
                    Session s = session(q);
                    s.mobileKey = str(q, "mobile_key");
                    putSession(r, s.account);
                    break;
                }
                case "LogOut":
                    session(q);
                    sessions.remove(str(q, "connect_token"));
                    break;
                case "GetPermission":
                    r.put("result_list", permissionsJson(user(q).codes));
                    break;
                case "GetUsableDevice":
                    r.put("result_list", devicesJson(user(q)));
                    break;
                case "GetProfile": {
                    Account a = user(q);
                    r.put("result_list", new JSONArray().put(new JSONObject()
                            .put("name", a.name).put("mobile", a.mobile).put("email", a.email)));
                    break;
                }
                case "GetValidConnection":
                    break;

                // Sign-up, recovery, profile, passwords
                case "CheckOverlapID": {
                    String id = required(q, "cloud_id").toLowerCase(Locale.ROOT);
                    if (accounts.containsKey(id))
                        throw new ApiError(ID_TAKEN);
                    String key = randomHex(8);
                    signUpKeys.put(id, key);
                    r.put("sign_up_key", key);
                    break;
                }
                case "CloudSignUp": {
                    String id = required(q, "cloud_id").toLowerCase(Locale.ROOT);
                    String key = signUpKeys.get(id);
                    if (key == null || !key.equals(str(q, "sign_up_key")))
                        throw new ApiError(BAD_SIGN_UP_KEY);
                    if (accounts.containsKey(id))
                        throw new ApiError(ID_TAKEN);
                    String pw = required(q, "cloud_pw");
                    required(q, "account_name");
                    setProfile(createAccount(id, pw, null, null, MASTER_CODES), q);
                    signUpKeys.remove(id);
                    break;
                }
                case "RequestApprovePhone": {
                    Account a = existing(q, "account_id");
                    if ("1".equals(str(q, "type")) && !digits(a.mobile).equals(digits(str(q, "phone"))))
                        throw new ApiError(BAD_PARAMETER);
                    a.approvalCode = String.format("%06d", random.nextInt(1000000));
                    a.approvalExpires = System.currentTimeMillis() + APPROVAL_LIFETIME;
                    a.approvedAt = 0;
                    break;
                }
                case "RequestApproveCode": {
                    Account a = existing(q, "account_id");
                    if (a.approvalCode == null || System.currentTimeMillis() > a.approvalExpires
                            || !a.approvalCode.equals(str(q, "code").trim()))
                        throw new ApiError(BAD_APPROVAL_CODE);
                    a.approvedAt = System.currentTimeMillis();
                    break;
                }
                case "RequestChangePassword": {
                    Account a = existing(q, "account_id");
                    if (a.approvedAt == 0 || System.currentTimeMillis() - a.approvedAt > APPROVED_WINDOW)
                        throw new ApiError(NOT_APPROVED);
                    a.pw = required(q, "new_pw");
                    a.approvalCode = null;
                    a.approvedAt = 0;
                    endSessions(a, BAD_TOKEN);
                    break;
                }
                case "ChangeProfile":
                    setProfile(user(q), q);
                    break;
                case "ChangePassword": {
                    Account a = user(q);
                    if (!a.pw.equals(str(q, "current_pw")))
                        throw new ApiError(WRONG_PASSWORD);
                    a.pw = required(q, "new_pw");
                    break;
                }
                case "ChangeVigilancePassword": {
                    Account a = user(q);
                    if (!a.pw.equals(str(q, "account_pw")))
                        throw new ApiError(WRONG_PASSWORD);
                    a.vigilancePw = required(q, "vigilance_pw");
                    break;
                }
                case "CheckVigilancePassword": {
                    Account a = user(q);
                    // Until a vigilance password is set, the login password serves.
                    if (!(a.vigilancePw != null ? a.vigilancePw : a.pw).equals(str(q, "vigilance_pw")))
                        throw new ApiError(WRONG_PASSWORD);
                    break;
                }

                // Messages and notices
                case "GetWarningMessage": {
                    Account a = user(q);
                    if (a.warningFlag == 0 || !String.valueOf(a.warningFlag).equals(str(q, "warning_flag")))
                        throw new ApiError(BAD_PARAMETER);
                    r.put("warning_code", String.valueOf(a.warningFlag));
                    r.put("warning_title", a.warningTitle);
                    r.put("warning_message", a.warningMessage);
                    break;
                }
                case "GetNoticeList": {
                    user(q);
                    if (notices.isEmpty())
                        throw new ApiError(HTTP_NOT_FOUND);
                    JSONArray list = new JSONArray();
                    for (int i = notices.size() - 1; i >= 0; i--)
                        list.put(new JSONObject().put("notification_ix", notices.get(i).ix)
                                .put("notification_title", notices.get(i).title));
                    r.put("resultList", list);
                    break;
                }
                case "GetNoticeMessage": {
                    user(q);
                    String ix = str(q, "notification_ix");
                    Notice found = null;
                    // "0" asks for the latest popup notice.
                    for (Notice notice : notices)
                        if ("0".equals(ix) ? notice.popup : notice.ix.equals(ix))
                            found = notice;
                    if (found == null)
                        throw new ApiError(BAD_PARAMETER);
                    r.put("notification_title", found.title);
                    r.put("notification_message", found.message);
                    break;
                }
                case "GetUrgentMessage": {
                    String message = user(q).urgentMessage;
                    r.put("urgent_message", message == null ? "null" : message);
                    break;
                }
                case "SetUrgentMessage": {
                    String message = str(q, "urgent_message");
                    user(q).urgentMessage = message.isEmpty() || "null".equalsIgnoreCase(message) ? null : message;
                    break;
                }

                // Settings kept for the account
                case "GetEventPlayTime": {
                    Account a = user(q);
                    if (a.prevTime == null)
                        throw new ApiError(NOT_STORED);
                    r.put("prev_time", a.prevTime.intValue());
                    r.put("post_time", a.postTime.intValue());
                    break;
                }
                case "SetEventPlayTime": {
                    Account a = user(q);
                    int prev = number(q, "prev_time"), post = number(q, "post_time");
                    if (prev < 0 || prev > 120 || post < 0 || post > 120)
                        throw new ApiError(BAD_PARAMETER);
                    a.prevTime = prev;
                    a.postTime = post;
                    break;
                }
                case "GetUserdataForMobile": {
                    Account a = user(q);
                    r.put("device_info", a.deviceInfo);
                    r.put("mobile_tree_info", a.treeInfo);
                    break;
                }
                case "SetUserdataForMobile": {
                    Account a = user(q);
                    a.deviceInfo = str(q, "device_info");
                    a.treeInfo = str(q, "mobile_tree_info");
                    break;
                }

                // Devices
                case "DeleteDeviceInfo": {
                    Account a = user(q);
                    Device d = devices.get(str(q, "device_ix"));
                    if (d != null && d.owner == a) {
                        devices.remove(d.ix);
                        for (Account other : accounts.values())
                            other.access.remove(d);
                    }
                    else if (d == null || a.access.remove(d) == null)
                        throw new ApiError(NO_DEVICE);
                    break;
                }
                case "GetDeviceConnectInfo": {
                    Account a = user(q);
                    JSONArray list = new JSONArray();
                    for (String ix : split(str(q, "device_ix_list"))) {
                        Device d = devices.get(ix);
                        if (d != null && codesOn(a, d) != null)
                            list.put(new JSONObject().put("device_ix", d.ix)
                                    .put("device_ip", d.deviceIp).put("device_port", d.devicePort)
                                    .put("router_ip", d.routerIp).put("router_port", d.routerPort)
                                    .put("p2p_name", d.p2pName));
                    }
                    r.put("result_list", list);
                    break;
                }
                case "GetVigilanceStatus":
                    r.put("vigilance_flag", device(user(q), str(q, "device_ix")).vigilanceFlag);
                    break;
                case "GetAccessControl":
                    r.put("access_control", device(user(q), str(q, "device_ix")).accessControl);
                    break;
                case "GetDispatchStatus":
                    r.put("dispatch_flag", device(user(q), str(q, "device_ix")).dispatchFlag);
                    break;
                case "RequestDispatch": {
                    Account a = user(q);
                    dispatches.add(a.id + ":" + device(a, str(q, "device_ix")).ix);
                    break;
                }

                // Event log
                case "GetBaseEvent": {
                    user(q);
                    JSONArray list = new JSONArray();
                    for (String filter : baseEvents)
                        list.put(new JSONObject().put("event_filter_code", filter).put("event_filter_name", filter));
                    r.put("result_list", list);
                    break;
                }
                case "SearchEventLog":
                    r.put("result_list", searchEvents(user(q), q));
                    break;

                // User administration, on the sub-users of the calling account
                case "GetUserAccount": {
                    Account admin = admin(q);
                    JSONArray list = new JSONArray();
                    for (Account u : accounts.values())
                        if (u.owner == admin)
                            list.put(new JSONObject().put("account_id", u.id).put("account_ix", u.ix)
                                    .put("name", u.name).put("mobile", u.mobile).put("email", u.email));
                    r.put("result_list", list);
                    break;
                }
                case "AddUserAccount": {
                    Account admin = admin(q);
                    String id = required(q, "account_id").toLowerCase(Locale.ROOT);
                    if (accounts.containsKey(id))
                        throw new ApiError(ID_TAKEN);
                    String pw = required(q, "account_pw");
                    required(q, "account_name");
                    Account u = createAccount(id, pw, null, admin);
                    u.type = admin.type == -1 ? -1 : 22;
                    setProfile(u, q);
                    signUpKeys.remove(id);
                    break;
                }
                case "DelUserAccount":
                    removeAccount(ownedUser(q));
                    break;
                case "ChangeUserPassword": {
                    Account u = ownedUser(q);
                    u.pw = required(q, "new_pw");
                    endSessions(u, BAD_TOKEN);
                    break;
                }
                case "GetUserPermission":
                    r.put("result_list", permissionsJson(ownedUser(q).codes));
                    break;
                case "SetUserPermission": {
                    Account admin = admin(q);
                    Account u = ownedUser(q);
                    // Only codes the admin holds, and never user administration itself.
                    Set<String> codes = new TreeSet<>(split(str(q, "permission_code_list")));
                    codes.retainAll(admin.codes);
                    codes.remove("401");
                    u.codes = codes;
                    break;
                }
                case "GetUserDevice":
                case "GetDevicePermission": {
                    Account admin = admin(q);
                    Account u = ownedUser(q);
                    JSONArray list = new JSONArray();
                    for (Device d : visibleDevices(admin)) {
                        Set<String> codes = name.equals("GetUserDevice") ? codesOn(u, d) : u.access.get(d);
                        if (codes != null)
                            list.put(deviceJson(d, codes));
                    }
                    r.put("result_list", list);
                    break;
                }
                case "SetUserDevice": {
                    Account admin = admin(q);
                    Account u = ownedUser(q);
                    Set<String> wanted = split(str(q, "device_ix_list"));
                    List<Device> mine = visibleDevices(admin);
                    for (String ix : wanted)
                        if (!mine.contains(devices.get(ix)))
                            throw new ApiError(NO_DEVICE);
                    for (Device d : mine) {
                        if (!wanted.contains(d.ix))
                            u.access.remove(d);
                        else if (!u.access.containsKey(d))
                            u.access.put(d, new TreeSet<>());
                    }
                    break;
                }
                case "SetDevicePermission":
                    setDevicePermission(admin(q), q.opt("device_list"));
                    break;

                default:
                    return null;
            }
        } catch (ApiError e) {
            code = e.code;
        } catch (JSONException | RuntimeException e) {
            code = SERVER_ERROR;
            r = new JSONObject().put("result_message", "Server error: " + e);
        }
        r.put("result", code);
        if (!r.has("result_message"))
            r.put("result_message", code == OK ? "OK" : "Error " + code);
        return r;
    }

    // The keys LogIn and InitializedForApp share.
    private void putSession(JSONObject r, Account a) throws JSONException {
        int popups = 0;
        for (Notice notice : notices)
            if (notice.popup)
                popups++;
        r.put("warning_flag", a.warningFlag);
        r.put("notification_count", popups);
        r.put("account_id", a.id);
        if (a.type != -1)
            r.put("account_type", a.type);
        // No permission_list: the app then asks GetPermission and GetUsableDevice (in remote mode
        // the codes are per device and the login's device_list serves).
        r.put("device_list", devicesJson(a));
    }

    private JSONArray searchEvents(Account a, JSONObject q) throws ApiError, JSONException {
        String from = str(q, "str_time"), to = str(q, "end_time");
        Set<String> deviceFilter = split(str(q, "device_ix_list"));
        Set<String> codeFilter = split(str(q, "event_code_list"));
        int page = q.has("page_no") ? number(q, "page_no") : 1;
        int count = q.has("page_cnt") ? number(q, "page_cnt") : 20;
        if (page < 1 || count < 1)
            throw new ApiError(BAD_PARAMETER);
        boolean remote = a.type != -1;
        List<Event> found = new ArrayList<>();
        for (Event e : events) {
            Set<String> codes = devices.containsValue(e.device) ? codesOn(a, e.device) : null;
            // Compared as yyyyMMddHHmmss digits; an empty bound is open.
            String time = digits(e.time);
            if (codes != null && (!remote || codes.contains("300"))
                    && (deviceFilter.isEmpty() || deviceFilter.contains(e.device.ix))
                    && (codeFilter.isEmpty() || codeFilter.contains(e.code))
                    && (from.isEmpty() || time.compareTo(from) >= 0)
                    && (to.isEmpty() || time.compareTo(to) <= 0))
                found.add(e);
        }
        // Newest first; events with the same time in the reverse order they were added.
        found.sort((x, y) -> x.time.equals(y.time) ? y.order - x.order : y.time.compareTo(x.time));
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * count; i < Math.min(found.size(), page * count); i++) {
            Event e = found.get(i);
            list.put(new JSONObject().put("event_code", e.code).put("event_param", e.param)
                    .put("event_title", e.title).put("event_message", e.message)
                    .put("event_time", e.time).put("device_ix", e.device.ix));
        }
        return list;
    }

    // device_list arrives as a raw JSON array: [{"device_ix", "permission_list", "account_ix"}, ...].
    private void setDevicePermission(Account admin, Object value) throws ApiError, JSONException {
        JSONArray list;
        try {
            list = value instanceof JSONArray ? (JSONArray) value : new JSONArray(String.valueOf(value));
        } catch (JSONException e) {
            throw new ApiError(BAD_PARAMETER);
        }
        List<Device> mine = visibleDevices(admin);
        // Everything is checked before anything changes.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.optJSONObject(i);
                if (entry == null)
                    throw new ApiError(BAD_PARAMETER);
                Account u = ownedUser(admin, str(entry, "account_ix"));
                Device d = devices.get(str(entry, "device_ix"));
                if (!mine.contains(d))
                    throw new ApiError(NO_DEVICE);
                Set<String> codes = split(str(entry, "permission_list"));
                if (pass == 1 && codes.isEmpty())
                    u.access.remove(d);
                else if (pass == 1)
                    u.access.put(d, new TreeSet<>(codes));
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // State helpers

    private Account createAccount(String id, String pw, String name, Account owner, String... codes) {
        if (id.isEmpty() || accounts.containsKey(id))
            throw new IllegalArgumentException("Account id empty or taken: " + id);
        Account account = new Account();
        account.ix = String.valueOf(++lastAccountIx);
        account.id = id;
        account.pw = pw;
        account.name = name;
        account.owner = owner;
        account.codes.addAll(Arrays.asList(codes));
        accounts.put(id, account);
        return account;
    }

    // CloudSignUp, AddUserAccount and ChangeProfile send the same profile keys.
    private static void setProfile(Account a, JSONObject q) throws ApiError {
        a.name = required(q, "account_name");
        a.tel = str(q, "account_tel");
        a.mobile = str(q, "account_mobile");
        a.email = str(q, "account_email");
    }

    private void removeAccount(Account account) {
        for (Account sub : new ArrayList<>(accounts.values()))
            if (sub.owner == account)
                removeAccount(sub);
        accounts.remove(account.id);
        endSessions(account, ACCOUNT_GONE);
    }

    private void endSessions(Account account, int code) {
        for (Session s : sessions.values())
            if (s.account == account && s.endedBy == 0)
                s.endedBy = code;
    }

    private Session session(JSONObject q) throws ApiError {
        Session s = sessions.get(str(q, "connect_token"));
        if (s == null)
            throw new ApiError(BAD_TOKEN);
        if (s.endedBy != 0)
            throw new ApiError(s.endedBy);
        return s;
    }

    private Account user(JSONObject q) throws ApiError {
        return session(q).account;
    }

    // The caller, who must hold user administration (401, or remote mode type 21).
    private Account admin(JSONObject q) throws ApiError {
        Account a = user(q);
        if (!a.codes.contains("401") && a.type != 21)
            throw new ApiError(NOT_ALLOWED);
        return a;
    }

    private Account ownedUser(JSONObject q) throws ApiError {
        return ownedUser(admin(q), str(q, "account_ix"));
    }

    private Account ownedUser(Account admin, String ix) throws ApiError {
        for (Account u : accounts.values())
            if (u.ix.equals(ix)) {
                if (u.owner != admin)
                    throw new ApiError(NOT_ALLOWED);
                return u;
            }
        throw new ApiError(UNKNOWN_ID);
    }

    private Account existing(JSONObject q, String key) throws ApiError {
        Account a = accounts.get(normalizeId(str(q, key)));
        if (a == null)
            throw new ApiError(UNKNOWN_ID);
        return a;
    }

    private Device device(Account a, String ix) throws ApiError {
        Device d = devices.get(ix);
        if (d == null)
            throw new ApiError(NO_DEVICE);
        if (codesOn(a, d) == null)
            throw new ApiError(DEVICE_NOT_ACCESSIBLE);
        return d;
    }

    // An account's codes on a device, or null without access. The owner and normal-mode users go by
    // their account codes; remote-mode users by the codes assigned on that device.
    private static Set<String> codesOn(Account a, Device d) {
        if (d.owner == a)
            return a.codes;
        Set<String> assigned = a.access.get(d);
        if (assigned == null)
            return null;
        return a.type == -1 ? a.codes : assigned;
    }

    private List<Device> visibleDevices(Account a) {
        List<Device> list = new ArrayList<>();
        for (Device d : devices.values())
            if (codesOn(a, d) != null)
                list.add(d);
        return list;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // JSON helpers

    private JSONArray devicesJson(Account a) throws JSONException {
        JSONArray list = new JSONArray();
        for (Device d : visibleDevices(a))
            list.put(deviceJson(d, codesOn(a, d)));
        return list;
    }

    private static JSONObject deviceJson(Device d, Set<String> codes) throws JSONException {
        return new JSONObject().put("device_ix", d.ix).put("device_name", d.name)
                .put("device_location", d.location).put("permission_list", String.join(",", codes))
                .put("service_code", d.serviceCode);
    }

    private static JSONArray permissionsJson(Set<String> codes) throws JSONException {
        JSONArray list = new JSONArray();
        for (String code : codes)
            list.put(new JSONObject().put("permission_code", code).put("permission_name", permissionName(code)));
        return list;
    }

    private static String permissionName(String code) {
        switch (code) {
            case "100": return "Vigilance";
            case "200": return "Live view";
            case "201": return "Alarm output 1";
            case "202": return "Alarm output 2";
            case "300": return "Event log";
            case "310": return "Event log details";
            case "401": return "User administration";
            case "402": return "Device management";
            default: return code;
        }
    }

    // A request value as text: every value the app sends is a string, and a missing one reads "".
    private static String str(JSONObject q, String key) {
        Object value = q.opt(key);
        return value == null || value == JSONObject.NULL ? "" : value.toString();
    }

    private static String required(JSONObject q, String key) throws ApiError {
        String value = str(q, key).trim();
        if (value.isEmpty())
            throw new ApiError(BAD_PARAMETER);
        return value;
    }

    private static int number(JSONObject q, String key) throws ApiError {
        try {
            return Integer.parseInt(str(q, key).trim());
        } catch (NumberFormatException e) {
            throw new ApiError(BAD_PARAMETER);
        }
    }

    // "17,18" as a set; "" as an empty one.
    private static Set<String> split(String list) {
        Set<String> set = new LinkedHashSet<>();
        for (String item : list.split(","))
            if (!item.trim().isEmpty())
                set.add(item.trim());
        return set;
    }

    private static String digits(String text) {
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    private static String normalizeId(String id) {
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }

    private String randomHex(int bytes) {
        byte[] buffer = new byte[bytes];
        random.nextBytes(buffer);
        StringBuilder hex = new StringBuilder();
        for (byte b : buffer)
            hex.append(String.format("%02x", b & 0xFF));
        return hex.toString();
    }
}
