package com.tallazo.security;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.tallazo.security.api.ApiEndpoint;
import com.tallazo.security.download.Dra2JniLib;
import com.tallazo.security.download.DraManager;
import com.tallazo.security.fcm.FcmMessagingService;
import com.tallazo.security.json.NetConnect;
import com.tallazo.security.json.NetworkStateReceiver;
import com.tallazo.security.server.ApiServer;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.storage.Database;
import com.tallazo.security.ui.BitmapUtils;
import com.tallazo.security.ui.ConvertUtils;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.ui.SwipeRevealTouchListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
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
        field(AppState.class, "instance").set(null, null);
        ApiEndpoint.logUrl = server.uploadUrl();
        writeSettings(RuntimeEnvironment.getApplication(), server.baseUrl());
        return server;
    }

    /**
     * Ends the test's process as the system would, so that the next test starts in a fresh one
     * (TestDSApplication calls it after each test; Robolectric keeps the JVM and the classes): the
     * server stops, the app's background work ends (tasks, the recorder worker and sessions), and
     * the static state the app keeps for the process is what a fresh load of its classes holds.
     */
    public static void end() throws Exception {
        if (server != null) server.stop();
        server = null;
        awaitBackground(20000);
        Handler worker = recorderWorker();
        if (worker != null) {
            worker.getLooper().quitSafely();
            worker.getLooper().getThread().join(5000);
        }
        Dra2JniLib.draExit();
        Dra2JniLib.unregisterRecorders();
        Dra2JniLib.resetStreamListener(null);
        for (int channel = 0; channel < 32; channel++) Dra2JniLib.resetTexture(channel);
        for (Class<?> type : List.of(AppState.class, AppFlags.class, ApiEndpoint.class, DebugTools.class, DisplayHelper.class,
                Database.class, DraManager.class, NetConnect.class, NetworkStateReceiver.class, FcmMessagingService.class,
                SwipeRevealTouchListener.class, ConvertUtils.class, BitmapUtils.class))
            restoreStatics(type);
    }

    /** Sets the class's static fields to the values a fresh load of the class gives them. */
    private static void restoreStatics(Class<?> type) throws Exception {
        byte[] code;
        try (InputStream in = type.getResourceAsStream(type.getSimpleName() + ".class")) {
            code = in.readAllBytes();
        }
        Class<?> fresh = new ClassLoader(type.getClassLoader()) {
            Class<?> load() {
                return defineClass(type.getName(), code, 0, code.length);
            }
        }.load();
        for (Field field : fresh.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
            field.setAccessible(true);
            field(type, field.getName()).set(null, field.get(null));
        }
    }

    /** Writes the file that DebugTools.showConfigDialog writes and Intro reads at start. */
    public static void writeSettings(Context context, String baseUrl) throws IOException {
        File file = new File(context.getFilesDir(), "debug.txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("# In app configuration\n[" + context.getPackageName() + "]\ndebug=false\nurl=" + baseUrl + "\n");
        }
    }

    /**
     * Turns the main looper until the condition holds; false after timeoutMs. The app's clock
     * stands still while its background work runs (each step waits for it), as the server and the
     * recorders here answer at once.
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            awaitBackground(5000);
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * Waits until the work the app handed to other threads so far has ended: its tasks (AsyncTask,
     * run one after another), then the calls DraManager's worker makes to the recorder library and
     * the library's answers.
     */
    private static void awaitBackground(long timeoutMs) {
        try {
            Handler worker = recorderWorker();
            ExecutorService library = (ExecutorService) field(Dra2JniLib.class, "worker").get(null);
            for (Executor executor : new Executor[] {AsyncTask.SERIAL_EXECUTOR, worker == null ? null : worker::post, library}) {
                if (executor == null || executor == library && library.isShutdown()) continue;
                CountDownLatch done = new CountDownLatch(1);
                executor.execute(done::countDown);
                done.await(timeoutMs, TimeUnit.MILLISECONDS);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The thread DraManager makes its recorder calls on, or null while there is no DraManager. */
    private static Handler recorderWorker() throws ReflectiveOperationException {
        Object manager = field(DraManager.class, "instance").get(null);
        return manager == null ? null : (Handler) field(DraManager.class, "workerHandler").get(manager);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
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
