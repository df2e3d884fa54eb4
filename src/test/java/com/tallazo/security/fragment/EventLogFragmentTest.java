package com.tallazo.security.fragment;

import static com.tallazo.security.fragment.SecurityPageSteps.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.tallazo.security.AppRunner;
import com.tallazo.security.device.Notice;
import com.tallazo.security.server.ApiServer;
import com.tallazo.security.storage.AppFlags;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
public class EventLogFragmentTest {
    private ApiServer server;
    private ListView list;

    @After
    public void tearDown() {
        AppFlags.proxyEnabled = false;
        AppFlags.rotateScreen = false;
    }

    private static String time(int daysAgo, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(c.getTime());
    }

    private void start(String... codes) throws Exception {
        AppFlags.proxyEnabled = true;
        server = SecurityPageSteps.start();
        server.addAccount("owner1", PASSWORD, "Owner", codes);
        SecurityPageSteps.addDevice(server, "owner1", "Shop", false);
        SecurityPageSteps.addDevice(server, "owner1", "Gate", false);
    }

    private void openPage() throws Exception {
        SecurityPageSteps.logIn("owner1");
        list = SecurityPageSteps.openFromMenu(R.id.log_menu, EventLogFragment.class).getView().findViewById(R.id.listview);
        awaitSearches(1);
    }

    private void awaitSearches(int count) {
        assertTrue(AppRunner.idleUntil(() -> Collections.frequency(server.calls(), "SearchEventLog") >= count
                && SecurityPageSteps.main.get().findViewById(R.id.progress_layer) == null
                || SecurityPageSteps.main.get().findViewById(R.id.progress_layer).getVisibility() != View.VISIBLE, 10000));
        AppRunner.idle(300);
    }

    private List<String> shown() {
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Notice event = (Notice) list.getAdapter().getItem(i);
            messages.add(event == null ? "more" : event.message);
        }
        return messages;
    }

    private void awaitRows(int count) {
        assertTrue("rows " + shown(), AppRunner.idleUntil(() -> list.getAdapter().getCount() == count, 10000));
    }

    private void pull(View layer) {
        long t = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 400; y += 20)
            layer.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    @Test
    public void theLogIsSearchedAPageAtATime() throws Exception {
        start("300");
        for (int i = 0; i < 45; i++)
            server.addEvent(i % 2 == 0 ? "1" : "2", "1000", "", "Motion", "event " + i, time(1, i));
        // Not one of the event types the server offers, so not asked for.
        server.addEvent("1", "7777", "", "Other", "other", time(0, 1));
        System.out.println("T " + System.currentTimeMillis());
        openPage();
        System.out.println("T " + System.currentTimeMillis());
        awaitRows(21);
        assertEquals("event 44", shown().get(0));
        assertEquals("more", shown().get(20));

        // Scrolling to the "load more" row loads the next page while a page is full.
        list.setSelection(20);
        awaitRows(41);
        assertEquals("event 5", shown().get(39));
        list.setSelection(40);
        awaitRows(45);
        assertEquals("event 0", shown().get(44));
        assertEquals(3, Collections.frequency(server.calls(), "SearchEventLog"));

        // Pulling the list down searches again from the first page.
        server.addEvent("2", "1000", "", "Motion", "event 45", time(1, 45));
        list.setSelection(0);
        AppRunner.idle(100);
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipe = SecurityPageSteps.page(EventLogFragment.class).getView().findViewById(R.id.swipe_refresh_layer);
        System.out.println("SWIPE " + swipe.getHeight() + " canUp " + list.canScrollList(-1) + " T " + System.currentTimeMillis());
        pull(swipe);
        System.out.println("SWIPE refreshing " + swipe.isRefreshing());
        AppRunner.idle(1000);
        System.out.println("SWIPE refreshing " + swipe.isRefreshing() + " " + server.calls() + " T " + System.currentTimeMillis());
        assertTrue(AppRunner.idleUntil(() -> Collections.frequency(server.calls(), "SearchEventLog") == 4, 5000));
        awaitRows(21);
        assertEquals("event 45", shown().get(0));
    }
}
