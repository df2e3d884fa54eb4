package com.tallazo.security.fragment;

import static com.tallazo.security.fragment.LiveSteps.click;
import static com.tallazo.security.fragment.LiveSteps.field;
import static com.tallazo.security.fragment.LiveSteps.render;
import static com.tallazo.security.fragment.LiveSteps.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;

import com.tallazo.security.AppRunner;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.device.SettingsPrefs;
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

import java.util.Calendar;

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
        assertEquals(4, device.channelCount);
        RenderView render = render();
        assertEquals(4, render.getChannelCount());

        // Frames reach the render view for every shown channel, with the clock as OSD time.
        LiveSteps.RenderCounter.renders.set(0);
        assertTrue(AppRunner.idleUntil(() -> render.getChannel(3).streamWidth > 0, 5000));
        TextOverlay[] osd = field(render, "textOverlays");
        String[] names = {"Door", "Yard", "CH 3", "Back"};
        for (int ch = 0; ch < 4; ch++) {
            assertEquals(352, render.getChannel(ch).streamWidth);
            assertEquals(names[ch], osd[ch].text);
        }
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), osd[0].firstValue);
        assertTrue(AppRunner.idleUntil(() -> LiveSteps.RenderCounter.renders.get() >= 8, 5000));

        // Layouts: a grid of the stored column count, the classic pages, a column count, one channel.
        assertTrue(render.getRenderModule() instanceof GridLayout);
        assertEquals(3, render.getRenderModule().getColumns());
        OverlayButton overlay = view(R.id.overlay_button);
        click(R.id.viewer_btn);
        overlay.findViewWithTag("c").performClick();
        assertTrue(render.getRenderModule() instanceof PagedLayout);
        overlay.findViewWithTag("2").performClick();
        SharedPreferences prefs = SettingsPrefs.getPreferences(RuntimeEnvironment.getApplication());
        assertTrue(prefs.getBoolean("viewerTypeClassic", false));
        assertEquals(2, prefs.getInt("viewerColumnCount", 0));
        overlay.findViewWithTag("s").performClick();
        assertTrue(render.getRenderModule() instanceof GridLayout);
        assertEquals(2, render.getRenderModule().getColumns());
        LiveSteps.draw(800, 600);
        LiveSteps.doubleTap(render.getChannel(1));
        assertTrue("" + render.getRenderModule(), render.getRenderModule() instanceof SingleLayout);
        assertEquals(1, render.getHighResChannel());

        // Leaving the page disconnects 20 s later; coming back reconnects.
        LiveSteps.controller.pause();
        AppRunner.idle(19000);
        assertTrue(device.localDisabled);
        AppRunner.idle(1500);
        assertTrue(AppRunner.idleUntil(() -> !device.localDisabled && device.lastConnectTime == 0, 10000));
        LiveSteps.controller.resume();
        assertTrue(AppRunner.idleUntil(LiveSteps::live, 10000));
    }
}
