package com.tallazo.security.activity.setting;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tallazo.security.AppRunner;
import com.tallazo.security.activity.Intro;
import com.tallazo.security.activity.Login;
import com.tallazo.security.activity.Main;
import com.tallazo.security.fcm.FcmMessagingService;
import com.tallazo.security.fragment.SettingFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import kr.co.hcncctv.surveillance.R;

/** The way a user reaches Settings (launch, push consent, log in, side menu), and what the tests read on screen. */
public final class SettingsRoute {
    private static final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    private SettingsRoute() {
    }

    /** Starts the app from its launcher activity as the launcher does, answers the push consent; returns Login. */
    public static Login openLogin() throws Exception {
        Robolectric.buildService(FcmMessagingService.class).create().get().onNewToken("token");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Robolectric.buildActivity(Intro.class, launch).setup();
        waitFor(() -> dialog() != null);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Login login = AppRunner.awaitNext(10000);
        assertNotNull("login screen", login);
        return login;
    }

    /** Starts the app, logs in and opens Settings from the side menu; returns Main. */
    public static Main openSettings(String id, String password) throws Exception {
        Login login = openLogin();
        ((TextView) login.findViewById(R.id.id_input)).setText(id);
        ((TextView) login.findViewById(R.id.pw_input)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        stack.clear();
        Main main = next();
        main.openSideMenu(true);
        main.findViewById(R.id.env_setting_menu).performClick();
        waitFor(() -> settings(main) != null && settings(main).getView() != null && !busy(main));
        return main;
    }

    public static SettingFragment settings(Main main) {
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof SettingFragment) return (SettingFragment) f;
        return null;
    }

    /**
     * Starts the activity the app started last over the one shown (which pauses), as the system
     * does, and waits for its first load.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppRunner.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("activity started", intent);
        if (!stack.isEmpty()) stack.peek().pause();
        ShadowToast.reset();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        stack.push(controller);
        T activity = controller.get();
        waitFor(() -> !busy(activity));
        return activity;
    }

    /** The shown activity finished itself: the system ends it and resumes the one below. */
    public static void finished() {
        ActivityController<? extends Activity> top = stack.pop();
        assertTrue(top.get().isFinishing());
        top.pause().stop().destroy();
        if (!stack.isEmpty()) stack.peek().resume();
        AppRunner.idle(100);
    }

    /** True while the activity's progress layer shows (a task runs). */
    public static boolean busy(Activity activity) {
        View layer = activity.findViewById(R.id.progress_layer);
        return layer != null && layer.getVisibility() == View.VISIBLE;
    }

    /** The latest dialog while it shows, else null. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    public static String message(Dialog d) {
        return String.valueOf(shadowOf((AlertDialog) d).getMessage());
    }

    public static void click(Dialog d, int button) {
        ShadowToast.reset();
        ((AlertDialog) d).getButton(button).performClick();
        AppRunner.idle(100);
    }

    /** Clicks a view of the activity as the user would (toasts shown before are forgotten). */
    public static void tap(Activity activity, int id) {
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        AppRunner.idle(100);
    }

    /** The first view of the type in the dialog (for views the app builds without an id). */
    public static <T extends View> T find(Dialog d, Class<T> type) {
        return find(d.getWindow().getDecorView(), type);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    public static void waitFor(BooleanSupplier c) {
        assertTrue(AppRunner.idleUntil(c, 10000));
    }

    /** Taps row of a list as the user would. */
    public static void tapRow(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        AppRunner.idle(100);
    }
}
