/*
 * Keeps a list of DeviceInfo as two JSON strings in public fields and rebuilds the list from them.
 * save writes listJson with each device's full JSON and orderJson with only each device's
 * serverIndex. Both strings are an object with a "list" array, and every double quote in them is
 * escaped as backslash-quote. load undoes the escaping and parses the devices. It then reorders
 * them to follow orderJson and appends any device the order does not name. The two fields are the
 * only state that save and load share.
 */
package com.tallazo.security.device;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.tallazo.security.json.JsonResponse;
import com.tallazo.security.json.NetConnect;

public class ItemListStore extends NetConnect.ServerErrorMessage {
    /**
     * Escaped JSON of the device list; when null or empty, load returns an empty list.
     */
    public String listJson = null;
    /**
     * Escaped array of serverIndex strings; when null or empty, load keeps the order of listJson.
     */
    public String orderJson = null;

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Buffer content to JSON

    private void writeItems(List<DeviceInfo> devices) {
        // The header is already escaped, like each device chunk below, so the whole string uses
        // backslash-quote throughout and load can undo it with a single replace.
        StringBuilder out = new StringBuilder("{\\\"version\\\":\\\"110\\\",\n\\\"list\\\":[\n");

        for (int index = 0; index < devices.size(); index++) {
            DeviceInfo device = devices.get(index);
            // Runs before toJson, so saving also fills in defaults on the caller's own objects.
            device.fillDefaults();

            if (index > 0) {
                out.append(",\n");
            }
            String chunk = device.toJson();
            // Escapes every quote in the chunk so it matches the escaped header.
            chunk = chunk.replace("\"", "\\\"");
            out.append(chunk);
        }

        out.append("\n" + "]}");

        this.listJson = out.toString();
    }

    private void writeOrder(List<DeviceInfo> deviceList) {
        StringBuilder jsonOut = new StringBuilder("{\\\"version\\\":\\\"110\\\",\n\\\"list\\\":[\n");

        for (int index = 0; index < deviceList.size(); index++) {
            DeviceInfo device = deviceList.get(index);
            if (index > 0) {
                jsonOut.append(",");
            }
            // Each entry is the serverIndex in escaped quotes; devices with indexes 7 and 9 give
            // "7","9" once unescaped.
            jsonOut.append("\\\"").append(device.serverIndex).append("\\\"");
        }

        jsonOut.append("\n" + "]}");
        this.orderJson = jsonOut.toString();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Buffer JSON to content

    public List<DeviceInfo> load() {
        List<DeviceInfo> items = new ArrayList<>();
        if (this.listJson == null || this.listJson.isEmpty()) {
            return items;
        }

        // The field is overwritten with its unescaped form; a later load on the same object finds
        // nothing to replace.
        this.listJson = this.listJson.replace("\\\"", "\"");
        try {
            // A non-object top level throws here. The catch below swallows any failure, so load
            // goes on with whatever devices were parsed before it.
            JSONObject root = (JSONObject) (new JSONTokener(this.listJson).nextValue());
            if (root == null) return items;

            JsonResponse rootWrapper = new JsonResponse(root);
            JSONArray array = rootWrapper.getArray("list");
            if (array == null) return items;

            for (int i = 0; i < array.length(); i++) {
                DeviceInfo info = new DeviceInfo();
                JSONObject obj = array.getJSONObject(i);
                info.parseJson(obj);
                info.addDefaultChannels();
                items.add(info);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (this.orderJson == null || this.orderJson.isEmpty()) {
            return items;
        }

        // Collects devices in the order the order list gives. Each match is removed from items, so
        // a duplicate key finds nothing the second time and a device moves at most once.
        ArrayList<DeviceInfo> extraList = new ArrayList<>();
        this.orderJson = this.orderJson.replace("\\\"", "\"");
        try {
            JSONObject root = (JSONObject) (new JSONTokener(this.orderJson).nextValue());
            if (root == null) return items;

            JsonResponse rootWrapper = new JsonResponse(root);
            JSONArray array = rootWrapper.getArray("list");
            if (array == null) return items;

            for (int i = 0; i < array.length(); i++) {
                // A non-string entry throws and ends the reordering early; the devices not yet
                // moved are still appended below.
                String key = (String) array.get(i);
                if (key == null || key.isEmpty()) continue;

                for (int j = 0; j < items.size(); j++) {
                    DeviceInfo info = items.get(j);
                    if (key.equals(info.serverIndex)) {
                        items.remove(j);
                        extraList.add(info);
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Add orphaned items that not named in order list
        extraList.addAll(items);

        // Example: items [A(1), B(2), C(3)] with order ["3","1"] gives extraList [C, A] and leaves
        // items [B], so the result is [C, A, B].
        return extraList;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Content to JSON strings

    public void save(List<DeviceInfo> devices) {
        // Both fields come from the same list, so every key in orderJson names a device in
        // listJson.
        writeItems(devices);
        writeOrder(devices);
    }
}
