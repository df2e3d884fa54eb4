/*
 * A sliding side menu fragment that moves its own root view horizontally and fades a dimmed
 * overlay owned by the main activity. setupContent gets that overlay, builds a SwipeTouchListener
 * over this view and the overlay, and wires the menu buttons. onLayoutReady then sizes the menu,
 * sets the drag range and snaps it closed. showMenu and hideMenu move the view between translation
 * 0 and -menuWidth + handleWidth. Both read dimmedLayer and the widths, so they need setupContent
 * and onLayoutReady to have run first. Menu clicks check device registration and permissions
 * before switching fragments.
 */
package com.tallazo.security.fragment;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tallazo.security.api.ApiEndpoint;
import com.tallazo.security.device.UserAccount;
import com.tallazo.security.json.JsonModel;
import com.tallazo.security.json.JsonRequestBody;
import com.tallazo.security.json.JsonResponse;
import com.tallazo.security.json.NetConnect;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.ui.SwipeTouchListener;
import com.tallazo.security.utils.ActivityUtils;

import org.json.JSONException;
import org.json.JSONObject;

import kr.co.hcncctv.surveillance.R;

public class SideMenu extends BaseDeviceFragment {

    /**
     * Converted from dp once when the class loads; onConfigurationChanged applies the top padding
     * only when the screen is not wider than tall.
     */
    private static final int userLayerTopPadding = (int)DisplayHelper.dpToPx(60);
    private static final int userLayerSidePadding = (int)DisplayHelper.dpToPx(20);

    private SwipeTouchListener slideController = null;
    private View dimmedLayer = null;
    /**
     * Order is fixed: initMenuButtons hides entries by index, so moving a button changes which
     * flag hides it.
     */
    private Button menuButtons[] = null;

    /**
     * Both stay 0 until onLayoutReady sets them, so showMenu and hideMenu compute zero offsets
     * before then.
     */
    private int menuWidth = 0;
    private int handleWidth = 0;

    // 사이드 메뉴 버튼의 클릭 리스너
    private class MenuClickListener implements View.OnClickListener {
        /**
         * Returns early when the fragment has no context or host activity, so a late click does
         * nothing.
         */
        @Override
        public void onClick(View view) {
            Context context = getContext();
            if (context == null)
                return;

            androidx.fragment.app.FragmentActivity hostActivity = getActivity();
            if (hostActivity == null)
                return;

            BaseDeviceFragment target = SideMenu.this;

            // 권한이 없는 메뉴는 안내 메시지만 표시하고 이동하지 않는다.
            switch (view.getId()) {
                // Needs a registered device, and then either the live view permission or a marked
                // device; otherwise a toast explains why and no fragment switch happens.
                case R.id.live_stream_menu:
                    // Without a registered device this menu shows a toast instead.
                    if (!AppState.hasRegisteredDevice()) {
                        DisplayHelper.showToastRes(context, R.string.menu_registered_device, Toast.LENGTH_SHORT);
                        return;
                    }
                    if (LiveViewFragment.isPermissionGranted() == false &&
                            AppState.findFirstMarked() == null) {
                        DisplayHelper.showToastRes(context, R.string.menu_permission_security, Toast.LENGTH_SHORT);
                        return;
                    }
                    target.switchFragment(LiveViewFragment.class);
                    break;

                // Needs a registered device and the vigilance permission, each failure with its
                // own toast.
                case R.id.security_menu:
                    if (!AppState.hasRegisteredDevice()) {
                        DisplayHelper.showToastRes(context, R.string.menu_registered_device, Toast.LENGTH_SHORT);
                        return;
                    }
                    if (! VigilanceFragment.hasVigilancePermission()) {
                        DisplayHelper.showToastRes(context, R.string.menu_permission_vigilance, Toast.LENGTH_SHORT);
                        return;
                    }
                    target.switchFragment(VigilanceFragment.class);
                    break;

                case R.id.log_menu:
                    if (! EventLogFragment.hasEventPermission()) {
                        DisplayHelper.showToastRes(context, R.string.menu_permission_event_log, Toast.LENGTH_SHORT);
                        return;
                    }
                    target.switchFragment(EventLogFragment.class);
                    break;

                case R.id.gallery_menu:
                    target.switchFragment(GalleryFragment.class);
                    break;

                // Opens AppFlags.serverUrl; initMenuButtons hides this button when that value is
                // null.
                case R.id.manual_link:
                    ActivityUtils.openUrl(hostActivity, AppFlags.serverUrl);
                    break;

                case R.id.manual_menu:
                    target.switchFragment(ManualFragment.class);
                    break;

                // Dials AppFlags.serverPath; initMenuButtons hides this button when that value is
                // null.
                case R.id.sign_up_call_menu: {
                    ActivityUtils.dialNumber(hostActivity, AppFlags.serverPath);
                    break;
                }

                case R.id.env_setting_menu:
                    target.switchFragment(SettingFragment.class);
                    break;
            }
        }
    }

    // 연결 확인 요청 Background job
    @SuppressLint("StaticFieldLeak")
    private static class ValidConnectionTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... unused) {
            // Posts a connect_token to the GetValidConnection endpoint on this background thread
            // and reads the "result" and "result_message" fields of the reply; the task returns
            // null.
            String url = ApiEndpoint.baseUrl + "GetValidConnection";
            JsonRequestBody param = new JsonRequestBody();
            param.put("connect_token", "CONNECT_TOKEN");

            NetConnect.ServerErrorMessage message = new NetConnect.ServerErrorMessage();
            NetConnect.request(url, param, null, new JsonModel<NetConnect.ServerErrorMessage>(message) {
                @Override
                public void parseJson(Object obj) throws JSONException {
                    JsonResponse json = new JsonResponse((JSONObject)obj);
                    // The raw reply is logged only in debug mode.
                    if (DebugTools.debugMode)
                        Log.v("3R_SideMenu", obj.toString());

                    item.errorCode = json.getInt("result");
                    item.message = json.getString("result_message");
                }
            });
            return null;
        }
    }

    /**
     * Builds the button array, gives every button the same click listener, then hides entries by
     * flag: index 0 security, 2 log, 4 manual, 6 manual link, 7 sign-up call. Hidden buttons keep
     * their listener.
     */
    private void initMenuButtons(ViewGroup rootView) {
        // 각 메뉴 버튼에 클릭 이벤트 핸들러 설정
        menuButtons = new Button[] {
                rootView.findViewById(R.id.security_menu),
                rootView.findViewById(R.id.live_stream_menu),
                rootView.findViewById(R.id.log_menu),
                rootView.findViewById(R.id.gallery_menu),
                rootView.findViewById(R.id.manual_menu),
                rootView.findViewById(R.id.env_setting_menu),
                rootView.findViewById(R.id.manual_link),
                rootView.findViewById(R.id.sign_up_call_menu),
        };

        MenuClickListener menuClickListener = new MenuClickListener();
        for (Button menu : menuButtons)
            menu.setOnClickListener(menuClickListener);

        if (! AppFlags.traceLogging)
            menuButtons[0].setVisibility(View.GONE);
        if (! AppFlags.proxyEnabled)
            menuButtons[2].setVisibility(View.GONE);
        if (! AppFlags.autoReconnect)
            menuButtons[4].setVisibility(View.GONE);
        if (AppFlags.serverUrl == null)
            menuButtons[6].setVisibility(View.GONE);
        if (AppFlags.serverPath == null)
            menuButtons[7].setVisibility(View.GONE);
    }

    /**
     * Hides slide menu or show menu icon
     *
     * @param animation - animation on hide
     */
    public void hideMenu(boolean animation) {
        // No root view means the fragment has no layout yet, so there is nothing to move.
        ViewGroup rootView = (ViewGroup) getView();
        if (rootView == null)
            return;

        float curPos = rootView.getTranslationX();
        // Duration is the remaining distance in dp times 0.8 ms. Example: menuWidth 1000,
        // handleWidth 60, density 2.5, menu fully open (curPos 0): 940 / 2.5 * 0.8 = 300 ms.
        // Already hidden (curPos -940) gives 0.
        long duration = (long) (Math.abs(menuWidth - handleWidth + curPos)
                / DisplayHelper.getDensity() * 0.8f);

        if (animation) {
            AccelerateInterpolator accel = new AccelerateInterpolator();

            // The target leaves handleWidth pixels on screen, so the handle can still be dragged.
            rootView.animate()
                    .translationX(-menuWidth + handleWidth)
                    .setInterpolator(accel)
                    .setDuration(duration)
                    .start();

            // The overlay becomes INVISIBLE only after the fade ends. This listener stays on the
            // animator, which is why showMenu clears it with setListener(null); otherwise the end
            // of the fade-in would hide the overlay again.
            dimmedLayer
                    .animate()
                    .alpha(0.0f)
                    .setInterpolator(accel)
                    .setDuration(duration)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            dimmedLayer.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                        }
                    })
                    .start();
        } else {
            // Snaps to the same closed position and overlay state that the animated path reaches.
            rootView.setTranslationX(-menuWidth + handleWidth);
            dimmedLayer.setAlpha(0.0f);
            dimmedLayer.setVisibility(View.INVISIBLE);
        }
    }

    public int getMenuWidth() {
        return menuWidth;
    }

    /**
     * Disables only the button whose id matches and enables the rest. Calls before initMenuButtons
     * do nothing.
     */
    public void selectMenuItem(int btnID) {
        if (menuButtons == null)
            return;

        for (Button menu : menuButtons)
            menu.setEnabled(menu.getId() != btnID);
    }

    /**
     * Shows slide menu
     *
     * @param animation - animation on show
     */
    public void showMenu(boolean animation) {
        ViewGroup rootView = (ViewGroup) getView();
        if (rootView == null)
            return;

        // Same rule as hideMenu, based on the current offset. Example: translation -940 at density
        // 2.5 gives 300 ms; an open menu gives 0.
        long duration = (long)(Math.abs(rootView.getTranslationX()) / DisplayHelper.getDensity() * 0.8f);

        if (animation) {
            DecelerateInterpolator dec = new DecelerateInterpolator();

            rootView.animate()
                    .translationX(0.0f)
                    .setInterpolator(dec)
                    .setDuration(duration)
                    .start();

            // The overlay is made visible before its alpha rises, so the fade-in can be seen.
            dimmedLayer.setVisibility(View.VISIBLE);
            dimmedLayer
                    .animate()
                    .alpha(1.0f)
                    .setInterpolator(dec)
                    .setDuration(duration)
                    .setListener(null)
                    .start();
        } else {
            rootView.setTranslationX(0.0f);
            dimmedLayer.setAlpha(1.0f);
            dimmedLayer.setVisibility(View.VISIBLE);
        }
    }

    // 다크/라이트 테마를 적용한다.
    public void applyTheme(boolean isDarkMode) {
        ViewGroup rootView = (ViewGroup) getView();
        if (rootView == null)
            return;

        View mainLayer = rootView.findViewById(R.id.side_menu_layer);
        View userLayer = rootView.findViewById(R.id.user_layer);
        // Dark mode uses gray_59 and gray_3b; light mode swaps in gray_f2 and theme_color.
        int backColor = R.color.gray_59;
        int userColor = R.color.gray_3b;

        if (! isDarkMode) {
            backColor = R.color.gray_f2;
            userColor = R.color.theme_color;
        }
        mainLayer.setBackgroundResource(backColor);
        userLayer.setBackgroundResource(userColor);

        // The selected state carries the dark-mode flag down to each button's own drawables.
        for (Button menuItem : menuButtons)
            menuItem.setSelected(isDarkMode);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_side_menu;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        View rootView = getView();
        if (rootView == null)
            return;

        View userLayer = rootView.findViewById(R.id.user_layer);
        int topPadding = 0;
        int sidePadding = userLayerSidePadding;
        int bottomPadding = userLayerSidePadding;

        // Top padding applies only when the width is at most the height. Example: 360x640 dp gets
        // the 60 dp top padding; 640x360 gets 0.
        if (newConfig.screenWidthDp <= newConfig.screenHeightDp)
            topPadding = userLayerTopPadding;

        userLayer.setPadding(sidePadding, topPadding, sidePadding, bottomPadding);
    }

    @Override
    protected void setupContent(ViewGroup rootView) {
        // Debug commands: "reboot" refreshes the main activity's fragment and "api" starts the
        // connection check. Every command returns false.
        DebugTools.attachDebugTrigger(rootView.findViewById(R.id.logo_img), new DebugTools.DebugTouchListener() {
            @Override
            public boolean handleCommand(String command) {
                switch (command) {
                    case "reboot":
                        getMainActivity().refreshFragment();
                        break;
                    case "api":
                        new ValidConnectionTask().execute();
                        break;
                }
                return false;
            }
        });

        androidx.fragment.app.FragmentActivity hostActivity = getActivity();
        if (hostActivity == null)
            return;

        // The overlay lives in the main activity's layout, not in this fragment.
        dimmedLayer = getMainActivity().findViewById(R.id.main_dimmed_layer);

        // A horizontal swipe moves this fragment's view and takes the overlay as its background
        // view.
        slideController = new SwipeTouchListener(hostActivity);
        slideController.setVertical(false);
        slideController.setContentView(getView());
        slideController.setBackgroundView(dimmedLayer);
        slideController.setCallback(new SwipeTouchListener.SwipeCallback() {
            @Override
            public void onDragStart() {
                // nothing
            }

            @Override
            public void onTap(boolean isMainLayer) {
                // A tap is passed to closeSideMenu along with whether it hit the main layer.
                getMainActivity().closeSideMenu(isMainLayer);
            }

            @Override
            public void onSettled(boolean isVisible) {
                // Once the swipe settles, the activity is told to open or close without animation.
                // A NullPointerException from that call is only printed, so the callback never
                // throws.
                try {
                if(isVisible) {
                    getMainActivity().openSideMenu(false);
                }else{
                    getMainActivity().closeSideMenu(false);
                }
                }catch(NullPointerException e){
                    e.printStackTrace() ;
                }
            }
        });

        // 마지막으로 Swipe 메뉴 리스너 등록
        View mainLayer = rootView.findViewById(R.id.side_menu_layer);
        mainLayer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The menu body and the handle strip both feed the swipe controller, so a hidden menu can
        // be dragged open by its visible handle.
        mainLayer.setOnTouchListener(slideController);
        rootView.findViewById(R.id.side_menu_handler).setOnTouchListener(slideController);

        UserAccount user = AppState.getDeviceStore();
        // Shows the id hint label, two spaces, then the user id.
        String userID = getString(R.string.id_hint) + "  " + user.userId;
        ((TextView)rootView.findViewById(R.id.account_text)).setText(userID);

        // 메뉴 버튼을 초기화 한다.
        initMenuButtons(rootView);
    }

    @Override
    protected void onLayoutReady(ViewGroup rootView) {
        // Returns without sizing when the fragment is detached, so menuWidth and handleWidth stay
        // as they were.
        Activity hostActivity = getActivity();
        if (hostActivity == null) {
            return;
        }

        // The menu takes the screen width, capped at side_menu_max_width. Example: a 1080 px
        // screen with a 900 px cap gives 900; a 720 px screen keeps 720.
        int width = hostActivity.getResources().getDisplayMetrics().widthPixels;
        int maxWidth = (int)getResources().getDimension(R.dimen.side_menu_max_width);
        if (width > maxWidth)
            width = maxWidth;   // use max width instead of larger one

        ViewGroup.LayoutParams lparam = rootView.getLayoutParams();
        lparam.width = width;
        lparam.height = ViewGroup.LayoutParams.MATCH_PARENT;

        rootView.setLayoutParams(lparam);
        rootView.requestLayout();

        menuWidth = width;
        handleWidth = (int)getResources().getDimension(R.dimen.side_menu_handle_size);

        // The drag range matches the hideMenu and showMenu targets, from -width + handleWidth
        // (closed, handle showing) to 0 (open).
        if (slideController != null)
            slideController.setRange(-width + handleWidth, 0);

        // The menu starts closed without animation, once menuWidth and handleWidth are known.
        hideMenu(false);
        getMainActivity().applyStatusBar();
    }
}
