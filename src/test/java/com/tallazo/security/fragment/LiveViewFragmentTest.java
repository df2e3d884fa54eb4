/*
 * Covers the live page under Robolectric, with RenderCounter standing in for
 * GLSurfaceView.requestRender, so GL redraws are counted rather than run. The first test connects
 * a cloud device and checks its channels, OSD names and frames. It then cycles the layouts with
 * the overlay buttons and their saved preferences, and keeps a channel full screen through the
 * index reload. Last, it checks the delayed disconnect on pause and the reconnect on resume. The
 * second test stores a device the user entered without a login, answers the login dialog this
 * raises, then switches to a recorder that refuses the session and checks the error shown. Both
 * tests share LiveSteps' static state.
 */
package com.tallazo.security.fragment;

import static com.tallazo.security.fragment.LiveSteps.click;
import static com.tallazo.security.fragment.LiveSteps.field;
import static com.tallazo.security.fragment.LiveSteps.render;
import static com.tallazo.security.fragment.LiveSteps.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.tallazo.security.AppRunner;
import com.tallazo.security.activity.AccountSteps;
import com.tallazo.security.activity.MainTest;
import com.tallazo.security.api.ApiEndpoint;
import com.tallazo.security.api.WebApi;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.device.ItemListStore;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.device.UserAccount;
import com.tallazo.security.download.Dra2JniLib;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.view.OverlayButton;
import com.tallazo.security.view.RenderView;
import com.tallazo.security.view.element.TextOverlay;
import com.tallazo.security.view.layout.GridLayout;
import com.tallazo.security.view.layout.PagedLayout;
import com.tallazo.security.view.layout.SingleLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collections;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveSteps.RenderCounter.class)
public class LiveViewFragmentTest {
    @Test
    public void liveViewConnectsShowsChannelsAndLayouts() throws Exception {
        LiveSteps.start("200");
        LiveSteps.openLive();
        // The cloud device came without connect info: the page asked the server for it.
        assertTrue(LiveSteps.server.calls().contains("GetDeviceConnectInfo"));
        DeviceInfo device = AppState.getSelectedDevice();
        // The four channels match the four CAMERAS names registered for "p2p-shop".
        assertEquals(4, device.channelCount);
        RenderView render = render();
        assertEquals(4, render.getChannelCount());

        // Frames reach the render view for every shown channel, with the clock as OSD time.
        LiveSteps.RenderCounter.renders.set(0);
        assertTrue(AppRunner.idleUntil(() -> render.getChannel(3).streamWidth > 0, 5000));
        TextOverlay[] osd = field(render, "textOverlays");
        // The third CAMERAS name is empty, so its OSD shows "CH 3", the channel's number counted
        // from 1.
        String[] names = {"Door", "Yard", "CH 3", "Back"};
        for (int ch = 0; ch < 4; ch++) {
            // Every channel's frames arrive 352 wide.
            assertEquals(352, render.getChannel(ch).streamWidth);
            assertEquals(names[ch], osd[ch].text);
        }
        // The OSD time's first value is the current hour.
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), osd[0].firstValue);
        // At least 8 redraws are requested once frames flow; the shadow counts them.
        assertTrue(AppRunner.idleUntil(() -> LiveSteps.RenderCounter.renders.get() >= 8, 5000));

        // Layouts: a grid of the stored column count, the classic pages, a column count, one channel.
        assertTrue(render.getRenderModule() instanceof GridLayout);
        // A fresh app with no stored column count shows 3 columns.
        assertEquals(3, render.getRenderModule().getColumns());
        OverlayButton overlay = view(R.id.overlay_button);
        // viewer_btn brings up the overlay, whose buttons are found by their tags "c", "2" and
        // "s".
        click(R.id.viewer_btn);
        overlay.findViewWithTag("c").performClick();
        assertTrue(render.getRenderModule() instanceof PagedLayout);
        // Tag "2" stores the column count, and the classic choice is stored as viewerTypeClassic.
        overlay.findViewWithTag("2").performClick();
        SharedPreferences prefs = SettingsPrefs.getPreferences(RuntimeEnvironment.getApplication());
        assertTrue(prefs.getBoolean("viewerTypeClassic", false));
        assertEquals(2, prefs.getInt("viewerColumnCount", 0));
        // Tag "s" goes back to a grid that uses the new column count of 2.
        overlay.findViewWithTag("s").performClick();
        assertTrue(render.getRenderModule() instanceof GridLayout);
        assertEquals(2, render.getRenderModule().getColumns());
        // Gives the tiles real bounds so the double tap lands on channel 1.
        LiveSteps.draw(800, 600);
        LiveSteps.doubleTap(render.getChannel(1));
        assertTrue("" + render.getRenderModule(), render.getRenderModule() instanceof SingleLayout);
        // In single view, channel 1 is the high-resolution stream.
        assertEquals(1, render.getHighResChannel());
        // It stays through the page's 10 s reload of the recording index; back shows the grid, not the exit toast.
        AppRunner.idle(11000);
        assertTrue(render.getRenderModule() instanceof SingleLayout);
        assertEquals(1, render.getHighResChannel());
        // In single view, back returns to the grid and does not show the press-back-to-exit toast.
        MainTest.key(LiveSteps.main, KeyEvent.KEYCODE_BACK);
        assertFalse(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.press_back_for_exit)));
        assertTrue(AppRunner.idleUntil(() -> render.getRenderModule() instanceof GridLayout, 10000));
        // -1 means no channel is high resolution.
        assertEquals(-1, render.getHighResChannel());

        // Leaving the page disconnects 20 s later; coming back reconnects.
        LiveSteps.controller.pause();
        AppRunner.idle(19000);
        assertTrue(device.liveConnected);
        AppRunner.idle(1500);
        assertTrue(AppRunner.idleUntil(() -> !device.liveConnected && device.liveHandle == 0, 10000));
        // Resuming the page connects again.
        LiveSteps.controller.resume();
        assertTrue(AppRunner.idleUntil(LiveSteps::live, 10000));
    }

    @Test
    public void aLocalDeviceAsksForItsLoginTheDropDownSwitchesAndARefusingRecorderShowsItsError() throws Exception {
        LiveSteps.start("200");
        // The account's stored device list holds a device the user entered, without a login.
        AppFlags.legacyMode = true;
        ApiEndpoint.baseUrl = LiveSteps.server.baseUrl();
        UserAccount user = new UserAccount("owner", "pw1234");
        user.decryptPassword();
        assertTrue(WebApi.logIn(user, "seed"));
        DeviceInfo entered = new DeviceInfo();
        entered.cloudRegistered = false;
        entered.deviceName = "Home";
        entered.publicIp = "home.example";
        entered.publicPort = 9000;
        // A device stored with an empty loginId makes the page ask for a login before connecting.
        entered.loginId = "";
        ItemListStore list = new ItemListStore();
        list.save(Collections.singletonList(entered));
        // The list is saved as the account's user data, so it is loaded with the device list after
        // login.
        assertTrue(WebApi.setUserdataForMobile(user, list));
        // The Home recorder accepts admin/1234 and has one camera, "Hall".
        Dra2JniLib.registerRecorder("home.example", 9000, "admin", "1234", "Home NVR", new String[] {"Hall"}, 0);
        LiveSteps.login();
        // Shop's recorder refuses this session's login.
        Dra2JniLib.registerRecorder("p2p-shop", 0, AppState.getDeviceStore().getCacheKey(), "stale", "Shop NVR", LiveSteps.CAMERAS, 2);

        AlertDialog ask = AccountSteps.waitDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.input_id_and_password), AccountSteps.message(ask));
        ((EditText) ask.findViewById(R.id.id_input)).setText("admin");
        ((EditText) ask.findViewById(R.id.pw_input)).setText("1234");
        // The id and password answered here are kept on the device, as the check on loginId below
        // shows.
        AccountSteps.answer(ask, DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppRunner.idleUntil(LiveSteps::live, 10000));
        DeviceInfo home = AppState.getSelectedDevice();
        assertEquals("Home", home.deviceName);
        assertEquals("admin", home.loginId);
        // Home has a single camera, so the page shows one channel.
        assertEquals(1, render().getChannelCount());

        // The drop-down lists both devices; picking Shop leaves Home, and Shop's refusal shows.
        click(R.id.select_security_area_btn);
        ListView devices = view(R.id.device_listview);
        assertEquals(View.VISIBLE, devices.getVisibility());
        // The list holds Home and Shop, and position 1 is Shop.
        assertEquals(2, devices.getAdapter().getCount());
        devices.performItemClick(null, 1, devices.getItemIdAtPosition(1));
        // Switching away closes Home's live connection, leaving its handle at 0.
        assertTrue(AppRunner.idleUntil(() -> home.liveHandle == 0, 10000));
        assertEquals("Shop", AppState.getSelectedDevice().deviceName);
        AlertDialog error = AccountSteps.waitDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dvr_error), AccountSteps.message(error));
        // The refusal is recorded as REASON_LOGIN, shown in the dvr_error dialog and on the
        // disconnect layer.
        assertEquals(Dra2JniLib.REASON_LOGIN, AppState.getSelectedDevice().reasonCode);
        assertEquals(View.VISIBLE, view(R.id.disconnect_message_layer).getVisibility());
    }
}
