/*
 * Tests the full-screen gallery viewer opened from the gallery grid: paging by swipe, playing a
 * video in the in-screen player, deleting after a confirmation, labels derived from file names,
 * and handing unreadable videos to another app. GallerySteps mounts a folder and writes the files,
 * and the gallery fragment lists them. open taps a thumbnail, catches the started GalleryDetail
 * intent and builds that activity. GalleryView draws through GL callbacks with no GL thread here,
 * so the test calls the surface and frame callbacks itself, with app time passing between frames
 * so loads and animations progress.
 */
package com.tallazo.security.activity.gallery;

import static com.tallazo.security.fragment.GallerySteps.folder;
import static com.tallazo.security.fragment.GallerySteps.loaded;
import static com.tallazo.security.fragment.GallerySteps.picture;
import static com.tallazo.security.fragment.GallerySteps.touch;
import static com.tallazo.security.fragment.GallerySteps.video;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.tallazo.security.AppRunner;
import com.tallazo.security.fragment.GalleryFragment;
import com.tallazo.security.fragment.GallerySteps;
import com.tallazo.security.server.ApiServer;
import com.tallazo.security.ui.ProcessMemoryHost;
import com.tallazo.security.view.GalleryView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.List;

import kr.co.hcncctv.surveillance.R;

/**
 * Native graphics mode gives real bitmap pixels, which the color checks on the grid cells read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ProcessMemoryHost.class)
public class GalleryDetailTest {
    /**
     * Kept from open until the end of the first test, so the detail's result can be answered to
     * this exact request.
     */
    private Intent request;

    /** Taps a thumbnail of the gallery and shows the GalleryDetail it starts, its surface ready as the GL host makes it. */
    private GalleryDetail open(GalleryFragment gallery, int cell) {
        // A tap is a down and an up at the cell's center sharing one down time, which the grid
        // takes as a click on that cell.
        GallerySteps.Cell target = loaded(gallery).cells.get(cell);
        View grid = gallery.getView().findViewById(R.id.gallery_view);
        long down = SystemClock.uptimeMillis();
        touch(grid, down, MotionEvent.ACTION_DOWN, target.rect.centerX(), target.rect.centerY());
        touch(grid, down, MotionEvent.ACTION_UP, target.rect.centerX(), target.rect.centerY());
        AppRunner.idle(100);
        // Other activities may have been started for a result before the detail, so requests are
        // taken in order until one targets GalleryDetail.
        do request = shadowOf(gallery.getActivity()).getNextStartedActivityForResult().intent;
        while (request.getComponent() == null || !GalleryDetail.class.getName().equals(request.getComponent().getClassName()));
        // The tapped cell reaches the detail as selectedIndex, and the grid lists files newest
        // first, so cell 0 opens on the newest file.
        assertEquals(cell, request.getIntExtra("selectedIndex", -1));
        GalleryDetail detail = Robolectric.buildActivity(GalleryDetail.class, request).setup().get();
        GalleryView view = detail.findViewById(R.id.renderview);
        // The surface callbacks are called by hand with the view's own size; five frames then let
        // the first page load.
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        frames(view, 5);
        return detail;
    }

    /** Frames of the GL thread while the app's clock runs. */
    private static void frames(GalleryView view, int count) {
        for (int i = 0; i < count; i++) {
            // Each frame is followed by 16 ms of app time, about one frame at 60 per second, so
            // timed motion advances between draws.
            view.onDrawFrame(null);
            AppRunner.idle(16);
        }
    }

    private static void swipeLeft(GalleryView view) {
        long down = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // The swipe starts 20 px from the right edge and moves left in 20 px steps to x = 20,
        // drawing a frame per step. On a view 320 px wide that is moves from 280 down to 20, 14 in
        // all. The 60 frames after release let the page settle on the next one.
        touch(view, down, MotionEvent.ACTION_DOWN, view.getWidth() - 20, y);
        for (float x = view.getWidth() - 40; x >= 20; x -= 20) {
            touch(view, down, MotionEvent.ACTION_MOVE, x, y);
            frames(view, 1);
        }
        touch(view, down, MotionEvent.ACTION_UP, 20, y);
        frames(view, 60);
    }

    private static void tapMiddle(GalleryView view) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
        touch(view, down, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
        // Half a second of idle after the tap gives the viewer time to react, for example by
        // showing the player.
        AppRunner.idle(500);
    }

    private static String label(GalleryDetail detail) {
        return ((TextView) detail.findViewById(R.id.filename_text)).getText().toString();
    }

    @Test
    public void viewsSwipesPlaysAndDeletes() throws Exception {
        ApiServer server = AppRunner.start();
        GallerySteps.mount();
        // Three files with distinct colors and times. Newest first they are red, blue and green,
        // which is both the page order and the cell order.
        picture("capture_CAM1_01ch_2024-05-02-10.00.00.png", Color.RED, "2024-05-02T10:00:00");
        video("capture_CAM2_02ch_2024-05-01-08.00.00.mp4", Color.BLUE, "2024-05-01T08:00:00", 5000);
        picture("[ICAM1] ch00_20240430093000.jpg", Color.GREEN, "2024-04-30T09:30:00");
        GalleryFragment gallery = GallerySteps.open(server);
        GalleryDetail detail = open(gallery, 0);
        GalleryView view = detail.findViewById(R.id.renderview);
        // The label is built from the name: camera CAM1, channel 01, and the date and time written
        // in the name.
        assertEquals("[CAM1] CH01 2024-05-02 10:00:00", label(detail));

        swipeLeft(view);
        // One swipe left moves from page 0 to page 1, the blue video.
        assertEquals(1, view.getCurrentPageIndex());
        assertEquals("[CAM2] CH02 2024-05-01 08:00:00", label(detail));

        // The play sign starts the video in the player layer; back closes only the video.
        tapMiddle(view);
        ViewGroup layer = detail.findViewById(R.id.video_player_layer);
        assertEquals(View.VISIBLE, layer.getVisibility());
        // The player is the layer's first child; it is given the video's URI in the mounted folder
        // and is already started.
        ShadowVideoView player = shadowOf((VideoView) layer.getChildAt(0));
        assertEquals(GallerySteps.uri("capture_CAM2_02ch_2024-05-01-08.00.00.mp4").toString(), player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, layer.getVisibility());
        assertFalse(detail.isFinishing());

        detail.findViewById(R.id.delete_btn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(detail.getString(R.string.delete_video), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Confirming deletes the current file, the video, and the viewer moves on to the next
        // page, the green picture.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle(100);
        // folder is the mounted storage folder from GallerySteps, so its listing is the set of
        // files now on disk.
        List<String> left = List.of(folder.list());
        assertEquals(2, left.size());
        assertFalse(left.contains("capture_CAM2_02ch_2024-05-01-08.00.00.mp4"));
        assertEquals("[ICAM1] CH00 2024-04-30 09:30:00", label(detail));

        // Back in the gallery, the list is read again.
        detail.findViewById(R.id.close_btn).performClick();
        assertTrue(detail.isFinishing());
        // The detail's result is answered to the saved request; once reloaded, the grid holds only
        // the red and green pictures.
        GallerySteps.answer(request, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        GallerySteps.Screen screen = loaded(gallery);
        assertArrayEquals(new int[]{Color.RED, Color.GREEN}, screen.cells.stream().mapToInt(GallerySteps.Cell::color).toArray());
    }

    /**
     * The label comes from the two capture name patterns (channel digits as written, any camera
     * name), else it is the file's time; a video whose picture cannot be made is handed to
     * another player, which may read it.
     */
    @Test
    public void labelsFromFileNamesAndHandsUnreadableVideosOut() throws Exception {
        ApiServer server = AppRunner.start();
        GallerySteps.mount();
        // The file times fall from the video down to rec.avi, so the pages follow the order in
        // which the files are created here.
        video("capture_CAM1_01ch_2017-12-21-21.43.43.mp4", Color.BLUE, "2024-05-01T05:00:00", 5000);
        picture("capture_Front Door_7ch_2017-12-21-09.05.00.png", Color.RED, "2024-05-01T04:30:00");
        picture("[ICAM1] ch00_20171220120949.jpg", Color.RED, "2024-05-01T04:00:00");
        // This name's timestamp has 13 digits instead of 14, and the next name has no time at all,
        // so both labels fall back to the file time.
        picture("[ICAM1] ch00_2017122012094.jpg", Color.RED, "2024-05-01T03:14:15");
        picture("capture_CAM1_01ch_2017-12-21.png", Color.RED, "2024-05-01T01:02:03");
        // An empty .avi has no picture to decode; its time is set so it is the oldest file and
        // thus the last page.
        assertTrue(new java.io.File(folder, "rec.avi").createNewFile());
        assertTrue(new java.io.File(folder, "rec.avi").setLastModified(GallerySteps.at("2024-05-01T00:00:00")));
        GalleryFragment gallery = GallerySteps.open(server);
        GalleryDetail detail = open(gallery, 0);
        GalleryView view = detail.findViewById(R.id.renderview);
        List<String> labels = new ArrayList<>();
        for (int page = 0; page < view.getTotalPageCount(); page++) {
            // Each page is selected directly rather than swiped, then the app idles so the label
            // follows the page.
            view.setCurrentIndex(page, true);
            AppRunner.idle(50);
            labels.add(label(detail));
        }
        assertEquals(List.of("[CAM1] CH01 2017-12-21 21:43:43", "[Front Door] CH7 2017-12-21 09:05:00",
                "[ICAM1] CH00 2017-12-20 12:09:49", "2024-05-01 03:14:15", "2024-05-01 01:02:03",
                "2024-05-01 00:00:00"), labels);

        // The spinner turns into the no-image sign once the decoder gives up.
        assertTrue(AppRunner.idleUntil(() -> {
            frames(view, 1);
            return view.getCurrentPage().isLoadFailed();
        }, 10000));
        tapMiddle(view);
        // Earlier started activities are skipped until the first ACTION_VIEW intent, the hand-off
        // to an outside player that replaces the in-screen one.
        Intent player = shadowOf(detail).getNextStartedActivity();
        while (player != null && !Intent.ACTION_VIEW.equals(player.getAction())) player = shadowOf(detail).getNextStartedActivity();
        assertEquals("video/*", player.getType());
        assertEquals(GallerySteps.uri("rec.avi"), player.getData());
        assertTrue((player.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(View.GONE, detail.findViewById(R.id.video_player_layer).getVisibility());
    }
}
