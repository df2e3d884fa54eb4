package com.tallazo.security.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.tallazo.security.AppRunner;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.fcm.FcmMessagingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import kr.co.hcncctv.surveillance.R;

/** The steps a user takes on the account screens, through their real views. */
public final class AccountSteps {
    private AccountSteps() {
    }

    /** Starts the launcher activity of the manifest with the given intent (null: the launch intent). */
    public static Intro launch(Intent intent) {
        if (intent == null)
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(Intro.class, intent).setup().get();
    }

    /** Launches the app without a saved login, says yes to push if asked and returns the Login it opens. */
    public static Login startToLogin() throws Exception {
        Intro intro = launch(null);
        if (!SettingsPrefs.getPreferences(intro).contains("allowFcm"))
            answer(waitDialog(intro), DialogInterface.BUTTON_POSITIVE);
        Login login = AppRunner.awaitNext(10000);
        assertNotNull("Intro opened nothing", login);
        return login;
    }

    /** The system brings back the activity under one that finished (onResume, as in the app). */
    public static void resume(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        AppRunner.idle(100);
    }

    /** The push token the FCM host would hand the app. */
    public static void receiveToken() {
        Robolectric.setupService(FcmMessagingService.class).onNewToken("fcm-token");
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Types id and password on Login and taps the login button. */
    public static void logIn(Login login, String id, String password) {
        type(login, R.id.id_input, id);
        type(login, R.id.pw_input, password);
        click(login, R.id.login_btn);
    }

    /** Waits for the newest showing dialog. */
    public static AlertDialog waitDialog() {
        return waitDialog(null);
    }

    /** Waits for the newest showing dialog of the given activity (null: of any). */
    public static AlertDialog waitDialog(Activity owner) {
        AppRunner.idleUntil(() -> showing(owner) != null, 10000);
        Dialog dialog = showing(owner);
        assertNotNull("no dialog", dialog);
        return (AlertDialog) dialog;
    }

    private static Dialog showing(Activity owner) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing() && (owner == null || activityOf(dialogs.get(i).getContext()) == owner))
                return dialogs.get(i);
        return null;
    }

    private static Context activityOf(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper)
            context = ((ContextWrapper) context).getBaseContext();
        return context;
    }

    public static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    public static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        AppRunner.idle(100);
    }

    /** Waits until the toast with the given text shows. */
    public static boolean toastShown(int resId) {
        String text = RuntimeEnvironment.getApplication().getString(resId);
        return AppRunner.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }
}
