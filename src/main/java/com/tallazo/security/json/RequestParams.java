/*
 * String-to-string request parameters whose subclasses decide how writeBody sends them. toString
 * renders them as key=value pairs joined by & in HashMap iteration order. That text feeds the
 * debug logs and the UrlEncodedParams body.
 */
package com.tallazo.security.json;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;

abstract public class RequestParams extends HashMap<String, String> {
    protected abstract void writeBody(OutputStream os, Charset charset) throws IOException;

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        Iterator<String> keys = keySet().iterator();

        while (keys.hasNext()) {
            String key = keys.next();
            String value = get(key);

            if (buf.length() > 0)
                buf.append("&");

            // A null value renders as key= with nothing after it.
            if (value == null) {
                buf.append(key);
                buf.append("=");
                continue;
            }

            int valueLen = value.length();

            buf.append(key);
            buf.append("=");

            // long values are shortened to their head and tail
            if (valueLen < 100)
                buf.append(value);
            else {
                buf.append(value.substring(0, 10));
                buf.append("...(");
                buf.append(value.length() - 20);
                buf.append(" characters)...");
                buf.append(value.substring(value.length() - 10));
            }
        }

        return buf.toString();
    }

    public void putInt(String key, int value) { this.put(key, String.valueOf(value)); }
}
