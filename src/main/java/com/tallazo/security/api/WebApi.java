/*
 * Wraps each server endpoint in a static method that follows one pattern: the endpoint name is
 * appended to ApiEndpoint.baseUrl, a JsonRequestBody is filled (usually starting with the
 * session's connect_token), and an anonymous JsonModel whose parseJson copies the reply's result
 * code, result message and any payload onto a target object is handed to NetConnect.request. When
 * request returns, its HTTP code is stored on the target and success is derived from that code
 * together with the errorCode parseJson wrote. The private helpers applyLoginInfo, parseDeviceList
 * and parsePermissionList are shared by several calls. logIn, initializedForApp and
 * getUsableDevice publish the parsed device list to AppState, and deleteDeviceInfo and
 * getDeviceConnectInfo refuse to run while that list is empty. Some results go into
 * caller-supplied lists or into the data field of a helper object rather than into return values.
 */
package com.tallazo.security.api;

import android.util.Log;

import com.tallazo.security.device.ConnectionEntry;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.device.DeviceSummary;
import com.tallazo.security.device.ItemListStore;
import com.tallazo.security.device.Notice;
import com.tallazo.security.device.UserAccount;
import com.tallazo.security.json.JsonModel;
import com.tallazo.security.json.JsonRequestBody;
import com.tallazo.security.json.JsonResponse;
import com.tallazo.security.json.NetConnect;
import com.tallazo.security.json.UrlEncodedParams;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.ui.ConvertUtils;
import com.tallazo.security.ui.DebugTools;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web API calls. Each call returns whether the server answered with an HTTP code below 400;
 * the result of the API itself is stored in the success flag of the passed object.
 */
@SuppressWarnings({"SameParameterValue", "BooleanMethodIsAlwaysInverted"})
public class WebApi
{
    // Log tag, evaluating to "3R_WebApi"; used by every Log call in the class.
    private static String TAG = "3R_" + WebApi.class.getSimpleName();

    // Fetches the devices assigned to userAccount, authenticated with the admin's token. Parsed
    // devices are appended to the caller's list, which is not cleared first, while result code,
    // message, HTTP code and success go onto userAccount rather than onto the list.
    public static boolean getDevicePermission(final UserAccount adminAccount, final UserAccount userAccount, final ArrayList<DeviceInfo> devices) {
        String url = ApiEndpoint.baseUrl + "GetDevicePermission";
        // Logs only the endpoint part, e.g. "GetDevicePermission", by cutting off the base URL
        // prefix that url was just built from; every method built on baseUrl logs the same way.
        if (DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        // The body carries the admin's token for authorization and userAccount.idx to name whose
        // devices are wanted.
        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", adminAccount.connectToken);
        json.put("account_ix", userAccount.idx);

        // The list passed to the constructor is reached inside parseJson as items; models built on
        // a single object reach it as item.
        JsonModel<DeviceInfo> jsonModel = new JsonModel<DeviceInfo>(devices)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                // The parsed reply is cast to JSONObject before wrapping, so a reply whose top
                // level is not an object fails with ClassCastException.
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                // The whole raw reply is logged, and only in debug mode.
                if (DebugTools.debugMode) Log.v(TAG, json.toString());

                // Status is written to the captured userAccount because the model's own target is
                // the device list.
                userAccount.errorCode = jsonResponse.getInt("result");
                userAccount.message = jsonResponse.getString("result_message");

                // The server may spell the array key either way; result_list is tried first and
                // resultList only if that gives null.
                JSONArray jsonArray = jsonResponse.getArray("result_list");
                if(jsonArray == null) {
                    jsonArray = jsonResponse.getArray("resultList");
                }
                // parseDeviceList returns null when neither key was present, so nothing is added;
                // an empty array adds nothing either.
                List<DeviceInfo> devices = parseDeviceList(jsonArray);
                if(devices != null) {
                    items.addAll(devices);

                }
            }
        };

        // request is given the body and the model; parseJson writes errorCode during this call, so
        // the success test on the next line reads the value from this reply whenever parsing
        // happened, and otherwise whatever userAccount held before.
        userAccount.httpCode = NetConnect.request(url, json, null, jsonModel);
        // Both conditions are needed: httpCode 200 with errorCode 3 gives success false while the
        // method still returns true, so callers must check success and not only the return value.
        userAccount.success = userAccount.httpCode < 400 && userAccount.errorCode == 0;
        return userAccount.httpCode < 400;
    }

    // Loads userAccount's permission list with the admin's token; parsePermissionList replaces
    // userAccount's error list with one ConnectionEntry per permission.
    public static boolean getUserPermission(final UserAccount adminAccount, final UserAccount userAccount) {
        String url = ApiEndpoint.baseUrl + "GetUserPermission";
        if (DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", adminAccount.connectToken);
        json.put("account_ix", userAccount.idx);

        JsonModel<UserAccount> jsonModel = new JsonModel<UserAccount>(userAccount)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if (DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");

                JSONArray jsonArray = jsonResponse.getArray("result_list");
                if(jsonArray == null) {
                    jsonArray = jsonResponse.getArray("resultList");
                }
                // If neither key is present, parsePermissionList returns early and the list
                // userAccount already held is kept.
                parsePermissionList(jsonArray, item);
            }
        };

        userAccount.httpCode = NetConnect.request(url, json, null, jsonModel);
        userAccount.success = userAccount.httpCode < 400 && userAccount.errorCode == 0;
        return userAccount.httpCode < 400;
    }

    // Reads the vigilance flag of one device, identified by its serverIndex, into
    // deviceInfo.levelA.
    public static boolean getVigilanceStatus(final UserAccount userAccount, final DeviceInfo deviceInfo) {
        String url = ApiEndpoint.baseUrl + "GetVigilanceStatus";
        if (DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", userAccount.connectToken);
        json.put("device_ix", deviceInfo.serverIndex);

        JsonModel<DeviceInfo> jsonModel = new JsonModel<DeviceInfo>(deviceInfo)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if (DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");
                // Stored as returned; no range check is made on the flag.
                item.levelA = jsonResponse.getInt("vigilance_flag");
            }
        };

        deviceInfo.httpCode = NetConnect.request(url, json, null, jsonModel);
        // Keeping httpCode and success apart lets callers tell an HTTP error (false returned) from
        // a refusal by the API (true returned, success false).
        deviceInfo.success = deviceInfo.httpCode < 400 && deviceInfo.errorCode == 0;
        return deviceInfo.httpCode < 400;
    }

    // Loads one warning identified by deviceSummary.id, which is sent under the key warning_flag.
    public static boolean getWarningMessage(final UserAccount userAccount, final DeviceSummary deviceSummary) {
        String url = ApiEndpoint.baseUrl + "GetWarningMessage";
        if (DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", userAccount.connectToken);
        json.put("warning_flag", deviceSummary.id);

        JsonModel<DeviceSummary> jsonModel = new JsonModel<DeviceSummary>(deviceSummary)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if (DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");
                // Code, title and message land in summary, region and extra respectively;
                // getNoticeMessage fills region and extra from notice keys on the same type.
                item.summary = jsonResponse.getString("warning_code");
                item.region = jsonResponse.getString("warning_title");
                item.extra = jsonResponse.getString("warning_message");
            }
        };

        deviceSummary.httpCode = NetConnect.request(url, json, null, jsonModel);
        deviceSummary.success = deviceSummary.httpCode < 400 && deviceSummary.errorCode == 0;
        return deviceSummary.httpCode < 400;
    }

    // Authenticates with id and password, registering gcmId under mobile_key, then applies the
    // account, permission and device data of the reply through applyLoginInfo.
    public static boolean logIn(final UserAccount userAccount, String gcmId) {
        String url = ApiEndpoint.baseUrl + "LogIn";
        if (DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("account_id", userAccount.userId);
        json.put("account_pw", userAccount.password);
        json.put("mobile_key", gcmId);
        // mobile_type, oem_code and app_type are fixed values sent with every login;
        // initializedForApp does not send them.
        json.putInt("mobile_type", 11);
        json.put("oem_code", "HCN");
        json.put("app_type", "Mobile");

        JsonModel<UserAccount> jsonModel = new JsonModel<UserAccount>(userAccount)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if (DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");

                // Only a non-empty token replaces the stored one, so an empty or missing value
                // leaves any earlier connectToken in place.
                String connectToken = jsonResponse.getString("connect_token");
                // The null test must come first, since isEmpty would throw on null.
                if(connectToken != null && !connectToken.isEmpty()) {
                    item.connectToken = connectToken;
                }

                // applyLoginInfo runs even when result is non-zero, so the account and AppState
                // are updated from whatever fields a failure reply carries.
                applyLoginInfo(jsonResponse, item);
            }
        };

        userAccount.httpCode = NetConnect.request(url, json, null, jsonModel);
        // A login counts as successful only when a token is present as well; a token kept from an
        // earlier session also satisfies this check when the reply brings none.
        userAccount.success = userAccount.httpCode < 400 && userAccount.errorCode == 0 && userAccount.connectToken != null;
        return userAccount.httpCode < 400;
    }

    // Ends the session tied to connectToken; the token itself is not cleared on userAccount here.
    public static boolean logOut(final UserAccount userAccount) {
        String url = ApiEndpoint.baseUrl + "LogOut";
        if (DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", userAccount.connectToken);

        JsonModel<UserAccount> jsonModel = new JsonModel<UserAccount>(userAccount)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if (DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");
            }
        };

        userAccount.httpCode = NetConnect.request(url, json, null, jsonModel);
        userAccount.success = userAccount.httpCode < 400 && userAccount.errorCode == 0;
        return userAccount.httpCode < 400;
    }

    // Shared by logIn and initializedForApp: copies two counters, optionally the account id,
    // applies the account type to AppState's refreshing state, then replaces the permission list
    // and the global device list.
    private static void applyLoginInfo(JsonResponse jsonResponse, UserAccount item) throws JSONException
    {
        // The warning_flag value goes to retryCount and notification_count to failCount.
        item.retryCount = jsonResponse.getInt("warning_flag");
        item.failCount = jsonResponse.getInt("notification_count");

        String userId = jsonResponse.getString("account_id");
        // The literal text "null" is rejected along with null and empty, so an id serialized as
        // that string does not overwrite userId.
        if (userId != null && !userId.isEmpty() && !userId.equals("null")) {
            item.userId = userId;
        }

        // -1 is passed as the fallback, and the third branch acts on it by clearing the refreshing
        // state. Types 21 and 22 both mark refreshing, adding error "401" or an empty error
        // respectively; any other type leaves the refreshing state as it was and adds no error.
        int accountType = jsonResponse.getInt("account_type", -1);
        if(accountType == 21) {
            AppState.markRefreshing();
            item.addError("401");

        }
        else if(accountType == 22) {
            AppState.markRefreshing();
            item.addError("");

        }
        else if(accountType == -1) {
            AppState.clearRefreshing();
        }

        // Set unconditionally, whatever the reply contains.
        item.phoneVerified = true;

        JSONArray jsonArray = jsonResponse.getArray("permission_list");
        if(jsonArray == null) {
            jsonArray = jsonResponse.getArray("permissionList");
        }
        // Login replies carry permissions under permission_list or permissionList, unlike
        // getPermission, which reads result_list or resultList.
        parsePermissionList(jsonArray, item);

        jsonArray = jsonResponse.getArray("device_list");
        if(jsonArray == null) {
            jsonArray = jsonResponse.getArray("deviceList");
        }
        // setDevices receives null when neither device key exists, and an empty list when the
        // array is empty, so the global list is replaced in both cases.
        AppState.setDevices(parseDeviceList(jsonArray));
    }

    // Turns a device array into DeviceInfo objects; returns null for a null array and a list,
    // possibly empty, otherwise. Entries whose device_ix is null or empty are dropped after being
    // built.
    private static List<DeviceInfo> parseDeviceList(JSONArray jsonArray) throws JSONException
    {
        if(jsonArray == null) {
            return null;
        }

        ArrayList<DeviceInfo> devices = new ArrayList<>();

        // Each element must be a JSON object; getJSONObject throws JSONException otherwise, which
        // propagates out of the calling parseJson.
        for(int n = 0; n < jsonArray.length(); n++) {
            JsonResponse jsonResponse = new JsonResponse(jsonArray.getJSONObject(n));

            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.serverIndex = jsonResponse.getString("device_ix");
            deviceInfo.deviceName = jsonResponse.getString("device_name");
            deviceInfo.location = jsonResponse.getString("device_location");

            // The per-device permission_list is a comma-separated string, not an array: "1,3,5"
            // becomes three ConnectionEntry values "1", "3" and "5", and "1,,3" gives three
            // entries with an empty middle one, since split keeps interior empty fields.
            String channelList = jsonResponse.getString("permission_list");
            if(channelList != null && !channelList.isEmpty()) {
                ArrayList<ConnectionEntry> channels = new ArrayList<>();

                String[] temp = channelList.split(",");

                ConnectionEntry newChannel;
                for(String s : temp) {
                    newChannel = new ConnectionEntry();
                    newChannel.value = s;
                    channels.add(newChannel);
                }

                // setChannelList is only called for a non-empty string, so a device without server
                // permissions gets no list from here, though the flag entries below may still be
                // added.
                deviceInfo.setChannelList(channels);
            }

            // Extra entries are appended after the server's channels depending on two app flags;
            // with both flags false a device ends with "201" and then "202".
            if(!AppFlags.notifyOnEvent) {
                deviceInfo.addChannelEntry("201");
            }

            if(!AppFlags.batteryOptimized) {
                deviceInfo.addChannelEntry("202");
            }

            // retryLimit is 2 only for the exact string "02"; any other code, including a missing
            // one, gives 1. Calling equals on the constant keeps a null code from throwing.
            deviceInfo.retryLimit = "02".equals(jsonResponse.getString("service_code")) ? 2 : 1;

            // The index check comes last, so a device without an index is fully parsed before
            // being discarded.
            if(deviceInfo.serverIndex != null && !deviceInfo.serverIndex.isEmpty()) {
                devices.add(deviceInfo);
            }
        }

        return devices;
    }

    // Replaces item's error list with the permission entries, code in value and name in label. A
    // null array returns before setErrors, leaving the old list; an empty array sets an empty
    // list.
    private static void parsePermissionList(JSONArray jsonArray, UserAccount item) throws JSONException
    {
        if(jsonArray == null) {
            return;
        }

        // A new list is built on each call, so duplicate codes in the reply are kept as separate
        // entries.
        ArrayList<ConnectionEntry> errors = new ArrayList<>();
        for(int n = 0; n < jsonArray.length(); n++) {
            JsonResponse jsonResponse = new JsonResponse(jsonArray.getJSONObject(n));

            ConnectionEntry error = new ConnectionEntry();
            error.value = jsonResponse.getString("permission_code");
            error.label = jsonResponse.getString("permission_name");
            errors.add(error);
        }

        item.setErrors(errors);
    }

    // Asks the server to remove the device with index deviceIx. AppState's device list must be
    // non-empty first; otherwise the call returns false with no request and userAccount's status
    // fields untouched. The local device list is not changed here.
    public static boolean deleteDeviceInfo(final UserAccount userAccount, String deviceIx) {
        String url = ApiEndpoint.baseUrl + "DeleteDeviceInfo";
        if (DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        List<DeviceInfo> devices = AppState.getDevices();
        if(devices == null || devices.isEmpty()) {
            // Logged even outside debug mode, as a warning.
            Log.w(TAG, "Failed to remove device: no device list");
            return false;
        }

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", userAccount.connectToken);
        json.put("device_ix", deviceIx);

        JsonModel<UserAccount> jsonModel = new JsonModel<UserAccount>(userAccount)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if (DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");
            }
        };

        userAccount.httpCode = NetConnect.request(url, json, null, jsonModel);
        userAccount.success = userAccount.httpCode < 400 && userAccount.errorCode == 0;
        return userAccount.httpCode < 400;
    }

    // Requests phone approval for accountId. The phone number is reduced to digits first, and type
    // tells the server whether a number is included.
    public static boolean requestApprovePhone(String accountId, String phoneNum, final NetConnect.ServerErrorMessage helper) {
        String url = ApiEndpoint.baseUrl + "RequestApprovePhone";
        if(DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        // Every non-digit character is removed: "(12) 34-56" becomes "123456".
        phoneNum = phoneNum != null ? phoneNum.replaceAll("[^0-9]", "") : null;
        // type is "1" when digits remain and "2" for null or no digits, so "abc" is sent as an
        // empty phone with type "2".
        String type = phoneNum == null || phoneNum.isEmpty() ? "2" : "1";

        JsonRequestBody json = new JsonRequestBody();
        json.put("account_id", accountId);
        json.put("phone", phoneNum);
        json.put("type", type);

        JsonModel<NetConnect.ServerErrorMessage> jsonModel = new JsonModel<NetConnect.ServerErrorMessage>(helper)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if(DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");
            }
        };

        // helper's status fields come from ServerErrorMessage, the same fields that UserAccount
        // and DeviceInfo carry when passed to ServerErrorMessage-typed models elsewhere in the
        // class.
        helper.httpCode = NetConnect.request(url, json, null, jsonModel);
        helper.success = helper.httpCode < 400 && helper.errorCode == 0;
        return helper.httpCode < 400;
    }

    // Sends a dispatch request for one device; the model is typed on ServerErrorMessage and
    // accepts deviceInfo because DeviceInfo is a subtype of it, and the status goes onto
    // deviceInfo.
    public static boolean requestDispatch(final UserAccount userAccount, final DeviceInfo deviceInfo) {
        String url = ApiEndpoint.baseUrl + "RequestDispatch";
        if (DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", userAccount.connectToken);
        json.put("device_ix", deviceInfo.serverIndex);

        JsonModel<NetConnect.ServerErrorMessage> jsonModel = new JsonModel<NetConnect.ServerErrorMessage>(deviceInfo)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if (DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");
            }
        };

        deviceInfo.httpCode = NetConnect.request(url, json, null, jsonModel);
        deviceInfo.success = deviceInfo.httpCode < 400 && deviceInfo.errorCode == 0;
        return deviceInfo.httpCode < 400;
    }

    // Sets a new password for userId without a session token; the body holds account_id and
    // new_pw.
    public static boolean requestChangePassword(String userId, @SuppressWarnings("UnusedParameters") String userPw,
                                                String newPw, final NetConnect.ServerErrorMessage helper) {
        String url = ApiEndpoint.baseUrl + "RequestChangePassword";
        if(DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("account_id", userId);
        json.put("new_pw", newPw);

        JsonModel<NetConnect.ServerErrorMessage> jsonModel = new JsonModel<NetConnect.ServerErrorMessage>(helper)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if(DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");
            }
        };

        helper.httpCode = NetConnect.request(url, json, null, jsonModel);
        helper.success = helper.httpCode < 400 && helper.errorCode == 0;
        return helper.httpCode < 400;
    }

    // Uploads name, mobile and email from userAccount; account_tel is always sent empty.
    public static boolean changeProfile(final UserAccount userAccount) {
        String url = ApiEndpoint.baseUrl + "ChangeProfile";
        if (DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", userAccount.connectToken);
        json.put("account_name", userAccount.name);
        json.put("account_tel", "");
        json.put("account_mobile", userAccount.phone);
        json.put("account_email", userAccount.email);

        JsonModel<NetConnect.ServerErrorMessage> jsonModel = new JsonModel<NetConnect.ServerErrorMessage>(userAccount)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if (DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");
            }
        };

        userAccount.httpCode = NetConnect.request(url, json, null, jsonModel);
        userAccount.success = userAccount.httpCode < 400 && userAccount.errorCode == 0;
        return userAccount.httpCode < 400;
    }

    // Searches the event log one page at a time; deviceIdx and eventCode go out unchanged under
    // the list-named keys, and found events land in helper.data.
    public static boolean searchEventLog(UserAccount userAccount, String deviceIdx, String eventCode,
                                         long fromTime, long toTime, int pageNo, int pageCount,
                                         final NetConnect.ServerErrorMessage helper) {
        String url = ApiEndpoint.baseUrl + "SearchEventLog";
        if (DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", userAccount.connectToken);
        // A time of zero sends an empty string instead of a formatted value; any other millis
        // value is formatted as a 14-character string of year, month, day, hour, minute and
        // second.
        json.put("str_time", fromTime != 0 ? ConvertUtils.formatMillis(fromTime, "yyyyMMddhhmmss") : "");
        json.put("end_time", toTime != 0 ? ConvertUtils.formatMillis(toTime, "yyyyMMddhhmmss") : "");
        json.putInt("page_no", pageNo);
        json.putInt("page_cnt", pageCount);
        json.put("device_ix_list", deviceIdx);
        json.put("event_code_list", eventCode);

        JsonModel<NetConnect.ServerErrorMessage> jsonModel = new JsonModel<NetConnect.ServerErrorMessage>(helper)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if (DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");

                JSONArray jsonArray = jsonResponse.getArray("result_list");
                if(jsonArray == null) {
                    jsonArray = jsonResponse.getArray("resultList");
                }

                // helper.data is set only when an array was found, otherwise it keeps its previous
                // value; when set, it is replaced rather than appended to, holding one Notice per
                // entry.
                if(jsonArray != null) {
                    List<Notice> data = new ArrayList<>();

                    JsonResponse jsonResponse2;
                    Notice entry;
                    // The array length is read once before the loop.
                    for(int i = 0, n = jsonArray.length(); i < n; i++) {
                        jsonResponse2 = new JsonResponse(jsonArray.getJSONObject(i));

                        entry = new Notice();
                        entry.code = jsonResponse2.getString("event_code");
                        entry.param = jsonResponse2.getString("event_param");
                        entry.title = jsonResponse2.getString("event_title");
                        entry.message = jsonResponse2.getString("event_message");
                        entry.time = jsonResponse2.getString("event_time");
                        entry.deviceIdx = jsonResponse2.getString("device_ix");

                        data.add(entry);
                    }

                    item.data = data;
                }
            }
        };

        helper.httpCode = NetConnect.request(url, json, null, jsonModel);
        helper.success = helper.httpCode < 400 && helper.errorCode == 0;
        return helper.httpCode < 400;
    }

    // Posts content as a multipart upload to ApiEndpoint.logUrl under a file name built from
    // "app_log_", a month-day_hour-minute-second stamp and ".txt". The boolean result comes
    // straight from uploadMultipart, not from an HTTP-code test.
    public static boolean uploadLogText(String content) {
        String url = ApiEndpoint.logUrl;
        // The full URL is logged because it is not built from baseUrl, so cutting a baseUrl prefix
        // would not apply.
        if (DebugTools.debugMode) Log.i(TAG, url);

        // The stamp comes from the device clock at upload time, so two uploads within the same
        // second get the same name.
        String dateString = ConvertUtils.formatMillis(System.currentTimeMillis(), "MM-dd_hh-mm-ss");

        UrlEncodedParams fields = new UrlEncodedParams();
        fields.put("name", "app_log_" + dateString + ".txt");
        fields.put("text", content);

        // This model overrides parse instead of parseJson, reading the raw reply in the given
        // charset and logging each line.
        return NetConnect.uploadMultipart(url, fields, null, null, new JsonModel<Void>() {
            @Override
            public boolean parse(InputStream is, String charset) {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset));
                    String line;
                    while((line = reader.readLine()) != null) {
                        Log.v(TAG, "Send log text: " + line);
                    }
                }
                catch (Exception e) {
                    // A read failure is printed and swallowed.
                    e.printStackTrace();
                }

                // parse reports true whether or not reading succeeded.
                return true;
            }
        }, false);
    }

    // Stores the pre- and post-event times under prev_time and post_time; getEventPlayTime reads
    // the same keys back.
    public static boolean setEventPlayTime(UserAccount adminAccount, int preTime, int postTime) {
        String url = ApiEndpoint.baseUrl + "SetEventPlayTime";
        if(DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", adminAccount.connectToken);
        json.putInt("prev_time", preTime);
        json.putInt("post_time", postTime);

        JsonModel<NetConnect.ServerErrorMessage> jsonModel = new JsonModel<NetConnect.ServerErrorMessage>(adminAccount)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if(DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");
            }
        };

        adminAccount.httpCode = NetConnect.request(url, json, null, jsonModel);
        adminAccount.success = adminAccount.httpCode < 400 && adminAccount.errorCode == 0;
        return adminAccount.httpCode < 400;
    }

    // Saves the two JSON strings of itemListStore to the server; status is kept on itemListStore.
    public static boolean setUserdataForMobile(final UserAccount userAccount, final ItemListStore itemListStore) {
        String url = ApiEndpoint.baseUrl + "SetUserdataForMobile";
        if(DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", userAccount.connectToken);
        // Each value is wrapped in double quotes before being put, so a listJson of abc is sent as
        // "abc" with the quote characters included. getUserdataForMobile does not strip quotes
        // from what it reads back.
        json.put("device_info", "\"" + itemListStore.listJson + "\"");
        json.put("mobile_tree_info", "\"" + itemListStore.orderJson + "\"");

        JsonModel<ItemListStore> jsonModel = new JsonModel<ItemListStore>(itemListStore)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if(DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");
            }
        };

        itemListStore.httpCode = NetConnect.request(url, json, null, jsonModel);
        itemListStore.success = itemListStore.httpCode < 400 && itemListStore.errorCode == 0;
        return itemListStore.httpCode < 400;
    }

    // Assigns the devices in deviceList to the account with index userAccount.idx, using the
    // admin's token; status goes to userAccount.
    public static boolean setUserDevice(final UserAccount adminAccount, final UserAccount userAccount, String deviceList) {
        String url = ApiEndpoint.baseUrl + "SetUserDevice";
        if (DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", adminAccount.connectToken);
        json.put("account_ix", userAccount.idx);
        json.put("device_ix_list", deviceList);

        JsonModel<NetConnect.ServerErrorMessage> jsonModel = new JsonModel<NetConnect.ServerErrorMessage>(userAccount)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if (DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");
            }
        };

        userAccount.httpCode = NetConnect.request(url, json, null, jsonModel);
        userAccount.success = userAccount.httpCode < 400 && userAccount.errorCode == 0;
        return userAccount.httpCode < 400;
    }

    // Sends list under device_list with the admin's token only; userAccount supplies no request
    // field and just receives the status.
    public static boolean setDevicePermission(final UserAccount adminAccount, final UserAccount userAccount, String list) {
        String url = ApiEndpoint.baseUrl + "SetDevicePermission";
        if (DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", adminAccount.connectToken);
        json.put("device_list", list);

        JsonModel<NetConnect.ServerErrorMessage> jsonModel = new JsonModel<NetConnect.ServerErrorMessage>(userAccount)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if (DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");
            }
        };

        userAccount.httpCode = NetConnect.request(url, json, null, jsonModel);
        userAccount.success = userAccount.httpCode < 400 && userAccount.errorCode == 0;
        return userAccount.httpCode < 400;
    }

    // Sets the permission codes of userAccount, identified by idx, under the admin session.
    public static boolean setUserPermission(final UserAccount adminAccount, final UserAccount userAccount, String permissionList) {
        String url = ApiEndpoint.baseUrl + "SetUserPermission";
        if (DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", adminAccount.connectToken);
        json.put("account_ix", userAccount.idx);
        json.put("permission_code_list", permissionList);

        JsonModel<NetConnect.ServerErrorMessage> jsonModel = new JsonModel<NetConnect.ServerErrorMessage>(userAccount)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if (DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");
            }
        };

        userAccount.httpCode = NetConnect.request(url, json, null, jsonModel);
        userAccount.success = userAccount.httpCode < 400 && userAccount.errorCode == 0;
        return userAccount.httpCode < 400;
    }

    // Registers a cloud account with signUpKey, the kind of key checkOverlapId stores in
    // helper.data; account_tel is always sent empty.
    public static boolean cloudSignUp(final UserAccount cloudAccount, String signUpKey) {
        String url = ApiEndpoint.baseUrl + "CloudSignUp";
        if (DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("cloud_id", cloudAccount.userId);
        json.put("cloud_pw", cloudAccount.password);
        json.put("sign_up_key", signUpKey);
        json.put("account_name", cloudAccount.name);
        json.put("account_tel", "");
        json.put("account_mobile", cloudAccount.phone);
        json.put("account_email", cloudAccount.email);
        json.put("oem_code", "HCN");

        JsonModel<UserAccount> jsonModel = new JsonModel<UserAccount>(cloudAccount)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if (DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");
            }
        };

        cloudAccount.httpCode = NetConnect.request(url, json, null, jsonModel);
        cloudAccount.success = cloudAccount.httpCode < 400 && cloudAccount.errorCode == 0;
        return cloudAccount.httpCode < 400;
    }

    // Re-initializes the app session with the existing token and gcmId, then runs applyLoginInfo
    // as logIn does. The reply does not replace connectToken, so the token check in the success
    // test depends on the token the caller already holds.
    public static boolean initializedForApp(final UserAccount userAccount, String gcmId) {
        String url = ApiEndpoint.baseUrl + "InitializedForApp";
        if(DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", userAccount.connectToken);
        json.put("mobile_key", gcmId);

        JsonModel<UserAccount> jsonModel = new JsonModel<UserAccount>(userAccount)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if(DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");

                applyLoginInfo(jsonResponse, item);
            }
        };

        userAccount.httpCode = NetConnect.request(url, json, null, jsonModel);
        userAccount.success = userAccount.httpCode < 400 && userAccount.errorCode == 0 && userAccount.connectToken != null;
        return userAccount.httpCode < 400;
    }

    // Submits a verification code; phone reduction and type selection match requestApprovePhone,
    // e.g. no digits gives type "2".
    public static boolean requestApproveCode(String userId, String phoneNum, String code, final NetConnect.ServerErrorMessage helper) {
        String url = ApiEndpoint.baseUrl + "RequestApproveCode";
        if(DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        phoneNum = phoneNum != null ? phoneNum.replaceAll("[^0-9]", "") : null;
        String type = phoneNum == null || phoneNum.isEmpty() ? "2" : "1";

        JsonRequestBody json = new JsonRequestBody();
        json.put("account_id", userId);
        json.put("phone", phoneNum);
        json.put("code", code);
        json.put("type", type);

        JsonModel<NetConnect.ServerErrorMessage> jsonModel = new JsonModel<NetConnect.ServerErrorMessage>(helper)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if(DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");
            }
        };

        helper.httpCode = NetConnect.request(url, json, null, jsonModel);
        helper.success = helper.httpCode < 400 && helper.errorCode == 0;
        return helper.httpCode < 400;
    }

    // Creates a user account under the admin session; userAccount provides the fields and receives
    // the status.
    public static boolean addUserAccount(final UserAccount adminAccount, final UserAccount userAccount) {
        String url = ApiEndpoint.baseUrl + "AddUserAccount";
        if (DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", adminAccount.connectToken);
        json.put("account_id", userAccount.userId);
        json.put("account_pw", userAccount.password);
        json.put("account_name", userAccount.name);
        json.put("account_tel", "");
        json.put("account_mobile", userAccount.phone);
        json.put("account_email", userAccount.email);
        json.put("oem_code", "HCN");

        JsonModel<UserAccount> jsonModel = new JsonModel<UserAccount>(userAccount)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if (DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");
            }
        };

        userAccount.httpCode = NetConnect.request(url, json, null, jsonModel);
        userAccount.success = userAccount.httpCode < 400 && userAccount.errorCode == 0;
        return userAccount.httpCode < 400;
    }

    // message must not be null, as isEmpty is called on it directly.
    public static boolean setUrgentMessage(final UserAccount userAccount, String message) {
        String url = ApiEndpoint.baseUrl + "SetUrgentMessage";
        if (DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        // An empty message is sent as the text "null"; getUrgentMessage skips that text, in any
        // letter case, when reading it back, so a cleared message leaves nickname untouched.
        if(message.isEmpty()) {
            message = "null";
        }

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", userAccount.connectToken);
        json.put("urgent_message", message);

        JsonModel<NetConnect.ServerErrorMessage> jsonModel = new JsonModel<NetConnect.ServerErrorMessage>(userAccount)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if (DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");
            }
        };

        userAccount.httpCode = NetConnect.request(url, json, null, jsonModel);
        userAccount.success = userAccount.httpCode < 400 && userAccount.errorCode == 0;
        return userAccount.httpCode < 400;
    }

    // Changes the session user's own password, sending both current and new values.
    public static boolean changePassword(final UserAccount userAccount, String currentPw, String newPw) {
        String url = ApiEndpoint.baseUrl + "ChangePassword";
        if(DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", userAccount.connectToken);
        json.put("current_pw", currentPw);
        json.put("new_pw", newPw);

        JsonModel<NetConnect.ServerErrorMessage> jsonModel = new JsonModel<NetConnect.ServerErrorMessage>(userAccount)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if(DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");
            }
        };

        userAccount.httpCode = NetConnect.request(url, json, null, jsonModel);
        userAccount.success = userAccount.httpCode < 400 && userAccount.errorCode == 0;
        return userAccount.httpCode < 400;
    }

    // An admin sets another user's password by idx; unlike most admin calls here, the status goes
    // onto adminAccount, not userAccount.
    public static boolean changeUserPassword(final UserAccount adminAccount, final UserAccount userAccount, String newPw) {
        String url = ApiEndpoint.baseUrl + "ChangeUserPassword";
        if (DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", adminAccount.connectToken);
        json.put("account_ix", userAccount.idx);
        json.put("new_pw", newPw);

        JsonModel<NetConnect.ServerErrorMessage> jsonModel = new JsonModel<NetConnect.ServerErrorMessage>(adminAccount)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if (DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");
            }
        };

        adminAccount.httpCode = NetConnect.request(url, json, null, jsonModel);
        adminAccount.success = adminAccount.httpCode < 400 && adminAccount.errorCode == 0;
        return adminAccount.httpCode < 400;
    }

    // Changes the vigilance password, sending the account password alongside it.
    public static boolean changeVigilancePassword(final UserAccount userAccount, String userPw, String vigilancePw) {
        String url = ApiEndpoint.baseUrl + "ChangeVigilancePassword";
        if (DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", userAccount.connectToken);
        json.put("account_pw", userPw);
        json.put("vigilance_pw", vigilancePw);

        JsonModel<NetConnect.ServerErrorMessage> jsonModel = new JsonModel<NetConnect.ServerErrorMessage>(userAccount)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if (DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");
            }
        };

        userAccount.httpCode = NetConnect.request(url, json, null, jsonModel);
        userAccount.success = userAccount.httpCode < 400 && userAccount.errorCode == 0;
        return userAccount.httpCode < 400;
    }

    // Checks whether userId is already taken; a non-empty sign_up_key in the reply is stored in
    // helper.data for use by cloudSignUp.
    public static boolean checkOverlapId(String userId, final NetConnect.ServerErrorMessage helper) {
        String url = ApiEndpoint.baseUrl + "CheckOverlapID";
        if (DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("cloud_id", userId);

        JsonModel<NetConnect.ServerErrorMessage> jsonModel = new JsonModel<NetConnect.ServerErrorMessage>(helper)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if (DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");

                String signUpKey = jsonResponse.getString("sign_up_key");
                // Empty or missing keys are not written, so data keeps whatever the caller put
                // there before.
                if(signUpKey != null && !signUpKey.isEmpty()) {
                    item.data = signUpKey;
                }
            }
        };

        helper.httpCode = NetConnect.request(url, json, null, jsonModel);
        // success also requires data to be non-null, so a helper passed with data already set can
        // count as success without a new key; a helper whose data starts null avoids that.
        helper.success = helper.httpCode < 400 && helper.errorCode == 0 && helper.data != null;
        return helper.httpCode < 400;
    }

    // Verifies the vigilance password for the session; the outcome is only in the success flag.
    public static boolean checkVigilancePassword(final UserAccount userAccount, String vigilancePw) {
        String url = ApiEndpoint.baseUrl + "CheckVigilancePassword";
        if (DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", userAccount.connectToken);
        json.put("vigilance_pw", vigilancePw);

        JsonModel<NetConnect.ServerErrorMessage> jsonModel = new JsonModel<NetConnect.ServerErrorMessage>(userAccount)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if (DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");
            }
        };

        userAccount.httpCode = NetConnect.request(url, json, null, jsonModel);
        userAccount.success = userAccount.httpCode < 400 && userAccount.errorCode == 0;
        return userAccount.httpCode < 400;
    }

    // Deletes the account userAccount.idx under the admin token; status goes to userAccount.
    public static boolean deleteUserAccount(final UserAccount adminAccount, final UserAccount userAccount) {
        String url = ApiEndpoint.baseUrl + "DelUserAccount";
        if (DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", adminAccount.connectToken);
        json.put("account_ix", userAccount.idx);

        JsonModel<UserAccount> jsonModel = new JsonModel<UserAccount>(userAccount)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if (DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");
            }
        };

        userAccount.httpCode = NetConnect.request(url, json, null, jsonModel);
        userAccount.success = userAccount.httpCode < 400 && userAccount.errorCode == 0;
        return userAccount.httpCode < 400;
    }

    // Loads the base event definitions into helper.data as Notice objects.
    public static boolean getBaseEvent(UserAccount userAccount, final NetConnect.ServerErrorMessage helper) {
        String url = ApiEndpoint.baseUrl + "GetBaseEvent";
        if(DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", userAccount.connectToken);

        JsonModel<NetConnect.ServerErrorMessage> jsonModel = new JsonModel<NetConnect.ServerErrorMessage>(helper)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if(DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");

                JSONArray jsonArray = jsonResponse.getArray("result_list");
                if(jsonArray == null) {
                    jsonArray = jsonResponse.getArray("resultList");
                }

                if(jsonArray != null) {
                    List<Notice> data = new ArrayList<>();

                    String filterCode;
                    JsonResponse jsonResponse2;
                    Notice entry;
                    for(int i = 0, n = jsonArray.length(); i < n; i++) {
                        jsonResponse2 = new JsonResponse(jsonArray.getJSONObject(i));

                        entry = new Notice();
                        filterCode = jsonResponse2.getString("event_filter_code");
                        // Entries with event_filter_code take code and param from the filter
                        // fields; otherwise code comes from event_view_name and param stays unset.
                        if(filterCode != null) {
                            entry.code = filterCode;
                            entry.param = jsonResponse2.getString("event_filter_name");
                        }
                        else {
                            entry.code = jsonResponse2.getString("event_view_name");
                        }

                        data.add(entry);
                    }

                    // Replaced only when an array was present; otherwise data keeps its previous
                    // value.
                    item.data = data;
                }
            }
        };

        helper.httpCode = NetConnect.request(url, json, null, jsonModel);
        helper.success = helper.httpCode < 400 && helper.errorCode == 0;
        return helper.httpCode < 400;
    }

    // Reads the access control type of one device into deviceInfo.accessType.
    public static boolean getAccessControl(final UserAccount userAccount, final DeviceInfo deviceInfo) {
        String url = ApiEndpoint.baseUrl + "GetAccessControl";
        if(DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        // With cloudSync off, no request is made: the status fields are set to HTTP 200, result 0
        // and success, and accessType to 0, so callers see the same fields as after a successful
        // reply.
        if(!AppFlags.cloudSync) {
            deviceInfo.httpCode = 200;
            deviceInfo.errorCode = 0;
            deviceInfo.success = true;
            deviceInfo.accessType = 0;
            return true;
        }

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", userAccount.connectToken);
        json.put("device_ix", deviceInfo.serverIndex);

        JsonModel<DeviceInfo> jsonModel = new JsonModel<DeviceInfo>(deviceInfo)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if(DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");
                // No fallback is passed here, unlike the account_type read in applyLoginInfo.
                item.accessType = jsonResponse.getInt("access_control");
            }
        };

        deviceInfo.httpCode = NetConnect.request(url, json, null, jsonModel);
        deviceInfo.success = deviceInfo.httpCode < 400 && deviceInfo.errorCode == 0;
        return deviceInfo.httpCode < 400;
    }

    // Refreshes connection details for the devices listed in deviceIdxList and merges them into
    // AppState. Like deleteDeviceInfo, it returns false without a request when AppState holds no
    // devices.
    public static boolean getDeviceConnectInfo(final UserAccount userAccount, String deviceIdxList) {
        String url = ApiEndpoint.baseUrl + "GetDeviceConnectInfo";
        if (DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        List<DeviceInfo> devices = AppState.getDevices();
        if(devices == null || devices.isEmpty()) {
            Log.w(TAG, "Failed to get device info: no device list");
            return false;
        }

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", userAccount.connectToken);
        json.put("device_ix_list", deviceIdxList);

        JsonModel<UserAccount> jsonModel = new JsonModel<UserAccount>(userAccount)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if(DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");

                JSONArray jsonArray = jsonResponse.getArray("result_list");
                if (jsonArray == null) {
                    jsonArray = jsonResponse.getArray("resultList");
                }

                // An empty array changes nothing; otherwise each entry becomes a fresh DeviceInfo
                // carrying only the index, local and router addresses and ports, and p2p_name.
                if(jsonArray != null && jsonArray.length() > 0) {
                    JsonResponse jsonResponse2;
                    DeviceInfo device;
                    for(int i = 0, n = jsonArray.length(); i < n; i++) {
                        jsonResponse2 = new JsonResponse(jsonArray.getJSONObject(i));

                        device = new DeviceInfo();
                        // These objects are separate from the ones held in AppState; updateDevice
                        // receives them as carriers of the new fields.
                        device.serverIndex = jsonResponse2.getString("device_ix");
                        device.localIp = jsonResponse2.getString("device_ip");
                        device.localPort = jsonResponse2.getInt("device_port");
                        device.publicIp = jsonResponse2.getString("router_ip");
                        device.publicPort = jsonResponse2.getInt("router_port");
                        device.magicIp = jsonResponse2.getString("p2p_name");

                        String serverIdx = device.serverIndex;
                        // Entries without a device_ix are skipped; the others go to
                        // AppState.updateDevice one at a time, as they are parsed, so an exception
                        // on a later entry leaves earlier updates applied.
                        if(serverIdx != null && !serverIdx.isEmpty()) {
                            AppState.updateDevice(device);
                        }
                    }
                }
            }
        };

        userAccount.httpCode = NetConnect.request(url, json, null, jsonModel);
        userAccount.success = userAccount.httpCode < 400 && userAccount.errorCode == 0;
        return userAccount.httpCode < 400;
    }

    // Reads the dispatch flag of one device into deviceInfo.linkType.
    public static boolean getDispatchStatus(final UserAccount userAccount, final DeviceInfo deviceInfo) {
        String url = ApiEndpoint.baseUrl + "GetDispatchStatus";
        if (DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        // When useHttps is off, the method returns true with success set and linkType 0 without
        // contacting the server, matching the cloudSync shortcut in getAccessControl.
        if(!AppFlags.useHttps) {
            deviceInfo.httpCode = 200;
            deviceInfo.errorCode = 0;
            deviceInfo.success = true;
            deviceInfo.linkType = 0;
            return true;
        }

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", userAccount.connectToken);
        json.put("device_ix", deviceInfo.serverIndex);

        JsonModel<DeviceInfo> jsonModel = new JsonModel<DeviceInfo>(deviceInfo)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if(DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");
                item.linkType = jsonResponse.getInt("dispatch_flag");
            }
        };

        deviceInfo.httpCode = NetConnect.request(url, json, null, jsonModel);
        deviceInfo.success = deviceInfo.httpCode < 400 && deviceInfo.errorCode == 0;
        return deviceInfo.httpCode < 400;
    }

    // Reads the urgent message into userAccount.nickname.
    public static boolean getUrgentMessage(final UserAccount userAccount) {
        String url = ApiEndpoint.baseUrl + "GetUrgentMessage";
        if (DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", userAccount.connectToken);

        JsonModel<UserAccount> jsonModel = new JsonModel<UserAccount>(userAccount)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if (DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");

                String message = jsonResponse.getString("urgent_message");
                // The text "null" in any letter case is skipped and nickname keeps its old value;
                // a null returned by getString passes this test and is written as null.
                if (!"null".equalsIgnoreCase(message)) {
                    item.nickname = message;
                }
            }
        };

        userAccount.httpCode = NetConnect.request(url, json, null, jsonModel);
        userAccount.success = userAccount.httpCode < 400 && userAccount.errorCode == 0;
        return userAccount.httpCode < 400;
    }

    // Reads the event play times: prev_time goes into connectTimeout and post_time into
    // readTimeout, with 10 passed as the fallback for each.
    public static boolean getEventPlayTime(final UserAccount adminAccount) {
        String url = ApiEndpoint.baseUrl + "GetEventPlayTime";
        if(DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", adminAccount.connectToken);

        JsonModel<UserAccount> jsonModel = new JsonModel<UserAccount>(adminAccount)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if(DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");
                item.connectTimeout = jsonResponse.getInt("prev_time", 10);
                item.readTimeout = jsonResponse.getInt("post_time", 10);
            }
        };

        adminAccount.httpCode = NetConnect.request(url, json, null, jsonModel);
        adminAccount.success = adminAccount.httpCode < 400 && adminAccount.errorCode == 0;
        return adminAccount.httpCode < 400;
    }

    // Loads the two stored JSON strings into itemListStore.listJson and orderJson, the fields
    // setUserdataForMobile sends.
    public static boolean getUserdataForMobile(final UserAccount userAccount, final ItemListStore itemListStore) {
        String url = ApiEndpoint.baseUrl + "GetUserdataForMobile";
        if (DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", userAccount.connectToken);

        JsonModel<ItemListStore> jsonModel = new JsonModel<ItemListStore>(itemListStore)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if(DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");
                item.listJson = jsonResponse.getString("device_info");
                item.orderJson = jsonResponse.getString("mobile_tree_info");
            }
        };

        itemListStore.httpCode = NetConnect.request(url, json, null, jsonModel);
        itemListStore.success = itemListStore.httpCode < 400 && itemListStore.errorCode == 0;
        return itemListStore.httpCode < 400;
    }

    // Loads one notice identified by deviceSummary.id.
    public static boolean getNoticeMessage(final UserAccount userAccount, final DeviceSummary deviceSummary) {
        String url = ApiEndpoint.baseUrl + "GetNoticeMessage";
        if (DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", userAccount.connectToken);
        json.put("notification_ix", deviceSummary.id);

        JsonModel<DeviceSummary> jsonModel = new JsonModel<DeviceSummary>(deviceSummary)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if (DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");
                // Notices carry no code, so summary is reset; an object earlier filled by
                // getWarningMessage would otherwise keep its warning code.
                item.summary = null;
                item.region = jsonResponse.getString("notification_title");
                item.extra = jsonResponse.getString("notification_message");
            }
        };

        deviceSummary.httpCode = NetConnect.request(url, json, null, jsonModel);
        deviceSummary.success = deviceSummary.httpCode < 400 && deviceSummary.errorCode == 0;
        return deviceSummary.httpCode < 400;
    }

    // Appends notice headers, id and title only, to the caller's list without clearing it; status
    // goes to userAccount.
    public static boolean getNoticeList(final UserAccount userAccount, final ArrayList<DeviceSummary> notices) {
        String url = ApiEndpoint.baseUrl + "GetNoticeList";
        if (DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", userAccount.connectToken);

        JsonModel<DeviceSummary> jsonModel = new JsonModel<DeviceSummary>(notices)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if (DebugTools.debugMode) Log.v(TAG, json.toString());

                userAccount.errorCode = jsonResponse.getInt("result");
                userAccount.message = jsonResponse.getString("result_message");

                // Only resultList is read here, whereas most calls try result_list first.
                JSONArray jsonArray = jsonResponse.getArray("resultList");
                if(jsonArray != null) {
                    JsonResponse jsonResponse2;
                    DeviceSummary item;
                    for(int i = 0, n = jsonArray.length(); i < n; i++) {
                        jsonResponse2 = new JsonResponse(jsonArray.getJSONObject(i));

                        item = new DeviceSummary();
                        item.id = jsonResponse2.getString("notification_ix");
                        item.region = jsonResponse2.getString("notification_title");

                        String id = item.id;
                        // Entries with a null or empty notification_ix are dropped.
                        if(id != null && !id.isEmpty()) {
                            items.add(item);
                        }
                    }
                }
            }
        };

        userAccount.httpCode = NetConnect.request(url, json, null, jsonModel);
        userAccount.success = userAccount.httpCode < 400 && userAccount.errorCode == 0;
        return userAccount.httpCode < 400;
    }

    // Loads the session user's own permissions with the user's own token; parsing is the same as
    // in getUserPermission.
    public static boolean getPermission(final UserAccount userAccount) {
        String url = ApiEndpoint.baseUrl + "GetPermission";
        if (DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", userAccount.connectToken);

        JsonModel<UserAccount> jsonModel = new JsonModel<UserAccount>(userAccount)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if (DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");

                JSONArray jsonArray = jsonResponse.getArray("result_list");
                if(jsonArray == null) {
                    jsonArray = jsonResponse.getArray("resultList");
                }
                parsePermissionList(jsonArray, item);
            }
        };

        userAccount.httpCode = NetConnect.request(url, json, null, jsonModel);
        userAccount.success = userAccount.httpCode < 400 && userAccount.errorCode == 0;
        return userAccount.httpCode < 400;
    }

    public static boolean getProfile(final UserAccount userAccount) {
        String url = ApiEndpoint.baseUrl + "GetProfile";
        if (DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", userAccount.connectToken);

        JsonModel<UserAccount> jsonModel = new JsonModel<UserAccount>(userAccount)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if (DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");

                JSONArray jsonArray = jsonResponse.getArray("result_list");
                if(jsonArray == null) {
                    jsonArray = jsonResponse.getArray("resultList");
                }

                // Each entry overwrites name, phone and email, so with two entries the second
                // one's values remain; with no entries the old values stay.
                if(jsonArray != null) {
                    JsonResponse jsonResponse2;
                    for(int i = 0, n= jsonArray.length(); i < n; i++) {
                        jsonResponse2 = new JsonResponse(jsonArray.getJSONObject(i));
                        item.name = jsonResponse2.getString("name");
                        item.phone = jsonResponse2.getString("mobile");
                        item.email = jsonResponse2.getString("email");
                    }
                }
            }
        };

        userAccount.httpCode = NetConnect.request(url, json, null, jsonModel);
        userAccount.success = userAccount.httpCode < 400 && userAccount.errorCode == 0;
        return userAccount.httpCode < 400;
    }

    // Replaces AppState's device list with the server's usable devices; a reply with neither array
    // key sets it to null.
    public static boolean getUsableDevice(final UserAccount userAccount) {
        String url = ApiEndpoint.baseUrl + "GetUsableDevice";
        if (DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", userAccount.connectToken);

        JsonModel<UserAccount> jsonModel = new JsonModel<UserAccount>(userAccount)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if (DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");

                JSONArray jsonArray = jsonResponse.getArray("result_list");
                if(jsonArray == null) {
                    jsonArray = jsonResponse.getArray("resultList");
                }
                // setDevices runs inside parseJson, so the global list changes during the request
                // call, before success is computed.
                AppState.setDevices(parseDeviceList(jsonArray));
            }
        };

        userAccount.httpCode = NetConnect.request(url, json, null, jsonModel);
        userAccount.success = userAccount.httpCode < 400 && userAccount.errorCode == 0;
        return userAccount.httpCode < 400;
    }

    // Lists the accounts under the admin. helper.data must already hold an ArrayList of
    // UserAccount; entries are appended to it, and when the array is present a null data fails on
    // add and another type fails on the cast.
    public static boolean getUserAccount(final UserAccount adminAccount, final NetConnect.ServerErrorMessage helper) {
        String url = ApiEndpoint.baseUrl + "GetUserAccount";
        if (DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", adminAccount.connectToken);

        JsonModel<NetConnect.ServerErrorMessage> jsonModel = new JsonModel<NetConnect.ServerErrorMessage>(helper)
        {
            @SuppressWarnings("unchecked")
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if (DebugTools.debugMode) Log.v(TAG, json.toString());

                item.errorCode = jsonResponse.getInt("result");
                item.message = jsonResponse.getString("result_message");

                JSONArray jsonArray = jsonResponse.getArray("result_list");
                if(jsonArray == null) {
                    jsonArray = jsonResponse.getArray("resultList");
                }

                if(jsonArray != null) {
                    // The cast checks only for ArrayList at run time; the element type is
                    // unchecked, hence the suppression annotation.
                    ArrayList<UserAccount> data = (ArrayList<UserAccount>) item.data;

                    JsonResponse jsonResponse2;
                    UserAccount account;
                    for(int i = 0, n= jsonArray.length(); i < n; i++) {
                        jsonResponse2 = new JsonResponse(jsonArray.getJSONObject(i));

                        account = new UserAccount();
                        // Each account gets id, idx, name, phone and email; its other fields stay
                        // at their defaults.
                        account.userId = jsonResponse2.getString("account_id");
                        account.idx = jsonResponse2.getString("account_ix");
                        account.name = jsonResponse2.getString("name");

                        account.phone = jsonResponse2.getString("mobile");
                        account.email = jsonResponse2.getString("email");

                        data.add(account);
                    }
                }
            }
        };

        helper.httpCode = NetConnect.request(url, json, null, jsonModel);
        helper.success = helper.httpCode < 400 && helper.errorCode == 0;
        return helper.httpCode < 400;
    }

    // Same request shape and parsing as getDevicePermission but against GetUserDevice: parsed
    // devices are appended to the caller's list and status goes to userAccount.
    public static boolean getUserDevice(final UserAccount adminAccount, final UserAccount userAccount, final ArrayList<DeviceInfo> devices) {
        String url = ApiEndpoint.baseUrl + "GetUserDevice";
        if (DebugTools.debugMode) Log.i(TAG, url.substring(ApiEndpoint.baseUrl.length()));

        JsonRequestBody json = new JsonRequestBody();
        json.put("connect_token", adminAccount.connectToken);
        json.put("account_ix", userAccount.idx);

        JsonModel jsonModel = new JsonModel<DeviceInfo>(devices)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonResponse jsonResponse = new JsonResponse((JSONObject) json);
                if(DebugTools.debugMode) Log.v(TAG, json.toString());

                userAccount.errorCode = jsonResponse.getInt("result");
                userAccount.message = jsonResponse.getString("result_message");

                JSONArray resultList = jsonResponse.getArray("result_list");
                if(resultList == null) {
                    resultList = jsonResponse.getArray("resultList");
                }
                // Goes through parseDeviceList, so channel entries, flag entries and retryLimit
                // are filled the same way as at login.
                List<DeviceInfo> deviceInfos = parseDeviceList(resultList);
                if(deviceInfos != null) {
                    items.addAll(deviceInfos);
                }
            }
        };

        userAccount.httpCode = NetConnect.request(url, json, null, jsonModel);
        userAccount.success = userAccount.httpCode < 400 && userAccount.errorCode == 0;
        return userAccount.httpCode < 400;
    }
}
