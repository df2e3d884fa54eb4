/*
 * Request parameters sent as a JSON object body. buildJson turns each inherited key and value into
 * one flat object, and writeBody encodes that text with the given charset, writes it, and then
 * flushes and closes the stream.
 */
package com.tallazo.security.json;

import android.util.Log;

import com.tallazo.security.ui.DebugTools;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class JsonRequestBody extends RequestParams {

    @Override
    public void writeBody(OutputStream os, Charset charset) throws IOException {
        String json = buildJson();
        if (DebugTools.debugMode) {
            Log.v("DS_NetConnect", json);
        }

        os.write(json.getBytes(charset));
        os.flush();
        // The stream is closed here, so callers cannot write to it after the body.
        os.close();
    }

    public String buildJson() {
        StringBuilder json = new StringBuilder("{");
        for (String key : keySet()) {
            String value = get(key);

            // A length above 1 means at least one pair already follows the opening brace.
            if(json.length() > 1) {
                json.append(",");
            }

            // Values starting with { or [, or both starting and ending with ", are inserted raw as
            // JSON. Other values are quoted as strings, with null becoming "".
            if(value != null && (value.startsWith("{") || value.startsWith("[") || (value.startsWith("\"") && value.endsWith("\"")))) {
                json.append("\"");
                json.append(key);
                json.append("\":");
                json.append(value);
            }
            else {
                json.append("\"");
                json.append(key);
                json.append("\":");

                // JSONObject.quote escapes the text, so a"b becomes "a\"b".
                json.append(JSONObject.quote(value == null ? "" : value));
            }

        }
        json.append("}");

        return json.toString();
    }
}
