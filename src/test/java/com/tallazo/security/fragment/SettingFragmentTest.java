/*
 * Robolectric tests for the settings page that Main shows after a login against a local ApiServer
 * started by AppRunner. settingsOf logs in, switches to the page through the side menu and waits
 * for the progress layer to hide. open presses a button, reads which activity it started and then
 * pauses and resumes Main, and pick chooses a row in the latest alert dialog. The tests check
 * which buttons open which screens for different permission codes and AppFlags modes. They also
 * check that the channel OSD and start menu choices are kept in SettingsPrefs across a logout and
 * a new start, and that logout drops the token and password but keeps the user id.
 */
package com.tallazo.security.fragment;

import static com.tallazo.security.activity.MainTest.click;
import static com.tallazo.security.activity.MainTest.content;
import static com.tallazo.security.activity.MainTest.key;
import static com.tallazo.security.activity.MainTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tallazo.security.AppRunner;
import com.tallazo.security.activity.Login;
import com.tallazo.security.activity.Main;
import com.tallazo.security.activity.MainTest;
import com.tallazo.security.activity.device.DeviceManager;
import com.tallazo.security.activity.setting.ManageDevice;
import com.tallazo.security.activity.setting.ManageUserAccount;
import com.tallazo.security.activity.setting.ModifyMemberInfo;
import com.tallazo.security.activity.setting.NoticeList;
import com.tallazo.security.activity.setting.PushSetting;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.server.ApiServer;
import com.tallazo.security.storage.AppFlags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SettingFragmentTest {
    /**
     * Every account in this file uses the same password, so only the id is passed. The instanceof
     * assert stops the test at once if the MENU key and menu click did not switch the content to
     * the settings page.
     */
    private static Main settingsOf(ApiServer server, String id) throws Exception {
        Main main = login(server, id, "pass1234!");
        key(main, KeyEvent.KEYCODE_MENU);
        click(main, R.id.env_setting_menu);
        assertTrue(content(main) instanceof SettingFragment);
        // The page loads behind a progress layer. Waiting up to 5000 ms for it to hide keeps later
        // clicks and reads off a covered or half-filled page.
        AppRunner.idleUntil(() -> !main.findViewById(R.id.progress_layer).isShown(), 5000);
        return main;
    }

    /** Clicks a settings button; returns the screen it started, then comes back to Main. */
    private static String open(Main main, int button) {
        click(main, button);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Pausing and resuming the controller brings Main back to the foreground as if the started
        // screen had closed, so the next open call starts from the settings page again.
        MainTest.controller.pause().resume();
        // If the click started nothing this is null, and an assertEquals against a class name then
        // fails and shows null.
        return started == null ? null : started.getComponent().getClassName();
    }

    /**
     * Rows are matched with equals on the adapter items, so the text must match an item exactly.
     * If no row matches, nothing is clicked, the dialog stays open and the assertFalse below
     * fails.
     */
    private static void pick(String row) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) shadowOf(dialog).getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (row.equals(list.getAdapter().getItem(i)))
                list.performItemClick(list, i, i);
        // The 200 ms idle lets the item click dismiss the dialog before its state is checked.
        AppRunner.idle(200);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void buttonsOpenTheirScreensWhereAllowed() throws Exception {
        ApiServer server = AppRunner.start();
        // With codes 200, 401 and 402 every button here opens its screen, and the notice button is
        // visible.
        server.addAccount("owner1", "pass1234!", "Owner", "200", "401", "402");
        server.addDevice("owner1", "Shop", "Seoul", false);
        Main main = settingsOf(server, "owner1");
        assertEquals(ModifyMemberInfo.class.getName(), open(main, R.id.member_btn));
        assertEquals(ManageUserAccount.class.getName(), open(main, R.id.manage_user_btn));
        assertEquals(ManageDevice.class.getName(), open(main, R.id.manage_device_btn));
        assertEquals(PushSetting.class.getName(), open(main, R.id.push_setting_btn));
        assertEquals(View.VISIBLE, main.findViewById(R.id.notice_btn).getVisibility());
        assertEquals(NoticeList.class.getName(), open(main, R.id.notice_btn));
    }

    @Test
    public void buttonsFollowPermissionsAndDeviceMode() throws Exception {
        // The flag is set before AppRunner.start, so the app runs in legacy mode from the login
        // on. The viewer account has only code 200, so user management is disabled while device
        // management opens DeviceManager instead of ManageDevice.
        AppFlags.legacyMode = true;
        ApiServer server = AppRunner.start();
        server.addAccount("viewer", "pass1234!", "Viewer", "200");
        server.addDevice("viewer", "Shop", "Seoul", false);
        Main main = settingsOf(server, "viewer");
        assertFalse(main.findViewById(R.id.manage_user_btn).isEnabled());
        assertTrue(main.findViewById(R.id.manage_device_btn).isEnabled());
        assertEquals(DeviceManager.class.getName(), open(main, R.id.manage_device_btn));
        // The flags change while the app runs. Leaving for the gallery and coming back makes the
        // settings page read them again, after which device management is disabled and the notice
        // button is gone.
        AppFlags.legacyMode = false;
        AppFlags.debugLogging = false;
        key(main, KeyEvent.KEYCODE_MENU);
        click(main, R.id.gallery_menu);
        key(main, KeyEvent.KEYCODE_MENU);
        click(main, R.id.env_setting_menu);
        AppRunner.idleUntil(() -> !main.findViewById(R.id.progress_layer).isShown(), 5000);
        assertFalse(main.findViewById(R.id.manage_device_btn).isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.notice_btn).getVisibility());
    }

    @Test
    public void channelOsdAndStartMenuAreStored() throws Exception {
        ApiServer server = AppRunner.start();
        server.addAccount("owner1", "pass1234!", "Owner", "200", "401", "402");
        server.addDevice("owner1", "Shop", "Seoul", false);
        Main main = settingsOf(server, "owner1");
        // These are the preferences the app writes, so the values stored by each choice can be
        // read here.
        SharedPreferences prefs = SettingsPrefs.getPreferences(main);
        TextView osd = main.findViewById(R.id.channel_osd_text);
        TextView start = main.findViewById(R.id.start_menu_text);
        // The defaults before any choice are the name for the channel OSD and live security for
        // the start menu.
        assertEquals(main.getString(R.string.name), osd.getText().toString());
        assertEquals(main.getString(R.string.live_security), start.getText().toString());

        click(main, R.id.channel_osd_btn);
        pick(main.getString(R.string.index));
        // Picking the index row stores 1 under channOsdType, and the label follows the choice.
        assertEquals(1, prefs.getInt("channOsdType", 0));
        assertEquals(main.getString(R.string.index), osd.getText().toString());

        click(main, R.id.start_menu_btn);
        ListView menus = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The start menu dialog has three rows, yet picking gallery stores 4. The stored value is
        // therefore a menu index and not the row position, which could only be 0 to 2.
        assertEquals(3, menus.getAdapter().getCount());
        pick(main.getString(R.string.gallery));
        assertEquals(4, prefs.getInt("startMenuIndex", -1));
        assertEquals(main.getString(R.string.gallery), start.getText().toString());

        // Logged out, and at the next start of the app both choices are back.
        click(main, R.id.logout_btn);
        // Waits up to 5000 ms for the next activity after logout before the app is started again.
        AppRunner.awaitNext(5000);
        // The app starts again with a fresh server that holds the same account and device, so only
        // what the preferences kept carries over.
        server = AppRunner.start();
        server.addAccount("owner1", "pass1234!", "Owner", "200", "401", "402");
        server.addDevice("owner1", "Shop", "Seoul", false);
        Main again = login(server, "owner1", "pass1234!");
        // The gallery opens first because startMenuIndex was stored as 4.
        assertTrue(content(again) instanceof GalleryFragment);
        key(again, KeyEvent.KEYCODE_MENU);
        click(again, R.id.env_setting_menu);
        assertEquals(main.getString(R.string.index), ((TextView) again.findViewById(R.id.channel_osd_text)).getText().toString());
    }

    @Test
    public void logoutClearsSavedLoginAndReturnsToLogin() throws Exception {
        ApiServer server = AppRunner.start();
        server.addAccount("owner1", "pass1234!", "Owner", "200");
        server.addDevice("owner1", "Shop", "Seoul", false);
        Main main = settingsOf(server, "owner1");
        SharedPreferences prefs = SettingsPrefs.getPreferences(main);
        // A login leaves a non-empty userToken, which makes the removal checked below meaningful.
        assertFalse(prefs.getString("userToken", "").isEmpty());
        click(main, R.id.logout_btn);
        Login login = AppRunner.awaitNext(5000);
        // Logout tells the server with a LogOut call and removes userToken and securedPw. It keeps
        // userId, and the Login screen fills its id field from that value.
        assertTrue(server.calls().contains("LogOut"));
        assertNull(prefs.getString("userToken", null));
        assertNull(prefs.getString("securedPw", null));
        assertEquals("owner1", prefs.getString("userId", null));
        assertTrue(main.isFinishing());
        assertEquals("owner1", ((TextView) login.findViewById(R.id.id_input)).getText().toString());
    }
}
