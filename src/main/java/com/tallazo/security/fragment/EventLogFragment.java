/*
 * Shows a paged, filterable log of device events and sends a tapped event either to the main
 * activity's security page or to a separate viewer. On setup, EventListLoadTask fetches the event
 * types, stores them, builds comma-joined device and event filters, then calls reloadEvents, which
 * clears the list and starts EventPageLoadTask for page 1. Option menu items, pull-to-refresh and
 * the results of the selector screens all lead back to reloadEvents. The filter strings and time
 * range are shared fields read by the page task on its background thread, and the inherited task
 * field holds the load that is current.
 */
package com.tallazo.security.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tallazo.security.activity.eventlog.EventViewer;
import com.tallazo.security.activity.eventlog.SelectDevice;
import com.tallazo.security.activity.eventlog.SelectEvent;
import com.tallazo.security.activity.eventlog.SelectTerm;
import com.tallazo.security.adapter.LogListAdapter;
import com.tallazo.security.api.WebApi;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.device.Notice;
import com.tallazo.security.device.UserAccount;
import com.tallazo.security.json.NetConnect.ServerErrorMessage;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.utils.ActivityUtils;

import kr.co.hcncctv.surveillance.R;

import java.util.List;

public class EventLogFragment extends BaseDeviceFragment {

    private SwipeRefreshLayout swipeRefresh;

    private LogListAdapter adapter;

    /**
     * Comma-joined lists sent with every page request; they stay null until buildFilters or a
     * selector result sets them.
     */
    private String deviceFilter = null;
    private String eventFilter = null;

    /**
     * Search range passed unchanged to the page request and to the term selector; both stay 0
     * until the term selector returns values.
     */
    private long startTime = 0L;
    private long endTime = 0L;

    /**
     * When AppState.canRefresh() holds, the answer comes from hasDeviceMatching("300"); otherwise
     * entry "300" is checked through hasError on the account from getDeviceStore.
     */
    public static boolean hasEventPermission() {

        // 리모트인 경우 기기별 300번 권한을 체크하여 이벤트로그 권한을 판단한다.
        if (AppState.canRefresh())
            return AppState.hasDeviceMatching("300");
        else
            return AppState.getDeviceStore().hasError("300");
    }

    @Override
    public int getDefaultPage() {
        return R.id.log_menu;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_event_log;
    }

    @Override
    protected void setupContent(ViewGroup view) {

        setupOptionMenu(view);
        setupList(view);

        // The first load fetches event types, not a page; pages start only after that task
        // succeeds and calls reloadEvents, so the filters exist before the first page request.
        task = new EventListLoadTask().execute();
    }

    @Override
    protected void setupOptionMenu(ViewGroup view) {

        super.setupOptionMenu(view);

        boolean rotateScreen = AppFlags.rotateScreen;

        // 이벤트로깅 패널 변경하기
        optionMenuAdapter.addItemResWithId(R.string.event_filter_device, 2L);

        // The event type item is added only when AppFlags.rotateScreen is set; ids 2 to 5 are
        // matched in the click listener below.
        if (rotateScreen) {
            optionMenuAdapter.addItemResWithId(R.string.event_filter_type, 3L);
        }

        optionMenuAdapter.addItemResWithId(R.string.event_filter_term, 4L);

        // 변경된 이벤트로깅 목록 새로고침하기
        optionMenuAdapter.addItemResWithId(R.string.refresh, 5L);

        optionMenuAdapter.notifyDataSetChanged();

        optionMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The item id, not the position, picks the action, so leaving out id 3 does not
                // shift the others.
                switch ((int) id) {
                    case 2:
                        openDeviceSelector();
                        break;
                    case 3:
                        openEventSelector();
                        break;
                    case 4:
                        openTermSelector();
                        break;
                    case 5:
                        reloadEvents();
                        break;
                }

                // The menu closes after any click, including ids with no case.
                animateOptionMenu(false);
            }
        });
    }

    private void setupList(ViewGroup view) {

        Context ctx = getContext();
        if (ctx == null) return;

        adapter = new LogListAdapter(ctx);
        adapter.setLoadMoreListener(new LogListAdapter.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // A further page starts only while task is non-null, and the new task then
                // replaces that reference.
                if (task != null)
                    task = new EventPageLoadTask().execute();
            }
        });

        ListView listView = view.findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Extract event parameters
                UserAccount account = AppState.getDeviceStore();
                Notice eventInfo = (Notice) adapter.getItem(position);
                Context c = getContext();
                if (c == null) return;

                if (eventInfo == null) {
                    if (DebugTools.debugMode)
                        Log.e("3R_Fragment", "Invalid event");
                    return;
                }

                // Verify the data to launch an event viewer
                if (eventInfo.time == null || eventInfo.time.isEmpty()) {
                    if (DebugTools.debugMode)
                        Log.w("3R_Fragment", "Event time missed");
                    DisplayHelper.showToast(c, eventInfo.title, Toast.LENGTH_SHORT);
                    return;
                }

                if (eventInfo.deviceIdx == null || eventInfo.deviceIdx.isEmpty()) {
                    if (DebugTools.debugMode)
                        Log.w("3R_Fragment", "Event device index missed");
                    DisplayHelper.showToast(c, eventInfo.title, Toast.LENGTH_SHORT);
                    return;
                }

                // With permission 200 the event is handed over to the main activity
                if (AppState.canRefresh()) {
                    // When canRefresh holds, entry "200" is checked on the event's own device,
                    // looked up by deviceIdx; an unknown device falls through to the viewer check
                    // below.
                    DeviceInfo device = AppState.findDeviceById(eventInfo.deviceIdx);
                    if (device != null && device.hasEntry("200")) {
                        getMainActivity().showSecurityPage(eventInfo);
                        return;
                    }
                } else {
                    // Otherwise entry "200" is checked once on the account, so the result is the
                    // same for every event.
                    if (account.hasError("200")) {
                        getMainActivity().showSecurityPage(eventInfo);
                        return;
                    }
                }

                // Open the event viewer if it has a channel number..
                if (AppState.parseChannelNumber(eventInfo.param) > -1 || !AppFlags.regexParsing)
                    openEventViewer(eventInfo);
                else {
                    if (DebugTools.debugMode)
                        Log.i("3R_Fragment", "This account has no permission for live stream.");
                    DisplayHelper.showToast(c, eventInfo.title, Toast.LENGTH_SHORT);
                }
            }
        });

        swipeRefresh = view.findViewById(R.id.swipe_refresh_layer);
        // All four indicator colors are transparent, so the refresh spinner has no visible color
        // while a pull still triggers reloadEvents.
        swipeRefresh.setColorSchemeColors(Color.TRANSPARENT,
                Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadEvents();
            }
        });
    }

    /**
     * Passes the event as a bundle under "eventData"; request code 35331 makes onActivityResult
     * notify the main activity and then reload the list.
     */
    private void openEventViewer(Notice eventInfo) {

        Context c = getContext();
        if (c == null) return;

        Intent intent = new Intent(c, EventViewer.class);
        intent.putExtra("eventData", eventInfo.toBundle());
        startActivityForResult(intent, 35331);
    }

    /**
     * The adapter is emptied first so that the page computed in EventPageLoadTask from
     * adapter.getCount() is 1; cancelTask runs before the new task replaces task.
     */
    private void reloadEvents() {

        adapter.clearLogs();
        adapter.setShowLoadMore(false);
        adapter.notifyDataSetChanged();

        cancelTask();
        task = new EventPageLoadTask().execute();
    }

    private void openDeviceSelector() {

        Context ctx = getContext();
        if (ctx == null) return;
        // The current filter goes in as the starting selection, and the choice comes back under
        // the same key with request code 35328 in onActivityResult.
        Intent intent = new Intent(ctx, SelectDevice.class);
        intent.putExtra("deviceList", deviceFilter);
        startActivityForResult(intent, 35328);
    }

    private void openEventSelector() {

        Context ctx = getContext();
        if (ctx == null) return;
        // Same pattern as the device selector, with key "eventList" and request code 35329.
        Intent intent = new Intent(ctx, SelectEvent.class);
        intent.putExtra("eventList", eventFilter);
        startActivityForResult(intent, 35329);
    }

    private void openTermSelector() {

        Context ctx = getContext();
        if (ctx == null) return;
        // Both current bounds are sent so the selector can start from them; request code 35330
        // reads them back.
        Intent intent = new Intent(ctx, SelectTerm.class);
        intent.putExtra("startTime", startTime);
        intent.putExtra("endTime", endTime);
        startActivityForResult(intent, 35330);
    }

    /**
     * Builds deviceFilter from the serverIndex of each cloud-registered device and eventFilter
     * from the code of each fetched event type; for example indexes 4 and 9 give "4,9". When
     * canRefresh holds, devices without entry "300" are left out. A null device list returns early
     * and leaves both filters unchanged, while an empty input yields an empty string, not null.
     */
    private void buildFilters(List<Notice> list) {

        List<DeviceInfo> devices = AppState.getDevices();
        if (devices == null) return;

        // Create device list to request..
        boolean hasPermission = AppState.canRefresh();
        StringBuilder deviceId = new StringBuilder();

        for (DeviceInfo device : devices) {

            if (device.cloudRegistered) {
                // 리모트인 경우 기기별 이벤트 권한을 기반으로 필터링 수행하게 됨!
                if (!hasPermission || device.hasEntry("300")) {

                    // The comma is written before every item after the first, so no separator
                    // leads or trails.
                    if (deviceId.length() > 0) deviceId.append(",");
                    deviceId.append(device.serverIndex);
                }
            }
        }
        deviceFilter = deviceId.toString();

        // Create event list to request..
        StringBuilder eventId = new StringBuilder();
        for (Notice info : list) {

            if (eventId.length() > 0) eventId.append(",");
            eventId.append(info.code);
        }
        eventFilter = eventId.toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A result with no intent, for any request code, returns here before reloadEvents, leaving
        // filters and list as they were.
        if (intent == null) return;

        switch (requestCode) {

            case 35328:
                deviceFilter = intent.getStringExtra("deviceList");
                break;

            case 35329:
                eventFilter = intent.getStringExtra("eventList");
                break;

            case 35330:
                // Missing extras fall back to 0, the same value the fields start with.
                startTime = intent.getLongExtra("startTime", 0L);
                endTime = intent.getLongExtra("endTime", 0L);
                break;

            case 35331:
                getMainActivity().onEventViewed();
                break;

            default:
                break;
        }

        // Every result that carries an intent, even from the event viewer or an unknown request
        // code, reloads the list from page 1.
        reloadEvents();
    }

    /**
     * Loads one page of events with the current filters and appends it to the adapter, or reports
     * the failure.
     */
    @SuppressLint("StaticFieldLeak")
    private class EventPageLoadTask extends AsyncTask<Void, Void, ServerErrorMessage> {

        @Override
        protected void onPreExecute() {

            FragmentActivity activity = getActivity();
            if (activity == null) return;

            // The blocking progress is shown only while the list is empty, i.e. for the first
            // page; loading more keeps the rows visible.
            if (adapter.getCount() < 1)
                ActivityUtils.showProgress(activity, R.string.progress_event_log);
        }

        @Override
        protected ServerErrorMessage doInBackground(Void... voids) {

            UserAccount account = AppState.getDeviceStore();
            ServerErrorMessage err = new ServerErrorMessage();
            // Pages hold 20 entries and are numbered from 1; with 40 rows loaded, 40 / 20 + 1
            // requests page 3.
            int page = adapter.getCount() / 20 + 1;

            // At most two attempts, with a one-second pause after each failure; a true return from
            // searchEventLog hands back err as filled by that call. After two failures null is
            // returned, which onPostExecute reports as a network error.
            for (int count = 2; count > 0; count--) {

                if (isCancelled()) break;

                if (WebApi.searchEventLog(
                        account,
                        deviceFilter,
                        eventFilter,
                        startTime, endTime,
                        page,
                        20,
                        err))
                    return err;

                // An interrupt only ends the pause early; the loop goes on to the next attempt.
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ignored) {
                }

                if (DebugTools.debugMode)
                    Log.w("3R_Fragment", "Retry count left: " + (count - 1) + " / 2");
            }

            return null;
        }

        @Override
        protected void onPostExecute(ServerErrorMessage err) {

            // destroyed is inherited; once it is set, all UI work below is skipped.
            if (destroyed) return;

            FragmentActivity activity = getActivity();
            if (activity == null) return;

            Context c = getContext();
            if (c == null) return;

            ActivityUtils.hideProgress(activity);
            // The pull indicator is cleared for every outcome past the checks above, including
            // errors.
            swipeRefresh.setRefreshing(false);

            // A null result or an HTTP code of 400 or higher shows one generic toast and skips the
            // error code switch.
            if (err == null || err.httpCode > 399) {
                DisplayHelper.showToastRes(c, R.string.network_error_occur, Toast.LENGTH_SHORT);
                return;
            }

            // Codes 1103 and 1008 open the forced logout dialog, 1009 the logout dialog, and any
            // other code reaches the default branch.
            switch (err.errorCode) {

                case 1103:
                case 1008:
                    ActivityUtils.showForcedLogoutDialog(getMainActivity());
                    break;

                case 1009:
                    ActivityUtils.showLogoutDialog(getMainActivity());
                    break;

                default:
                    // Only when success is set does data hold the parsed list. Otherwise the
                    // server message is shown in a dialog.
                    if (err.success) {

                        List<Notice> list = (List<Notice>) err.data;
                        if (list != null && !list.isEmpty()) {
                            adapter.addLogs(list);
                            // A full page of 20 keeps the load-more row so the next page can be
                            // asked for; a shorter page hides it. If exactly 20 rows remained, one
                            // more request returns empty and hides it there.
                            adapter.setShowLoadMore(list.size() == 20);
                        } else
                            adapter.setShowLoadMore(false);

                        adapter.notifyDataSetChanged();
                        break;
                    }

                    ActivityUtils.showMessageDialog(activity, err);
                    break;
            }
        }
    }

    /**
     * Fetches the event types with the same two-attempt retry as the page task and, on success,
     * seeds the stored channels, the filters and the first page load.
     */
    @SuppressLint("StaticFieldLeak")
    private class EventListLoadTask extends AsyncTask<Void, Void, ServerErrorMessage> {

        @Override
        protected void onPreExecute() {

            FragmentActivity activity = getActivity();
            if (activity == null) return;

            // Progress is shown without an empty-list check, since in the shown code this task
            // runs only from setupContent, before any rows exist.
            ActivityUtils.showProgress(activity, R.string.progress_event_type);
        }

        @Override
        protected ServerErrorMessage doInBackground(Void... voids) {

            UserAccount account = AppState.getDeviceStore();
            ServerErrorMessage err = new ServerErrorMessage();

            for (int count = 2; count > 0; count--) {

                if (isCancelled()) break;

                if (WebApi.getBaseEvent(account, err))
                    return err;

                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ignored) {
                }

                if (DebugTools.debugMode)
                    Log.w("3R_Fragment", "Retry count left: " + (count - 1) + " / 2");
            }

            return null;
        }

        @Override
        protected void onPostExecute(ServerErrorMessage err) {

            if (destroyed) return;

            FragmentActivity activity = getActivity();
            if (activity == null) return;

            Context c = getContext();
            if (c == null) return;

            // Unlike the page task, swipeRefresh is not touched here, because no pull starts this
            // task.
            ActivityUtils.hideProgress(activity);

            if (err == null || err.httpCode > 399) {
                DisplayHelper.showToastRes(c, R.string.network_error_occur, Toast.LENGTH_SHORT);
                return;
            }

            switch (err.errorCode) {

                case 1103:
                case 1008:
                    ActivityUtils.showForcedLogoutDialog(getMainActivity());
                    break;

                case 1009:
                    ActivityUtils.showLogoutDialog(getMainActivity());
                    break;

                default:
                    if (err.success) {

                        List<Notice> list = (List<Notice>) err.data;
                        // A null list skips all three steps, so no page load starts; an empty list
                        // still builds empty filters and reloads.
                        if (list != null) {

                            // Store for later use.
                            AppState.setChannels(list);
                            // Build global request parameters
                            buildFilters(list);
                            // Start to load event pages..
                            reloadEvents();
                        }
                        break;
                    }

                    // Reached only when success is false, after the logout codes are ruled out, so
                    // the server's message is shown instead of loading pages.
                    ActivityUtils.showMessageDialog(activity, err);
                    break;
            }
        }
    }
}
