/*
 * Holds one device's stored connection settings (addresses, ports, login, option flags) next to
 * its live session state, and converts the stored part to and from JSON through toJson and
 * parseJson. The two mirror each other on the "ix" prefix and on the values passed through
 * Dra2JniLib. connectOrder drives connection attempts: resetConnectOrder builds the candidate
 * types from the addresses present, and each nextConnectType call moves the next one into
 * connectType until -1 means none is left. The 32-slot sortOrder is a channel permutation that is
 * written to and read from a comma list and checked against channelCount. mergeConnectionInfo,
 * updateConnectionInfo and copyFrom each update an instance from another, with different scopes.
 */
package com.tallazo.security.device;

import android.util.Log;

import com.tallazo.security.download.Dra2JniLib;
import com.tallazo.security.json.JsonRequestBody;
import com.tallazo.security.json.NetConnect;
import com.tallazo.security.json.NetworkStateReceiver;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.storage.Database;
import com.tallazo.security.ui.ConvertUtils;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.utils.DeviceShareUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo extends NetConnect.ServerErrorMessage {
    /**
     * Sent as "ix" in JSON. For devices that are not cloud registered it carries an "ld" prefix,
     * which toJson strips and parseJson adds back.
     */
    public String serverIndex = null;
    public String deviceName = null;
    public String location = null;
    public String localIp = null;
    public int localPort = 8000;
    public String publicIp = null;
    public int publicPort = 8000;
    public String magicIp = null;
    /**
     * Defaults to "admin". It may hold encryptString output when encrypted is set, so read it
     * through getLoginId.
     */
    public String loginId = "admin";
    public String password = null;
    public String extraKeyA = null;
    public String extraKeyB = null;
    public int retryLimit = 1;
    public boolean p2pEnabled = false;
    public boolean eventRecordOnly = false;
    public boolean enhancedSearch = true;
    public boolean highResolution = true;
    public boolean autoLogin = true;
    /**
     * When true, getLoginId decrypts loginId before returning it. toJson also writes it as
     * "encryption" when hasExtraParams is set.
     */
    public boolean encrypted = false;
    public int levelA = 1;
    public int levelB = 1;
    public int linkType = 0;
    public int accessType = 0;
    public int audioChannel = -1;
    public int connectCount = 0;
    public int alarmOutputs = 0;
    public boolean connecting = false;
    public int channelCount = 0;
    public int maxChannels = 100;
    public int currentChannel = -1;
    public int channelOffset = 0;
    public long liveHandle = 0;
    public long playHandle = 0;
    public long searchHandle = 0;
    public boolean authFailed = false;
    public boolean networkFailed = false;
    public boolean liveConnected = false;
    public boolean searchConnected = false;
    public boolean playConnected = false;
    public boolean liveActive = false;
    public boolean playbackActive = false;
    public boolean recording = false;
    public boolean audioEnabled = false;
    public boolean talkEnabled = false;
    public boolean ptzEnabled = false;
    public boolean alarmActive = false;
    public boolean eventPending = false;
    public boolean firmwareOutdated = false;
    public boolean sharedDevice = false;
    /**
     * Starts true so the first saveOnce call reaches Database.loadDevice. Later calls do nothing
     * unless this is set back to true.
     */
    public boolean needsSave = true;
    public boolean visible = true;
    /**
     * Queue of connection types still to try, in order. nextConnectType removes the head into
     * connectType, so the queue shrinks with each attempt.
     */
    public ArrayList<Integer> connectOrder = new ArrayList<>();
    /**
     * Current connection type: 0 public IP, 1 magic IP, 3 local IP, 4 relay, as named by
     * getConnectTypeName, and -1 when no type is left.
     */
    public int connectType;
    public int lastType;
    public String remark;
    public String note;
    public String model;
    public int index;
    /**
     * Channel display order with 32 slots. A valid order is a permutation of 0..31 split by
     * channelCount, as checked by validateSort.
     */
    public int[] sortOrder;
    /**
     * Created lazily by addChannelEntry or addDefaultChannels. Null means no entries, and
     * getChannelList hands out this same reference.
     */
    private List<ConnectionEntry> channelList;
    public boolean hidden;
    public boolean cloudRegistered;
    /**
     * Controls whether toJson writes extraParams and the option flags. parseJson sets it when any
     * unrecognised key has been collected.
     */
    public boolean hasExtraParams;
    /**
     * Holds keys of a parsed JSON object that parseJson does not map to a field; toJson sends them
     * back unchanged.
     */
    public HashMap<String, String> extraParams;
    // Session state kept by DraManager; not stored. loginPassword is the password of the running
    // login, defaultId/defaultPassword stand in when no login id is stored (null: ask the user).
    public boolean connectInProgress = false;
    public boolean disconnectInProgress = false;
    public boolean liveRequested = false;
    public boolean playbackRequested = false;
    public boolean liveDisconnectRequested = false;
    public boolean playbackDisconnectRequested = false;
    public boolean liveResetPending = false;
    public boolean playbackResetPending = false;
    public boolean reiLoaded = false;
    public int reasonCode = 0;
    public String reasonText = null;
    public int alarmCount = 0;
    public int retriesLeft = 0;
    public String loginPassword = null;
    public String defaultId = null;
    public String defaultPassword = null;
    public boolean useEmbeddedLogin = false;
    public String embeddedLogin = null;
    // Address read by DeviceShareUtils' import parser before it knows which slot it belongs to.
    public String pendingAddress = null;

    /**
     * Field initializers run first, so every address is still null when resetConnectOrder(-1) runs
     * at the end. That call removes every candidate, leaving connectOrder empty and connectType -1
     * whatever the dataSaver choice above set.
     */
    public DeviceInfo() {
        this.remark = null;
        this.note = null;
        this.model = null;
        this.index = 0;
        this.sortOrder = new int[32];
        this.channelList = null;
        this.hidden = false;
        this.cloudRegistered = true;
        this.hasExtraParams = false;
        this.extraParams = null;
        this.connectType = AppFlags.dataSaver ? 1 : 0;
        this.lastType = 0;
        this.resetSort();
        this.resetConnectOrder(-1);
    }

    /**
     * Expects exactly 32 comma-separated numbers, and any other count resets to identity order. An
     * entry that does not parse keeps that slot's old value, and validateSort then resets the
     * whole order if the result is no valid permutation.
     */
    public void loadSort(String sortInfo) {
        String[] split = sortInfo.split(",");
        if(split.length != this.sortOrder.length) {
            if(DebugTools.debugMode) Log.w("3R_DeviceInfo", "Failed to load sort from string - Invalid length: " + sortInfo);
            this.resetSort();
            return;
        }
        for(int i = 0; i < this.sortOrder.length; ++i) {
            int n2 = ConvertUtils.parseIntOr(split[i], -1);
            if(n2 != -1) this.sortOrder[i] = n2;
        }
        this.validateSort();
    }

    public void resetSort() {
        for(int i = 0; i < this.sortOrder.length; ++i) this.sortOrder[i] = i;
    }

    /**
     * Produces the form loadSort reads; for example, identity order gives "0,1,2,...,31".
     */
    public String sortToString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.sortOrder[0]);
        for(int i = 1; i < this.sortOrder.length; ++i) sb.append(",").append(this.sortOrder[i]);
        return sb.toString();
    }

    /**
     * Non-cloud devices also send their name, location, address, port, magic IP name, id and
     * password, with the connection values passed through encryptString mode 0. Cloud devices send
     * only the index and registration flag, plus any extras.
     */
    public String toJson() {
        JsonRequestBody jsonRequestBody = new JsonRequestBody();
        // Sends "ld5" as "5"; parseJson restores the prefix when cloudRegisted is false.
        jsonRequestBody.put("ix", (this.serverIndex != null && this.serverIndex.startsWith("ld"))? this.serverIndex.substring(2) : this.serverIndex);
        jsonRequestBody.put("cloudRegisted", this.cloudRegistered ? "1" : "0");
        if(!this.cloudRegistered) {
            jsonRequestBody.put("name", this.deviceName);
            jsonRequestBody.put("location", this.location);
            // The public address wins over the local one. When neither is set, empty strings go
            // out for both address and port.
            if(this.publicIp != null && !this.publicIp.isEmpty()) {
                jsonRequestBody.put("address", Dra2JniLib.encryptString(0, this.publicIp));
                jsonRequestBody.put("port", Dra2JniLib.encryptString(0, String.valueOf(this.publicPort)));
            } else if(this.localIp == null || this.localIp.isEmpty()) {
                jsonRequestBody.put("address", "");
                jsonRequestBody.put("port", "");
            } else {
                jsonRequestBody.put("address", Dra2JniLib.encryptString(0, this.localIp));
                jsonRequestBody.put("port", Dra2JniLib.encryptString(0, String.valueOf(this.localPort)));
            }
            jsonRequestBody.put("routerIP", "");
            jsonRequestBody.put("routerPort", "");
            jsonRequestBody.put("p2p_name", Dra2JniLib.encryptString(0, this.magicIp));
            jsonRequestBody.put("id", Dra2JniLib.encryptString(0, this.loginId));
            jsonRequestBody.put("password", Dra2JniLib.encryptString(0, this.password));
        }
        // Extras and the option flags, written as 1 or 0, are included only when hasExtraParams is
        // set.
        if(this.hasExtraParams) {
            if(this.extraParams != null) {
                for (String key : this.extraParams.keySet()) {
                    String value = this.extraParams.get(key);
                    jsonRequestBody.put(key, value);
                }
            }
            jsonRequestBody.putInt("encryption", this.encrypted ? 1 : 0);
            jsonRequestBody.putInt("p2p", this.p2pEnabled ? 1 : 0);
            jsonRequestBody.putInt("eventRecordOnly", this.eventRecordOnly ? 1 : 0);
            jsonRequestBody.putInt("enhancedSearch", this.enhancedSearch ? 1 : 0);
            jsonRequestBody.putInt("highResolution", this.highResolution ? 1 : 0);
            jsonRequestBody.putInt("autoLogin", this.autoLogin ? 1 : 0);
        }
        return jsonRequestBody.buildJson();
    }

    /**
     * Only non-empty source strings replace ours. Each port moves with its address and the
     * password moves with the login id, so a source with an empty id leaves the stored password as
     * it is. Option flags are copied unconditionally, and extra params are merged: source keys
     * overwrite ours, and keys only we hold stay.
     */
    public void mergeConnectionInfo(DeviceInfo deviceInfo) {
        if (deviceInfo.deviceName != null && !deviceInfo.deviceName.isEmpty()) {
            this.deviceName = deviceInfo.deviceName;
        }
        if (deviceInfo.publicIp != null && !deviceInfo.publicIp.isEmpty()) {
            this.publicIp = deviceInfo.publicIp;
            this.publicPort = deviceInfo.publicPort;
        }
        if (deviceInfo.localIp != null && !deviceInfo.localIp.isEmpty()) {
            this.localIp = deviceInfo.localIp;
            this.localPort = deviceInfo.localPort;
        }
        if (deviceInfo.magicIp != null && !deviceInfo.magicIp.isEmpty()) {
            this.magicIp = deviceInfo.magicIp;
        }
        if (deviceInfo.loginId != null && !deviceInfo.loginId.isEmpty()) {
            this.loginId = deviceInfo.loginId;
            this.password = deviceInfo.password;
        }
        this.p2pEnabled = deviceInfo.p2pEnabled;
        this.eventRecordOnly = deviceInfo.eventRecordOnly;
        this.enhancedSearch = deviceInfo.enhancedSearch;
        this.highResolution = deviceInfo.highResolution;
        this.autoLogin = deviceInfo.autoLogin;
        this.encrypted = deviceInfo.encrypted;
        this.hasExtraParams = deviceInfo.hasExtraParams;
        if (deviceInfo.extraParams != null) {
            if(this.extraParams == null) {
                this.extraParams = new HashMap<>();
            }
            this.extraParams.putAll(deviceInfo.extraParams);
        }
    }

    /**
     * Narrower than mergeConnectionInfo: it changes only the three addresses, their ports and
     * p2pEnabled, and leaves the name, login and flags alone.
     */
    public void updateConnectionInfo(DeviceInfo deviceInfo) {
        if (DebugTools.debugMode) Log.i("3R_DeviceInfo", "Update connection info: " + this.deviceName);
        if (deviceInfo.publicIp != null && !deviceInfo.publicIp.isEmpty()) {
            this.publicIp = deviceInfo.publicIp;
            this.publicPort = deviceInfo.publicPort;
            if (DebugTools.debugMode) Log.v("3R_DeviceInfo", "Update public ip: " + this.publicIp + " : " + this.publicPort);
        }
        if (deviceInfo.localIp != null && !deviceInfo.localIp.isEmpty()) {
            this.localIp = deviceInfo.localIp;
            this.localPort = deviceInfo.localPort;
            if (DebugTools.debugMode) Log.v("3R_DeviceInfo", "Update local ip: " + this.localIp + " : " + this.localPort);
        }
        if (deviceInfo.magicIp != null && !deviceInfo.magicIp.isEmpty()) {
            this.magicIp = deviceInfo.magicIp;
            if (DebugTools.debugMode) Log.v("3R_DeviceInfo", "Update magic ip: " + this.magicIp);
        }
        this.p2pEnabled = deviceInfo.p2pEnabled;
    }

    /**
     * Uses the string as both value and label. Duplicates are added as given, and hasEntry can
     * test for one beforehand.
     */
    public void addChannelEntry(String s) {
        if(this.channelList == null) {
            this.channelList = new ArrayList<>();
        }
        final ConnectionEntry connectionEntry = new ConnectionEntry();
        connectionEntry.value = s;
        connectionEntry.label = s;
        this.channelList.add(connectionEntry);
    }

    // Validates sort order against the current channel count.
    public void validateSort() {
        // A channel count below 1 skips the check and keeps whatever order is loaded.
        if(this.channelCount < 1) return;
        final boolean[] array = new boolean[this.sortOrder.length];
        Arrays.fill(array, false);
        String debugMessage = null;
        for(int i = 0; i < this.sortOrder.length; ++i) {
            final int n = this.sortOrder[i];
            if(n < 0 || n >= this.sortOrder.length) {
                debugMessage = "Channel sort out of bound";
                break;
            }
            // The first channelCount slots must hold values below channelCount, and the remaining
            // slots values at or above it. For example, with 4 channels, slots 0-3 must be a
            // permutation of 0..3.
            if(i < this.channelCount) {
                if(n >= this.channelCount) {
                    debugMessage = "Channel sort invalid index (inbound)";
                    break;
                }
            } else if(n < this.channelCount) {
                debugMessage = "Channel sort invalid index (outbound)";
                break;
            }
            array[n] = true;
        }
        if(debugMessage == null) {
            // Every value is already in range here, so a repeated value necessarily leaves another
            // unmarked, and this scan catches repeats too.
            for(int j = 0; j < array.length; ++j) {
                if(!array[j]) {
                    debugMessage = "Channel sort has blank";
                    break;
                }
            }
            // Every slot is used, so the sort is valid
            if(debugMessage == null) return;
        }
        // Logged without the debugMode check; every failure ends in identity order.
        Log.w("3R_DeviceInfo", debugMessage);
        this.resetSort();
    }

    // Returns the readable connection type name.
    public String getConnectTypeName() {
        // Codes outside 0, 1, 3 and 4, including -1, give "Unknown".
        return (this.connectType == 0) ? "Public IP" : ((this.connectType == 3) ? "Local IP" : ((this.connectType == 4) ? "Relay" : ((this.connectType == 1) ? "Magic IP" : "Unknown")));
    }

    // Returns the decrypted login id when needed.
    public String getLoginId() {
        // A null or empty id is returned as stored even when encrypted is set.
        return
                this.encrypted && this.loginId != null && !this.loginId.isEmpty() ? Dra2JniLib.decryptString(this.loginId)
                        : this.loginId;
    }

    // Encrypts the stored login id.
    public void encryptLoginId() {
        // Sets the flag even when there is nothing to encrypt, so getLoginId will decrypt any id
        // stored afterwards.
        this.encrypted = true;
        if(this.loginId != null && !this.loginId.isEmpty()) {
            this.loginId = Dra2JniLib.encryptString(0, this.loginId);
        }
    }

    // Encrypts the stored password.
    public void encryptPassword() {
        this.encrypted = true;
        if(this.password != null && !this.password.isEmpty()) {
            // Uses mode 1, whereas loginId uses mode 0; nothing in this class decrypts the
            // password back.
            this.password = Dra2JniLib.encryptString(1, this.password);
        }
    }

    // Encrypts the extra key fields.
    public void encryptExtras() {
        // Leaves the encrypted flag unchanged. extraKeyA uses mode 0 and extraKeyB uses mode 1, as
        // the login id and password do.
        if(this.extraKeyA != null && !this.extraKeyA.isEmpty()) {
            this.extraKeyA = Dra2JniLib.encryptString(0, this.extraKeyA);
        }
        if(this.extraKeyB != null && !this.extraKeyB.isEmpty()) {
            this.extraKeyB = Dra2JniLib.encryptString(1, this.extraKeyB);
        }
    }

    // Parses a JSON object into this instance.
    public void parseJson(JSONObject jsonObject) throws JSONException {
        // extraParams is reused, not cleared, so keys from an earlier parse persist and still
        // count toward hasExtraParams.
        if(this.extraParams == null) {
            this.extraParams = new HashMap<>();
        }

        String ix = null;
        String address = null;
        int port = 0;
        Iterator<String> keys = jsonObject.keys();
        String key;
        while(keys.hasNext()) {
            key = keys.next();
            // Every value is read with getString, so numbers and booleans arrive as text and go
            // through the ConvertUtils parsers.
            final String string = jsonObject.getString(key);
            switch(key) {
                case "cloudRegisted":
                    this.cloudRegistered = ConvertUtils.parseBooleanOr(string, false);
                    continue;
                case "ix":
                    ix = string;
                    continue;
                case "name":
                    this.deviceName = string;
                    continue;
                case "location":
                    this.location = string;
                    continue;
                case "address":
                    // Address and port are held in locals until the loop ends, since the slot they
                    // fill depends on the address itself.
                    address = Dra2JniLib.decryptString(string);
                    continue;
                case "port":
                    port = ConvertUtils.parseInt(Dra2JniLib.decryptString(string));
                    continue;
                case "p2p_name":
                    this.magicIp = Dra2JniLib.decryptString(string);
                    continue;
                case "p2p":
                    // When the value does not parse, p2p defaults to whether a magic IP name has
                    // been read so far in the key iteration.
                    this.p2pEnabled = ConvertUtils.parseBooleanOr(string, (this.magicIp != null && !this.magicIp.isEmpty()));
                    continue;
                case "id":
                    this.loginId = Dra2JniLib.decryptString(string);
                    continue;
                case "password":
                    this.password = Dra2JniLib.decryptString(string);
                    continue;
                case "encryption":
                    this.encrypted = ConvertUtils.parseBooleanOr(string, false);
                    continue;
                case "eventRecordOnly":
                    this.eventRecordOnly = ConvertUtils.parseBooleanOr(string, false);
                    continue;
                case "enhancedSearch":
                    this.enhancedSearch = ConvertUtils.parseBooleanOr(string, true);
                    continue;
                case "highResolution":
                    this.highResolution = ConvertUtils.parseBooleanOr(string, true);
                    continue;
                case "autoLogin":
                    this.autoLogin = ConvertUtils.parseBooleanOr(string, true);
                    continue;
                default:
                    // Keeps any unrecognised key verbatim so toJson can echo it back.
                    this.extraParams.put(key, string);
                    continue;
            }
        }

        // Mirrors toJson: a non-cloud "ix" of "5" becomes "ld5". If "cloudRegisted" is absent, the
        // flag keeps its current value, which is true for a new instance.
        if(this.cloudRegistered) {
            this.serverIndex = ix;
        } else {
            this.serverIndex = "ld" + ix;
        }
        // Private addresses fill the local slot and all others the public slot; the slot not
        // chosen keeps its previous value.
        if(DeviceShareUtils.isPrivateAddress(address)) {
            this.localIp = address;
            this.localPort = port;
        } else {
            this.publicIp = address;
            this.publicPort = port;
        }
        this.hasExtraParams = !this.extraParams.isEmpty();
    }

    // Checks whether connection order is configured.
    public boolean hasConnectOrder() {
        // Turns false once nextConnectType has taken the last queued type.
        return  !this.connectOrder.isEmpty();
    }

    // Checks whether none of the live, search and play sessions is connected.
    public boolean isStreamable() {
        return  !this.liveConnected && !this.playConnected && !this.searchConnected;
    }

    // Checks whether a channel entry already exists.
    public boolean hasEntry(String s) {
        // Matches on value, not label. s must be non-null when the list has entries, because
        // s.equals is called on it.
        if(this.channelList == null) {
            return false;
        }
        final Iterator<ConnectionEntry> iterator = this.channelList.iterator();
        boolean b;
        while(true) {
            b = iterator.hasNext();
            // The loop stops on a match, with b true, or on exhaustion, with b false, so b is the
            // answer.
            if(!b || s.equals(iterator.next().value)) break;
        }
        return b;
    }

    // Checks whether the access type is marked as one.
    public boolean isAccessTypeOne() {
        return this.accessType == 1;
    }

    // Checks whether any address field is populated.
    public boolean hasAnyAddress() {
        // Ignores ports and connectType; any non-empty address is enough.
        return (this.localIp != null && !this.localIp.isEmpty()) || (this.publicIp != null && !this.publicIp.isEmpty())
                || (this.magicIp != null && !this.magicIp.isEmpty());
    }

    // Checks whether the link type is marked as two.
    public boolean isLinkTypeTwo() {
        return this.linkType == 2;
    }

    // Checks if the required connection info is missing.
    public boolean isConnectInfoMissing() {
        // Checks only what the current type needs: an address plus a port of at least 1 for types
        // 0 and 3, and a magic IP for types 1 and 4. Any other type, including -1, reports nothing
        // missing.
        return (this.connectType == 3 && (this.localIp == null || this.localIp.isEmpty() || this.localPort < 1)) || (this.connectType == 0 && (this.publicIp == null || this.publicIp.isEmpty() || this.publicPort < 1)) || (this.connectType == 1 && (this.magicIp == null || this.magicIp.isEmpty())) || (this.connectType == 4 && (this.magicIp == null || this.magicIp.isEmpty()));
    }

    // Fills defaults using an offset of 1.
    public void fillDefaults() {
        this.ensureDefaults(1);
    }

    // Ensures defaults are filled with the provided offset.
    public void ensureDefaults(int offset) {
        // Turns null strings into empty ones, so later code can call isEmpty on them without a
        // null check.
        if(this.deviceName == null) {
            this.deviceName = "";
        }
        if(this.magicIp == null) {
            this.magicIp = "";
        }
        if(this.publicIp == null) {
            this.publicIp = "";
        }
        if(this.localIp == null) {
            this.localIp = "";
        }
        if(this.loginId == null) {
            this.loginId = "";
        }
        if(this.password == null) {
            this.password = "";
        }
        if(this.serverIndex == null) {
            String serverIndex;
            int maxIndex;
            // Cloud devices are expected to get their index from the server, so "0" is a fallback
            // logged as an error.
            if(this.cloudRegistered) {
                Log.e("3R_DeviceInfo", "No indexed server device");
                serverIndex = "0";
            } else {
                final List<DeviceInfo> devices = AppState.getDevices();
                if(devices != null && !devices.isEmpty()) {
                    // The scan starts at 1, and a parsed index above the current maximum replaces
                    // it. For example, non-cloud indexes "3" and "x" give 1, then 3, then 4, so
                    // offset 1 yields "ld5".
                    maxIndex = 1;
                    for (DeviceInfo deviceInfo : devices) {
                        int parsedIndex;
                        // An index that doesn't parse counts as maxIndex + 1, so each such device raises
                        // maxIndex by one.
                        if (!deviceInfo.cloudRegistered && (parsedIndex = ConvertUtils.parseIntOr(deviceInfo.serverIndex, maxIndex + 1)) > maxIndex) {
                            maxIndex = parsedIndex;
                        }
                    }
                    final StringBuilder sb = new StringBuilder();
                    sb.append("ld").append(maxIndex + offset);
                    serverIndex = sb.toString();
                } else {
                    // With no devices at all, the first local index is "ld" plus the offset, e.g.
                    // "ld1" from fillDefaults.
                    serverIndex = "ld" + offset;
                }
            }
            this.serverIndex = serverIndex;
        }
    }

    // Returns the channel list.
    public List<ConnectionEntry> getChannelList() {
        return this.channelList;
    }

    // Sets the channel list.
    public void setChannelList(List<ConnectionEntry> list) {
        this.channelList = list;
    }

    // Passes the device to the database once.
    public void saveOnce() {
        if (this.needsSave) {
            // The flag is cleared before the call, so a repeat call made during loadDevice does
            // nothing.
            this.needsSave = false;
            Database.loadDevice(this);
        }
    }

    // Resets connection order sequence.
    public void resetConnectOrder(int reservedType) {
        if(DebugTools.debugMode) Log.i("3R_DeviceInfo", "Reset connect order(" + reservedType + ")");
        // Candidates start as [1, 0, 3, 4] with dataSaver on, or [0, 3] with it off; each type
        // lacking its address is then dropped.
        ArrayList<Integer> list = new ArrayList<>();
        if(AppFlags.dataSaver) list.add(1);
        list.add(0);
        list.add(3);
        if(AppFlags.dataSaver) list.add(4);
        int n = reservedType;

        // Magic IP and relay orders need a magic IP
        if(AppFlags.dataSaver && (this.magicIp == null || this.magicIp.isEmpty())) {
            for(int i = 0; i < list.size(); ++i) {
                int type = list.get(i);
                if(type == 1 || type == 4) {
                    // i-- keeps the index on the element that slid into the removed slot, so none
                    // is skipped.
                    list.remove(i--);
                    if(DebugTools.debugMode) Log.v("3R_DeviceInfo", "Removed connection order " + type + ", has no connection info");
                }
            }
        }
        // Drops the single 0 entry when the public address is empty or its port is negative.
        if(this.publicIp == null || this.publicIp.isEmpty() || this.publicPort < 0) {
            for(int j = 0; j < list.size(); ++j) {
                if(0 == list.get(j)) {
                    list.remove(j);
                    if(DebugTools.debugMode) Log.v("3R_DeviceInfo", "Removed connection order: no public connection info");
                    break;
                }
            }
        }
        if(this.localIp == null || this.localIp.isEmpty() || this.localPort < 0) {
            for(int k = 0; k < list.size(); ++k) {
                if(3 == list.get(k)) {
                    list.remove(k);
                    if(DebugTools.debugMode) Log.v("3R_DeviceInfo", "Removed connection order: no local connection info");
                    break;
                }
            }
        }
        if(DebugTools.debugMode) Log.v("3R_DeviceInfo", list.size() + " default connection order");
        this.connectOrder.clear();
        if(list.isEmpty()) {
            this.connectType = -1;
            return;
        } else if(n > -1) {
            for(int l = 0; l < list.size(); ++l) {
                final int intValue = list.get(l);
                if(n == intValue) {
                    this.connectOrder.add(intValue);
                    list.remove(l);
                    n = -1;
                    if(DebugTools.debugMode) Log.v("3R_DeviceInfo", "Reserved connection order " + intValue + " insert on top");
                    break;
                }
            }
        }
        // A reserved type that was dropped, or was never a candidate, falls back to the default
        // order. The recursive call passes -1, so it recurses at most once.
        if(n != -1) {
            Log.w("3R_DeviceInfo", "Invalid reserved connect order: " + n);
            this.resetConnectOrder(-1);
        } else {
            this.connectOrder.addAll(list);
            // Takes the first queued type at once, so on every path connectType is set on return
            // and connectOrder holds only the types still to try.
            this.nextConnectType();
        }
    }

    // Copies another device info into this one.
    public void copyFrom(DeviceInfo deviceInfo) {
        // Copies the stored settings, the access and option fields and the connection queue.
        // Location, sortOrder, channelCount and the session fields keep this instance's values.
        this.serverIndex = deviceInfo.serverIndex;
        this.deviceName = deviceInfo.deviceName;
        this.localIp = deviceInfo.localIp;
        this.localPort = deviceInfo.localPort;
        this.publicIp = deviceInfo.publicIp;
        this.publicPort = deviceInfo.publicPort;
        this.magicIp = deviceInfo.magicIp;
        this.loginId = deviceInfo.loginId;
        this.password = deviceInfo.password;
        this.p2pEnabled = deviceInfo.p2pEnabled;
        this.eventRecordOnly = deviceInfo.eventRecordOnly;
        this.enhancedSearch = deviceInfo.enhancedSearch;
        this.highResolution = deviceInfo.highResolution;
        this.autoLogin = deviceInfo.autoLogin;
        this.encrypted = deviceInfo.encrypted;
        this.hasExtraParams = deviceInfo.hasExtraParams;
        this.cloudRegistered = deviceInfo.cloudRegistered;

        this.sharedDevice = deviceInfo.sharedDevice;
        this.levelA = deviceInfo.levelA;
        this.levelB = deviceInfo.levelB;
        this.linkType = deviceInfo.linkType;
        this.accessType = deviceInfo.accessType;
        this.connectType = deviceInfo.connectType;
        this.connectOrder.clear();
        this.connectOrder.addAll(deviceInfo.connectOrder);

        // New containers are built, but the ConnectionEntry objects inside are shared with the
        // source.
        if(deviceInfo.channelList != null) {
            this.channelList = new ArrayList<>();
            this.channelList.addAll(deviceInfo.channelList);
        } else {
            // clear() empties the old list before it is dropped, which also affects any other
            // holder of that same list reference.
            if(this.channelList != null) {
                this.channelList.clear();
                this.channelList = null;
            }
        }

        if(deviceInfo.extraParams != null) {
            this.extraParams = new HashMap<>();
            this.extraParams.putAll(deviceInfo.extraParams);
        } else {
            if (this.extraParams != null) {
                this.extraParams.clear();
                this.extraParams = null;
            }
        }
    }

    /** Adds "402" and "200" entries to the channel list of a device that is not cloud registered */
    public void addDefaultChannels() {
        // The entries get a value only and keep a null label; each call appends both entries
        // again.
        if(cloudRegistered) return;
        if(channelList == null) channelList = new ArrayList<>();
        ConnectionEntry entry402 = new ConnectionEntry();
        entry402.value = "402";
        channelList.add(entry402);
        ConnectionEntry entry200 = new ConnectionEntry();
        entry200.value = "200";
        channelList.add(entry200);
    }

    // Moves to the next connection type in the order.
    public boolean nextConnectType() {
        if(this.connectOrder.isEmpty()) {
            this.connectType = -1;
            if(DebugTools.debugMode) Log.i("3R_DeviceInfo", "Connection order is empty");
        } else {
            this.connectType = this.connectOrder.remove(0);
            if(DebugTools.debugMode) Log.i("3R_DeviceInfo", "Set next connection order: " + this.connectType);
        }
        // Local IP is skipped unless the network counts as high speed. Each recursive call removes
        // one more entry, so the recursion ends by the time the queue is empty.
        if(this.connectType == 3 && !NetworkStateReceiver.isHighSpeedNetwork()) {
            nextConnectType();
            if(DebugTools.debugMode) Log.i("3R_DeviceInfo", "Ignore local connection on mobile network");
        }
        if(DebugTools.debugMode) Log.i("3R_DeviceInfo", "Set next connect type: " + this.connectType);
        // True when a type was set, false once the queue is exhausted.
        return this.connectType != -1;
    }
}
