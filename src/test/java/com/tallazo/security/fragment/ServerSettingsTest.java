/*
 * Tests the Settings options kept on the server and the debug log upload against the test
 * ApiServer. Each test calls open(), which builds a fresh server with one account and device and
 * ends in SettingsRoute.openSettings. The dialog, click, toast, text, find and waitFor helpers
 * also come from SettingsRoute. The event time and dispatch buttons appear only with their
 * AppFlags set. Saved values are checked in the server's account info and again when the dialog
 * reopens.
 */
package com.tallazo.security.fragment;

import static com.tallazo.security.activity.setting.SettingsRoute.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.tallazo.security.AppRunner;
import com.tallazo.security.activity.Main;
import com.tallazo.security.server.ApiServer;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.ui.DebugTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import kr.co.hcncctv.surveillance.R;

/** The settings Settings keeps on the server (event play time, dispatch text) and the log upload. */
@RunWith(RobolectricTestRunner.class)
public class ServerSettingsTest {
    /**
     * Kept so tests can read the account info and last upload after the UI acts.
     */
    private ApiServer server;

    private Main open() throws Exception {
        server = AppRunner.start();
        server.addAccount("admin", "Admin1234!", "Admin", "200", "401");
        server.addDevice("admin", "Office", "Seoul", false);
        return openSettings("admin", "Admin1234!");
    }

    @Test
    public void eventPlayTimeBehindItsFlag() throws Exception {
        // previewEnabled is the flag that makes the event time button visible.
        AppFlags.previewEnabled = true;
        Main main = open();
        View button = main.findViewById(R.id.event_time_btn);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(button.isEnabled());
        button.performClick();
        Dialog popup = dialog();
        EditText prev = popup.findViewById(R.id.event_time_prev_input), post = popup.findViewById(R.id.event_time_post_input);
        // Both times default to 10.
        assertEquals("10", prev.getText().toString());
        assertEquals("10", post.getText().toString());
        prev.setText("15");
        // A post time of 121 is refused with the event_time_invalid toast, while 120 is accepted
        // with a prev time of 15.
        post.setText("121");
        click(popup, AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(R.string.event_time_invalid), toast());
        post.setText("120");
        click(popup, AlertDialog.BUTTON_POSITIVE);
        // The dialog closes only after the save, so the test waits for that before reading the
        // toast.
        waitFor(() -> !popup.isShowing());
        assertEquals(text(R.string.event_time_changed), toast());
        Map<String, String> info = server.accountInfo("admin");
        // The server keeps the times as prev_time and post_time.
        assertEquals("15", info.get("prev_time"));
        assertEquals("120", info.get("post_time"));

        // Reopening the dialog fills both inputs from the saved values.
        button.performClick();
        assertEquals("15", ((EditText) dialog().findViewById(R.id.event_time_prev_input)).getText().toString());
        assertEquals("120", ((EditText) dialog().findViewById(R.id.event_time_post_input)).getText().toString());
    }

    @Test
    public void dispatchTextBehindItsFlag() throws Exception {
        // wifiOnly is the flag that makes the dispatch message button visible.
        AppFlags.wifiOnly = true;
        Main main = open();
        View button = main.findViewById(R.id.dispatch_message_btn);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(button.isEnabled());
        button.performClick();
        Dialog popup = dialog();
        EditText input = find(popup, EditText.class);
        // No dispatch text is stored yet, so the input starts empty.
        assertEquals("", input.getText().toString());
        input.setText("Guard to gate 3");
        click(popup, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !popup.isShowing());
        assertEquals(text(R.string.dispatch_message_changed), toast());
        // The text is stored as urgent_message.
        assertEquals("Guard to gate 3", server.accountInfo("admin").get("urgent_message"));

        button.performClick();
        Dialog again = dialog();
        assertEquals("Guard to gate 3", find(again, EditText.class).getText().toString());
        // An empty text clears it.
        find(again, EditText.class).setText("");
        click(again, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !again.isShowing());
        // Saving an empty text removes the urgent_message key, so it reads null.
        assertNull(server.accountInfo("admin").get("urgent_message"));
    }

    @Test
    public void sendLogInDebugMode() throws Exception {
        Main main = open();
        // Without their flags the server-side settings are hidden.
        assertEquals(View.GONE, main.findViewById(R.id.event_time_btn).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.dispatch_message_btn).getVisibility());
        View sendLog = main.findViewById(R.id.send_log_btn);
        assertEquals(View.GONE, sendLog.getVisibility());
        // A long click on the title turns on debug mode, which reveals the send log button.
        main.findViewById(R.id.title_text).performLongClick();
        assertTrue(DebugTools.debugMode);
        assertEquals(View.VISIBLE, sendLog.getVisibility());

        sendLog.performClick();
        Dialog popup = dialog();
        find(popup, EditText.class).setText("Live view froze");
        click(popup, AlertDialog.BUTTON_POSITIVE);
        // Waiting for either an upload or a toast means a failure message includes the toast.
        waitFor(() -> server.lastUpload() != null || toast() != null);
        Map<String, String> upload = server.lastUpload();
        assertNotNull("log upload (" + toast() + ")", upload);
        // The file name is app_log_ followed by five two-digit groups and .txt.
        assertTrue(upload.get("name").matches("app_log_\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.txt"));
        String text = upload.get("text");
        // The upload's user line holds the account id and the session's connectToken.
        assertTrue(text, text.contains("User: admin (" + com.tallazo.security.storage.AppState.getDeviceStore().connectToken + ")"));
        assertTrue(text, text.contains("Memo: Live view froze"));
        // Then the app's log.
        assertTrue(text, text.contains("Token refreshed"));
    }
}
