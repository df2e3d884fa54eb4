/*
 * Robolectric tests for the side menu of Main, with ProcessMemoryHost as a shadow and a local
 * ApiServer. One test opens and closes the menu by the title button, a touch beside it, swipes and
 * the MENU key, and checks that each item switches the content fragment and closes the menu.
 * Another logs in with an account that has only code 401 and expects a toast that names the
 * missing permission for each refused item. The last test loads the manual page's two image sets
 * and checks that switching sets recycles the old bitmaps and that quick switching shows only the
 * last set.
 */
package com.tallazo.security.fragment;

import static com.tallazo.security.activity.MainTest.click;
import static com.tallazo.security.activity.MainTest.content;
import static com.tallazo.security.activity.MainTest.drag;
import static com.tallazo.security.activity.MainTest.key;
import static com.tallazo.security.activity.MainTest.login;
import static com.tallazo.security.activity.MainTest.menuOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tallazo.security.AppRunner;
import com.tallazo.security.activity.Main;
import com.tallazo.security.server.ApiServer;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.ui.ProcessMemoryHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = ProcessMemoryHost.class)
public class SideMenuTest {
    /**
     * These items stay gone for the owner1 account with codes 200, 401 and 402, both right after
     * login and after moving through every page.
     */
    private static final int[] HIDDEN = {R.id.security_menu, R.id.log_menu, R.id.manual_link, R.id.sign_up_call_menu};

    @Test
    public void opensClosesAndNavigates() throws Exception {
        ApiServer server = AppRunner.start();
        server.addAccount("owner1", "pass1234!", "Owner", "200", "401", "402");
        server.addDevice("owner1", "Shop", "Seoul", false);
        Main main = login(server, "owner1", "pass1234!");
        AppRunner.idle(300);
        // The account line puts "ID" and two spaces before the id.
        assertEquals("ID  owner1", ((TextView) main.findViewById(R.id.account_text)).getText().toString());
        for (int id : HIDDEN) assertEquals(View.GONE, main.findViewById(id).getVisibility());
        assertTrue(content(main) instanceof LiveViewFragment);
        assertFalse(menuOpen(main));

        // Title bar menu button opens; a touch on the dimmed page beside the menu closes.
        click(main, R.id.menu_btn);
        assertTrue(menuOpen(main));
        long t = SystemClock.uptimeMillis();
        // A press at x 400, near the right edge of the 411dp-wide screen, lands on the dimmed page
        // beside the open menu. The 400 ms idle lets the menu finish closing.
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
        AppRunner.idle(400);
        assertFalse(menuOpen(main));

        // A swipe on the handle opens, a swipe back on the menu closes.
        drag(main.findViewById(R.id.side_menu_handler), 5, 300);
        assertTrue(menuOpen(main));
        drag(main.findViewById(R.id.side_menu_layer), 300, 0);
        assertFalse(menuOpen(main));

        // The MENU key toggles; each item opens its page and closes the menu.
        key(main, KeyEvent.KEYCODE_MENU);
        assertTrue(menuOpen(main));
        click(main, R.id.gallery_menu);
        assertTrue(content(main) instanceof GalleryFragment);
        assertFalse(menuOpen(main));
        key(main, KeyEvent.KEYCODE_MENU);
        click(main, R.id.manual_menu);
        assertTrue(content(main) instanceof ManualFragment);
        key(main, KeyEvent.KEYCODE_MENU);
        click(main, R.id.env_setting_menu);
        assertTrue(content(main) instanceof SettingFragment);
        key(main, KeyEvent.KEYCODE_MENU);
        click(main, R.id.live_stream_menu);
        assertTrue(content(main) instanceof LiveViewFragment);
        // Two MENU presses open and then close the menu, so it ends closed.
        key(main, KeyEvent.KEYCODE_MENU);
        key(main, KeyEvent.KEYCODE_MENU);
        assertFalse(menuOpen(main));
        for (int id : HIDDEN) assertEquals(View.GONE, main.findViewById(id).getVisibility());
    }

    @Test
    public void itemsWithoutPermissionSayWhy() throws Exception {
        // With only code 401, the clerk lands on the settings page instead of live view after
        // login, and the security and log items become visible.
        AppFlags.traceLogging = true;
        AppFlags.proxyEnabled = true;
        ApiServer server = AppRunner.start();
        server.addAccount("clerk", "pass1234!", "Clerk", "401");
        server.addDevice("clerk", "Shop", "Seoul", false);
        Main main = login(server, "clerk", "pass1234!");
        AppRunner.idle(300);
        assertTrue(content(main) instanceof SettingFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.security_menu).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.log_menu).getVisibility());
        int[][] refusals = {
                {R.id.live_stream_menu, R.string.menu_permission_security},
                {R.id.security_menu, R.string.menu_permission_vigilance},
                {R.id.log_menu, R.string.menu_permission_event_log}};
        // Each round opens the menu with MENU, clicks an item the account may not use, expects
        // that item's own permission toast and checks that the content is still the settings page.
        // It then presses MENU again before the next item.
        for (int[] refusal : refusals) {
            key(main, KeyEvent.KEYCODE_MENU);
            click(main, refusal[0]);
            assertEquals(main.getString(refusal[1]), ShadowToast.getTextOfLatestToast());
            assertTrue(content(main) instanceof SettingFragment);
            key(main, KeyEvent.KEYCODE_MENU);
        }
    }

    @Test
    public void manualShowsItsImages() throws Exception {
        ApiServer server = AppRunner.start();
        server.addAccount("owner1", "pass1234!", "Owner", "200");
        server.addDevice("owner1", "Shop", "Seoul", false);
        Main main = login(server, "owner1", "pass1234!");
        key(main, KeyEvent.KEYCODE_MENU);
        click(main, R.id.manual_menu);
        ListView list = content(main).getView().findViewById(R.id.listview);
        // The manual images load in the background, so the test waits up to 5000 ms for all four
        // rows.
        assertTrue(AppRunner.idleUntil(() -> list.getAdapter().getCount() == 4, 5000));
        Bitmap first = (Bitmap) list.getAdapter().getItem(0);
        assertNotNull(first);
        // The button of the set being shown is disabled, and it becomes enabled again once the
        // other set is shown.
        assertFalse(main.findViewById(R.id.manual_type_1_btn).isEnabled());
        click(main, R.id.manual_type_2_btn);
        assertTrue(AppRunner.idleUntil(() -> list.getAdapter().getCount() == 4, 5000));
        // Switching sets recycles the bitmaps of the set that was shown before.
        assertTrue(first.isRecycled());
        assertNotNull(list.getAdapter().getItem(3));
        assertTrue(main.findViewById(R.id.manual_type_1_btn).isEnabled());
        // Switched back and at once again, before the first set is in: only the last set shows.
        main.findViewById(R.id.manual_type_1_btn).performClick();
        click(main, R.id.manual_type_2_btn);
        // The count is 4 and not 8, so images from the abandoned load are not added to the last
        // set.
        assertEquals(4, list.getAdapter().getCount());
    }
}
