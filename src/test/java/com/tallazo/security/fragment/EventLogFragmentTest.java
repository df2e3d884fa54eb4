/*
 * Exercises the event log page against the fake ApiServer set up through SecurityPageSteps. The
 * tests cover search paging, pull-to-refresh, the device, event-type and term selectors, tapping
 * an event, and opening the log from a push notification. The fields server and list are shared
 * state: start() must run before openPage(), which fills list. The last test sets list itself
 * because it reaches the page another way. Most waits count "SearchEventLog" entries in
 * server.calls(), so they know a fresh search has finished before reading the rows.
 */
package com.tallazo.security.fragment;

import static com.tallazo.security.fragment.SecurityPageSteps.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.tallazo.security.AppRunner;
import com.tallazo.security.NotiStarter;
import com.tallazo.security.activity.eventlog.EventViewer;
import com.tallazo.security.activity.eventlog.SelectDevice;
import com.tallazo.security.activity.eventlog.SelectEvent;
import com.tallazo.security.activity.eventlog.SelectTerm;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.fcm.FcmMessagingService;
import com.tallazo.security.device.Notice;
import com.tallazo.security.server.ApiServer;
import com.tallazo.security.storage.AppFlags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
public class EventLogFragmentTest {
    /**
     * Created by start(); it records each API call by name, which searches() counts.
     */
    private ApiServer server;
    /**
     * The page's event list, filled by openPage() or, in the push test, read straight from the
     * page.
     */
    private ListView list;

    /**
     * Gives the local time of midnight daysAgo days back, plus minute minutes, in the server's
     * text format. For example, time(1, 45) is yesterday at 00:45:00, and events built with a
     * larger minute sort as newer within the same day.
     */
    private static String time(int daysAgo, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(c.getTime());
    }

    /**
     * Each test passes its own account codes, and only the live-view test adds "200". The two
     * devices added here are the ones events name as "1" (Shop) and "2" (Gate); the viewer shows
     * device "2" as Gate.
     */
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
    }

    /**
     * A null item is the "load more" row and is recorded as "more", so the expected lists can
     * include it.
     */
    private List<String> shown() {
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Notice event = (Notice) list.getAdapter().getItem(i);
            messages.add(event == null ? "more" : event.message);
        }
        return messages;
    }

    /**
     * Waits up to 10 s for an exact row count. On failure the message shows the rows that were
     * there.
     */
    private void awaitRows(int count) {
        assertTrue("rows " + shown(), AppRunner.idleUntil(() -> list.getAdapter().getCount() == count, 10000));
    }

    /** Pulls the list down as a finger would, with the list at its top. */
    private void pull() throws Exception {
        SwipeRefreshLayout layer = page().getView().findViewById(R.id.swipe_refresh_layer);
        // The list must be at its top, or the swipe layout lets the list scroll instead of
        // starting a refresh.
        list.setSelection(0);
        AppRunner.idle(100);
        long t = SystemClock.uptimeMillis();
        // A drag from y 20 down to y 400 in 20-pixel steps, about 380 px, which is enough for the
        // layout to begin refreshing when the finger lifts.
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 400; y += 20)
            layer.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
        assertTrue(layer.isRefreshing());
        // Robolectric draws no frames, so the spinner's settling animation is ended here as its
        // last frame would end it; the layout then reports the refresh.
        for (int i = 0; i < layer.getChildCount(); i++) {
            View child = layer.getChildAt(i);
            if (child.getAnimation() != null) {
                // onAnimationEnd is declared on View, not on the spinner's class, so it is looked
                // up there and opened with setAccessible.
                Method end = View.class.getDeclaredMethod("onAnimationEnd");
                end.setAccessible(true);
                end.invoke(child);
            }
        }
    }

    private EventLogFragment page() {
        return SecurityPageSteps.page(EventLogFragment.class);
    }

    /**
     * Clicks a menu item by id. The position comes from options(), so it is -1 when that id is not
     * offered.
     */
    private void optionMenu(long itemId) {
        ListView menu = page().getView().findViewById(R.id.option_menu);
        menu.performItemClick(null, options().indexOf(itemId), itemId);
        AppRunner.idle(300);
    }

    /**
     * Item ids currently offered in the page's option menu. From the tests, 2 opens SelectDevice,
     * 3 SelectEvent and 4 SelectTerm, and 3 is present only when its flag is set.
     */
    private List<Long> options() {
        ListView menu = page().getView().findViewById(R.id.option_menu);
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) ids.add(menu.getAdapter().getItemId(i));
        return ids;
    }

    /**
     * Each new search adds one "SearchEventLog" call, so waiting for this count to rise confirms a
     * reload.
     */
    private int searches() {
        return Collections.frequency(server.calls(), "SearchEventLog");
    }

    @Test
    public void theLogIsSearchedAPageAtATime() throws Exception {
        start("300");
        // Alternates between the two devices at minutes 0 to 44 of yesterday, so "event 44" is the
        // newest and is listed first.
        for (int i = 0; i < 45; i++)
            server.addEvent(i % 2 == 0 ? "1" : "2", "1000", "", "Motion", "event " + i, time(1, i));
        // Not one of the event types the server offers, so not asked for.
        server.addEvent("1", "7777", "", "Other", "other", time(0, 1));
        openPage();
        // The first page holds 20 events plus the "load more" row.
        awaitRows(21);
        assertEquals(1, searches());
        assertEquals("event 44", shown().get(0));
        assertEquals("more", shown().get(20));

        // Scrolling to the "load more" row loads the next page while a page is full.
        list.setSelection(20);
        // Two pages: 40 events plus "more". Row 39 is the 40th newest, 44 - 39 = "event 5".
        awaitRows(41);
        assertEquals("event 5", shown().get(39));
        list.setSelection(40);
        // The third search returns only 5 events. The page is not full, so no "more" row follows
        // and the list ends at "event 0" in row 44.
        awaitRows(45);
        assertEquals("event 0", shown().get(44));
        assertEquals(3, searches());

        // Pulling the list down searches again from the first page.
        server.addEvent("2", "1000", "", "Motion", "event 45", time(1, 45));
        pull();
        assertTrue(AppRunner.idleUntil(() -> searches() == 4, 5000));
        // After a refresh the list starts again from the first page: 20 of the now 46 matching
        // events plus "more", with the new minute-45 event on top.
        awaitRows(21);
        assertEquals("event 45", shown().get(0));
        assertFalse(((SwipeRefreshLayout) page().getView().findViewById(R.id.swipe_refresh_layer)).isRefreshing());
        // Without its flag there is no event type filter.
        assertEquals(Arrays.asList(2L, 4L, 5L), options());
    }

    /** The check boxes of a selector screen: label to checked. */
    private static Map<String, Boolean> checks(Activity selector) {
        // Reads only the check boxes the list has laid out. LinkedHashMap keeps their screen
        // order, which the event-type test checks.
        ListView boxes = selector.findViewById(R.id.listview);
        Map<String, Boolean> checked = new LinkedHashMap<>();
        for (int i = 0; i < boxes.getChildCount(); i++) {
            CheckBox box = (CheckBox) boxes.getChildAt(i);
            checked.put(box.getText().toString(), box.isChecked());
        }
        return checked;
    }

    /**
     * Clicks the first box with this label and fails the test if none matches.
     */
    private static void tap(Activity selector, String label) {
        ListView boxes = selector.findViewById(R.id.listview);
        for (int i = 0; i < boxes.getChildCount(); i++)
            if (((CheckBox) boxes.getChildAt(i)).getText().toString().equals(label)) {
                boxes.getChildAt(i).performClick();
                return;
            }
        throw new AssertionError("no " + label);
    }

    /** Picks position (0 select all, 1 deselect all) in a selector's option menu. */
    private static void selectorMenu(Activity selector, int position) {
        selector.findViewById(R.id.option_btn).performClick();
        ListView menu = selector.findViewById(R.id.option_menu);
        // The id passed equals the position.
        menu.performItemClick(null, position, position);
        AppRunner.idle(300);
    }

    /** Closes a selector with its back button; the search follows its choice. */
    private void close(Activity selector, int searchesBefore) {
        selector.findViewById(R.id.back_btn).performClick();
        assertTrue(selector.isFinishing());
        SecurityPageSteps.back(selector);
        assertTrue(AppRunner.idleUntil(() -> searches() == searchesBefore + 1, 5000));
    }

    private void awaitShown(String... messages) {
        List<String> expected = Arrays.asList(messages);
        assertTrue("shown " + shown(), AppRunner.idleUntil(() -> shown().equals(expected), 5000));
    }

    @Test
    public void deviceAndEventTypeFiltersNarrowTheSearch() throws Exception {
        start("300");
        // With this flag set the option menu also offers 3, the event-type selector, as checked
        // below.
        AppFlags.rotateScreen = true;
        // The third device, "3", is added with true, and it starts unchecked in the device
        // selector.
        SecurityPageSteps.addDevice(server, "owner1", "Kiosk", true);
        server.addEvent("1", "3000", "", "Door", "shop door", time(1, 4));
        server.addEvent("3", "1000", "", "Motion", "kiosk motion", time(1, 3));
        server.addEvent("2", "3000", "", "Door", "gate door", time(1, 2));
        server.addEvent("1", "1000", "", "Motion", "shop motion", time(1, 1));
        openPage();
        // The order follows the minute given to time(), newest first, not the order the events
        // were added.
        awaitShown("shop door", "kiosk motion", "gate door", "shop motion");

        optionMenu(2L);
        SelectDevice devices = SecurityPageSteps.child();
        // Cloud devices, the standalone one unchecked at first.
        assertEquals(Map.of("Shop", true, "Gate", true, "Kiosk", false), checks(devices));
        selectorMenu(devices, 1);
        assertEquals(Map.of("Shop", false, "Gate", false, "Kiosk", false), checks(devices));
        selectorMenu(devices, 0);
        assertEquals(Map.of("Shop", true, "Gate", true, "Kiosk", true), checks(devices));
        // Everything is selected at this point, so unchecking Gate removes only "gate door" from
        // the next search.
        tap(devices, "Gate");
        close(devices, searches());
        awaitShown("shop door", "kiosk motion", "shop motion");

        assertEquals(Arrays.asList(2L, 3L, 4L, 5L), options());
        optionMenu(3L);
        SelectEvent events = SecurityPageSteps.child();
        Map<String, Boolean> types = checks(events);
        assertEquals(Arrays.asList("Motion", "Sensor", "Video loss", "Security set", "At home set", "Door",
                "Security released", "Emergency", "System"), new ArrayList<>(types.keySet()));
        assertFalse(types.containsValue(false));
        // After deselecting all and checking Door, only Door events remain. Gate is still
        // excluded, so only "shop door" is left.
        selectorMenu(events, 1);
        tap(events, "Door");
        close(events, searches());
        awaitShown("shop door");
    }

    @Test
    public void theTermFilterNarrowsTheSearch() throws Exception {
        start("300");
        // One event at midnight of each day back; the text of each says how old it is.
        int[] daysAgo = {0, 3, 10, 40};
        for (int days : daysAgo)
            server.addEvent("1", "1000", "", "Motion", days + " days ago", time(days, 0));
        openPage();
        awaitShown("0 days ago", "3 days ago", "10 days ago", "40 days ago");

        // The presets: 30 days, 7 days, today, all.
        String[][] expected = {{"0 days ago", "3 days ago", "10 days ago"}, {"0 days ago", "3 days ago"}, {"0 days ago"},
                {"0 days ago", "3 days ago", "10 days ago", "40 days ago"}};
        // The loop picks menu positions preset % 4, that is 1, 2, 3 and then 0. Going by the
        // presets comment, these are 30 days, 7 days, today and all, which match expected[0] to
        // expected[3]. The selector is reopened on each pass.
        for (int preset = 1; preset <= 4; preset++) {
            optionMenu(4L);
            SelectTerm term = SecurityPageSteps.child();
            term.findViewById(R.id.option_btn).performClick();
            ((ListView) term.findViewById(R.id.option_menu)).performItemClick(null, preset % 4, preset % 4);
            AppRunner.idle(300);
            close(term, searches());
            awaitShown(expected[preset - 1]);
        }

        // Dates and times picked: from 5 days ago 00:00 to 2 days ago 12:30.
        optionMenu(4L);
        SelectTerm term = SecurityPageSteps.child();
        pick(term, R.id.start_date_text, 5, 0, 0);
        pick(term, R.id.end_date_text, 2, 12, 30);
        // The label shows the date and time to the minute, the first 16 characters of "yyyy-MM-dd
        // HH:mm:ss".
        assertEquals(time(5, 0).substring(0, 16), ((TextView) term.findViewById(R.id.start_date_text)).getText().toString());
        close(term, searches());
        awaitShown("3 days ago");
    }

    /** Taps a date label of SelectTerm and sets its date and time in the pickers it opens. */
    private static void pick(SelectTerm term, int label, int daysAgo, int hour, int minute) {
        // The date is taken from the current clock minus daysAgo days. The hour and minute are set
        // separately in the time picker.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        term.findViewById(label).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time picker appears after the date is confirmed, so the latest dialog is read again
        // only after this idle.
        AppRunner.idle(100);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle(100);
    }

    @Test
    public void withoutLiveViewAnEventOpensInTheViewerAndTheListReloads() throws Exception {
        start("300");
        server.addEvent("2", "3000", "CH2", "Door", "gate door", time(1, 2));
        // An event with an empty time.
        server.addEvent("1", "1000", "", "Motion", "no time", "");
        openPage();
        awaitShown("gate door", "no time");

        // Tapping the event with no time shows its title in a toast and starts no activity.
        list.performItemClick(null, 1, 1);
        assertEquals("Motion", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        list.performItemClick(null, 0, 0);
        EventViewer viewer = SecurityPageSteps.child();
        assertEquals("Door", ((TextView) viewer.findViewById(R.id.event_title_text)).getText().toString());
        assertEquals("gate door", ((TextView) viewer.findViewById(R.id.event_message_text)).getText().toString());
        // The viewer shows the event's time string unchanged, and maps device "2" to the name
        // Gate.
        assertEquals(time(1, 2), ((TextView) viewer.findViewById(R.id.event_time_text)).getText().toString());
        assertEquals("Gate", ((TextView) viewer.findViewById(R.id.event_device_text)).getText().toString());
        // Closing the viewer should bring exactly one new search, which the wait below counts.
        int before = searches();
        viewer.findViewById(R.id.close_btn).performClick();
        assertTrue(viewer.isFinishing());
        SecurityPageSteps.back(viewer);
        assertTrue(AppRunner.idleUntil(() -> searches() == before + 1, 5000));
        awaitShown("gate door", "no time");
    }

    @Test
    public void withLiveViewAnEventOpensTheLivePageAtItsDeviceAndTime() throws Exception {
        // With "200" added to the account's codes, a tap moves to the live view instead of the
        // viewer.
        start("200", "300");
        server.addEvent("2", "3000", "CH2", "Door", "gate door", time(1, 2));
        openPage();
        awaitShown("gate door");
        list.performItemClick(null, 0, 0);
        assertTrue(AppRunner.idleUntil(() -> page(BaseDeviceFragment.class) instanceof LiveViewFragment, 5000));
        Bundle args = SecurityPageSteps.page(LiveViewFragment.class).getArguments();
        // The live page receives the event's device index and time as arguments.
        assertEquals("2", args.getString("deviceIdx"));
        assertEquals(time(1, 2), args.getString("time"));
    }

    @Test
    public void aPushedEventOpensTheLog() throws Exception {
        start("300");
        server.addEvent("2", "3000", "CH2", "Door", "gate door", time(0, 2));
        SecurityPageSteps.logIn("owner1");
        Context app = RuntimeEnvironment.getApplication();
        // The push is handled here only with this preference set to true. It is committed before
        // the service receives the message.
        SettingsPrefs.getPreferences(app).edit().putBoolean("allowFcm", true).commit();
        Bundle data = new Bundle();
        String[] push = {"title", "Door", "body", "gate door", "device_name", "2", "event_code", "3000", "event_time", time(0, 2)};
        // push holds key and value in turn, so each step of 2 adds one pair.
        for (int i = 0; i < push.length; i += 2) data.putString(push[i], push[i + 1]);
        Robolectric.setupService(FcmMessagingService.class).onMessageReceived(new RemoteMessage(data));
        AppRunner.idle(100);

        // The user taps the notification.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // Starting NotiStarter with the notification's saved intent stands in for the user's tap.
        Robolectric.buildActivity(NotiStarter.class, tap).setup();
        // The wait also requires the page's view, because the list is read from it next.
        assertTrue(AppRunner.idleUntil(() -> page(BaseDeviceFragment.class) instanceof EventLogFragment
                && page().getView() != null, 5000));
        // The page is opened with the pushed event's time as its "time" argument.
        assertEquals(time(0, 2), page().getArguments().getString("time"));
        list = page().getView().findViewById(R.id.listview);
        awaitShown("gate door");
    }

    /**
     * Generic form used for type checks. The no-argument page() always returns the event log page.
     */
    private static <T> T page(Class<T> type) {
        return SecurityPageSteps.page(type);
    }
}
