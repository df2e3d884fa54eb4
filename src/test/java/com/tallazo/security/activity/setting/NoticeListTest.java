/*
 * Opens the notice list from settings, first with no notices and then with two, and checks the
 * empty state, the row order and the detail dialog.
 */
package com.tallazo.security.activity.setting;

import static com.tallazo.security.activity.setting.SettingsRoute.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tallazo.security.AppRunner;
import com.tallazo.security.activity.Main;
import com.tallazo.security.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
public class NoticeListTest {
    @Test
    public void noNoticesThenListAndText() throws Exception {
        ApiServer server = AppRunner.start();
        server.addAccount("admin", "Admin1234!", "Admin", "200");
        server.addDevice("admin", "Office", "Seoul", false);
        Main main = openSettings("admin", "Admin1234!");
        main.findViewById(R.id.notice_btn).performClick();
        NoticeList screen = next();
        // GetNoticeList answers 404 when there is none: an empty list, no error.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_text).getVisibility());
        // The empty answer must not be reported as an error toast.
        assertNull(toast());
        screen.findViewById(R.id.back_btn).performClick();
        // Back closes the list, so the next tap on the notice button opens a fresh screen that
        // loads again.
        finished();

        server.addNotice("Maintenance", "The service stops at 2 am.", false);
        server.addNotice("New version", "Version 2 is out.", false);
        main.findViewById(R.id.notice_btn).performClick();
        screen = next();
        ListView list = screen.findViewById(R.id.listview);
        assertEquals(View.GONE, screen.findViewById(R.id.empty_text).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        // The notice added second comes first in the list.
        assertEquals("New version", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        tapRow(list, 1);
        NoticeList shown = screen;
        // Tapping a row shows its detail in a dialog after a load, so the wait needs both the
        // dialog and the busy state to clear; the effectively final copy is needed because the
        // lambda cannot capture the reassigned screen.
        waitFor(() -> dialog() != null && !busy(shown));
        assertEquals("Maintenance", String.valueOf(shadowOf((AlertDialog) dialog()).getTitle()));
        assertEquals("The service stops at 2 am.", message(dialog()));
    }
}
