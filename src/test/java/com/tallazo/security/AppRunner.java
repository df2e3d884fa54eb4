package com.tallazo.security;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.tallazo.security.api.ApiEndpoint;
import com.tallazo.security.server.ApiServer;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.ui.DebugTools;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the app in Robolectric as its host would: the web API replacement server on this machine,
 * the app's own setting (debug.txt, url=) pointing at it, and the main looper turned while the
 * app's background tasks talk to the server.
 */
public final class AppRunner {
    private static ApiServer server;

    private AppRunner() {
    }

    /** A fresh server and a fresh process state (the app's singletons live as long as the JVM here). */
    public static ApiServer start() throws Exception {
        if (server != null) server.stop();
        server = ApiServer.start();
        Field instance = AppState.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DebugTools.debugMode = false;
        DebugTools.superUserMode = false;
        ApiEndpoint.logUrl = server.uploadUrl();
        writeSettings(RuntimeEnvironment.getApplication(), server.baseUrl());
        return server;
    }

    /** Writes the file that DebugTools.showConfigDialog writes and Intro reads at start. */
    public static void writeSettings(Context context, String baseUrl) throws IOException {
        File file = new File(context.getExternalFilesDir("."), "debug.txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("# In app configuration\n[" + context.getPackageName() + "]\ndebug=false\nurl=" + baseUrl + "\n");
        }
    }

    /** Turns the main looper until the condition holds; false after timeoutMs. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Turns the main looper for the given time of the app's clock. */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 50) idleUntil(() -> true, 0);
    }

    /** The next activity the app started, created and shown as the system would, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) return null;
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return (T) Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the app to start its next activity, then starts it. */
    public static <T extends Activity> T awaitNext(long timeoutMs) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, timeoutMs);
        return next();
    }
}
