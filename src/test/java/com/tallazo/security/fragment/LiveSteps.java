package com.tallazo.security.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;

import com.tallazo.security.AppRunner;
import com.tallazo.security.activity.AccountSteps;
import com.tallazo.security.activity.Login;
import com.tallazo.security.activity.Main;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.download.Dra2JniLib;
import com.tallazo.security.server.ApiServer;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.view.RenderView;
import com.tallazo.security.view.element.CaptureFrame;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import kr.co.hcncctv.surveillance.R;

/**
 * The live view as a user reaches it: the account "owner" logs in through Login and Main opens
 * the live page on its device, whose recorder the test registers (reached by P2P name, as
 * GetDeviceConnectInfo reports it, and accepting the session's cloud login).
 */
final class LiveSteps {
    static final String[] CAMERAS = {"Door", "Yard", "", "Back"};
    static ApiServer server;
    static String deviceIx;
    static Main main;
    static ActivityController<Main> controller;

    private LiveSteps() {
    }

    /** Counts the renders requested of the GL thread, which Robolectric does not run. */
    @Implements(GLSurfaceView.class)
    public static class RenderCounter extends ShadowGLSurfaceView {
        static final AtomicInteger renders = new AtomicInteger();

        @Implementation
        protected void requestRender() {
            renders.incrementAndGet();
        }
    }

    /** A fresh app and recorder library; the account holds the given codes and the device "Shop". */
    static ApiServer start(String... codes) throws Exception {
        server = AppRunner.start();
        server.addAccount("owner", "pw1234", "Owner", codes);
        deviceIx = server.addDevice("owner", "Shop", "12 Main St", false);
        server.setDeviceAddress(deviceIx, "", 0, "", 0, "p2p-shop");
        return server;
    }

    /** Logs in; the recorder is registered for the new session; Main opens with its start page. */
    static Main login() throws Exception {
        Login login = AccountSteps.startToLogin();
        AccountSteps.receiveToken();
        AccountSteps.logIn(login, "owner", "pw1234");
        AppRunner.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
        Dra2JniLib.registerRecorder("p2p-shop", 0, AppState.getDeviceStore().getCacheKey(), AppState.getDeviceStore().connectToken,
                "Shop NVR", CAMERAS, 2);
        controller = Robolectric.buildActivity(Main.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        main = controller.get();
        return main;
    }

    /**
     * The live page once it has settled: the device connected and shown live, and the recording
     * index in, both as the search session loads it and as the page asks again 2 s after the live
     * connection (each time the page is laid out again).
     */
    static LiveViewFragment openLive() throws Exception {
        login();
        assertTrue("not connected", AppRunner.idleUntil(() -> live() && AppState.getSelectedDevice().reiLoaded, 10000));
        AppRunner.idle(2300);
        return (LiveViewFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_contents_layer);
    }

    static boolean live() {
        DeviceInfo device = AppState.getSelectedDevice();
        return device != null && device.liveConnected && device.liveActive;
    }

    static <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    static RenderView render() {
        return view(R.id.renderview);
    }

    static void click(int id) {
        assertTrue(view(id).performClick());
        AppRunner.idle(300);
    }

    /** What the GL thread does with a surface of the given size: lays out, then draws until the tiles settle. */
    static void draw(int width, int height) throws InterruptedException {
        RenderView render = render();
        render.onSurfaceChanged(null, width, height);
        for (int i = 0; i < 8; i++) {
            render.onDrawFrame(null);
            waitReal(50);
        }
        render.onDrawFrame(null);
    }

    /**
     * Turns the main looper while the given time passes on the wall clock (frames come in real
     * time), the app's clock keeping pace (it would run ahead to its timers, like the page's 10 s
     * reload of the recording index, which lays the page out again).
     */
    static void waitReal(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            AppRunner.idle(50);
            Thread.sleep(40);
        }
    }

    /** Two taps on the middle of a channel's tile, as the gesture detector takes a double tap. */
    static void doubleTap(CaptureFrame tile) {
        float x = (tile.getLeft() + tile.getRight()) / 2, y = (tile.getTop() + tile.getBottom()) / 2;
        for (int i = 0; i < 2; i++) {
            touch(render(), MotionEvent.ACTION_DOWN, x, y);
            AppRunner.idle(50);
            touch(render(), MotionEvent.ACTION_UP, x, y);
            AppRunner.idle(50);
        }
        AppRunner.idle(300);
    }

    static void touch(View view, int action, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
    }
}
