/*
 * Runs the app's launcher activity inside Robolectric against the local API server from AppRunner,
 * then reports what ended up on screen. The manifest's launch intent is resolved to an activity
 * class and built through setup(). The run idles until a dialog is shown or another activity is
 * started, and that started activity, if any, becomes the one reported. The texts of its visible
 * views, and of a still-showing dialog, are printed, and PNG pictures of both are written under
 * target/.
 */
package com.tallazo.security;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallazo.security.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): runs the app in Robolectric, its host here, as the launcher would,
 * until it waits on the user; prints the screen and saves a picture of it in target/. Not part of
 * the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void run() throws Exception {
        ApiServer server = AppRunner.start();
        System.out.println("Web API replacement server: " + server.baseUrl());
        // The intent comes from the manifest's launcher entry, the same lookup a home screen does,
        // so the test names no activity class itself.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull("no launcher activity in the manifest", launch);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // Either condition ends the wait: a dialog such as the push consent, or an activity Intro
        // started. peek leaves the started intent queued so AppRunner.next can still take it.
        AppRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
        Activity shown = AppRunner.next();
        // When the launcher only shows a dialog and starts nothing, the launcher activity stays
        // the one reported.
        if (shown != null) activity = shown;
        AppRunner.idle(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Activity: " + activity.getClass().getName());
        System.out.println("Texts: " + texts(activity.getWindow().getDecorView()));
        View shot = activity.getWindow().getDecorView();
        // The latest dialog may already have been dismissed, so only one still showing replaces
        // the activity as the picture target.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + texts(dialog.getWindow().getDecorView()));
            shot = dialog.getWindow().getDecorView();
        }
        save(activity.getWindow().getDecorView(), new File("target/app-start.png"));
        // Reference comparison: the second picture is written only when the dialog's window was
        // picked above.
        if (shot != activity.getWindow().getDecorView()) save(shot, new File("target/app-start-dialog.png"));
        server.stop();
    }

    /**
     * Collects texts depth first in view order; a view that is not VISIBLE is skipped with its
     * whole subtree, and TextView subclasses with empty text add nothing.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    private static void save(View view, File file) throws Exception {
        // A view that was never laid out reports 0, so a 480 x 800 bitmap is used instead; a 411 x
        // 891 view keeps its own size.
        int width = view.getWidth() > 0 ? view.getWidth() : 480, height = view.getHeight() > 0 ? view.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Real pixels come out only because the class runs in NATIVE graphics mode.
        view.draw(new Canvas(bitmap));
        // Creates target/ when absent; the boolean result is not needed since the stream open
        // below fails if the folder is still missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
