/*
 * Drives the hidden debug tools from the login screen. Tapping the logo enough times opens a
 * command dialog, and the configuration dialog saves debug mode and an API address to a file that
 * the next start reads back. Each test starts the app against a local ApiServer through AppRunner.
 * It uses openLogin, dialog, click, find and toast from the statically imported SettingsRoute. The
 * static fields DebugTools.debugMode, superUserMode and ApiEndpoint.baseUrl carry state between
 * the dialogs, the app start and the assertions.
 */
package com.tallazo.security.ui;

import static com.tallazo.security.activity.setting.SettingsRoute.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.tallazo.security.AppRunner;
import com.tallazo.security.activity.Intro;
import com.tallazo.security.activity.Login;
import com.tallazo.security.api.ApiEndpoint;
import com.tallazo.security.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
public class DebugToolsTest {
    /**
     * Each tap is a down and an up at the same point. Taps are counted across calls, so 11
     * followed by 1 makes the twelfth. Idling afterwards lets posted work, such as showing the
     * dialog, run before the caller looks.
     */
    private static void tapLogo(Login login, int taps) {
        View logo = login.findViewById(R.id.logo_img);
        for (int i = 0; i < taps; i++) {
            logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        AppRunner.idle(100);
    }

    /**
     * The shadow keeps the title the dialog was built with; String.valueOf turns a null title into
     * the text "null" instead of throwing.
     */
    private static String title(Dialog d) {
        return String.valueOf(shadowOf((AlertDialog) d).getTitle());
    }

    @Test
    public void twelveLogoTapsOpenTheCommandDialog() throws Exception {
        AppRunner.start();
        Login login = openLogin();
        tapLogo(login, 11);
        // Eleven taps are one short, so no dialog yet.
        assertNull(dialog());
        tapLogo(login, 1);
        Dialog commands = dialog();
        assertEquals("Debug mode", title(commands));
        // No command: back to user mode.
        DebugTools.debugMode = true;
        click(commands, AlertDialog.BUTTON_POSITIVE);
        assertFalse(commands.isShowing());
        assertEquals("User mode", toast());
        assertFalse(DebugTools.debugMode);
        // The count starts again.
        tapLogo(login, 11);
        assertNull(dialog());
    }

    @Test
    public void configurationIsSavedAndReadAtTheNextStart() throws Exception {
        ApiServer server = AppRunner.start();
        Login login = openLogin();
        // The app's private files folder: the file the dialog writes and the next start reads.
        File file = new File(login.getFilesDir(), "debug.txt");
        DebugTools.showConfigDialog(login);
        Dialog config = dialog();
        assertEquals("Configuration", title(config));
        find(config, CheckBox.class).setChecked(true);
        // Host and port alone make http://<host:port>/API/.
        find(config, EditText.class).setText(server.baseUrl().replace("http://", "").replace("/API/", ""));
        click(config, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Configuration saved", toast());
        // Saving applies the address at once, without a restart.
        assertEquals(server.baseUrl(), ApiEndpoint.baseUrl);
        String saved = new String(Files.readAllBytes(file.toPath()));
        // Keys sit under a section named after the package, one key=value per line.
        assertTrue(saved, saved.contains("[" + login.getPackageName() + "]\ndebug=true\nurl=" + server.baseUrl()));

        // A new process starts from the defaults, then reads the file. One in the shared external
        // folder, which other apps may write, is not read.
        Files.write(new File(login.getExternalFilesDir("."), "debug.txt").toPath(),
                ("[" + login.getPackageName() + "]\nsuper=true\nurl=http://elsewhere.example/API/\n").getBytes());
        // Puts the statics back to start-up values, as in a fresh process, so the assertions below
        // can pass only if Intro reads the internal file.
        ApiEndpoint.baseUrl = "http://api.service-host.example:9120/API/";
        DebugTools.debugMode = false;
        Robolectric.buildActivity(Intro.class).setup();
        // super=true in the external file is not applied; debug mode and the URL come from the
        // internal one.
        assertTrue(DebugTools.debugMode);
        assertFalse(DebugTools.superUserMode);
        assertEquals(server.baseUrl(), ApiEndpoint.baseUrl);
        assertEquals("DEBUG MODE ENABLED", toast());

        DebugTools.showConfigDialog(login);
        Dialog again = dialog();
        assertTrue(find(again, CheckBox.class).isChecked());
        assertEquals(server.baseUrl(), find(again, EditText.class).getText().toString());
        // The neutral button deletes the file, leaves debug mode and restores the address.
        click(again, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(ShadowToast.showedToast("Configuration removed"));
        assertFalse(file.exists());
        assertFalse(DebugTools.debugMode);
        // This is the value set before Intro started.
        assertEquals("http://api.service-host.example:9120/API/", ApiEndpoint.baseUrl);
    }
}
