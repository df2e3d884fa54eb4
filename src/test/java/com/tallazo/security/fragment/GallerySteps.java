package com.tallazo.security.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tallazo.security.AppRunner;
import com.tallazo.security.activity.Main;
import com.tallazo.security.activity.MainTest;
import com.tallazo.security.server.ApiServer;
import com.tallazo.security.utils.StorageHost;
import com.tallazo.security.view.GalleryTableView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import kr.co.hcncctv.surveillance.R;

/** The gallery's working folder filled as the recorder and the camera would, and the user's steps to the gallery. */
public final class GallerySteps {
    public static File folder;

    private GallerySteps() {
    }

    /** Mounts the device storage with an empty capture folder (the folder the app makes its captures in). */
    public static File mount() throws IOException {
        folder = new File(StorageHost.install(), RuntimeEnvironment.getApplication().getString(R.string.capture_path));
        assertTrue(folder.mkdir());
        return folder;
    }

    /** Local "yyyy-MM-ddTHH:mm:ss" in ms. */
    public static long at(String time) {
        return LocalDateTime.parse(time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** A picture of one colour, saved as png or jpg by its name, last modified at time. */
    public static File picture(String name, int color, String time) throws IOException {
        File file = new File(folder, name);
        Bitmap bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        assertTrue(file.setLastModified(at(time)));
        return file;
    }

    /** A video the media framework reads as lasting durationMs, with a frame of one colour at 1 s. */
    public static File video(String name, int color, String time, long durationMs) throws IOException {
        File file = new File(folder, name);
        assertTrue(file.createNewFile());
        assertTrue(file.setLastModified(at(time)));
        Bitmap frame = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
        frame.eraseColor(color);
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri(name));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addFrame(source, 1000000, frame);
        return file;
    }

    /** The address of a file of the folder as the app reads it, through the grant of the whole storage. */
    public static android.net.Uri uri(String name) {
        return StorageHost.documentUri(folder.getName() + "/" + name);
    }

    /** Picks a page in the side menu; returns the page shown. */
    public static BaseDeviceFragment menu(Main main, int id) {
        MainTest.content(main).getView().findViewById(R.id.menu_btn).performClick();
        AppRunner.idle(300);
        main.findViewById(id).performClick();
        AppRunner.idle(300);
        return (BaseDeviceFragment) MainTest.content(main);
    }

    /** Logs in, opens the gallery from the side menu and grants the storage when it asks. */
    public static GalleryFragment open(ApiServer server) throws Exception {
        server.addAccount("owner1", "pass1234!", "Owner", "200", "401", "402");
        server.addDevice("owner1", "Shop", "Seoul", false);
        Main main = MainTest.login(server, "owner1", "pass1234!");
        GalleryFragment gallery = (GalleryFragment) menu(main, R.id.gallery_menu);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.permission_saf), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle(100);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        answer(pick, Activity.RESULT_OK, new Intent().setData(StorageHost.treeUri("")));
        loaded(gallery);
        return gallery;
    }

    /** Main covered by the activity it started for the request, until that one answers and Main shows again. */
    public static void answer(Intent request, int resultCode, Intent data) {
        MainTest.controller.pause().stop();
        shadowOf(MainTest.controller.get()).receiveResult(request, resultCode, data);
        MainTest.controller.restart().resume();
    }

    /** Waits for the gallery's listing and for every thumbnail on screen to be made. */
    public static Screen loaded(GalleryFragment gallery) {
        AppRunner.idleUntil(() -> gallery.task != null && gallery.task.getStatus() == AsyncTask.Status.FINISHED, 20000);
        GalleryTableView grid = gallery.getView().findViewById(R.id.gallery_view);
        AppRunner.idleUntil(() -> new Screen(grid).cells.size() == grid.getThumbnailCount(), 10000);
        return new Screen(grid);
    }

    /** One cell of the grid as drawn: its picture and where. */
    public static class Cell {
        public Bitmap bitmap;
        public RectF rect;

        /** The colour in the middle of the thumbnail, or 0 for the broken-image sign. */
        public int color() {
            return bitmap.getWidth() != 480 ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        }
    }

    /** What a view draws: its texts (with the line they are drawn on) and its cells. */
    public static class Screen extends Canvas {
        public final List<String> texts = new ArrayList<>();
        public final List<Float> lines = new ArrayList<>();
        public final List<Cell> cells = new ArrayList<>();

        public Screen(View view) {
            super(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
            view.draw(this);
        }

        /** The texts from the top of the view down. */
        public List<String> textsDown() {
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < texts.size(); i++) order.add(i);
            order.sort((a, b) -> Float.compare(lines.get(a), lines.get(b)));
            List<String> out = new ArrayList<>();
            for (int i : order) out.add(texts.get(i));
            return out;
        }

        /** The line a text is drawn on. */
        public float line(String text) {
            return lines.get(texts.indexOf(text));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            lines.add(y);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
            Cell cell = new Cell();
            cell.bitmap = bitmap;
            cell.rect = new RectF(dst);
            cells.add(cell);
        }
    }

    /** A touch of one or two fingers at the given points. */
    public static void touch(View view, long downTime, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i * 2];
            coords[i].y = xy[i * 2 + 1];
        }
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
