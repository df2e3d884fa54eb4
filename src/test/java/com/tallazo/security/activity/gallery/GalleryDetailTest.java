package com.tallazo.security.activity.gallery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tallazo.security.AppRunner;
import com.tallazo.security.activity.Main;
import com.tallazo.security.fragment.GalleryFragment;
import com.tallazo.security.fragment.GallerySteps;
import com.tallazo.security.server.ApiServer;
import com.tallazo.security.view.GalleryView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import kr.co.hcncctv.surveillance.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = com.tallazo.security.ui.ProcessMemoryHost.class)
public class GalleryDetailTest {
    @Test
    public void explore() throws Exception {
        ApiServer server = AppRunner.start();
        GallerySteps.mount();
        GallerySteps.picture("capture_CAM1_01ch_2024-05-02-10.00.00.png", Color.RED, "2024-05-02T10:00:00");
        GallerySteps.video("capture_CAM2_02ch_2024-05-01-08.00.00.mp4", Color.BLUE, "2024-05-01T08:00:00", 5000);
        GallerySteps.picture("[ICAM1] ch00_20240430093000.jpg", Color.GREEN, "2024-04-30T09:30:00");
        GalleryFragment gallery = GallerySteps.open(server);
        Main main = (Main) gallery.getActivity();
        GallerySteps.Screen screen = GallerySteps.loaded(gallery);
        System.out.println("TEXTS " + screen.texts);
        for (GallerySteps.Cell c : screen.cells) System.out.println("CELL " + Integer.toHexString(c.color()) + " " + c.rect);
        View grid = gallery.getView().findViewById(R.id.gallery_view);
        int[] loc = new int[2];
        GallerySteps.Cell first = screen.cells.get(0);
        long down = android.os.SystemClock.uptimeMillis();
        GallerySteps.touch(grid, down, MotionEvent.ACTION_DOWN, first.rect.centerX(), first.rect.centerY());
        GallerySteps.touch(grid, down, MotionEvent.ACTION_UP, first.rect.centerX(), first.rect.centerY());
        AppRunner.idle(100);
        Intent intent;
        do intent = shadowOf(main).getNextStartedActivityForResult().intent; while (!GalleryDetail.class.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName()));
        System.out.println("INTENT " + intent + " " + intent.getExtras());
        GalleryDetail detail = Robolectric.buildActivity(GalleryDetail.class, intent).setup().get();
        AppRunner.idle(100);
        TextView label = detail.findViewById(R.id.filename_text);
        System.out.println("LABEL " + label.getText());
        GalleryView view = detail.findViewById(R.id.renderview);
        System.out.println("VIEW " + view.getWidth() + "x" + view.getHeight() + " pages " + view.getTotalPageCount() + " cur " + view.getCurrentPageIndex());
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        AppRunner.idle(500);
        for (int i = 0; i < 5; i++) view.onDrawFrame(null);
        AppRunner.idle(500);
        // swipe left
        down = android.os.SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        GallerySteps.touch(view, down, MotionEvent.ACTION_DOWN, 300, y);
        for (int x = 280; x >= 20; x -= 20) {
            AppRunner.idle(16);
            GallerySteps.touch(view, down, MotionEvent.ACTION_MOVE, x, y);
            view.onDrawFrame(null);
        }
        GallerySteps.touch(view, down, MotionEvent.ACTION_UP, 20, y);
        for (int i = 0; i < 60; i++) { view.onDrawFrame(null); AppRunner.idle(16); }
        down = android.os.SystemClock.uptimeMillis();
        GallerySteps.touch(view, down, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, y);
        GallerySteps.touch(view, down, MotionEvent.ACTION_UP, view.getWidth() / 2f, y);
        AppRunner.idle(500);
        android.view.ViewGroup layer = detail.findViewById(R.id.video_player_layer);
        System.out.println("LAYER " + layer.getVisibility() + " children " + layer.getChildCount());
        if (layer.getChildCount() > 0) { android.widget.VideoView vv = (android.widget.VideoView) layer.getChildAt(0); System.out.println("VIDEO " + shadowOf(vv).getVideoURIString() + " state " + shadowOf(vv).getCurrentVideoState()); }
        detail.onKeyUp(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        System.out.println("LAYER2 " + layer.getVisibility() + " children " + layer.getChildCount());
        detail.findViewById(R.id.delete_btn).performClick();
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("DLG " + ((TextView) d.findViewById(android.R.id.message)).getText());
        try { d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); } catch (Throwable t) { t.printStackTrace(System.out); }
        AppRunner.idle(200);
        System.out.println("FILES " + java.util.Arrays.toString(GallerySteps.folder.list()) + " pages " + view.getTotalPageCount() + " label " + label.getText() + " result " + shadowOf(detail).getResultCode() + " finishing " + detail.isFinishing());
        detail.findViewById(R.id.close_btn).performClick();
        GallerySteps.answer(intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        GallerySteps.Screen after = GallerySteps.loaded(gallery);
        for (GallerySteps.Cell c : after.cells) System.out.println("CELL2 " + Integer.toHexString(c.color()) + " " + c.rect);
        System.out.println("AFTER SWIPE cur " + view.getCurrentPageIndex() + " label " + label.getText());
    }
}
