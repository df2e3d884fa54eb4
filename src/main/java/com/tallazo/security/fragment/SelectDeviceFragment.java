/*
 * Lists every device from AppState and, when a visible device is tapped, stores its serverIndex as
 * the "lastDevice" preference and then moves to another screen. A "fragmentMenuId" argument that
 * names a known menu sends the user straight to that screen. Otherwise the "startMenuIndex"
 * preference picks the screen: 0 vigilance, 1 live view, 2 event log, 3 settings, 4 gallery. When
 * AppState says refreshing is possible, the choice uses the entry checks of the selected device;
 * if not, it uses the global permission checks and the AppFlags values. An index whose checks fail
 * falls back to the first page the user may open.
 */
package com.tallazo.security.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tallazo.security.adapter.DvrListAdapter;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;

import java.util.List;

import kr.co.hcncctv.surveillance.R;

public class SelectDeviceFragment extends BaseDeviceFragment {

    private DvrListAdapter selectAdapter = null;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_select_device;
    }

    @Override
    public int getDefaultPage() {
        return 0;
    }

    @Override
    protected void setupContent(ViewGroup layout) {
        Context context = getContext();
        if (context == null)
            return;

        // The list holds a copy of the AppState devices taken at setup; later changes to AppState
        // are not shown until the view is rebuilt.
        selectAdapter = new DvrListAdapter(context);
        List<DeviceInfo> devices = AppState.getDevices();
        if (devices != null)
            selectAdapter.addAll(devices);

        ListView list = (ListView) layout.findViewById(R.id.listview);
        list.setAdapter(selectAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DeviceInfo device = (DeviceInfo) selectAdapter.getItem(position);
                // Hidden devices stay in the list but ignore taps, so no preference is written and
                // no navigation happens.
                if (device == null || device.hidden)
                    return;

                Context context = getContext();
                if (context == null)
                    return;

                SharedPreferences prefs = SettingsPrefs.getPreferences(context);
                // apply writes the preference asynchronously; the in-memory value is already
                // updated for the navigation that follows.
                prefs.edit().putString("lastDevice", device.serverIndex).apply();

                Bundle args = getArguments();
                if (args != null) {
                    // A missing key reads as 0, which matches none of the menu ids below, so
                    // navigation falls through to the start index.
                    int menuId = args.getInt("fragmentMenuId");
                    switch (menuId) {
                        case R.id.live_stream_menu:
                            switchFragment(LiveViewFragment.class);
                            return;

                        case R.id.security_menu:
                            switchFragment(VigilanceFragment.class);
                            return;

                        case R.id.log_menu:
                            switchFragment(EventLogFragment.class);
                            return;

                        case R.id.env_setting_menu:
                            switchFragment(SettingFragment.class);
                            return;
                    }
                }

                // Without a stored start index, 0 (vigilance) is tried first.
                int startIndex = prefs.getInt("startMenuIndex", 0);
                if (AppState.canRefresh())
                    navigateWithDevice(startIndex);
                else
                    navigateWithoutDevice(startIndex);
            }
        });
    }

    /**
     * Tries the requested index first, then vigilance, live view and event log in that order, and
     * ends on settings. Indexes 3 and 4 need no check. Example: index 2 with event permission but
     * proxyEnabled false fails its branch, then tries vigilance, live view and event log again,
     * and reaches settings if all fail.
     */
    private void navigateWithoutDevice(int startIndex) {
        final boolean trace = AppFlags.traceLogging;
        final boolean event = AppFlags.proxyEnabled;

        Class<? extends BaseDeviceFragment> fragmentClass;
        if (startIndex == 0 && VigilanceFragment.hasVigilancePermission() && trace)
            fragmentClass = VigilanceFragment.class;
        else if (startIndex == 1 && LiveViewFragment.isPermissionGranted())
            fragmentClass = LiveViewFragment.class;
        else if (startIndex == 2 && EventLogFragment.hasEventPermission() && event)
            fragmentClass = EventLogFragment.class;
        else if (startIndex == 4) // gallery
            fragmentClass = GalleryFragment.class;
        else if (startIndex == 3) // config
            fragmentClass = SettingFragment.class;
        else if (VigilanceFragment.hasVigilancePermission() && trace)
            fragmentClass = VigilanceFragment.class;
        else if (LiveViewFragment.isPermissionGranted())
            fragmentClass = LiveViewFragment.class;
        else if (EventLogFragment.hasEventPermission() && event)
            fragmentClass = EventLogFragment.class;
        else // No permission to any pages, go to config
            fragmentClass = SettingFragment.class;

        // Launch it
        switchFragment(fragmentClass);
    }

    private void navigateWithDevice(int startIndex) {
        final boolean trace = AppFlags.traceLogging;
        final boolean event = AppFlags.proxyEnabled;

        // Reads whatever device AppState currently holds as selected; the tap above only writes
        // the preference.
        DeviceInfo device = AppState.getSelectedDevice();
        // With no selected device, only the exact requested page can be opened; if its check fails
        // the method returns and this screen stays shown.
        if (device == null) {
            Class<? extends BaseDeviceFragment> fragmentClass;
            if (startIndex == 0 && VigilanceFragment.hasVigilancePermission() && trace)
                fragmentClass = VigilanceFragment.class;
            else if (startIndex == 1 && LiveViewFragment.isPermissionGranted())
                fragmentClass = LiveViewFragment.class;
            else if (startIndex == 2 && EventLogFragment.hasEventPermission() && event)
                fragmentClass = EventLogFragment.class;
            else if (startIndex == 4) // gallery
                fragmentClass = GalleryFragment.class;
            else if (startIndex == 3) // config
                fragmentClass = SettingFragment.class;
            else
                return;

            // Launch it
            switchFragment(fragmentClass);
            return;
        }

        Class<? extends BaseDeviceFragment> fragmentClass;
        // The same order of choices as navigateWithoutDevice, but the selected device's hasEntry
        // checks take the place of the global permission checks, while the trace and event flags
        // are still required for vigilance and event log.
        if (startIndex == 0 && device.hasEntry("100") && trace)
            fragmentClass = VigilanceFragment.class;
        else if (startIndex == 1 && device.hasEntry("200"))
            fragmentClass = LiveViewFragment.class;
        else if (startIndex == 2 && device.hasEntry("300") && event)
            fragmentClass = EventLogFragment.class;
        else if (startIndex == 4) // gallery
            fragmentClass = GalleryFragment.class;
        else if (startIndex == 3) // config
            fragmentClass = SettingFragment.class;
        else if (device.hasEntry("100") && trace)
            fragmentClass = VigilanceFragment.class;
        else if (device.hasEntry("200"))
            fragmentClass = LiveViewFragment.class;
        else if (device.hasEntry("300") && event)
            fragmentClass = EventLogFragment.class;
        else // No permission to any pages, go to config
            fragmentClass = SettingFragment.class;

        // Launch it
        switchFragment(fragmentClass);
    }
}
