/*
 * Serves a temporary folder as the device's primary shared storage through the documents-provider
 * calls the app makes. install creates the folder, registers it as a mounted volume, and registers
 * this class as the provider for the external-storage authority, so resolver calls reach it. root
 * is static and set by install, so every instance and helper resolves document ids against the
 * latest install. query, openFile and the create and delete calls all map ids to files through
 * file, which throws FileNotFoundException for a missing path.
 */
package com.tallazo.security.utils;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The device's shared storage as the system serves it to the app (the host's part): the primary
 * volume, and the documents provider protocol (queries, create/delete calls, file opening) over a
 * folder on disk, with document ids "primary:path". A plain provider, as Robolectric queries
 * providers in the form DocumentsProvider refuses.
 */
public class StorageHost extends ContentProvider {
    /**
     * The system's external-storage provider authority, so URIs the app builds for it reach this
     * provider.
     */
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * The default projection when a query passes none.
     */
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};
    private static File root;

    /** Mounts a fresh empty storage; returns its root folder. */
    public static File install() throws IOException {
        // A new folder for each install, so each test starts with empty storage.
        root = Files.createTempDirectory("storage").toFile();
        Context app = RuntimeEnvironment.getApplication();
        // Makes StorageManager list the folder as a mounted primary, emulated volume owned by this
        // process's user.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("primary", root,
                "Internal storage", UserHandle.getUserHandleForUid(Process.myUid()), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).setIsEmulated(true).build());
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.name = StorageHost.class.getName();
        info.packageName = "com.android.externalstorage";
        info.exported = true;
        info.grantUriPermissions = true;
        // Creating the provider with this info binds it to the authority. The package-manager
        // entry and the PROVIDER_INTERFACE filter make it discoverable as a documents provider.
        Robolectric.buildContentProvider(StorageHost.class).create(info);
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(
                new ComponentName(info.packageName, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        return root;
    }

    /** The tree the folder picker returns when the user picks path ("" for the whole storage). */
    public static Uri treeUri(String path) {
        // For example, treeUri("DCIM") has the tree document id "primary:DCIM".
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:" + path);
    }

    /** A document at path, as read through the grant of the whole storage. */
    public static Uri documentUri(String path) {
        // The document sits inside the whole-storage tree, so documentUri("DCIM/a.mp4") reaches
        // that file through the root grant alone.
        return DocumentsContract.buildDocumentUriUsingTree(treeUri(""), "primary:" + path);
    }

    private static File file(Uri uri) throws FileNotFoundException {
        String documentId = DocumentsContract.getDocumentId(uri);
        // Everything after the first colon is the path under root: "primary:DCIM/a" maps to
        // root/DCIM/a.
        File file = new File(root, documentId.substring(documentId.indexOf(':') + 1));
        if (!file.exists()) throw new FileNotFoundException(documentId);
        return file;
    }

    private static String id(File file) {
        // The inverse of file: root/DCIM/a becomes "primary:DCIM/a".
        return "primary:" + root.toPath().relativize(file.toPath());
    }

    private void addRow(MatrixCursor cursor, File file, Uri uri) {
        boolean dir = file.isDirectory();
        // Robolectric cannot close the descriptors openFile gives, so a file's content is handed
        // to the resolver as a stream.
        if (!dir) shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            // Opens a new stream each time the supplier is asked, so content can be read
            // repeatedly; a file deleted by then yields null.
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                return null;
            }
        });
        // Every row allows delete and write, and only folders add create. Folders report the
        // directory MIME type, files a generic binary one.
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id(file)).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, dir ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified()).add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_WRITE
                        | (dir ? Document.FLAG_DIR_SUPPORTS_CREATE : 0));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The caller's projection is kept as given, and MatrixCursor drops any added column that
        // is not in it.
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        try {
            File file = file(uri);
            // A URI ending in "children" lists the folder's entries, each with its own document
            // URI in the same tree; any other URI describes the document itself. A plain file has
            // no children and yields an empty cursor.
            if (!"children".equals(uri.getLastPathSegment())) addRow(cursor, file, uri);
            else if (file.listFiles() != null) for (File child : file.listFiles())
                addRow(cursor, child, DocumentsContract.buildDocumentUriUsingTree(uri, id(child)));
        } catch (FileNotFoundException e) {
            // A missing document answers with an empty cursor, not an error.
            return cursor;
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Both calls name their target in the "uri" extra: the parent folder for create, the
        // document itself for delete.
        Uri uri = extras.getParcelable("uri");
        Bundle out = new Bundle();
        try {
            if ("android:createDocument".equals(method)) {
                File file = new File(file(uri), extras.getString(Document.COLUMN_DISPLAY_NAME));
                // Makes a folder or an empty file according to the requested MIME type. If the
                // name already exists, nothing is made and the result carries no "uri".
                boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? file.mkdir() : file.createNewFile();
                if (made) out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, id(file)));
            } else if ("android:deleteDocument".equals(method) && !file(uri).delete()) {
                throw new IllegalStateException("Failed to delete " + uri);
            }
        } catch (IOException e) {
            // IO failures, including a missing parent folder, surface as IllegalStateException.
            throw new IllegalStateException(e);
        }
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns mode strings such as "r", "w" and "rw" into open flags.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Types are reported only through the query rows.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Insert not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Delete not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Update not supported");
    }
}
