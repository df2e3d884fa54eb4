package com.tallazo.security.activity.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tallazo.security.AppRunner;
import com.tallazo.security.activity.Intro;
import com.tallazo.security.activity.Main;
import com.tallazo.security.fcm.FcmMessagingService;
import com.tallazo.security.server.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import kr.co.hcncctv.surveillance.R;

/**
 * Test support for the device screens: starts the app as the launcher does, logs in through the
 * login screen and opens Settings -> devices the way the settings page does.
 */
public final class DeviceScreens {
    public static final String USER = "owner", PASSWORD = "pass1234";
    private static org.robolectric.android.controller.ActivityController<Main> main;

    private DeviceScreens() {
    }

    /** A fresh server holding the account that the screens log in with (codes: its permissions). */
    public static ApiServer server(String... codes) throws Exception {
        ApiServer server = AppRunner.start();
        server.addAccount(USER, PASSWORD, "Owner", codes);
        return server;
    }

    /** Launcher -> Intro -> Login (typed) -> Main (settings page) -> manage devices; the screen opened. */
    public static <T extends Activity> T openFromSettings() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Robolectric.buildActivity(Intro.class, launch).setup();
        assertTrue(AppRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 10000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity login = AppRunner.awaitNext(15000);
        assertNotNull("login screen", login);
        // The FCM host hands the app its token.
        Robolectric.setupService(FcmMessagingService.class).onNewToken("token-device-tests");
        ((EditText) login.findViewById(R.id.id_input)).setText(USER);
        ((EditText) login.findViewById(R.id.pw_input)).setText(PASSWORD);
        login.findViewById(R.id.login_btn).performClick();
        assertTrue(AppRunner.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 15000));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        main = Robolectric.buildActivity(Main.class, next).setup();
        AppRunner.idle(300);
        return openDevices();
    }

    private static <T extends Activity> T openDevices() throws Exception {
        View button = main.get().findViewById(R.id.manage_device_btn);
        assertTrue(AppRunner.idleUntil(button::isEnabled, 5000));
        button.performClick();
        T screen = AppRunner.awaitNext(5000);
        assertNotNull("device screen", screen);
        AppRunner.idle(200);
        return screen;
    }

    public static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** The message of the dialog on screen, or null. */
    public static String dialogText() {
        AlertDialog dialog = dialog();
        if (dialog == null) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    public static void press(int button) {
        dialog().getButton(button).performClick();
        AppRunner.idle(100);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    public static String text(int resId, Object... args) {
        return RuntimeEnvironment.getApplication().getString(resId, args);
    }

    /** Texts of the visible text views under view, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** The first text field in the dialog. */
    public static EditText edit(Dialog dialog) {
        return (EditText) find(dialog.getWindow().getDecorView(), EditText.class);
    }

    public static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** A touch event at (x, y) of view, sent to view. */
    public static boolean touch(View view, int action, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, action, x, y, 0);
        boolean handled = view.dispatchTouchEvent(event);
        event.recycle();
        return handled;
    }

    /** A finger on view: down, held for holdMs, up; then the double-tap timeout passes. */
    public static void press(View view, long holdMs) {
        float x = view.getWidth() / 3f, y = view.getHeight() / 2f;
        touch(view, android.view.MotionEvent.ACTION_DOWN, x, y);
        AppRunner.idle(holdMs);
        touch(view, android.view.MotionEvent.ACTION_UP, x, y);
        AppRunner.idle(400);
    }

    /** Where the centre of view is, in the coordinates of its ancestor root. */
    public static float[] centre(View view, View root) {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        for (View v = view; v != root; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        return new float[] {x, y};
    }

    /** Opens the screen's option menu and picks the entry with the given id. */
    public static void menu(Activity screen, long id) {
        screen.findViewById(R.id.option_btn).performClick();
        AppRunner.idle(300);
        android.widget.ListView menu = screen.findViewById(R.id.option_menu);
        layout(menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (menu.getAdapter().getItemId(i) == id) menu.performItemClick(menu.getChildAt(i), i, id);
        AppRunner.idle(300);
    }

    /** The started screen finished: its result goes back to the screen that started it, as the system does. */
    public static void returnTo(Activity caller, Activity started) {
        assertTrue(started.getClass().getSimpleName() + " still open", AppRunner.idleUntil(started::isFinishing, 10000));
        shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        AppRunner.idle(200);
    }

    /** Devices -> import; the first time the user grants the capture folder in the system's picker. */
    public static ImportDevice openImport(Activity screen) throws Exception {
        menu(screen, 3);
        ImportDevice importer = AppRunner.awaitNext(5000);
        if (dialog() != null && text(R.string.permission_saf).equals(dialogText())) {
            press(AlertDialog.BUTTON_POSITIVE);
            Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
            shadowOf(importer).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(StorageHost.treeUri("Surveillance")));
            AppRunner.idle(200);
        }
        return importer;
    }

    /** The texts of the import screen's rows. */
    public static List<String> rows(ImportDevice importer) {
        ListView list = importer.findViewById(R.id.listview);
        layout(list);
        return texts(list);
    }

    /** Taps the import row showing this name. */
    public static void pick(ImportDevice importer, String name) {
        ListView list = importer.findViewById(R.id.listview);
        int at = rows(importer).indexOf(name);
        list.performItemClick(list.getChildAt(at), at, at);
        AppRunner.idle(200);
    }

    /** Imports one file from the import screen, confirming, and returns to the device list. */
    public static void importFile(Activity screen, String name) throws Exception {
        ImportDevice importer = openImport(screen);
        pick(importer, name);
        press(AlertDialog.BUTTON_POSITIVE);
        returnTo(screen, importer);
    }

    /** The text field of an included label/input row. */
    public static EditText field(Activity screen, int layerId) {
        return screen.findViewById(layerId).findViewById(R.id.input);
    }

    /** Lays the list out again so its rows match the adapter. */
    public static void layout(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
