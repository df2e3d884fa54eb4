/*
 * Performs blocking HTTP and HTTPS requests and turns server error codes into user-facing
 * messages. execute picks doHttps or doHttp by URL prefix. Both check the shared offline state
 * from NetworkStateReceiver, send a GET or a POST body written by RequestParams, and hand the
 * response stream to a JsonModel for parsing. One static cookie can be captured from a response
 * and replayed on later calls that pass useCookie; resetConnection and clearCookie drop it.
 * uploadMultipart builds a multipart/form-data body by hand on its own path.
 */
package com.tallazo.security.json;

import android.content.Context;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.ui.FileUtils;

import kr.co.hcncctv.surveillance.R;

public class NetConnect {
    /**
     * Plain result holder filled by callers; resolveMessage turns errorCode, or httpCode when the
     * code is unknown, into a localized message.
     */
    public static class ServerErrorMessage {
        public boolean success;
        public int httpCode;
        public int errorCode;
        public String message;
        public Object data;

        public ServerErrorMessage() {
            success = false;
            httpCode = 0;
            errorCode = 0;
            message = null;
            data = null;
        }

        /**
         * Replaces message with the string resource for a known errorCode. Codes 1009 and 1103
         * also wipe saved credentials through SettingsPrefs.clearCredentials, so resolving them
         * has a side effect beyond the text. context is dereferenced on every path except the
         * early return for an unknown code with a message.
         */
        public void resolveMessage(Context context) {
            String statusStr;

            switch (errorCode) {
                case 100:
                    statusStr = context.getString(R.string.server_error_100);
                    break;
                case 110:
                    statusStr = context.getString(R.string.server_error_110);
                    break;
                case 111:
                    statusStr = context.getString(R.string.server_error_111);
                    break;

                case 1001:
                    statusStr = context.getString(R.string.server_error_1001);
                    break;
                case 1002:
                    statusStr = context.getString(R.string.server_error_1002);
                    break;
                case 1003:
                    statusStr = context.getString(R.string.server_error_1003);
                    break;
                case 1004:
                    statusStr = context.getString(R.string.server_error_1004);
                    break;
                case 1005:
                    statusStr = context.getString(R.string.server_error_1005);
                    break;
                case 1006:
                    statusStr = context.getString(R.string.server_error_1006);
                    break;
                case 1007:
                    statusStr = context.getString(R.string.server_error_1007);
                    break;
                case 1008:
                    statusStr = context.getString(R.string.server_error_1008);
                    break;
                case 1009:
                    statusStr = context.getString(R.string.server_error_1009);
                    SettingsPrefs.clearCredentials(context);
                    break;

                case 1101:
                    statusStr = context.getString(R.string.server_error_1101);
                    break;
                case 1102:
                    statusStr = context.getString(R.string.server_error_1102);
                    break;
                case 1103:
                    statusStr = context.getString(R.string.server_error_1103);
                    SettingsPrefs.clearCredentials(context);
                    break;
                case 1104:
                    statusStr = context.getString(R.string.server_error_1104);
                    break;
                case 1105:
                    statusStr = context.getString(R.string.server_error_1105);
                    break;
                case 1106:
                    statusStr = context.getString(R.string.server_error_1106);
                    break;
                case 1107:
                    statusStr = context.getString(R.string.server_error_1107);
                    break;
                case 1108:
                    statusStr = context.getString(R.string.server_error_1108);
                    break;

                case 1201:
                    statusStr = context.getString(R.string.server_error_1201);
                    break;
                case 1202:
                    statusStr = context.getString(R.string.server_error_1202);
                    break;
                case 1203:
                    statusStr = context.getString(R.string.server_error_1203);
                    break;
                case 1204:
                    statusStr = context.getString(R.string.server_error_1204);
                    break;
                case 1205:
                    statusStr = context.getString(R.string.server_error_1205);
                    break;
                case 1206:
                    statusStr = context.getString(R.string.server_error_1206);
                    break;

                case 1301:
                    statusStr = context.getString(R.string.server_error_1301);
                    break;

                case 1401:
                    statusStr = context.getString(R.string.server_error_1401);
                    break;

                case 10001:
                    statusStr = context.getString(R.string.server_error_10001);
                    break;
                case 10002:
                    statusStr = context.getString(R.string.server_error_10002);
                    break;

                default:
                    // An unknown code keeps a message that is already set; e.g. errorCode 999 with
                    // message "Busy" leaves "Busy" untouched.
                    if (message != null && !message.isEmpty())
                        return;

                    // With no message, an HTTP status below 400, including the initial 0, gives
                    // the unknown-error text formatted with errorCode, while 400 or above gives
                    // the generic network-error text.
                    if (httpCode < 400)
                        statusStr = context.getString(R.string.server_error_unknown, errorCode);
                    else
                        statusStr = context.getString(R.string.network_error_occur);
                    break;
            }

            message = statusStr;
        }
    }

    /**
     * Disables HTTP keep-alive through the system property for connections opened afterwards in
     * this process, then forgets the stored cookie.
     */
    public static void resetConnection() {
        System.setProperty("http.keepAlive", "false");
        clearCookie();
    }

    /**
     * Plain request without cookie handling; it returns the same codes as execute.
     */
    public static int request(String urlString, RequestParams requestParams, String charsetName, JsonModel<?> responseModel) {
        return execute(urlString, requestParams, charsetName, responseModel, false);
    }

    public static int execute(String urlString, RequestParams requestParams, String charsetName, JsonModel<?> responseModel, boolean useCookie) {
        try {
            int status;

            if (urlString.startsWith("https")) {
                status = doHttps(urlString, requestParams, charsetName, responseModel, useCookie, false);
            }
            else {
                status = doHttp(urlString, requestParams, charsetName, responseModel, useCookie, false);
            }

            if (status < 400)
                return status;

            if (DebugTools.debugMode) {
                String statusMsg = "HTTP response has error: " + status + " (" + urlString + ")";
                Log.w("DS_NetConnect", statusMsg);
            }

            return status;
        }
        catch (UnknownHostException e) {
            // In debug mode the stack trace is printed instead of the short warning; both routes
            // end in 54798.
            if (DebugTools.debugMode) {
                e.printStackTrace();
                return 54798;
            }

            Log.w("DS_NetConnect", "UnknownHostException");
        }
        catch (SocketTimeoutException e) {
            if (DebugTools.debugMode) {
                e.printStackTrace();
                return 54798;
            }

            Log.w("DS_NetConnect", "SocketTimeoutException");
        }
        catch (NoSuchAlgorithmException | KeyManagementException | IOException e) {
            if (DebugTools.debugMode) {
                e.printStackTrace();
                return 54798;
            }

            Log.w("DS_NetConnect", "Network exception occur");
        }

        // request failed
        return 54798;
    }

	/**
	 * Performs one plain HTTP exchange and returns its status, or 54799 without connecting when
	 * offline. execute always passes dumpWebResponse as false, so the debug dump below runs
	 * whenever debug mode is on.
	 */
	private static int doHttp(String urlString, RequestParams requestParams, String charsetName, JsonModel<?> responseModel, boolean useCookie, boolean dumpWebResponse)
													throws IOException {
        // state is 0 until updateNetworkType first runs, and 0 is not the offline value, so
        // requests go ahead before the receiver is registered.
        if (NetworkStateReceiver.isOffline()) {
            Log.w("DS_NetConnect", "Network not available...");
            // network not available
            return 54799;
        }

        // A null charset falls back to UTF-8; the chosen charset encodes the body, labels
        // Content-Type and is handed to the model for decoding.
        if (charsetName == null)
            charsetName = "UTF-8";

        Charset charset = Charset.forName(charsetName);

        if (DebugTools.debugMode) {
            if (requestParams instanceof UrlEncodedParams) {
                String logParams = urlString + "?" + requestParams.toString();
                Log.v("DS_NetConnect", logParams);
            }
            else
                Log.v("DS_NetConnect", urlString);
        }

        URL url = new URL(urlString);
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

        // Content-Type depends only on the params class: no params or UrlEncodedParams send
        // text/plain, and any other RequestParams subclass sends application/json.
        if (requestParams == null || requestParams instanceof UrlEncodedParams)
            urlConn.setRequestProperty("Content-Type", "text/plain;charset=" + charset.name());
        else
            urlConn.setRequestProperty("Content-Type", "application/json;charset=" + charset.name());

        // Request headers must be set before getOutputStream or getResponseCode opens the
        // connection, since they cannot change afterwards.
        if (useCookie && cookie != null)
            applyCookie(urlConn);

        // Connect and read each time out after 30 seconds; a timeout surfaces in execute as
        // SocketTimeoutException.
        urlConn.setConnectTimeout(30000);
        urlConn.setReadTimeout(30000);
        urlConn.setDoInput(true);
        urlConn.setUseCaches(false);

        // Any params object, even an empty one, makes this a POST. UrlEncodedParams.writeBody
        // closes the stream itself, which is why os is not closed here.
        if (requestParams != null) {
            urlConn.setDoOutput(true);
            urlConn.setRequestMethod("POST");

            OutputStream os = urlConn.getOutputStream();

            requestParams.writeBody(os, charset);
        }
        else {
            urlConn.setDoOutput(false);
            urlConn.setRequestMethod("GET");
        }

        int status = urlConn.getResponseCode();

        // Error statuses return before the body is read, so responseModel is not called and no
        // cookie is saved for them.
        if (status >= 400) {
            urlConn.disconnect();
            return status;
        }

        InputStream is = urlConn.getInputStream();

        // in debug mode the response is saved to a file and read back from there
        if (DebugTools.debugMode && !dumpWebResponse && is != null) {
            Context context = DisplayHelper.getAppContext();

            if (context != null) {
                File dumpFileDir = context.getExternalFilesDir("WebAPI");

                if (dumpFileDir != null && dumpFileDir.exists()) {
                    String[] urlPath = urlString.split("/");
                    String dumpFileName = dumpFileDir.getAbsolutePath() + File.separator +
                            urlPath[urlPath.length-1] + ".txt";

                    FileUtils.saveStream(is, dumpFileName);
                    is.close();
                    is = null;

                    // If the saved file does not exist, is stays null and the model is given null.
                    File sgssResponse = new File(dumpFileName);

                    if (sgssResponse.exists())
                        is = new FileInputStream(sgssResponse);
                }
            }
        }

        // Cookie headers are read after a successful status and before parsing, so only non-error
        // responses replace the stored cookie.
        if (useCookie)
            saveCookie(urlConn);

        // The returned HTTP status is the same whether or not parsing succeeded; on both paths the
        // stream is closed and the connection released.
        if (responseModel != null && !responseModel.parse(is, charset.name())) {
            if (is != null) {
                is.close();
            }

            urlConn.disconnect();
            return status;
        }

        if (is != null) {
            is.close();
        }

        urlConn.disconnect();
        return status;
	}

    /**
     * Same steps as doHttp over HTTPS, with a hostname verifier installed on this one connection.
     */
    private static int doHttps(String urlString, RequestParams requestParams, String charsetName, JsonModel<?> responseModel, boolean useCookie, boolean dumpWebResponse)
                                                throws IOException, KeyManagementException, NoSuchAlgorithmException {
        if (NetworkStateReceiver.isOffline()) {
            Log.w("DS_NetConnect", "Network not available...");
            // network not available
            return 54799;
        }

        if (charsetName == null)
            charsetName = "UTF-8";

        Charset charset = Charset.forName(charsetName);

        if (DebugTools.debugMode) {
            if (requestParams instanceof UrlEncodedParams) {
                String logParams = urlString + "?" + requestParams.toString();
                Log.v("DS_NetConnect", logParams);
            }
            else
                Log.v("DS_NetConnect", urlString);
        }

        URL url = new URL(urlString);
        HttpsURLConnection urlConn = (HttpsURLConnection) url.openConnection();

        if (requestParams == null || requestParams instanceof UrlEncodedParams)
            urlConn.setRequestProperty("Content-Type", "text/plain;charset=" + charset.name());
        else
            urlConn.setRequestProperty("Content-Type", "application/json;charset=" + charset.name());

        if (useCookie && cookie != null)
            applyCookie(urlConn);

        urlConn.setConnectTimeout(30000);
        urlConn.setReadTimeout(30000);
        urlConn.setDoInput(true);
        urlConn.setUseCaches(false);
        // The verifier rejects a null host name and otherwise defers to the platform default
        // verifier, logging each check in debug mode.
        urlConn.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostName, SSLSession sslSession) {
                if (DebugTools.debugMode) {
                    Log.v("DS_NetConnect", "Host name verified: " + hostName + " (" + sslSession.toString() + ")");
                }

                if (hostName == null)
                    return false;

                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostName, sslSession);
            }
        });

        if (requestParams != null) {
            urlConn.setDoOutput(true);
            urlConn.setRequestMethod("POST");

            OutputStream os = urlConn.getOutputStream();

            requestParams.writeBody(os, charset);
        }
        else {
            urlConn.setDoOutput(false);
            urlConn.setRequestMethod("GET");
        }

        int status = urlConn.getResponseCode();

        if (status >= 400) {
            urlConn.disconnect();
            return status;
        }

        InputStream is = urlConn.getInputStream();

        // in debug mode the response is saved to a file and read back from there
        if (DebugTools.debugMode && !dumpWebResponse && is != null) {
            Context context = DisplayHelper.getAppContext();

            if (context != null) {
                File dumpFileDir = context.getExternalFilesDir("WebAPI");

                if (dumpFileDir != null && dumpFileDir.exists()) {
                    // Same dump naming as in doHttp, so HTTP and HTTPS URLs that end alike write
                    // the same file.
                    String[] urlPath = urlString.split("/");
                    String dumpFileName = dumpFileDir.getAbsolutePath() + File.separator +
                            urlPath[urlPath.length-1] + ".txt";

                    FileUtils.saveStream(is, dumpFileName);
                    is.close();
                    is = null;

                    File sgssResponse = new File(dumpFileName);

                    if (sgssResponse.exists())
                        is = new FileInputStream(sgssResponse);
                }
            }
        }

        if (useCookie)
            saveCookie(urlConn);

        if (responseModel != null && !responseModel.parse(is, charset.name())) {
            if (is != null) {
                is.close();
            }

            urlConn.disconnect();
            return status;
        }

        if (is != null) {
            is.close();
        }

        urlConn.disconnect();
        return status;
    }

    /**
     * After this, requests that pass useCookie send no Cookie header until a successful response
     * sets one again.
     */
    public static void clearCookie() {
        cookie = null;

        if (DebugTools.debugMode) {
            Log.i("DS_NetConnect", "Cookie removed");
        }
    }

    /**
     * Shared by every request in the process; each successful response to a request that passes
     * useCookie may replace it.
     */
    private static HttpCookie cookie = null;

    /**
     * Keeps only the first cookie parsed from the first Set-Cookie header; e.g. headers "a=1" and
     * "b=2" store a=1. A response without Set-Cookie leaves the previous cookie in place.
     */
    private static void saveCookie(URLConnection urlConn) {
        Map<String, List<String>> headerFields = urlConn.getHeaderFields();
        List<String> cookies = headerFields.get("Set-Cookie");
        List<HttpCookie> cookieList;

        if (cookies != null && !cookies.isEmpty()) {
            cookieList = HttpCookie.parse(cookies.get(0));
            cookie = cookieList.get(0);
        }

        if (DebugTools.debugMode) {
            Log.v("DS_NetConnect", "Save cookie: " + (cookie != null ? cookie.toString() : "no cookie"));
        }
    }

    /**
     * Sends the stored cookie's text form as the Cookie header; with no cookie stored, nothing is
     * added.
     */
    private static void applyCookie(URLConnection urlConn) {
        if (DebugTools.debugMode) {
            Log.v("DS_NetConnect", "Set cookie: " + (cookie != null ? cookie.toString() : "no cookie"));
        }

        if (cookie != null)
            urlConn.setRequestProperty("Cookie", cookie.toString());
    }

    /**
     * Sends the fields as form-data parts, then the file as a part named "file", closed by the
     * fixed boundary.
     * Returns true only when the body was sent and the response parsed (or no model was given).
     * There is no offline check here. An error status makes getInputStream throw, so the result is
     * false.
     */
    public static boolean uploadMultipart(String urlString, UrlEncodedParams requestParams, String charsetName, String attachFileName, JsonModel<?> responseModel, boolean useCookie) {
        final String crLf = "\r\n";
        final String twoHyphens = "--";
        // The boundary is a fixed token, so by the multipart format it must not occur in any field
        // value or in the file bytes.
        final String boundary = "MultipartBoundaries";
        // Caps each file read at 524288 bytes; the buffer is always allocated at this full size.
        final int maxBufferSize = 512 * 1024;

        if (charsetName == null)
            charsetName = "UTF-8";

        Charset charset = Charset.forName(charsetName);

        if (DebugTools.debugMode) {
            if (requestParams != null) {
                String logParams = urlString + "?" + requestParams.toString();
                Log.v("DS_NetConnect", logParams);
            }
            else
                Log.v("DS_NetConnect", urlString);
        }

        try {
            URL url = new URL(urlString);
            // A plain URLConnection serves both schemes, so HTTPS uploads use the platform's
            // default hostname verification. No method is set; setDoOutput(true) makes an HTTP
            // connection send a POST.
            URLConnection urlConn = url.openConnection();
            urlConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            if (useCookie && cookie != null)
                applyCookie(urlConn);

            urlConn.setConnectTimeout(30000);
            urlConn.setReadTimeout(30000);
            urlConn.setDoOutput(true);

            DataOutputStream dos = new DataOutputStream(urlConn.getOutputStream());

            // Each field becomes CRLF, --MultipartBoundaries, CRLF, its Content-Disposition line,
            // a blank line and the value. For example, key id with value 7 gives a header line
            // ending name="id" followed by an empty line and 7. Fields follow HashMap order, and a
            // null value is sent as the text null. Values are encoded with charset, while
            // writeBytes keeps only the low byte of each char of the boundary text.
            if (requestParams != null) {
                Iterator<String> keys = requestParams.keySet().iterator();

                while (keys.hasNext()) {
                    String key = keys.next();
                    String bodyStr = String.format("Content-Disposition: form-data; name=\"%s\"" + crLf + crLf + "%s",
                            key, requestParams.get(key));

                    dos.writeBytes(crLf + twoHyphens + boundary + crLf);
                    dos.write(bodyStr.getBytes(charset));
                }
            }

            // This CRLF ends the last field value so the next boundary starts on its own line.
            dos.writeBytes(crLf);

            int uploadSize = 0;

            // A null or empty file name sends no file part, leaving only the closing delimiter
            // after the fields.
            if (attachFileName != null && !attachFileName.isEmpty()) {
                FileInputStream fis = new FileInputStream(attachFileName);
                try {
                // available() sizes each read, capped at 524288 bytes. A 1,200,000-byte file goes
                // in reads of 524288, 524288 and 151424. If available() reports 0, the first read
                // returns 0 and no file bytes are sent.
                int bytesAvailable = fis.available();
                int buffersize = Math.min(bytesAvailable, maxBufferSize);
                byte[] buffer = new byte[maxBufferSize];

                // The file is a part of its own: a boundary line, then its field and file name.
                dos.writeBytes(twoHyphens + boundary + crLf);
                dos.write(String.format("Content-Disposition: form-data; name=\"file\"; filename=\"%s\"" + crLf,
                        new File(attachFileName).getName()).getBytes(charset));
                dos.writeBytes("Content-Type: application/octet-stream" + crLf + crLf);

                int bytesRead = fis.read(buffer, 0, buffersize);

                // The loop ends when read returns -1 at end of file; uploadSize counts the bytes
                // written, for the debug log.
                while (bytesRead > 0) {
                    uploadSize += bytesRead;
                    dos.write(buffer, 0, bytesRead);

                    bytesRead = fis.read(buffer, 0, buffersize);
                }

                } finally {
                    fis.close();
                }
            }

            // The two hyphens after the boundary mark the final delimiter of the body.
            dos.writeBytes(crLf + twoHyphens + boundary + twoHyphens + crLf);
            dos.flush();

            if (DebugTools.debugMode) {
                Log.v("DS_NetConnect", "Uploaded attachment: " + uploadSize + " bytes");
            }

            // Unlike doHttp and doHttps, no Set-Cookie from this response is stored, even when
            // useCookie is true.
            InputStream is = urlConn.getInputStream();

            // in debug mode the response is saved to a file and read back from there
            if (DebugTools.debugMode && is != null) {
                Context context = DisplayHelper.getAppContext();

                if (context != null) {
                    File dumpFileDir = context.getExternalFilesDir("WebAPI");

                    if (dumpFileDir != null && dumpFileDir.exists()) {
                        // Same dump naming as in doHttp, so an upload and a request whose URLs end
                        // in the same segment write the same file.
                        String[] urlPath = urlString.split("/");
                        String dumpFileName = dumpFileDir.getAbsolutePath() + File.separator +
                                urlPath[urlPath.length-1] + ".txt";

                        FileUtils.saveStream(is, dumpFileName);
                        is.close();
                        is = null;

                        File sgssResponse = new File(dumpFileName);

                        if (sgssResponse.exists())
                            is = new FileInputStream(sgssResponse);
                    }
                }
            }

            // Here the parse result decides the return value; the model gets the charset name as
            // given, or the UTF-8 fallback.
            if (responseModel != null && !responseModel.parse(is, charsetName)) {
                if (is != null) {
                    is.close();
                }

                return false;
            }

            if (is != null) {
                is.close();
            }

            return true;
        }
        catch (NullPointerException | IOException e) {
            e.printStackTrace();
        }

        return false;
    }
}
