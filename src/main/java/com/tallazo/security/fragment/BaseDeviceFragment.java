/*
 * Base screen for the device fragments: inflates the subclass layout, then wires a title bar whose
 * buttons open the side menu, an option menu and a device picker, each shown as a sliding list
 * over a dimmed layer. Layout setup runs in a fixed order: title bar, subclass content, overlay
 * stacking, then the optional onLayoutReady hook. The slide animations keep the public listVisible
 * flag in step with what is on screen. The device helpers read the shared AppState device list and
 * the "lastDevice" preference. A pending flag drops repeat activity launches until the fragment
 * resumes again.
 */
package com.tallazo.security.fragment;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tallazo.security.activity.Main;
import com.tallazo.security.adapter.DvrListAdapter;
import com.tallazo.security.adapter.OptionMenuAdapter;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.utils.ActivityUtils;

import java.util.List;

import kr.co.hcncctv.surveillance.R;

public abstract class BaseDeviceFragment extends Fragment {
    /**
     * Callbacks for the device list only: animateDeviceList calls onListShown when a show starts
     * and onListHidden when a hide animation ends, while the option menu never notifies it.
     */
    interface VisibilityListener {
        void onListShown();
        void onListHidden();
    }

    /**
     * The view fields below stay null until the matching setup method finds them, so most code
     * checks for null before touching them.
     */
    protected ViewGroup titleBar = null;
    protected ViewGroup selectAreaLayer = null;
    protected DvrListAdapter deviceAdapter = null;
    protected ListView deviceListView = null;
    protected View deviceDimmedLayer = null;
    protected OptionMenuAdapter optionMenuAdapter = null;
    protected ListView optionMenuListView = null;
    protected View optionDimmedLayer = null;

    /**
     * Cancelled with interruption when the view is destroyed, so a running task does not go on
     * into a torn-down layout.
     */
    protected AsyncTask task = null;
    protected Handler handler = null;

    protected BaseDeviceFragment childFragment = null;
    protected VisibilityListener visibilityListener = null;

    /**
     * True while either overlay list is VISIBLE, as recomputed by updateListVisibility; after a
     * hide starts it stays true until the hide animation ends.
     */
    public boolean listVisible = false;
    public boolean keepVisible = false;

    /**
     * Set once the view is destroyed and never reset in this class.
     */
    protected boolean destroyed = false;
    /**
     * Set when startActivityForResult is called on this class and cleared in onResume. Any
     * repeat call in between is dropped.
     */
    protected boolean intentPending = false;

    /**
     * Drops any handler kept from earlier, so each created instance starts without one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clearHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    /**
     * Order matters: the subclass content is added before bringOverlaysToFront, so the overlays
     * and title bar end up drawn above it, and onLayoutReady sees the finished stacking.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ViewGroup layout = (ViewGroup) getView();
        if (layout == null)
            return;

        setupTitleBar(layout);
        setupContent(layout);
        bringOverlaysToFront();
        onLayoutReady(layout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marks the fragment destroyed and stops its task before hiding the progress indicator, then
     * removes child views from the root if a root is still returned.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        cancelTask();

        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        ActivityUtils.hideProgress(activity);

        ViewGroup layout = (ViewGroup) getView();
        if (layout != null) {
            layout.removeAllViews();
        }
    }

    /**
     * Restacks the overlays and runs onLayoutReady again, since the configuration change does not
     * rebuild the layout through onActivityCreated here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewGroup layout = (ViewGroup) getView();
        if (layout == null)
            return;

        bringOverlaysToFront();
        onLayoutReady(layout);
    }

    /**
     * Clearing the flag here is what allows the next startActivityForResult call after coming back
     * from a launched activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        intentPending = false;
    }

    /**
     * A second call made before onResume is logged and ignored, so a quick double tap launches one
     * activity, not two.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (intentPending) {
            Log.i("3R_Fragment", "Avoid duplicated execute");
            return;
        }

        intentPending = true;
        super.startActivityForResult(intent, requestCode);
    }

    protected abstract int getLayoutId();
    protected abstract void setupContent(ViewGroup layout);

    /**
     * Each button is optional: layouts without a given id simply skip that listener.
     */
    protected void setupTitleBar(ViewGroup layout) {
        titleBar = (ViewGroup) layout.findViewById(R.id.title_bar);

        // Main menu
        ImageButton menuButton = (ImageButton) layout.findViewById(R.id.menu_btn);
        if (menuButton != null) {
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getMainActivity().openSideMenu(true);
                }
            });
        }

        // Option menu
        ImageButton optionButton = (ImageButton) layout.findViewById(R.id.option_btn);
        // The option button toggles the menu only when the adapter has items; with no adapter or
        // an empty one each tap hides the menu instead.
        if (optionButton != null) {
            // Configure listener
            optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // optionMenuListView is checked only through optionMenuAdapter, relying on
                    // setupOptionMenu assigning both together.
                    final boolean visible;
                    if (optionMenuAdapter != null && optionMenuAdapter.getCount() > 0)
                        visible = !(optionMenuListView.getVisibility() == View.VISIBLE);
                    else
                        visible = false;
                    animateOptionMenu(visible);
                }
            });
        }

        // Select device
        ImageButton selectUnitButton = (ImageButton) layout.findViewById(R.id.select_security_area_btn);
        // Assumes setupDeviceList has run, since the click reads deviceListView directly.
        if (selectUnitButton != null) {
            selectUnitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean show = (deviceListView.getVisibility() != View.VISIBLE);
                    animateDeviceList(show);
                }
            });

            // Configure availability
            List<DeviceInfo> devices = AppState.getDevices();
            // With zero or one device there is nothing to pick, so the button is made INVISIBLE,
            // keeping its space in the title bar.
            if (devices == null || devices.size() < 2)
                selectUnitButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the drop-down device list from AppState and marks the selected device; a tap on its
     * dimmed backdrop closes it.
     */
    protected void setupDeviceList(ViewGroup layout) {
        if (selectAreaLayer == null)
            selectAreaLayer = (ViewGroup) layout.findViewById(R.id.select_security_area_layer);

        // Without an attached context nothing else is set up and the list fields stay null.
        Context context = getContext();
        if (context == null)
            return;

        // Initialize list
        deviceAdapter = new DvrListAdapter(context);
        List<DeviceInfo> devices = AppState.getDevices();
        if (devices != null) {
            deviceAdapter.addAll(devices);
            deviceAdapter.setSelected(AppState.getSelectedDevice());
        }

        deviceListView = (ListView) layout.findViewById(R.id.device_listview);
        deviceListView.setAdapter(deviceAdapter);

        deviceDimmedLayer = layout.findViewById(R.id.listview_dimmed_layer);
        deviceDimmedLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateDeviceList(false);
            }
        });
    }

    /**
     * Same pattern as setupDeviceList for the option menu: the adapter starts empty, and a tap on
     * the dimmed backdrop closes the menu.
     */
    protected void setupOptionMenu(ViewGroup layout) {
        if (selectAreaLayer == null)
            selectAreaLayer = (ViewGroup) layout.findViewById(R.id.select_security_area_layer);

        Context context = getContext();
        if (context == null)
            return;

        // Initialize menu
        optionMenuAdapter = new OptionMenuAdapter(context);
        optionMenuListView = (ListView) layout.findViewById(R.id.option_menu);
        optionMenuListView.setAdapter(optionMenuAdapter);

        optionDimmedLayer = layout.findViewById(R.id.option_dimmed_layer);
        optionDimmedLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateOptionMenu(false);
            }
        });
    }

    /**
     * Each bringToFront puts its view above the ones raised before it, so the final order from
     * bottom to top is select area layer, option backdrop, option menu, title bar.
     */
    protected void bringOverlaysToFront() {
        if (selectAreaLayer != null)
            selectAreaLayer.bringToFront();
        if (optionDimmedLayer != null)
            optionDimmedLayer.bringToFront();
        if (optionMenuListView != null)
            optionMenuListView.bringToFront();
        if (titleBar != null)
            titleBar.bringToFront();
    }

    /**
     * Requires titleBar to have been found; GONE also frees its space in the layout.
     */
    protected void setTitleBarVisible(boolean visible) {
        titleBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The option menu is checked first, but either list being VISIBLE is enough for listVisible to
     * be true.
     */
    protected void updateListVisibility() {
        boolean visible;
        if (optionMenuListView != null && optionMenuListView.getVisibility() == View.VISIBLE)
            visible = true;
        else if (deviceListView != null && deviceListView.getVisibility() == View.VISIBLE)
            visible = true;
        else
            visible = false;

        listVisible = visible;
    }

    protected void onLayoutReady(ViewGroup layout) {
        // Optional
    }

    /**
     * Cast assumes the hosting activity is Main; other hosts would fail the cast.
     */
    protected Main getMainActivity() {
        return (Main) getActivity();
    }

    /**
     * Creates the class through its no-argument constructor and hands it to Main to replace the
     * current fragment; on a reflection failure it prints the trace and returns null without
     * switching.
     */
    protected BaseDeviceFragment switchFragment(Class<? extends BaseDeviceFragment> fragmentClass) {
        try {
            BaseDeviceFragment fragment = fragmentClass.newInstance();
            getMainActivity().replaceFragment(fragment);
            return fragment;
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void cancelTask() {
        if (task != null)
            task.cancel(true);
    }

    /**
     * Only forgets the reference; anything already posted to the handler is not removed here.
     */
    protected void clearHandler() {
        handler = null;
    }

    /**
     * Both directions run for 200 ms: showing uses a decelerating curve and hiding an accelerating
     * one, with the dimmed layer fading from 0 to 1 alpha or back.
     */
    protected void animateDeviceList(boolean show) {
        int duration = 200;
        BaseInterpolator interpolator;
        ViewPropertyAnimator animator;

        if (show) {
            interpolator = new DecelerateInterpolator();

            if (visibilityListener != null)
                visibilityListener.onListShown();

            // Animate list
            deviceListView.setTranslationY(-deviceListView.getHeight());
            // The list starts one full height above its place and slides down to a translation of
            // 0.
            deviceListView.setVisibility(View.VISIBLE);
            // Clearing the listener matters because the view's animator keeps the one set by an
            // earlier hide, whose end callback would otherwise make the list invisible again.
            deviceListView.animate()
                    .translationY(0)
                    .setDuration(duration)
                    .setInterpolator(interpolator)
                    .setListener(null)
                    .start();

            // Animate background
            deviceDimmedLayer.setVisibility(View.VISIBLE);
            // Alpha is reset to 0 before fading in so the backdrop does not jump to full opacity.
            deviceDimmedLayer.setAlpha(0.f);
            animator = deviceDimmedLayer.animate()
                    .alpha(1.0f);
        } else {
            interpolator = new AccelerateInterpolator();

            // Slides the list up by its own height; visibility changes only once the slide ends,
            // so the list stays drawn while it moves.
            deviceListView.animate()
                    .translationY(-deviceListView.getHeight())
                    .setDuration(duration)
                    .setInterpolator(interpolator)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // INVISIBLE keeps the views laid out, so getHeight still gives a real
                            // value for the next show animation.
                            deviceListView.setVisibility(View.INVISIBLE);
                            deviceDimmedLayer.setVisibility(View.INVISIBLE);

                            // Notify visibility change
                            if (visibilityListener != null)
                                visibilityListener.onListHidden();

                            // Only here does listVisible turn false after a hide, since the list
                            // was still VISIBLE when the call at the end of the method ran.
                            updateListVisibility();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    })
                    .start();

            // Animate background
            animator = deviceDimmedLayer.animate()
                    .alpha(0.0f);
        }

        animator.setDuration(duration)
                .setInterpolator(interpolator)
                .start();

        // After a show this sets listVisible to true at once; after a hide it leaves it true until
        // the end callback runs.
        updateListVisibility();
    }

    protected void animateOptionMenu(boolean show) {
        int duration = 200;
        BaseInterpolator interpolator;
        ViewPropertyAnimator animator;
        // Without a menu, only the error is logged and listVisible is still recomputed.
        if (optionMenuListView == null) {
            Log.e("3R_Fragment", "Invalid action, no option menu");
        } else {
            if (show) {
                interpolator = new DecelerateInterpolator();

                // Animate list
                optionMenuListView.setTranslationY(-optionMenuListView.getHeight());
                optionMenuListView.setVisibility(View.VISIBLE);
                // Same reasoning as in animateDeviceList: the null listener stops an earlier hide
                // callback from firing at the end of this show.
                optionMenuListView.animate()
                        .translationY(0)
                        .setDuration(duration)
                        .setInterpolator(interpolator)
                        .setListener(null)
                        .start();

                // Animate background
                optionDimmedLayer.setVisibility(View.VISIBLE);
                optionDimmedLayer.setAlpha(0.f);
                animator = optionDimmedLayer.animate()
                        .alpha(1.0f);
            } else {
                interpolator = new AccelerateInterpolator();

                optionMenuListView.animate()
                        .translationY(-optionMenuListView.getHeight())
                        .setDuration(duration)
                        .setInterpolator(interpolator)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Unlike the device list, hiding the option menu does not notify
                                // visibilityListener.
                                optionMenuListView.setVisibility(View.INVISIBLE);
                                optionDimmedLayer.setVisibility(View.INVISIBLE);

                                updateListVisibility();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        })
                        .start();

                // Animate background
                animator = optionDimmedLayer.animate()
                        .alpha(0.0f);
            }

            animator.setDuration(duration)
                    .setInterpolator(interpolator)
                    .start();
        }

        updateListVisibility();
    }

    /**
     * Returns the index of the device picked as selected, or -1 when there is no context or no
     * device list; the chosen device is also stored in AppState.
     */
    protected int selectDefaultDevice() {
        Context context = getContext();
        if (context == null)
            return -1;

        SharedPreferences prefs = SettingsPrefs.getPreferences(context);
        // A missing preference gives null, which matches no device, so the first device is used.
        final String defaultDevice = prefs.getString("lastDevice", null);

        final List<DeviceInfo> devices = AppState.getDevices();
        if (devices == null || devices.isEmpty()) {
            new Exception("No device list on account").printStackTrace();
            return -1;
        }

        // Search for default device
        for (int i = 0; i < devices.size(); i++) {
            DeviceInfo device = devices.get(i);
            // Example: with devices A, B, C and "lastDevice" equal to C's serverIndex, C becomes
            // selected and 2 is returned.
            if (device.serverIndex.equals(defaultDevice)) {
                AppState.setSelectedDevice(device);
                return i;
            }
        }

        // No predefined device, set first device on list
        if (DebugTools.debugMode)
            Log.v("3R_Fragment", "No selected device, set first device as default");

        // Falls back to index 0, which the empty check above guarantees to exist.
        AppState.setSelectedDevice(devices.get(0));
        return 0;
    }

    /**
     * Linear scan for the first device whose serverIndex equals the argument; -1 when none match
     * or there is no list, with only a printed trace for the missing list.
     */
    protected int findDeviceIndex(String serverIndex) {
        List<DeviceInfo> devices = AppState.getDevices();
        if (devices == null) {
            new Exception("No device list on account").printStackTrace();
            return -1;
        }

        for (int i = 0; i < devices.size(); i++) {
            DeviceInfo device = devices.get(i);
            if (serverIndex.equals(device.serverIndex)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null rather than throwing for a missing list or an index outside 0 to size minus 1,
     * printing a trace in both cases.
     */
    protected DeviceInfo getDeviceAt(int index) {
        List<DeviceInfo> devices = AppState.getDevices();
        if (devices == null)
            new Exception("No device list on account").printStackTrace();
        else if (index >= 0 && index < devices.size())
            return devices.get(index);
        else
            new Exception("Device index out of bound").printStackTrace();

        return null;
    }

    /**
     * Routes through startActivityForResult, so the duplicate-launch guard also applies here.
     */
    public void launchIntent(Intent intent) {
        startActivityForResult(intent, -1);
    }

    /**
     * Closes at most one overlay per call, the option menu first; calling again then closes the
     * device list if it is still open.
     */
    public void closeOverlays() {
        if (optionMenuListView != null && optionMenuListView.getVisibility() == View.VISIBLE) {
            animateOptionMenu(false);
        } else if (deviceListView != null && deviceListView.getVisibility() == View.VISIBLE) {
            animateDeviceList(false);
        }
    }

    public void onRefresh() {
        // Default method
    }

    public void onMenuSelected(int menuId) {
        // Default method
    }

    public int getDefaultPage() {
        // Child fragment can override this
        return 0;
    }

    public boolean canReplace(BaseDeviceFragment newFragment) {
        // Default method
        return true;
    }

    public boolean canGoBack() {
        // Default method
        return false;
    }

    public boolean shouldInterceptBack() {
        // Default method
        return false;
    }
}
