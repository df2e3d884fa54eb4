/*
 * Base for models filled from JSON. A caller supplies a single output item or a list, then calls
 * parse or parseStream with a stream and a charset name. parseStream reads the whole stream into
 * one string, turns it into the first JSON value with JSONTokener, and passes that value to
 * parseJson, which subclasses override to fill item or items.
 */
package com.tallazo.security.json;

import android.util.Log;

import com.tallazo.security.ui.DebugTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONTokener;

public abstract class JsonModel<ITEM> {
    public ITEM item = null;
    public ArrayList<ITEM> items = null;

    /**
     * Checked between lines while reading; once true, reading stops and the text gathered so far
     * is still parsed.
     */
    private boolean cancelled = false;

    public JsonModel() { }

    public JsonModel(ITEM item) {
        this.item = item;
    }

    public JsonModel(ArrayList<ITEM> items) {
        this.items = items;
    }

    public void parseJson(Object root) throws JSONException {
        // The base version always throws, so parseStream returns false unless a subclass overrides
        // this.
        throw new JSONException("Not implemented function for parse JSON");
    }

    /**
     * Parse JSON Object from InputStream
     * @param in Input Stream of JSON Data
     * @return Return true when succeed
     */
    public boolean parseStream(InputStream in, String encoding) {
        Exception error;
        if (in == null) {
            error = new Exception("Unable to parse JSON. No input stream.");
        }
        else if (item == null && items == null) {
            // At least one of item or items must be set before parsing.
            error = new Exception("Unable to parse JSON. No output data.");
        }
        else {
            // Reset so that an earlier cancellation does not cut this read short.
            cancelled = false;

            try {
                String line;
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, encoding));
                while((line = reader.readLine()) != null) {
                    if (cancelled) {
                        break;
                    }

                    // readLine strips line terminators and none are added back, so lines are
                    // joined directly.
                    text.append(line);
                }
                // Only the first JSON value is read. Empty text makes nextValue throw, which ends
                // in a false return.
                Object json = new JSONTokener(text.toString()).nextValue();

                //  Parse JSON value
                parseJson(json);

                return true;
            } catch (JSONException | IOException e) {
                Log.e("DS_NetProcess", "Failed to parsing JSON");

                if (DebugTools.debugMode) {
                    e.printStackTrace();
                }

                return false;
            }
        }

        // Precondition failures only print the built exception; nothing is thrown to the caller.
        error.printStackTrace();

        return false;
    }

    /**
     * Parse JSON Object from InputStream
     * @param in Input Stream of JSON Data
     * @return Return true when succeed
     */
    public boolean parse(InputStream in, String encoding) {
        return parseStream(in, encoding);
    }
}
