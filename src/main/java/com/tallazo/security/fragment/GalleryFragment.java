/*
 * Shows the photos and videos in the app's storage folder as a thumbnail grid grouped by date,
 * with an edit mode for choosing files to delete. setupContent first secures storage access: the
 * write permission below API 29, or a Storage Access Framework folder grant from API 29 on. Only
 * then does it call loadThumbnails, which clears the grid and starts a background task that lists,
 * filters and sorts the files before filling the grid on the main thread. Permission, settings,
 * folder-picker and detail-screen results come back through onRequestPermissionsResult,
 * onActivityResult and the handler's message codes, and each reloads the grid on success. The
 * inherited task field lets a finishing load see whether a newer one has replaced it.
 */
package com.tallazo.security.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;

import com.tallazo.security.activity.gallery.GalleryDetail;
import com.tallazo.security.ui.BitmapUtils;
import com.tallazo.security.ui.ConvertUtils;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.ui.FileUtils;
import com.tallazo.security.ui.SystemHelper;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.utils.SafStorageHelper;
import com.tallazo.security.view.GalleryTableView;
import com.tallazo.security.view.gallery.GalleryItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.co.hcncctv.surveillance.R;

@SuppressWarnings("deprecation")
public class GalleryFragment extends BaseDeviceFragment {
    private ImageButton editButton;
    private ImageButton deleteButton;
    private ImageButton cancelButton;
    private GalleryTableView gridView;
    private TextView emptyView;

    /**
     * Created in setupContent and then used by the load task, by deletion and by the folder-pick
     * result, so none of these can run before setupContent has had a context.
     */
    private SafStorageHelper storageHelper;
    /**
     * Set only by the settings dialog's "to settings" button and read in its onDismiss, so only
     * that choice opens app settings, not cancel or back. showPermissionDialog resets it first, so
     * a choice made in an earlier dialog does not carry over.
     */
    private boolean settingsReturnPending = false;

    /**
     * As an inner class it reads the fragment's storageHelper, context and views; collectItems and
     * readDuration run on the background thread, and onPostExecute runs on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class GalleryLoadTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * modified and duration are in milliseconds, and duration stays 0 for images. path holds
         * the document's display name as returned by getName.
         */
        private class MediaItem implements Comparable<MediaItem> {
            long modified = 0;
            long duration = 0;
            String path;

            // Newest first
            @Override
            public int compareTo(MediaItem another) {
                // The long difference is reduced to its sign instead of being cast to int, since a
                // cast could overflow for timestamps far apart. Example: this.modified 1000 and
                // another.modified 2000 give diff 1000, so the result is 1 and the newer item
                // sorts ahead of this one.
                long diff = another.modified - modified;

                return diff < 0 ? -1 : diff > 0 ? 1 : 0;
            }
        }

        /**
         * Returns null when listing fails, and otherwise a possibly empty list; the caller treats
         * both as nothing to show. Entries that are directories, with no path, or whose extension is not
         * exactly png, jpg, mp4 or avi are skipped.
         */
        private List<MediaItem> collectItems() {
            List<MediaItem> items = new ArrayList<>();
            DocumentFile[] fileList = storageHelper.getWorkingFiles();

            if (fileList == null) {
                return null;
            }

            for (DocumentFile file : fileList) {
                if (file.isDirectory()) {
                    continue;
                }

                String path = file.getName();

                if (path == null || path.isEmpty()) {
                    continue;
                }

                MediaItem item = null;
                String extension = BitmapUtils.getExtension(path);

                if (extension.equals("png") || extension.equals("jpg")) {
                    item = new MediaItem();

                    item.modified = file.lastModified();
                    item.path = path;
                }
                else if (extension.equals("mp4") || extension.equals("avi")) {
                    item = new MediaItem();

                    item.modified = file.lastModified();
                    // Each video's metadata is opened here on the background thread, so load time
                    // grows with the number of videos.
                    item.duration = readDuration(file);
                    item.path = path;
                }

                if (item == null) {
                    continue;
                }

                items.add(item);
            }

            return items;
        }

        // Sorted items passed from doInBackground to onPostExecute, which fills the views on the
        // main thread.
        private List<MediaItem> loadedItems;

        @Override
        protected Boolean doInBackground(Void... params) {
            // loadedItems is set only on the true path, so onPostExecute reads it only when result
            // is true.
            List<MediaItem> items = collectItems();

            if (items == null || items.isEmpty())
                return false;

            // Collections.sort is stable, so files with equal modification times keep the order
            // getWorkingFiles listed them in.
            Collections.sort(items);
            loadedItems = items;

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // destroyed is the inherited flag; once it is set, the views are no longer touched.
            if (destroyed)
                return;

            // A newer load has replaced this one and fills the cleared view itself.
            if (task != this)
                return;

            boolean shown = false;

            if (result) {
                // A header is added whenever an item's formatted date differs from the previous
                // item's. With sorted dates formatting as A, A, B, the headers are A and B, and
                // each item lands under the most recent header.
                String old_date = null;

                for (MediaItem item : loadedItems) {
                    String date = ConvertUtils.formatDateTime(item.modified, 47648);

                    if (!date.equals(old_date)) {
                        gridView.addGroup(date);
                        old_date = date;
                    }

                    GalleryItem gridItem = gridView.addThumbnail();

                    // When addThumbnail returns null, the file is skipped and does not set shown.
                    if (gridItem == null) {
                        continue;
                    }

                    // Images keep duration 0 and get no label. readDuration returns 0 when it
                    // fails, so those videos get no label either.
                    if (item.duration > 0) {
                        gridItem.duration = ConvertUtils.formatDateTime(item.duration, 47617);
                    }

                    gridItem.fileName = item.path;
                    shown = true;
                }
            }

            // shown is true only if at least one thumbnail was added; refresh runs once, after
            // every add, including when nothing was shown.
            emptyView.setVisibility(shown ? View.GONE : View.VISIBLE);
            gridView.refresh();
        }

        private long readDuration(DocumentFile file) {
            // Returns 0 if there is no context or anything throws. Otherwise it returns timeBase
            // plus the length in ms: a 90000 ms clip gives 00:01:30 past that midnight.
            Context context = getContext();

            if (context == null) {
                return 0;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            try {
                // 2000-01-01 00:00:00 local time, so the duration can be formatted as a time of day
                long timeBase = ConvertUtils.toEpochMillis(2000, 1, 1);

                retriever.setDataSource(context, file.getUri());

                return timeBase + ConvertUtils.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                // release runs on both the success and the failure path. Its own try keeps a
                // failing release from replacing the value already being returned.
                try {
                    retriever.release();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return 0;
        }
    }

    @Override
    public int getDefaultPage() {
        return R.id.gallery_menu;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gallery;
    }

    @Override
    protected void setupContent(final ViewGroup container) {
        Context context = getContext();

        if (context == null) {
            return;
        }

        storageHelper = new SafStorageHelper(context);
        initViews();

        // Below API 29 the runtime write permission gates loading. The preference key passed here
        // must match the one read and set in onRequestPermissionsResult.
        if(Build.VERSION.SDK_INT < 29) {
            if (!requestPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                "storagePremissionRequested",
                30210,
                R.string.permission_desc_gallery
            )) {
                // On false, loading waits for onRequestPermissionsResult to report a grant.
                return;
            }
        }
        else if(storageHelper.isWorkingDirectoryUnavailable()) {
            // Loading waits for the folder-pick result, which onActivityResult checks with
            // handlePickResult before reloading.
            requestSafAccess();

            return;
        }

        loadThumbnails();
    }

    @Override
    protected void clearHandler() {
        // Message 30210 starts the system permission request and 30212 opens app settings. Because
        // they are posted rather than called directly, they run after the current callback, such
        // as a dialog dismissal, has returned.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 30210:
                        SystemHelper.requestPermissions(getMainActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        break;
                    case 30212:
                        openAppSettings();
                        break;
                }

                return false;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Context context = getContext();

        if (context == null) {
            return;
        }

        switch (requestCode) {
            case 43520:
                // Using the shorter array's length keeps mismatched arrays from indexing past
                // either one.
                int count = Math.min(permissions.length, grantResults.length);

                for (int i = 0; i < count; i++) {
                    SharedPreferences preferences = SettingsPrefs.getPreferences(context);
                    String permission = permissions[i];
                    int result = grantResults[i];

                    Log.i("3R_Gallery", permission + " permission " + (result == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));

                    if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // The flag is read before it is set to true. So only the first recorded
                        // denial shows the settings dialog; later denials just show the empty
                        // state.
                        boolean requested = preferences.getBoolean("storagePremissionRequested", false);

                        preferences.edit().putBoolean("storagePremissionRequested", true).apply();

                        if (result == PackageManager.PERMISSION_GRANTED) {
                            loadThumbnails();
                        }
                        else {
                            if (!requested) {
                                Log.w("3R_Gallery", "Write external storage permission denied");
                                showPermissionDialog(true, 30210, R.string.permission_desc_storage);
                            }

                            // The edit button is disabled so edit mode cannot start over an empty
                            // grid.
                            emptyView.setVisibility(View.VISIBLE);
                            editButton.setEnabled(false);
                        }
                    }
                }

                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Context context = getContext();

        if (context == null) {
            return;
        }

        switch (requestCode) {
            // 51200 is the request code used when GalleryDetail is opened; the grid reloads only
            // when it returns RESULT_OK.
            case 51200:
                if (resultCode == Activity.RESULT_OK) {
                    loadThumbnails();
                }

                break;
            case 54959:
                // When handlePickResult rejects the result, a denied toast is shown and nothing is
                // loaded.
                if (storageHelper.handlePickResult(context, requestCode, resultCode, data)) {
                    loadThumbnails();
                }
                else {
                    DisplayHelper.showToastRes(context, R.string.permission_denied, Toast.LENGTH_SHORT);
                }

                break;
        }
    }

    @Override
    public boolean shouldInterceptBack() {
        return true;
    }

    /**
     * Returns true only when checkPermissionState reports 0. Otherwise it returns false after
     * acting on the state. If the flag is unset, it posts requestCode to the handler, so 30210
     * starts the system request. If the flag is set and the state is 1, it shows a plain dialog
     * whose dismissal posts requestCode and asks again. Any other state shows the settings dialog.
     * It does nothing and returns false when there is no activity or context.
     */
    private boolean requestPermission(String permission, String flag, int requestCode, int desc) {
        FragmentActivity hostActivity = getActivity();

        if (hostActivity == null) {
            return false;
        }

        Context context = getContext();

        if (context == null) {
            return false;
        }

        SharedPreferences preferences = SettingsPrefs.getPreferences(context);
        boolean requested = preferences.getBoolean(flag, false);
        int permissionResult = SystemHelper.checkPermissionState(hostActivity, permission);

        if (permissionResult == 0) {
            return true;
        }
        else if (!requested) {
            handler.sendEmptyMessage(requestCode);
        }
        else if (permissionResult == 1) {
            showPermissionDialog(false, requestCode, desc);
        }
        else {
            showPermissionDialog(true, requestCode, desc);
        }

        return false;
    }

    private void loadThumbnails() {
        // Clearing happens before the new task starts. The older task is not cancelled, but its
        // onPostExecute sees task != this and leaves the grid to the new one.
        gridView.clear();

        task = new GalleryLoadTask().execute();
    }

    private void initViews() {
        View view = getView();

        if (view == null) {
            return;
        }

        Context context = getContext();

        if (context == null) {
            return;
        }

        SharedPreferences preferences = SettingsPrefs.getPreferences(context);
        int defaultColumnCount = 3;
        // The column count is restored here, 3 when unset, and saved back in onColumnCountChanged.
        int columnCount = preferences.getInt("galleryColumnCount", defaultColumnCount);

        gridView = view.findViewById(R.id.gallery_view);
        gridView.setColumnCount(columnCount);
        gridView.setOnGalleryListener(new GalleryTableView.OnGalleryListener() {
            @Override
            public void onThumbnailClick(GalleryItem item, int index) {
                Context context = getContext();

                if (context == null) {
                    return;
                }

                Intent intent = new Intent(context, GalleryDetail.class);

                // Only the tapped position goes into the intent; any reload afterwards comes
                // through onActivityResult.
                intent.putExtra("selectedIndex", index);
                startActivityForResult(intent, 51200);
            }

            @Override
            public void onColumnCountChanged(int count) {
                Context context = getContext();

                if (context == null) {
                    return;
                }

                SettingsPrefs.getPreferences(context).edit().putInt("galleryColumnCount", count).apply();
            }

            @Override
            public void onThumbnailLongPress(GalleryItem item) {
                // A long press enters edit mode and then marks the pressed item as checked; a null
                // item only enters edit mode.
                setEditMode(true);

                if (item != null) {
                    item.checked = true;
                }
            }
        });

        emptyView = view.findViewById(R.id.empty_text);

        editButton = view.findViewById(R.id.edit_btn);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is ignored while the grid holds no thumbnails.
                if (gridView.getThumbnailCount() > 0) {
                    setEditMode(true);
                }
            }
        });

        deleteButton = view.findViewById(R.id.delete_btn);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();

                if (context == null) {
                    return;
                }

                // With nothing selected, a toast is shown instead of the confirmation dialog.
                if (gridView.getSelectedList().isEmpty()) {
                    DisplayHelper.showToastRes(context, R.string.delete_no_selection, Toast.LENGTH_SHORT);

                    return;
                }

                confirmDelete();
            }
        });

        cancelButton = view.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditMode(false);
            }
        });
    }

    /**
     * Edit mode hides the menu and edit buttons and shows delete and cancel; leaving it reverses
     * this. INVISIBLE keeps each button's layout space, so the toolbar does not shift.
     */
    private void setEditMode(boolean enabled) {
        View view = getView();

        if (view != null) {
            ImageButton menu = view.findViewById(R.id.menu_btn);

            menu.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
        }

        editButton.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
        deleteButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        cancelButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        gridView.setEditMode(enabled);
    }

    private void confirmDelete() {
        FragmentActivity hostActivity = getActivity();

        if (hostActivity == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);

        builder.setTitle(R.string.info).setMessage(R.string.delete_delete_selection).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // deleteSelected reads the selection before setEditMode(false) leaves edit mode.
                deleteSelected();
                setEditMode(false);
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(true).show();
    }

    private void deleteSelected() {
        Context context = getContext();

        if (context == null) {
            return;
        }

        List<String> selectedList = gridView.getSelectedList();

        for (String path : selectedList) {
            if (path.startsWith("file://")) {
                FileUtils.deleteFileByPath(path.substring(7));

                continue;
            }

            storageHelper.existsAt(path);

            // Other entries are looked up as documents through storageHelper; names with no match
            // are skipped.
            DocumentFile item = storageHelper.findDocument(path);

            if (item != null) {
                SystemHelper.deleteMediaFile(context, item);
            }
        }

        // The grid is rebuilt from storage, so files deleted above drop out of the list.
        loadThumbnails();
    }

    @SuppressLint("NewApi")
    private void showPermissionDialog(boolean settings, final int resultWhat, int desc) {
        settingsReturnPending = false;

        FragmentActivity hostActivity = getActivity();

        if (hostActivity == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
        AlertDialog dialog;

        // The settings version opens app settings after dismissal only if "to settings" was
        // tapped. The plain version posts resultWhat on any dismissal, including back, since the
        // dialog stays cancelable.
        if (settings) {
            dialog = builder.setTitle(R.string.permission_title).setMessage(desc).setPositiveButton(R.string.to_setting, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    settingsReturnPending = true;

                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (settingsReturnPending) {
                        handler.sendEmptyMessage(30212);
                    }
                }
            }).create();
        }
        else {
            dialog = builder.setTitle(R.string.permission_title).setMessage(desc).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    handler.sendEmptyMessage(resultWhat);
                }
            }).create();
        }

        dialog.show();
    }

    private void openAppSettings() {
        // Opens the system details screen for this app's package. NO_HISTORY keeps that screen
        // from remaining in the back stack once the user leaves it.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + getMainActivity().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        launchIntent(intent);
    }

    private void requestSafAccess() {
        FragmentActivity hostActivity = getActivity();

        if (hostActivity == null) {
            return;
        }

        // The dialog cannot be cancelled, so its OK button, which launches the folder picker, is
        // the only way out.
        new AlertDialog.Builder(hostActivity)
            .setTitle(R.string.permission_title)
            .setMessage(R.string.permission_saf)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    storageHelper.requestTreeAccessFromFragment(GalleryFragment.this);
                    dialog.dismiss();
                }
            })
            .setCancelable(false)
            .show();
    }
}
