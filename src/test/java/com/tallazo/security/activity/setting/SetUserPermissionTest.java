/*
 * Drives the user-permission editor end to end against a local API server: an admin with several
 * permissions logs in, opens user management, selects user1 and opens that user's permission
 * screen. The test checks which permissions the editor offers and which are ticked. It checks that
 * Save is enabled only while the ticks differ from what was loaded, and that an option-menu entry
 * puts the loaded ticks back. Finally, saving after a confirmation dialog stores the chosen set on
 * the server.
 */
package com.tallazo.security.activity.setting;

import static com.tallazo.security.activity.setting.SettingsRoute.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ListView;

import com.tallazo.security.AppRunner;
import com.tallazo.security.activity.Main;
import com.tallazo.security.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
public class SetUserPermissionTest {
    /**
     * Renders each adapter row as "label:checked" so a whole list compares in one assertion; every
     * row view is cast to CheckBox, so a row of another type fails the test with a
     * ClassCastException.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            CheckBox row = (CheckBox) list.getAdapter().getView(i, null, list);
            rows.add(row.getText() + ":" + row.isChecked());
        }
        return rows;
    }

    @Test
    public void setPermissionsFromTheAdminsOwn() throws Exception {
        ApiServer server = AppRunner.start();
        // 300 is hidden while the event log is off (AppFlags.proxyEnabled), 401 is never given.
        server.addAccount("admin", "Admin1234!", "Admin", "200", "300", "401", "402");
        server.addDevice("admin", "Office", "Seoul", false);
        server.addUser("admin", "user1", "User1234!", "User One", "200");
        Main main = openSettings("admin", "Admin1234!");
        main.findViewById(R.id.manage_user_btn).performClick();
        ManageUserAccount manage = next();
        tapRow(manage.findViewById(R.id.listview), 0);
        manage.findViewById(R.id.permission_btn).performClick();
        SetUserPermission screen = next();
        ListView list = screen.findViewById(R.id.listview);
        String live = text(R.string.account_permission_200), devices = text(R.string.account_permission_402);
        // Only the 200 and 402 rows are offered. user1 was created with 200 alone, so live is
        // ticked and devices is not.
        assertEquals(Arrays.asList(live + ":true", devices + ":false"), rows(list));
        assertFalse(screen.findViewById(R.id.save_btn).isEnabled());

        // Ticking the devices row makes the ticks differ from the loaded set, which is what
        // enables Save.
        list.getAdapter().getView(1, null, list).performClick();
        assertTrue(screen.findViewById(R.id.save_btn).isEnabled());
        screen.findViewById(R.id.option_btn).performClick();
        // Option-menu row 3 is identified by its effect: the next two assertions show the loaded
        // ticks restored and Save disabled again.
        tapRow(screen.findViewById(R.id.option_menu), 3);
        assertEquals(Arrays.asList(live + ":true", devices + ":false"), rows(list));
        assertFalse(screen.findViewById(R.id.save_btn).isEnabled());

        list.getAdapter().getView(1, null, list).performClick();
        screen.findViewById(R.id.save_btn).performClick();
        assertEquals(text(R.string.save_user_permission), message(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The screen finishes itself once the save completes; reading the server before that could
        // see the old list.
        waitFor(screen::isFinishing);
        // Both ticked codes are stored on the server joined by a comma, giving "200,402".
        assertEquals("200,402", server.accountInfo("user1").get("permission_list"));
    }
}
