/*
 * Wraps a JSONObject that may be null and reads fields with fallbacks. A missing field, a
 * JSON-null field or a null object yields the given default, which is false, 0 or null when none
 * is given. Booleans and ints are read as strings and converted through ConvertUtils, and arrays
 * come back as null. JSONException is still declared because the underlying org.json reads can
 * throw.
 */
package com.tallazo.security.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.tallazo.security.ui.ConvertUtils;

public class JsonResponse {
    private JSONObject json = null;

    public JsonResponse(JSONObject json) {
        this.json = json;
    }

    public boolean getBoolean(String name) throws JSONException {
        return getBoolean(name, false);
    }

    public boolean getBoolean(String name, boolean defaultValue) throws JSONException {
        if (json == null || !json.has(name) || json.isNull(name))
            return defaultValue;

        return ConvertUtils.parseBooleanOr(json.getString(name), defaultValue);
    }

    public int getInt(String name) throws JSONException {
        return getInt(name, 0);
    }

    public int getInt(String name, int defaultValue) throws JSONException {
        if (json == null || !json.has(name) || json.isNull(name))
            return defaultValue;

        return ConvertUtils.parseIntOr(json.getString(name), defaultValue);
    }

    public JSONArray getArray(String name) throws JSONException {
        // isNull is also true for an absent key, so a missing array returns null here without a
        // has check.
        if (json == null || json.isNull(name))
            return null;

        return json.getJSONArray(name);
    }

    public String getString(String name) throws JSONException {
        return getStringOr(name, null);
    }

    public String getStringOr(String name, String defaultValue) throws JSONException {
        if (json == null || !json.has(name) || json.isNull(name))
            return defaultValue;

        return json.getString(name);
    }

    @Override
    public String toString() {
        if (json == null)
            return "null";

        return json.toString();
    }
}
