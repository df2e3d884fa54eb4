/*
 * Checks how the gallery page lays out, filters and deletes the files in a mounted folder, with
 * native graphics so the drawn grid can be read back. GallerySteps writes each file with a solid
 * color, a timestamp and, for videos, a length, and then opens the page. loaded() returns a Screen
 * whose cells carry the bounds and color of each drawn item, in order, and whose text lines give
 * the header and length labels from top to bottom. Cells are identified by color, so each test
 * gives every file its own color.
 */
package com.tallazo.security.fragment;

import static com.tallazo.security.fragment.GallerySteps.Cell;
import static com.tallazo.security.fragment.GallerySteps.Screen;
import static com.tallazo.security.fragment.GallerySteps.folder;
import static com.tallazo.security.fragment.GallerySteps.loaded;
import static com.tallazo.security.fragment.GallerySteps.picture;
import static com.tallazo.security.fragment.GallerySteps.touch;
import static com.tallazo.security.fragment.GallerySteps.video;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tallazo.security.AppRunner;
import com.tallazo.security.activity.Main;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.server.ApiServer;
import com.tallazo.security.ui.ProcessMemoryHost;
import com.tallazo.security.view.GalleryTableView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ProcessMemoryHost.class)
public class GalleryFragmentTest {
    /**
     * Compares the cells' colors in drawn order and shows the actual colors if they differ.
     */
    private static void assertCellsOf(Screen screen, int... colors) {
        int[] shown = screen.cells.stream().mapToInt(Cell::color).toArray();
        assertArrayEquals(Arrays.toString(shown), colors, shown);
    }

    @Test
    public void browsesTheFolderNewestFirstByDate() throws Exception {
        ApiServer server = AppRunner.start();
        GallerySteps.mount();
        // The file names use different formats, but the layout follows the timestamp given: RED
        // (05-02 10:00), GREEN (05-02 09:30), BLUE (05-01) and then YELLOW (04-30).
        picture("[ICAM1] ch00_20240502093000.jpg", Color.GREEN, "2024-05-02T09:30:00");
        video("rec_0430.avi", Color.YELLOW, "2024-04-30T12:00:00", 90000);
        picture("capture_CAM1_01ch_2024-05-02-10.00.00.png", Color.RED, "2024-05-02T10:00:00");
        video("capture_CAM2_02ch_2024-05-01-08.00.00.mp4", Color.BLUE, "2024-05-01T08:00:00", 5000);
        // Saved before the page opens, so the grid starts with two columns.
        SettingsPrefs.getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("galleryColumnCount", 2).commit();

        GalleryFragment gallery = GallerySteps.open(server);
        Screen screen = loaded(gallery);
        View grid = gallery.getView().findViewById(R.id.gallery_view);
        assertEquals(View.GONE, gallery.getView().findViewById(R.id.empty_text).getVisibility());
        // The labels read in order, each date header followed by the lengths of its videos: 5000
        // ms shows as "00:00:05" and 90000 ms as "00:01:30".
        assertEquals(List.of("2024-05-02", "2024-05-01", "00:00:05", "2024-04-30", "00:01:30"), screen.textsDown());
        assertCellsOf(screen, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
        List<Cell> cells = screen.cells;
        // Two columns as saved: one row for the first date, one for each other date under its header.
        assertEquals(grid.getWidth() / 2f, cells.get(0).rect.width(), 0.01);
        assertEquals(cells.get(0).rect.top, cells.get(1).rect.top, 0.01);
        // BLUE's cell lies between its own date header and the next one, so each date gets its own
        // row.
        assertTrue(screen.line("2024-05-01") < cells.get(2).rect.top && cells.get(2).rect.bottom < screen.line("2024-04-30"));
        // Each length label is drawn inside its video's cell, at its right edge.
        assertTrue(cells.get(2).rect.contains(cells.get(2).rect.right - 1, screen.line("00:00:05")));
        assertTrue(cells.get(3).rect.contains(cells.get(3).rect.right - 1, screen.line("00:01:30")));

        // Pinching the grid in adds a column, and the count is kept for the next visit.
        long down = SystemClock.uptimeMillis();
        // The fingers start 1300 px apart, at x -500 and x 800, and close to 100 px apart before
        // lifting, which counts as pinching in.
        touch(grid, down, MotionEvent.ACTION_DOWN, -500, 200);
        // Pointer index 1 is encoded into the action so the second finger is the one that goes
        // down and later up.
        touch(grid, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -500, 200, 800, 200);
        touch(grid, down, MotionEvent.ACTION_MOVE, -500, 200, 800, 200);
        touch(grid, down, MotionEvent.ACTION_MOVE, 100, 200, 200, 200);
        touch(grid, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200);
        touch(grid, down, MotionEvent.ACTION_UP, 100, 200);
        // The column count is saved as 3, one more than before.
        assertEquals(3, SettingsPrefs.getPreferences(RuntimeEnvironment.getApplication()).getInt("galleryColumnCount", 0));
        // The new width is polled from a fresh Screen each time, for up to 2 s, until each cell is
        // a third of the grid.
        assertTrue(AppRunner.idleUntil(() -> Math.abs(new Screen(grid).cells.get(0).rect.width() - grid.getWidth() / 3f) < 0.01, 2000));
    }

    @Test
    public void deletesTheSelectedFiles() throws Exception {
        ApiServer server = AppRunner.start();
        GallerySteps.mount();
        picture("capture_CAM1_01ch_2024-05-02-10.00.00.png", Color.RED, "2024-05-02T10:00:00");
        picture("capture_CAM1_01ch_2024-05-02-09.00.00.jpg", Color.GREEN, "2024-05-02T09:00:00");
        video("capture_CAM1_01ch_2024-05-02-08.00.00.mp4", Color.BLUE, "2024-05-02T08:00:00", 5000);
        GalleryFragment gallery = GallerySteps.open(server);
        View page = gallery.getView();
        GalleryTableView grid = page.findViewById(R.id.gallery_view);
        List<Cell> cells = loaded(gallery).cells;

        // Edit mode with nothing selected: delete only says so.
        page.findViewById(R.id.edit_btn).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.delete_btn).getVisibility());
        page.findViewById(R.id.delete_btn).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.delete_no_selection), ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.cancel_btn).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.edit_btn).getVisibility());

        // A long press selects the first, a tap the third.
        long down = SystemClock.uptimeMillis();
        touch(grid, down, MotionEvent.ACTION_DOWN, cells.get(0).rect.centerX(), cells.get(0).rect.centerY());
        // Holding the press for 700 ms makes it a long press, which selects the first cell and
        // shows the delete button without tapping edit.
        AppRunner.idle(700);
        touch(grid, down, MotionEvent.ACTION_UP, cells.get(0).rect.centerX(), cells.get(0).rect.centerY());
        assertEquals(View.VISIBLE, page.findViewById(R.id.delete_btn).getVisibility());
        down = SystemClock.uptimeMillis();
        touch(grid, down, MotionEvent.ACTION_DOWN, cells.get(2).rect.centerX(), cells.get(2).rect.centerY());
        touch(grid, down, MotionEvent.ACTION_UP, cells.get(2).rect.centerX(), cells.get(2).rect.centerY());
        // A plain tap in selection mode adds the third cell (BLUE) to the selection.
        AppRunner.idle(400);
        page.findViewById(R.id.delete_btn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.delete_delete_selection),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Confirming deletes RED and BLUE. The page reloads with only GREEN, and its buttons
        // return to the state before editing.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Screen screen = loaded(gallery);
        assertArrayEquals(new String[]{"capture_CAM1_01ch_2024-05-02-09.00.00.jpg"}, folder.list());
        assertCellsOf(screen, Color.GREEN);
        assertEquals(View.VISIBLE, page.findViewById(R.id.edit_btn).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.delete_btn).getVisibility());
    }

    /**
     * Groups follow the local date of each file, newest first whatever order the folder lists them
     * in; only png, jpg, mp4 and avi files are shown; a video that cannot be read shows no length
     * and the broken-image sign; an empty folder says so and has no edit mode; the folder is asked
     * for only once.
     */
    @Test
    public void groupsByLocalDateAndSkipsWhatItCannotShow() throws Exception {
        ApiServer server = AppRunner.start();
        GallerySteps.mount();
        // A text file, a subfolder holding a picture, and an upper-case ".PNG" file. The empty
        // text that follows shows that none of them are listed.
        assertTrue(new File(folder, "notes.txt").createNewFile());
        assertTrue(new File(folder, "old").mkdir());
        picture("old/inside.png", Color.BLACK, "2024-05-03T10:00:00");
        picture("upper.PNG", Color.BLACK, "2024-05-03T10:00:00");
        GalleryFragment gallery = GallerySteps.open(server);
        Main main = (Main) gallery.getActivity();
        loaded(gallery);
        assertEquals(View.VISIBLE, gallery.getView().findViewById(R.id.empty_text).getVisibility());
        // In an empty folder, tapping edit does not show the delete button.
        gallery.getView().findViewById(R.id.edit_btn).performClick();
        assertEquals(View.INVISIBLE, gallery.getView().findViewById(R.id.delete_btn).getVisibility());

        // The times sit on either side of midnight. a.png, one second after b.png, falls on 05-02,
        // while b and c fall on 05-01.
        picture("b.png", Color.GREEN, "2024-05-01T23:59:59");
        picture("a.png", Color.RED, "2024-05-02T00:00:00");
        picture("c.jpg", Color.BLUE, "2024-05-01T00:00:01");
        video("d.mp4", Color.YELLOW, "2024-05-02T23:59:00", 5000);
        // The retriever throws for d.mp4, so that video shows no length and its cell reads color
        // 0.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                GallerySteps.uri("d.mp4")), new IllegalArgumentException("unreadable"));
        // Leaving for settings and coming back reloads the gallery. The folder prompt must not
        // show again.
        GallerySteps.menu(main, R.id.env_setting_menu);
        gallery = (GalleryFragment) GallerySteps.menu(main, R.id.gallery_menu);
        assertFalse("asked for the folder again", ShadowDialog.getLatestDialog().isShowing());
        Screen screen = loaded(gallery);
        assertEquals(List.of("2024-05-02", "2024-05-01"), screen.textsDown());
        // Newest first: d (unreadable) and a under 05-02, then b and c under 05-01.
        assertCellsOf(screen, 0, Color.RED, Color.GREEN, Color.BLUE);
        assertTrue(screen.cells.get(2).rect.top > screen.line("2024-05-01"));
        // a is not below the 05-01 header, so its local date puts it in the 05-02 group.
        assertFalse(screen.cells.get(1).rect.top > screen.line("2024-05-01"));
    }
}
