/*
 * Checks the screen that chooses which devices a user may use, opened from user management as a
 * user would open it. Rows are read and tapped through views the adapter builds, so no layout pass
 * is needed. The first test covers the option menu, the save button following whether the choice
 * differs from what is stored, and the save prompt on leaving. The second uses an account in which
 * each device row is followed by its permission rows, and checks the standalone rule, cancelling
 * unsaved changes and the permissions the server stores per device.
 */
package com.tallazo.security.activity.setting;

import static com.tallazo.security.activity.setting.SettingsRoute.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.tallazo.security.AppRunner;
import com.tallazo.security.activity.Main;
import com.tallazo.security.server.ApiServer;
import com.tallazo.security.storage.AppFlags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
public class SetUserDeviceTest {
    /**
     * Set at the start of each test and checked at its end.
     */
    private ApiServer server;
    /**
     * Set by openManageUsers() and used again when a test reopens the device screen.
     */
    private ManageUserAccount manage;

    /**
     * Needs openManageUsers() first; user1 is the only user, so it is row 0.
     */
    private SetUserDevice openForUser1() throws Exception {
        ListView users = manage.findViewById(R.id.listview);
        tapRow(users, 0);
        manage.findViewById(R.id.device_btn).performClick();
        return next();
    }

    private void openManageUsers() throws Exception {
        Main main = openSettings("admin", "Admin1234!");
        main.findViewById(R.id.manage_user_btn).performClick();
        manage = next();
    }

    /** Each row as "label:checked". */
    private static List<String> rows(SetUserDevice screen) {
        ListView list = screen.findViewById(R.id.listview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.text)).getText() + ":" + ((CheckBox) row.findViewById(R.id.checkbox)).isChecked());
        }
        return rows;
    }

    /**
     * Clicks a view the adapter builds rather than one on screen, then idles so the change reaches
     * the list.
     */
    private static void tapListRow(SetUserDevice screen, int position) {
        ListView list = screen.findViewById(R.id.listview);
        list.getAdapter().getView(position, null, list).performClick();
        AppRunner.idle(100);
    }

    /**
     * Chooses an entry from the option menu by position; the asserts below show what entries 0, 1
     * and 3 do.
     */
    private static void option(SetUserDevice screen, int position) {
        screen.findViewById(R.id.option_btn).performClick();
        tapRow(screen.findViewById(R.id.option_menu), position);
    }

    @Test
    public void assignDevicesFromManageUsers() throws Exception {
        server = AppRunner.start();
        server.addAccount("admin", "Admin1234!", "Admin", "200", "401");
        String office = server.addDevice("admin", "Office", "Seoul", false);
        String store = server.addDevice("admin", "Store", "Busan", false);
        server.addUser("admin", "user1", "User1234!", "User One", "200");
        server.assignDevice("user1", office);
        openManageUsers();
        SetUserDevice screen = openForUser1();
        assertEquals(Arrays.asList("Office:true", "Store:false"), rows(screen));
        View save = screen.findViewById(R.id.save_btn);
        // The choice matches what is stored, so there is nothing to save yet.
        assertFalse(save.isEnabled());

        option(screen, 1);
        assertEquals(Arrays.asList("Office:false", "Store:false"), rows(screen));
        assertTrue(save.isEnabled());
        option(screen, 0);
        assertEquals(Arrays.asList("Office:true", "Store:true"), rows(screen));
        // Entry 3 goes back to the stored choice, and the save button turns off again.
        option(screen, 3);
        assertEquals(Arrays.asList("Office:true", "Store:false"), rows(screen));
        assertFalse(save.isEnabled());

        tapListRow(screen, 1);
        assertTrue(save.isEnabled());
        screen.findViewById(R.id.back_btn).performClick();
        assertEquals(text(R.string.save_user_device), message(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(screen::isFinishing);
        finished();
        // Both devices are now assigned, in list order.
        assertEquals(Arrays.asList(office, store), new ArrayList<>(server.deviceAccess("user1").keySet()));
    }

    @Test
    public void remoteModeSetsPermissionsPerDevice() throws Exception {
        AppFlags.traceLogging = true;
        server = AppRunner.start();
        server.addAccount("admin", "Admin1234!", "Admin", "100", "200", "402");
        // With this account type the screen lists permissions per device, and user management
        // hides its permission button.
        server.setAccountType("admin", 21);
        String office = server.addDevice("admin", "Office", "Seoul", false);
        String cabin = server.addDevice("admin", "Cabin", "Jeju", true);
        server.addUser("admin", "user1", "User1234!", "User One");
        server.assignDevice("user1", office, "200");
        openManageUsers();
        assertEquals(View.GONE, manage.findViewById(R.id.permission_btn).getVisibility());
        SetUserDevice screen = openForUser1();
        String vigilance = text(R.string.account_permission_100), live = text(R.string.account_permission_200),
                devices = text(R.string.account_permission_402);
        // Each device row is followed by three permission rows, so positions 0 to 3 belong to
        // Office and 4 to 7 to Cabin; row 5 is Cabin's security permission and row 7 its device
        // permission.
        assertEquals(Arrays.asList("Office:true", vigilance + ":false", live + ":true", devices + ":false",
                "Cabin:false", vigilance + ":false", live + ":false", devices + ":false"), rows(screen));

        // A standalone device has no security control to give.
        tapListRow(screen, 5);
        assertEquals(text(R.string.standalone_dev_vigilance), toast());
        assertEquals(vigilance + ":false", rows(screen).get(5));

        // Leaving with changes asks; cancel leaves them unsaved.
        tapListRow(screen, 7);
        screen.onBackPressed();
        assertEquals(text(R.string.save_user_device), message(dialog()));
        // The negative answer closes the screen without saving.
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        finished();
        assertFalse(server.calls().contains("SetDevicePermission"));

        screen = openForUser1();
        // Row 1 adds the security permission to Office's existing 200, stored as "100,200"; row 7
        // gives Cabin the 402 permission, which also assigns Cabin to user1.
        tapListRow(screen, 1);
        tapListRow(screen, 7);
        screen.findViewById(R.id.save_btn).performClick();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        SetUserDevice saved = screen;
        waitFor(saved::isFinishing);
        assertEquals("100,200", server.deviceAccess("user1").get(office));
        assertEquals("402", server.deviceAccess("user1").get(cabin));
    }
}
