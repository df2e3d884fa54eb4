/*
 * Makes a temporary folder the phone's primary storage volume and registers itself as the
 * documents provider for that volume, so app code using the storage access framework reads and
 * writes real files. install must run first: it sets the static root that every lookup resolves
 * against, mounts the volume in the StorageManager shadow and registers the provider with the
 * package manager. Each provider call maps a document id to a File under root with file, and back
 * to an id with id. query, getType, openFile, call and delete then act directly on those files.
 */
package com.tallazo.security.activity.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The host's part for the storage access framework: the phone's primary shared storage (a
 * temporary folder) and the system's documents provider for it, which the folder picker and
 * DocumentFile talk to. Document ids are "primary:" plus the path under the storage root. It
 * speaks the documents protocol (document and child queries, open, create, delete) as a plain
 * provider.
 */
public class StorageHost extends ContentProvider {
    /**
     * This is the authority of the system's external storage provider, so tree URIs built for it
     * by the app or the picker resolve here.
     */
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * Static, so the instance Robolectric creates and the static helpers share it; it stays null
     * until install runs.
     */
    private static File root;

    /** Installs the storage and its provider; returns the storage root. */
    public static File install() throws IOException {
        // Each install gets a fresh folder, so each test that calls it starts with empty storage.
        root = Files.createTempDirectory("storage").toFile();
        Context context = RuntimeEnvironment.getApplication();
        StorageManager storage = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        // Clearing the list first leaves exactly one primary volume, even if install runs again in
        // the same process.
        shadowOf(storage).resetStorageVolumeList();
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary", root, "Internal storage",
                UserHandle.of(0), "mounted").setIsPrimary(true).setIsEmulated(true).build());
        // Guarded by MANAGE_DOCUMENTS like a documents provider, with grantUriPermissions set so
        // access to single URIs can be granted.
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.name = StorageHost.class.getName();
        info.packageName = "com.android.externalstorage";
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        // Robolectric creates and attaches the instance for this info. Registering the info and a
        // PROVIDER_INTERFACE filter lets lookups by authority and by documents-provider intent
        // find it.
        Robolectric.buildContentProvider(StorageHost.class).create(info);
        shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
        shadowOf(context.getPackageManager()).addIntentFilterForProvider(
                new ComponentName(info.packageName, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        return root;
    }

    /** The tree URI the folder picker returns when the user picks this folder under the root. */
    public static Uri treeUri(String path) {
        // For example, treeUri("DCIM/Cam") names the tree whose root document id is
        // primary:DCIM/Cam.
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:" + path);
    }

    /**
     * Ids outside the primary volume count as missing. For example, primary:DCIM/a.jpg resolves to
     * DCIM/a.jpg under root.
     */
    private static File file(String documentId) throws FileNotFoundException {
        if (!documentId.startsWith("primary:")) throw new FileNotFoundException(documentId);
        return new File(root, documentId.substring("primary:".length()));
    }

    private static String id(File file) {
        // The inverse of file: the path relative to root, so the root folder itself maps to the
        // bare prefix.
        return "primary:" + root.toPath().relativize(file.toPath()).toString();
    }

    private static void addRow(MatrixCursor cursor, File file) {
        // RowBuilder.add by column name skips columns the cursor was not built with, so a narrow
        // projection still works. Folders advertise child creation; files advertise write and
        // delete.
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, id(file));
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        row.add(Document.COLUMN_FLAGS, file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE
                : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE);
        row.add(Document.COLUMN_SIZE, file.length());
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    private static String[] columns(String[] projection) {
        // A null projection means all six document columns, in this order.
        return projection != null ? projection : new String[] {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(columns(projection));
        // getDocumentId throws IllegalArgumentException for a URI that carries no document id; the
        // catch below answers it, like an unknown id, with an empty cursor.
        try {
            File file = file(DocumentsContract.getDocumentId(uri));
            // A children query is a document URI ending in children, and it lists the folder's
            // entries in listFiles order. A missing folder gives null and no rows. Any other URI
            // yields one row, and only if the file exists.
            if (uri.getPathSegments().get(uri.getPathSegments().size() - 1).equals("children")) {
                File[] children = file.listFiles();
                if (children != null) for (File child : children) addRow(cursor, child);
            } else if (file.exists()) {
                addRow(cursor, file);
            }
        } catch (FileNotFoundException | IllegalArgumentException e) {
            // No such document: no rows.
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        try {
            // A path that does not exist is not a directory, so it is reported as a plain binary
            // file.
            return file(DocumentsContract.getDocumentId(uri)).isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns a mode string such as r or rw into descriptor flags; open throws
        // FileNotFoundException for an id outside the volume.
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // DocumentsContract.createDocument arrives through call, with the parent URI under uri and
        // the name and MIME type as document columns; every other method returns null.
        if (!"android:createDocument".equals(method)) return null;
        Uri parent = extras.getParcelable("uri", Uri.class);
        try {
            File file = new File(file(DocumentsContract.getDocumentId(parent)), extras.getString(Document.COLUMN_DISPLAY_NAME));
            // A directory type makes a folder; anything else makes an empty file. A name that
            // already exists fails both ways and returns null, which the caller sees as a failed
            // create.
            boolean created = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? file.mkdir() : file.createNewFile();
            if (!created) return null;
            Bundle out = new Bundle();
            // The new URI is built on the parent's tree URI; a.jpg under primary:DCIM becomes
            // document primary:DCIM/a.jpg in that tree.
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, id(file)));
            return out;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Documents are created through call, so a plain insert is refused.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            // File.delete removes a file or an empty folder; a non-empty folder fails and returns
            // 0, as does an id outside the volume.
            return file(DocumentsContract.getDocumentId(uri)).delete() ? 1 : 0;
        } catch (FileNotFoundException e) {
            return 0;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Documents are changed through their opened files, so a plain update is refused.
        throw new UnsupportedOperationException();
    }
}
