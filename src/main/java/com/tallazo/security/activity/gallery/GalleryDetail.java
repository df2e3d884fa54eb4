/*
 * Full-screen viewer for the images and videos in the app's storage folder, opened at the page
 * given by the "selectedIndex" extra. loadMedia lists the files through SafStorageHelper, keeps
 * png, jpg, mp4 and avi, orders them newest first and adds one GalleryView page for each. Tapping
 * a page opens it in a VideoView laid over the gallery, or hands it to another app when the page
 * failed to load. stopPlayback removes that player and resumes the gallery. Delete removes the
 * current page and its document, sets RESULT_OK, and closes the screen when no pages remain.
 */
package com.tallazo.security.activity.gallery;

import androidx.documentfile.provider.DocumentFile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.tallazo.security.ui.BitmapUtils;
import com.tallazo.security.ui.ConvertUtils;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.ui.SystemHelper;
import com.tallazo.security.ui.TextUtils;
import com.tallazo.security.utils.BaseActivity;
import com.tallazo.security.utils.SafStorageHelper;
import com.tallazo.security.view.GalleryView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kr.co.hcncctv.surveillance.R;

public class GalleryDetail extends BaseActivity {

    private TextView filenameText;
    private ViewGroup videoContainer;
    private GalleryView galleryView;

    /**
     * Created in onCreate after the index check. Every lookup through it is by the page's file
     * name.
     */
    private SafStorageHelper mediaStore = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        DisplayHelper.setStatusBarColorRes(this, R.color.indicator_color_light);

        if (!isStateValid()) {
            restartApp();
            return;
        }

        // A missing or negative index ends the activity before storage or views are set up. The
        // warning is logged only in debug mode.
        int selectedIndex = getIntent().getIntExtra("selectedIndex", -1);
        if (selectedIndex < 0) {
            if (DebugTools.debugMode) {
                Log.w("3R_Gallery", "Invalid index");
            }
            finish();
            return;
        }

        mediaStore = new SafStorageHelper(getBaseContext());

        // 상단 타이틀
        ((ImageButton) findViewById(R.id.close_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((ImageButton) findViewById(R.id.delete_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });

        filenameText = (TextView) findViewById(R.id.filename_text);

        videoContainer = (ViewGroup) findViewById(R.id.video_player_layer);
        // TouchBlocker consumes every touch on the player layer, so views behind it do not handle
        // touches meant for the player.
        videoContainer.setOnTouchListener(new TouchBlocker());

        galleryView = (GalleryView) findViewById(R.id.renderview);
        galleryView.setOnGalleryViewListener(new GalleryViewHandler());

        // Must run before setCurrentIndex, because the requested page only exists once loadMedia
        // has added it.
        loadMedia();

        galleryView.setCurrentIndex(selectedIndex, true);
    }

    private class GalleryViewHandler extends GalleryView.GalleryListener {
        private GalleryViewHandler() {
            super(GalleryDetail.this);
        }

        @Override
        public void onImageTapped(float touchx, float touchy, GalleryView.PageImage pageItem) {
            // A page whose image failed to load is passed to another app. Any other page is opened
            // in the in-app VideoView.
            if (pageItem.isLoadFailed()) {
                openExternal(pageItem.path);
            } else {
                showMedia(pageItem.path);
            }
        }

        @Override
        public void onPageSelected(int index) {
            GalleryView.PageImage pageItem = galleryView.getPage(index);
            if (pageItem == null) {
                return;
            }

            // Takes the text after the last separator as the file name. A path with no separator
            // is used whole.
            String[] split = pageItem.path.split(File.separator);
            String fileName = split[split.length - 1];
            // Fallback label from the file's last-modified time, used when formatFileLabel matches
            // neither name pattern.
            String defaultLabel = ConvertUtils.formatDateTime(pageItem.loadedAt, 47650);

            String label = formatFileLabel(fileName, defaultLabel);
            filenameText.setText(label);
        }
    }

    /**
     * Tries two file-name patterns in turn. matchGroups returns the captured groups starting at
     * index 0, or null when the name does not match.
     */
    private String formatFileLabel(String fileName, String defaultLabel) {

        /////////////////////////
        // e.g. capture_CAM1_01ch_2017-12-21-21.43.43.mp4

        String pattern = "^capture_(.+)_([0-9]{1,2})ch_([0-9-._]{19}).+";
        // Example: "capture_CAM1_01ch_2017-12-21-21.43.43.mp4" yields CAM1, 01 and
        // 2017-12-21-21.43.43, giving "[CAM1] CH01 " plus the time reformatted.
        String[] matchedGroups = TextUtils.matchGroups(pattern, fileName, true);
        if (matchedGroups != null) {
            long millis = ConvertUtils.parseDateTime(matchedGroups[2], 47650);
            return "[" + matchedGroups[0] + "] " + "CH" + matchedGroups[1] + " " + ConvertUtils.formatDateTime(millis, 47650);
        }

        /////////////////////////
        // e.g. [ICAM1] ch00_20171220120949.jpg

        pattern = "^\\[(.+)] ch([0-9]{1,2})_([0-9]{14}).+";
        matchedGroups = TextUtils.matchGroups(pattern, fileName, true);
        if (matchedGroups != null) {
            // This timestamp form is parsed with a different code than the first pattern, but it
            // is formatted with the same one, so both kinds of label look alike.
            long millis = ConvertUtils.parseDateTime(matchedGroups[2], 47651);
            return "[" + matchedGroups[0] + "] " + "CH" + matchedGroups[1] + " " + ConvertUtils.formatDateTime(millis, 47650);
        }

        return defaultLabel;
    }

    /**
     * Returns silently when no document matches the name. Otherwise it pauses the gallery and
     * builds a new VideoView and controller for each clip. The resume position is reset so the
     * clip starts from 0, and the player is added full-width and centred in the overlay.
     */
    private void showMedia(String path) {

        DocumentFile mediaItem = mediaStore.findDocument(path);
        if (mediaItem == null) {
            return;
        }

        galleryView.onPause();
        resumePosition = 0;

        MediaController mediaController = new MediaController(this);
        videoView = new VideoView(getBaseContext());
        videoView.setMediaController(mediaController);
        videoView.setOnCompletionListener(new PlaybackCompletionListener());
        videoView.setOnErrorListener(new PlaybackErrorListener());

        Uri uri = mediaItem.getUri();

        videoView.setVideoURI(uri);
        videoView.start();

        mediaController.setAnchorView(videoView);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        videoContainer.addView(videoView, layoutParams);
        videoContainer.setVisibility(View.VISIBLE);
    }

    private void openExternal(String path) {

        // path is only a file name: the player is given the document and the right to read it.
        DocumentFile mediaItem = mediaStore.findDocument(path);
        if (mediaItem == null) {
            return;
        }

        Uri uri = mediaItem.getUri();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Asks for confirmation, with wording chosen by whether the current page is a video. Nothing
     * happens when there is no current page.
     */
    private void confirmDelete() {
        final GalleryView.PageImage pageItem = galleryView.getCurrentPage();
        if (pageItem == null) {
            return;
        }

        int msgId = pageItem.isVideo ? R.string.delete_video :
                R.string.delete_image;

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.info))
                .setMessage(getString(msgId))
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // Removes any open player and resumes the gallery before its page is taken
                        // out.
                        stopPlayback();

                        GalleryView.PageImage deletedItem = galleryView.removeCurrentPage();
                        if (deletedItem != null) {
                            mediaStore.existsAt(deletedItem.path);

                            // The document is looked up again by the removed page's name. If it is
                            // no longer found, the page is still gone from the gallery but no file
                            // is deleted.
                            DocumentFile mediaItem = mediaStore.findDocument(deletedItem.path);
                            if (mediaItem != null) {
                                SystemHelper.deleteMediaFile(getBaseContext(), mediaItem);
                            }

                            // Tells the caller that something was deleted. Cancelling leaves the
                            // result untouched.
                            setResult(RESULT_OK);
                        }
                        // Closes the viewer once the last page has been removed.
                        if (galleryView.getTotalPageCount() < 1) {
                            finish();
                        }

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .show();
    }

    /**
     * Fills the gallery from the storage folder. A null listing adds no pages.
     */
    public void loadMedia() {

        DocumentFile[] items = mediaStore.getWorkingFiles();
        if (items == null) {
            return;
        }

        List<DocumentFile> filteredItems = new ArrayList<>();

        for (DocumentFile item : items) {
            // Skips directories and entries without a name, since the name is both the page path
            // and the source of the extension.
            if (item.isDirectory()) {
                continue;
            }

            String path = item.getName();
            if (path == null || path.isEmpty()) {
                continue;
            }

            String extension = BitmapUtils.getExtension(path);
            if (extension.equals("png") || extension.equals("jpg") ||
                    extension.equals("mp4") || extension.equals("avi")) {
                filteredItems.add(item);
            }
        }

        if (filteredItems.size() > 1) {
            // Orders the files by last-modified time, newest first.
            Collections.sort(filteredItems, new Comparator<DocumentFile>() {
                @Override
                public int compare(DocumentFile item1, DocumentFile item2) {
                    // Compares the sign of the long difference instead of casting it to int, which
                    // would wrap for gaps above 2,147,483,647 ms (about 24.8 days).
                    long result = item2.lastModified() - item1.lastModified();

                    if (result < 0) {
                        return -1;
                    } else if (result > 0) {
                        return 1;
                    }
                    return 0;
                }
            });
        }

        // Pages are added in sorted order, so page indices, including the incoming selectedIndex,
        // follow newest-first order.
        for (DocumentFile item : filteredItems) {
            String path = item.getName();
            if (path == null) {
                continue;
            }
            String extension = BitmapUtils.getExtension(path);

            GalleryView.PageImage page;

            if (extension.equals("png") || extension.equals("jpg")) {
                page = galleryView.addPage();
                page.isVideo = false;
            } else if (extension.equals("mp4") || extension.equals("avi")) {
                page = galleryView.addPage();
                page.isVideo = true;
            } else {
                continue;
            }
            // The page keeps only the document name, and every later lookup goes through
            // findDocument. loadedAt feeds the fallback label.
            page.path = path;
            page.loadedAt = item.lastModified();
        }
    }

    //-----------------
    // Video playback

    private VideoView videoView = null;
    /**
     * Playback position in milliseconds. It is saved in onPause, used in onResume, and reset when
     * a clip opens or playback stops.
     */
    private int resumePosition = 0;

    public static class TouchBlocker implements View.OnTouchListener {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent event) {
            return true;
        }
    }

    /**
     * Closes the player on any playback error. Returning false reports the error as not handled by
     * this listener.
     */
    private class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
            stopPlayback();
            return false;
        }
    }

    private class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            stopPlayback();
        }
    }

    /**
     * While a player is open, the back key only closes the player and the event is consumed.
     * Otherwise default handling applies.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && videoView != null) {
            stopPlayback();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Can be called with no player open: it then just hides the overlay and resumes the gallery.
     * This is why delete can call it unconditionally.
     */
    private void stopPlayback() {
        if (videoView != null) {
            videoView.stopPlayback();
            videoView = null;
            videoContainer.removeAllViews();
        }
        videoContainer.setVisibility(View.GONE);

        resumePosition = 0;

        galleryView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The gallery is paused even while a video covers it, and its resume then waits for
        // stopPlayback.
        galleryView.onPause();

        if (videoView != null) {
            videoView.pause();
            resumePosition = videoView.getCurrentPosition();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With no player, the gallery resumes. With a player, it only seeks to the saved position
        // and leaves the gallery paused.
        if (videoView == null) {
            galleryView.onResume();

        } else {
            videoView.seekTo(resumePosition);
        }
    }
}
