/*
 * Stores per-device settings (channel order and a connection value) and PNG thumbnails keyed by
 * file name in the SQLite file database.db at schema version 3. All access goes through one
 * instance created by init; before that, the public static methods do nothing and return null or
 * false. Each private read or write first calls ensureOpen, which reopens the connection if
 * needed. readDevice and writeDevices close the connection when done, so the next call reopens it,
 * while the thumbnail methods leave it open.
 */
package com.tallazo.security.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;

import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.ui.DebugTools;

public class Database {
    /**
     * Set only by init; getInstance just returns it and never creates it.
     */
    private static Database instance = null;

    private DbHelper helper;
    private SQLiteDatabase database;

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                // readDevice reads channelSort and p2pConnect by position 1 and 2, so the column
                // order here must stay as it is.
                String sql = "create table if not exists DeviceTable (devIndex text not null primary key, channelSort text, p2pConnect integer)";
                db.execSQL(sql);

                sql = "create table if not exists ThumbTable (filename text not null primary key, thumbnail blob);";
                db.execSQL(sql);
            } catch (SQLException e) {
                Log.e("3R_DB", "Failed to create DB:");
                e.printStackTrace();
            }
        }

        /**
         * The steps add up: from version 1 both run, from 2 only the ThumbTable step. An
         * SQLException in the column step is logged and the upgrade continues, but one from the
         * ThumbTable step is not caught here.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
            Log.i("3R_DB", "Upgrade DB: version " + oldVer + " to " + newVer);
            if (oldVer < 2) {
                try {
                    String sql = "alter table DeviceTable add column p2pConnect integer;";
                    db.execSQL(sql);
                } catch (SQLException e) {
                    Log.e("3R_DB", "Failed to upgrade DB:");
                    e.printStackTrace();
                }
            }
            String sql;
            if (oldVer < 3) {
                sql = "create table if not exists ThumbTable (filename text not null primary key, thumbnail blob);";
                db.execSQL(sql);
            }
        }
    }

    /**
     * Any exception, including one from a null image, is logged and ignored; before init the
     * compressed bytes are simply discarded.
     */
    public static void saveThumbnail(String file, Bitmap image) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so Android ignores the quality argument of 0 here.
            image.compress(Bitmap.CompressFormat.PNG, 0, stream);

            Database instance = getInstance();
            if (instance != null) {
                byte[] bytes = stream.toByteArray();
                instance.writeThumbnail(file, bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A device with no stored row keeps its current order and connection settings; otherwise
     * channelSort goes to loadSort and p2pConnect to resetConnectOrder.
     */
    private void readDevice(DeviceInfo info) {
        if (ensureOpen()) return;

        Cursor cursor = null;
        try {
            String query = "select * from DeviceTable where devIndex=?";
            cursor = this.database.rawQuery(query, new String[]{String.valueOf(info.serverIndex)});
            if (cursor != null) {
                int count = cursor.getCount();
                if (count > 0) {
                    cursor.moveToFirst();
                    String channelOrder = cursor.getString(1);
                    info.loadSort(channelOrder);
                    info.resetConnectOrder(cursor.getInt(2));
                }
                return;
            }

            new Exception("Failed to select DB. No cursor.").printStackTrace();
            this.database.close();
        } catch (SQLException e) {
            Log.e("3R_DB", "Failed to read DB");
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // The connection is closed after every read, whether or not a row was found, so the
            // next database call reopens it through ensureOpen.
            if (this.database != null) {
                this.database.close();
            }
        }
    }

    /**
     * Insert or replace keyed by filename overwrites any earlier thumbnail for the same file; the
     * connection stays open afterwards.
     */
    private void writeThumbnail(String file, byte[] data) {
        if (ensureOpen()) return;

        try {
            this.database.beginTransaction();
            try {
                String sql = "insert or replace into ThumbTable values (?,?)";
                SQLiteStatement stmt = this.database.compileStatement(sql);
                try {
                    stmt.clearBindings();
                    stmt.bindString(1, file);
                    stmt.bindBlob(2, data);
                    stmt.executeInsert();
                } finally {
                    stmt.close();
                }
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } catch (SQLException e) {
            Log.e("3R_DB", "Failed to write DB for add thumbnail");
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file has no row, its blob is null or BitmapFactory cannot decode the
     * bytes.
     */
    private Bitmap readThumbnail(String file) {
        if (ensureOpen()) return null;

        Cursor cursor = null;
        Bitmap bitmap = null;
        try {
            String query = "select thumbnail from ThumbTable where filename=?";
            cursor = this.database.rawQuery(query, new String[]{String.valueOf(file)});
            if (cursor == null) {
                if (DebugTools.debugMode) {
                    Log.v("3R_DB", "Failed to get thumbnail: " + file);
                }
                return null;
            }

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                byte[] blob = cursor.getBlob(0);
                if (blob != null) {
                    byte[] data = blob;
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            }
        } catch (SQLException e) {
            Log.e("3R_DB", "Failed to read DB");
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bitmap;
    }

    /**
     * Writes all given devices in one transaction, replacing existing rows with the same devIndex.
     */
    private boolean writeDevices(DeviceInfo... devices) {
        if (ensureOpen()) return false;

        boolean success = false;
        try {
            this.database.beginTransaction();

            for (DeviceInfo dev : devices) {
                int p2pConnect = dev.connectType;
                // A connectType of 4 is stored as -1; any other value is stored unchanged, so 2
                // stays 2.
                if (p2pConnect == 4) p2pConnect = -1;
                String sql = "insert or replace into DeviceTable values (?, ?, ?)";
                this.database.execSQL(sql, new Object[]{String.valueOf(dev.serverIndex), String.valueOf(dev.sortToString()), p2pConnect});
            }

            this.database.setTransactionSuccessful();
            this.database.endTransaction();
            success = true;
        } catch (SQLException e) {
            Log.e("3R_DB", "Failed to write DB for update");
            e.printStackTrace();
        } finally {
            // The connection is closed after every attempt, so the next database call reopens it
            // through ensureOpen.
            if (this.database != null) {
                this.database.close();
            }
        }
        return success;
    }

    private static Database getInstance() {
        return instance;
    }

    public static Bitmap getThumbnail(String file) {
        Database instance = getInstance();
        return instance != null ? instance.readThumbnail(file) : null;
    }

    // Returns true when no open writable database is available
    private boolean ensureOpen() {
        if (this.database == null || !this.database.isOpen()) {
            try {
                this.database = this.helper.getWritableDatabase();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (this.database == null || !this.database.isOpen()) {
            new Exception("Failed to open writable DB").printStackTrace();
            return true;
        }

        return false;
    }

    public static boolean isReady() {
        return instance != null;
    }

    public static void loadDevice(DeviceInfo info) {
        Database instance = getInstance();
        if (instance != null) {
            instance.readDevice(info);
        }
    }

    /**
     * An open failure is only logged; the instance is still created and ensureOpen retries on
     * first use.
     */
    private Database(Context context) {
        Log.i("3R_DB", "DB prepare: version 3");

        this.helper = new DbHelper(context, "database.db", null, 3);
        try {
            this.database = this.helper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first call builds the instance; later calls return it and ignore their context.
     */
    public static Database init(Context context) {
        if (instance == null) {
            instance = new Database(context);
        }
        return instance;
    }

    /**
     * False before init or when the write fails; true once the transaction has committed.
     */
    public static boolean saveDevice(DeviceInfo device) {
        Database instance = getInstance();
        return instance != null && instance.writeDevices(device);
    }
}
