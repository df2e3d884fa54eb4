package com.tallazo.security.activity.device;

import static com.tallazo.security.activity.device.DeviceScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.tallazo.security.AppRunner;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.server.ApiServer;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    @Before
    public void legacy() {
        AppFlags.legacyMode = true;
    }

    @After
    public void reset() {
        AppFlags.legacyMode = false;
    }

    private static List<String> shown(RecyclerView list) {
        layout(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.name_text)).getText().toString());
        return names;
    }

    /**
     * Settings -> devices (legacy): the list loads from the user data, the search box filters by
     * initial consonants, a drag, a sort by name and a refresh each show and keep the new order;
     * every change is uploaded.
     */
    @Test
    public void loadSearchSortRefresh() throws Exception {
        ApiServer server = server("402");
        String[] names = {"Zulu", "강남 매장", "Alpha", "강릉 창고", "나주 공장"};
        List<String> ix = new ArrayList<>();
        for (int i = 0; i < 20; i++)
            ix.add(server.addDevice(USER, i < names.length ? names[i] : "Site " + (char) ('A' + i), "Seoul", false));
        DeviceManager screen = openFromSettings();
        RecyclerView list = screen.findViewById(R.id.listview);
        assertTrue(server.calls().contains("GetUserdataForMobile"));
        assertEquals(Arrays.asList(names), shown(list).subList(0, 5));
        assertEquals(20, list.getAdapter().getItemCount());

        // 20 devices: the search box is shown and filters by initial consonants.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.search_layer).getVisibility());
        EditText search = screen.findViewById(R.id.search_input);
        search.setText("ㄱㄴ");
        assertEquals(Arrays.asList("강남 매장"), shown(list));
        search.setText("ㄱ");
        assertEquals(Arrays.asList("강남 매장", "강릉 창고", "나주 공장"), shown(list));
        search.setText("");

        // A long press starts drag mode; the first row is dragged below the second.
        press(list.getChildAt(0).findViewById(R.id.slide_cover_layer), 1000);
        layout(list);
        View row = list.getChildAt(0);
        float[] at = centre(row.findViewById(R.id.drag_handle), list);
        touch(list, MotionEvent.ACTION_DOWN, at[0], at[1]);
        for (int step = 1; step <= 10; step++) {
            touch(list, MotionEvent.ACTION_MOVE, at[0], at[1] + step * row.getHeight() * 0.15f);
            AppRunner.idle(50);
        }
        touch(list, MotionEvent.ACTION_UP, at[0], at[1] + row.getHeight() * 1.5f);
        AppRunner.idle(1000);
        assertEquals(Arrays.asList("강남 매장", "Zulu"), shown(list).subList(0, 2));
        screen.findViewById(R.id.cancel_btn).performClick();
        assertTrue(AppRunner.idleUntil(() -> uploadedOrder(server).startsWith(ix.get(1) + "," + ix.get(0) + ","), 10000));

        // Sort by name, after the warning.
        menu(screen, 5);
        assertEquals(text(R.string.sort_by_name_warning), dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Alpha", "Site F"), shown(list).subList(0, 2));
        assertTrue(AppRunner.idleUntil(() -> uploadedOrder(server).startsWith(ix.get(2) + "," + ix.get(5) + ","), 10000));

        // Another phone of the account stores another order; refresh shows it.
        String stored = server.accountInfo(USER).get("device_info");
        String order = "{\"version\":\"110\",\n\"list\":[\n\"" + ix.get(4) + "\",\"" + ix.get(3) + "\"]}";
        post(server, "SetUserdataForMobile", new JSONObject().put("connect_token", AppState.getDeviceStore().connectToken)
                .put("device_info", stored).put("mobile_tree_info", order));
        menu(screen, 7);
        assertTrue(AppRunner.idleUntil(() -> "나주 공장".equals(AppState.getDevices().get(0).deviceName), 10000));
        assertEquals(Arrays.asList("나주 공장", "강릉 창고", "Alpha"), shown(list).subList(0, 3));
    }

    /** The device indexes of the order last uploaded, comma-separated. */
    private static String uploadedOrder(ApiServer server) {
        String tree = server.accountInfo(USER).get("mobile_tree_info");
        return tree.substring(tree.indexOf('[') + 1).replaceAll("[\\s\"\\]}]", "");
    }

    private static void post(ApiServer server, String name, JSONObject body) throws Exception {
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + name).openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        assertEquals(200, http.getResponseCode());
        http.getInputStream().close();
    }

    static int count(List<String> calls, String name) {
        int n = 0;
        for (String c : calls) if (c.equals(name)) n++;
        return n;
    }
}
