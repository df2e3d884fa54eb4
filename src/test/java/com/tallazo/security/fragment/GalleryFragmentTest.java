package com.tallazo.security.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.tallazo.security.AppRunner;
import com.tallazo.security.activity.Main;
import com.tallazo.security.activity.MainTest;
import com.tallazo.security.server.ApiServer;
import com.tallazo.security.utils.StorageHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = com.tallazo.security.ui.ProcessMemoryHost.class)
public class GalleryFragmentTest {
    static class Screen extends android.graphics.Canvas {
        final java.util.List<String> texts = new java.util.ArrayList<>();
        final java.util.List<String> cells = new java.util.ArrayList<>();
        Screen(android.view.View view) {
            super(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
            view.draw(this);
        }
        @Override
        public void drawText(String text, float x, float y, android.graphics.Paint paint) {
            texts.add(text + "@" + (int) y);
        }
        @Override
        public void drawBitmap(Bitmap bitmap, android.graphics.Rect src, android.graphics.RectF dst, android.graphics.Paint paint) {
            cells.add(bitmap.getWidth() + "x" + bitmap.getHeight() + "@" + dst);
        }
    }

    @Test
    public void probe() throws Exception {
        File root = StorageHost.install();
        new File(root, "Surveillance").mkdirs();
        android.content.Context app = RuntimeEnvironment.getApplication();
        androidx.documentfile.provider.DocumentFile tree = androidx.documentfile.provider.DocumentFile.fromTreeUri(app, StorageHost.treeUri(""));
        System.out.println("P uri " + tree.getUri());
        System.out.println("P provider " + org.robolectric.shadows.ShadowContentResolver.getProvider(tree.getUri()));
        try { android.database.Cursor c = app.getContentResolver().query(tree.getUri(), new String[]{"document_id"}, null, null, null); System.out.println("P cursor " + c + " " + (c == null ? -1 : c.getCount())); } catch (Throwable t) { t.printStackTrace(System.out); }
        System.out.println("P exists " + tree.exists());
        System.out.println("P list " + java.util.Arrays.toString(tree.listFiles()));
        System.out.println("P canWrite " + tree.canWrite());
        System.out.println("P isDocUri " + android.provider.DocumentsContract.isDocumentUri(app, StorageHost.treeUri("")));
    }

    @Test
    public void explore() throws Exception {
        ApiServer server = AppRunner.start();
        server.addAccount("owner1", "pass1234!", "Owner", "200", "401", "402");
        server.addDevice("owner1", "Shop", "Seoul", false);
        File root = StorageHost.install();
        File dir = new File(root, "Surveillance");
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "capture_CAM1_01ch_2024-05-02-10.00.00.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        new File(dir, "capture_CAM2_02ch_2024-05-01-08.00.00.mp4").createNewFile();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                StorageHost.documentUri("Surveillance/capture_CAM2_02ch_2024-05-01-08.00.00.mp4")),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addFrame(RuntimeEnvironment.getApplication(),
                StorageHost.documentUri("Surveillance/capture_CAM2_02ch_2024-05-01-08.00.00.mp4"), 1000000, Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888));
        Main main = MainTest.login(server, "owner1", "pass1234!");
        System.out.println("CONTENT " + main.getSupportFragmentManager().findFragmentById(R.id.main_contents_layer));
        main.findViewById(R.id.menu_btn).performClick();
        AppRunner.idle(300);
        main.findViewById(R.id.gallery_menu).performClick();
        AppRunner.idle(500);
        System.out.println("CONTENT " + main.getSupportFragmentManager().findFragmentById(R.id.main_contents_layer));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle(200);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        System.out.println("PICK " + pick);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(StorageHost.treeUri("")));
        AppRunner.idle(2000);
        System.out.println("FILES " + java.util.Arrays.toString(dir.list()));
        BaseDeviceFragment frag = (BaseDeviceFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_contents_layer);
        AppRunner.idleUntil(() -> frag.task.getStatus() == android.os.AsyncTask.Status.FINISHED, 20000);
        AppRunner.idle(1000);
        System.out.println("TASK " + frag.task + " " + (frag.task == null ? "" : frag.task.getStatus()));
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) if (e.getKey().getName().contains("AsyncTask")) { System.out.println("THREAD " + e.getKey().getName()); for (StackTraceElement el : e.getValue()) System.out.println("   " + el); }
        System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        System.out.println("PREF " + com.tallazo.security.device.SettingsPrefs.getPreferences(main).getAll());
        System.out.println("EMPTY " + main.findViewById(R.id.empty_text).getVisibility());
        android.view.View grid = main.findViewById(R.id.gallery_view);
        System.out.println("GRID " + grid.getWidth() + "x" + grid.getHeight());
        System.out.println("WAIT " + AppRunner.idleUntil(() -> new Screen(grid).cells.size() >= 2, 5000));
        Screen screen = new Screen(grid);
        System.out.println("TEXTS " + screen.texts);
        System.out.println("CELLS " + screen.cells);
        for (String f : new String[]{"groups", "thumbnails", "contentHeight", "viewWidth", "viewHeight", "scrollOffset", "imageLoader"}) {
            java.lang.reflect.Field fl = grid.getClass().getDeclaredField(f); fl.setAccessible(true);
            System.out.println("F " + f + "=" + fl.get(grid));
        }
    }
}
