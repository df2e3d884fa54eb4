/*
 * Robolectric tests for the security page, VigilanceFragment, covering its connection to the
 * recorder and the flags read from ApiServer. They move the device between secure, release and at
 * home by slider drags, option menu items and plain buttons, and check the confirm and result
 * dialogs and the device's levelA. start seeds the server and sets the server field; openPage logs
 * in, opens the page, sets the page field and waits through awaitReady. view, shown and drag read
 * that page, so start must run before openPage. Further tests cover recorder refusals, permission
 * and standalone refusals, the release password, changing the security password in settings and a
 * guard dispatch request.
 */
package com.tallazo.security.fragment;

import static com.tallazo.security.fragment.SecurityPageSteps.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tallazo.security.AppRunner;
import com.tallazo.security.activity.AccountSteps;
import com.tallazo.security.activity.DispatchPopup;
import com.tallazo.security.activity.ReleaseSecure;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.download.Dra2JniLib;
import com.tallazo.security.server.ApiServer;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
public class VigilanceFragmentTest {
    /**
     * Used to build the exact strings that the dialogs and toasts are expected to show.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ApiServer server;
    private View page;

    /** The account owner1 with the given codes and its device Shop (device_ix 1) at vigilance flag. */
    private void start(int vigilanceFlag, String... codes) throws Exception {
        AppFlags.traceLogging = true;
        server = SecurityPageSteps.start();
        server.addAccount("owner1", PASSWORD, "Owner", codes);
        SecurityPageSteps.addDevice(server, "owner1", "Shop", false);
        server.setVigilanceFlag("1", vigilanceFlag);
    }

    /** Logs in and opens the security page from the side menu; waits until it is connected and has the state. */
    private void openPage() throws Exception {
        SecurityPageSteps.logIn("owner1");
        page = SecurityPageSteps.openFromMenu(R.id.security_menu, VigilanceFragment.class).getView();
        awaitReady();
    }

    /** Waits until the recorder is connected and the page's last server task has shown its answer. */
    private void awaitReady() {
        // All four conditions must hold before the test goes on: the device is live-connected,
        // GetVigilanceStatus was called, the fragment's own task has finished and the progress
        // popup is gone. Otherwise the test could read the slider before the fetched state is
        // shown. The assertTrue fails if this takes more than 10000 ms.
        VigilanceFragment fragment = SecurityPageSteps.page(VigilanceFragment.class);
        assertTrue(AppRunner.idleUntil(() -> AppState.getSelectedDevice().liveConnected
                && server.calls().contains("GetVigilanceStatus")
                && fragment.task != null && fragment.task.getStatus() == AsyncTask.Status.FINISHED
                && view(R.id.progress_popup).getVisibility() == View.GONE, 10000));
        // The extra 300 ms lets the views take the state that the finished task posted.
        AppRunner.idle(300);
    }

    private View view(int id) {
        return page.findViewById(id);
    }

    /** The slider position shown: 0 secure, 1 release, 2 at home. */
    private int shown() {
        // The array order gives the 0, 1, 2 numbering of the doc comment above.
        int[] layers = {R.id.security_secure_layer, R.id.security_release_layer, R.id.security_athome_layer};
        int index = -1;
        for (int i = 0; i < layers.length; i++)
            if (view(layers[i]).isSelected()) {
                // More than one selected layer fails this assert. If no layer is selected, the
                // method returns -1.
                assertEquals("one position shown", -1, index);
                index = i;
            }
        return index;
    }

    /** Drags the slider strip by dx: one third of its width to the right brings secure to the middle. */
    private void drag(float thirds) {
        View strip = view(R.id.slider_layer);
        // For example, with a 300 px strip, drag(1) gives dx 100: down at x 150, move at 200 and
        // up at 250, each 50 ms apart. drag(-1) moves the same distance to the left.
        float dx = thirds * strip.getWidth() / 3f;
        long t = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 10, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150 + dx / 2, 10, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 150 + dx, 10, 0));
        AppRunner.idle(300);
    }

    /**
     * Items are found by adapter item id, not by position, and the click passes a null view with
     * that id. An unknown id throws an AssertionError.
     */
    private void optionMenu(long itemId) {
        ListView menu = (ListView) view(R.id.option_menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (menu.getAdapter().getItemId(i) == itemId) {
                menu.performItemClick(null, i, itemId);
                AppRunner.idle(300);
                return;
            }
        throw new AssertionError("no menu item " + itemId);
    }

    /** Answers the confirm dialog with yes and returns the recorder's answer dialog. */
    private AlertDialog confirm(int mode) {
        // The confirm message must name the mode, formatted into security_confirm. Pressing yes
        // sends the request, and the recorder's answer comes as a new dialog.
        AlertDialog dialog = AccountSteps.waitDialog();
        assertEquals(context.getString(R.string.security_confirm, context.getString(mode)), AccountSteps.message(dialog));
        AccountSteps.answer(dialog, AlertDialog.BUTTON_POSITIVE);
        return nextDialog(dialog);
    }

    /** Waits for a dialog other than the one shown before. */
    private static AlertDialog nextDialog(AlertDialog before) {
        // The comparison is by identity, so an answer dialog can only be taken once it replaces
        // the confirm dialog as the latest one. The wait is at most 5000 ms.
        AppRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != before, 5000);
        return AccountSteps.waitDialog();
    }

    private void close(AlertDialog dialog) {
        // Dismissing and then idling lets the page update after the result dialog closes.
        dialog.dismiss();
        AppRunner.idle(100);
    }

    private AlertDialog alert(int messageRes) {
        AlertDialog dialog = AccountSteps.waitDialog();
        assertEquals(context.getString(messageRes), AccountSteps.message(dialog));
        return dialog;
    }

    @Test
    public void theSecurityPageConnectsReadsTheFlagsAndShowsTheState() throws Exception {
        start(2, "100", "200", "300");
        AppFlags.useHttps = true;
        AppFlags.cloudSync = true;
        // A dispatch flag and an access control setting on device 1 lead the page to ask for both
        // and to show the request and access control buttons.
        server.setDispatchFlag("1", 2);
        server.setAccessControl("1", 1);
        openPage();

        assertTrue(server.calls().containsAll(Arrays.asList("GetDeviceConnectInfo", "GetDispatchStatus", "GetAccessControl")));
        assertEquals("Shop", ((TextView) view(R.id.select_security_area_text)).getText().toString());
        // Flag 2 shows position 0, secure.
        assertEquals(0, shown());
        // Armed: only release is offered.
        assertTrue(view(R.id.security_release_layer).isEnabled());
        assertFalse(view(R.id.security_secure_layer).isEnabled() || view(R.id.security_athome_layer).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.request_btn).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.access_control_btn).getVisibility());
    }

    @Test
    public void atHomeDisarmAndArmSetTheRecorderAfterConfirming() throws Exception {
        start(1, "100", "200");
        openPage();
        // Without their settings the dispatch and door flags are not asked for.
        assertFalse(server.calls().contains("GetDispatchStatus") || server.calls().contains("GetAccessControl"));
        assertEquals(View.GONE, view(R.id.request_btn).getVisibility());
        assertEquals(1, shown());
        DeviceInfo device = AppState.getSelectedDevice();

        // Option item id 4 is at home. After it is confirmed, levelA becomes 3 and the slider
        // shows position 2.
        optionMenu(4L);
        AlertDialog done = confirm(R.string.security_athome);
        assertEquals(context.getString(R.string.security_succeed, context.getString(R.string.security_athome)), AccountSteps.message(done));
        close(done);
        assertEquals(3, device.levelA);
        assertEquals(2, shown());

        // From at home the slider goes back to release through the release screen, which asks
        // nothing when no security password is used.
        drag(1);
        // Moving from at home to release opens the ReleaseSecure screen instead of a confirm
        // dialog.
        ReleaseSecure release = SecurityPageSteps.child();
        assertEquals(View.GONE, release.findViewById(R.id.pw_input).getVisibility());
        release.findViewById(R.id.ok_btn).performClick();
        // Going back to the page lets it show the release result. levelA 1 then matches release,
        // as in the flag 1 start.
        SecurityPageSteps.back(release);
        done = AccountSteps.waitDialog();
        assertEquals(context.getString(R.string.security_succeed, context.getString(R.string.security_release)), AccountSteps.message(done));
        close(done);
        assertEquals(1, device.levelA);
        assertEquals(1, shown());

        // Declining leaves the state; confirming arms.
        drag(1);
        AlertDialog ask = AccountSteps.waitDialog();
        AccountSteps.answer(ask, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, shown());
        drag(1);
        done = confirm(R.string.security_secure);
        assertEquals(context.getString(R.string.security_succeed, context.getString(R.string.security_secure)), AccountSteps.message(done));
        close(done);
        // Arming sets levelA to 2, shown as position 0.
        assertEquals(2, device.levelA);
        assertEquals(0, shown());
    }

    @Test
    public void withoutTheSliderPlainButtonsArmAndRelease() throws Exception {
        start(1, "100", "200");
        AppFlags.soundEnabled = false;
        openPage();
        View secure = view(R.id.security_secure_btn), release = view(R.id.security_release_btn), atHome = view(R.id.security_athome_btn);
        // The button of the current state is both selected and disabled, so it cannot be pressed
        // again.
        assertTrue(release.isSelected() && !release.isEnabled() && secure.isEnabled() && atHome.isEnabled());

        secure.performClick();
        close(confirm(R.string.security_secure));
        // Once the device is armed, only release stays enabled and at home is disabled too, as
        // with the slider layers.
        assertTrue(secure.isSelected() && !secure.isEnabled() && !atHome.isEnabled() && release.isEnabled());
        // Release goes through the ReleaseSecure screen here as well. Its result dialog is closed
        // before levelA is read.
        release.performClick();
        ReleaseSecure screen = SecurityPageSteps.child();
        screen.findViewById(R.id.ok_btn).performClick();
        SecurityPageSteps.back(screen);
        close(AccountSteps.waitDialog());
        assertEquals(1, AppState.getSelectedDevice().levelA);
        assertTrue(release.isSelected() && !release.isEnabled() && secure.isEnabled());
    }

    @Test
    public void aRecorderRefusalListsTheOpenDoorsOrTheDisconnectedReader() throws Exception {
        start(1, "100", "200");
        openPage();
        String failed = context.getString(R.string.security_failed, context.getString(R.string.security_secure));

        // The recorder refuses with the open doors as bits from bit 2 (doors 1 and 3), or -1 when
        // its card reader is disconnected; the page stays released.
        int[] refusals = {(1 | 4) << 2, -1};
        String[] messages = {context.getString(R.string.security_error_door_open, "1, 3"),
                context.getString(R.string.security_error_reader_disconnect)};
        for (int i = 0; i < refusals.length; i++) {
            // The refusal is set on the recorder before each drag, so the confirmed secure request
            // is refused with that value.
            Dra2JniLib.setModeRefusal(SecurityPageSteps.RECORDER, refusals[i]);
            drag(1);
            AlertDialog refused = confirm(R.string.security_secure);
            // The failure text goes in the dialog title and the reason in its message. Afterwards
            // levelA stays 1 and secure stays enabled, so arming can be tried again.
            assertEquals(failed, shadowOf(refused).getTitle().toString());
            assertEquals(messages[i], AccountSteps.message(refused));
            AccountSteps.answer(refused, AlertDialog.BUTTON_POSITIVE);
            assertEquals(1, AppState.getSelectedDevice().levelA);
            assertEquals(1, shown());
            assertTrue(view(R.id.security_secure_layer).isEnabled());
        }
    }

    @Test
    public void standaloneDevicesAndDevicesWithoutPermission100AreRefused() throws Exception {
        AppFlags.traceLogging = true;
        server = SecurityPageSteps.start();
        server.addAccount("owner1", PASSWORD, "Owner", "100", "200");
        // user1 is a user under owner1. Gate gets only code 200, while the standalone Kiosk and
        // Shop get code 100.
        server.setAccountType("owner1", 21);
        server.addUser("owner1", "user1", PASSWORD, "User", "100", "200");
        String gate = SecurityPageSteps.addDevice(server, "owner1", "Gate", false);
        String kiosk = SecurityPageSteps.addDevice(server, "owner1", "Kiosk", true);
        String shop = SecurityPageSteps.addDevice(server, "owner1", "Shop", false);
        server.assignDevice("user1", gate, "200");
        server.assignDevice("user1", kiosk, "100");
        server.assignDevice("user1", shop, "100");
        // user1 logs in instead of the owner, so only the codes given per device through
        // assignDevice apply.
        SecurityPageSteps.logIn("user1");
        page = SecurityPageSteps.openFromMenu(R.id.security_menu, VigilanceFragment.class).getView();

        // Remote mode: the first device lacks 100, so the page says so and connects nothing.
        AccountSteps.answer(alert(R.string.no_permission_vigilance), AlertDialog.BUTTON_POSITIVE);
        assertFalse(server.calls().contains("GetDeviceConnectInfo") || server.calls().contains("GetVigilanceStatus"));
        assertFalse(view(R.id.security_release_layer).isEnabled() || view(R.id.security_secure_layer).isEnabled());
        // The device list offers the devices with 100; the standalone one (service code 02) is refused.
        ListView devices = (ListView) view(R.id.device_listview);
        // Only Kiosk and Shop are listed, in that order, since Gate lacks code 100.
        assertEquals(2, devices.getAdapter().getCount());
        assertEquals("Kiosk", ((DeviceInfo) devices.getAdapter().getItem(0)).deviceName);
        devices.performItemClick(null, 0, 0);
        AccountSteps.answer(alert(R.string.standalone_dev_vigilance), AlertDialog.BUTTON_POSITIVE);
        assertFalse(server.calls().contains("GetVigilanceStatus"));
        // Choosing Shop, which has 100 and is not standalone, connects and reads its state, which
        // flag 0 leaves at release.
        devices.performItemClick(null, 1, 1);
        awaitReady();
        assertEquals("Shop", AppState.getSelectedDevice().deviceName);
        assertEquals(1, shown());
    }

    @Test
    public void releaseAsksTheSecurityPasswordWhenItIsUsed() throws Exception {
        start(2, "100", "200");
        // Unlike the at-home test, where the password field was gone, this setup expects the
        // release screen to ask for a password.
        AppFlags.recordingEnabled = true;
        openPage();
        assertEquals(0, shown());
        // From secure, a drag of one third to the left opens the release screen.
        drag(-1);
        ReleaseSecure release = SecurityPageSteps.child();
        // The id is filled in with the logged-in account and cannot be edited.
        assertEquals("owner1", ((EditText) release.findViewById(R.id.id_input)).getText().toString());
        assertFalse(release.findViewById(R.id.id_input).isEnabled());

        // An empty password gives the no_pw toast without reaching the server. A wrong password
        // reaches the server, which answers with error 1102, and the screen stays open.
        release.findViewById(R.id.ok_btn).performClick();
        assertTrue(AccountSteps.toastShown(R.string.no_pw));
        assertFalse(server.calls().contains("CheckVigilancePassword"));
        ((EditText) release.findViewById(R.id.pw_input)).setText("wrong123");
        release.findViewById(R.id.ok_btn).performClick();
        AccountSteps.answer(alert(R.string.server_error_1102), AlertDialog.BUTTON_POSITIVE);
        assertFalse(release.isFinishing());
        // No security password was set, so the login password serves.
        ((EditText) release.findViewById(R.id.pw_input)).setText(PASSWORD);
        release.findViewById(R.id.ok_btn).performClick();
        // A correct password makes the screen finish itself, waited for up to 5000 ms.
        assertTrue(AppRunner.idleUntil(release::isFinishing, 5000));
        SecurityPageSteps.back(release);
        AlertDialog done = AccountSteps.waitDialog();
        assertEquals(context.getString(R.string.security_succeed, context.getString(R.string.security_release)), AccountSteps.message(done));
        assertEquals(1, AppState.getSelectedDevice().levelA);
        assertEquals(1, shown());
    }

    @Test
    public void theSecurityPasswordIsChangedInSettings() throws Exception {
        start(1, "100", "200");
        AppFlags.recordingEnabled = true;
        SecurityPageSteps.logIn("owner1");
        // The settings page is already the content after this login, so the button is reached
        // without the side menu.
        View settings = SecurityPageSteps.page(SettingFragment.class).getView();
        View button = settings.findViewById(R.id.vigilance_password_btn);
        assertTrue(button.getVisibility() == View.VISIBLE && button.isEnabled());
        button.performClick();
        AlertDialog dialog = AccountSteps.waitDialog();
        // Each row holds the current password, the new password and its confirmation. The first
        // three rows fail before any server call: an empty current password, an empty new password
        // and a confirmation that does not match.
        String[][] tries = {{"", "", "", null}, {PASSWORD, "", "", null}, {PASSWORD, "guard123", "guard124", null},
                {"wrong123", "guard123", "guard123", "CALL"}, {PASSWORD, "guard123", "guard123", "CALL"}};
        int[] toasts = {R.string.vigilance_pass_no_user, R.string.vigilance_pass_no_pass, R.string.vigilance_pass_not_match};
        for (int i = 0; i < tries.length; i++) {
            ((EditText) dialog.findViewById(R.id.user_pw_input)).setText(tries[i][0]);
            ((EditText) dialog.findViewById(R.id.new_pw_input)).setText(tries[i][1]);
            ((EditText) dialog.findViewById(R.id.confirm_input)).setText(tries[i][2]);
            // Toasts are cleared before each press, so toastShown sees only the toast from this
            // press.
            ShadowToast.reset();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            if (i < toasts.length) {
                assertTrue(AccountSteps.toastShown(toasts[i]));
                assertFalse(server.calls().contains("ChangeVigilancePassword"));
            } else if (i == 3) {
                AlertDialog error = nextDialog(dialog);
                assertEquals(context.getString(R.string.server_error_1102), AccountSteps.message(error));
                AccountSteps.answer(error, AlertDialog.BUTTON_POSITIVE);
                assertTrue(dialog.isShowing());
            } else {
                assertTrue(AccountSteps.toastShown(R.string.vigilance_pass_changed));
            }
        }
        // Only the successful last row closes the dialog. The server then stores the SHA-256 of
        // the new password, not the text.
        assertFalse(dialog.isShowing());
        assertEquals(ApiServer.sha256("guard123"), server.accountInfo("owner1").get("vigilance_pw"));
    }

    @Test
    public void aGuardDispatchIsRequestedFromThePage() throws Exception {
        start(1, "100", "200");
        AppFlags.useHttps = true;
        // A dispatch flag on device 1 makes the page show the request button, as in the first
        // test.
        server.setDispatchFlag("1", 2);
        openPage();
        view(R.id.request_btn).performClick();
        DispatchPopup popup = SecurityPageSteps.child();
        popup.findViewById(R.id.dispatch_btn).performClick();
        assertTrue(AccountSteps.toastShown(R.string.request_dispatch_succeed));
        assertTrue(popup.isFinishing());
        // The server records the request as the account id and device index, owner1 and 1.
        assertEquals(Arrays.asList("owner1:1"), server.dispatchRequests());
    }
}
