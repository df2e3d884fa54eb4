/*
 * Static file helpers for deleting trees, copying, saving streams or strings, reading text lines
 * and checking free external storage. Copy and save derive the parent directory from the target
 * path and create it first. The optional ProgressCallback is driven only from these helpers
 * through its private methods: nested begin and end calls are counted by depth, so a recursive
 * delete reports one onStart and one onFinished while totals accumulate across the tree. Several
 * helpers print stack traces for failing I/O only when DebugTools.debugMode is on.
 */
package com.tallazo.security.ui;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {
    public static boolean deleteFile(File file) {
        return deleteRecursive(file, null);
    }

    /**
     * Deletes a file or a whole directory tree depth first, reporting each removed regular file's
     * size. The result reflects only the final delete of the given entry, so it is false when a
     * directory could not be emptied and false when nothing exists at the path.
     */
    public static boolean deleteRecursive(File file, ProgressCallback reporter) {
        if(reporter != null)
            reporter.beginOperation();

        boolean success = false;

        if(file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            if(files == null)
                return false;

            for(File subFile : files) {
                if(subFile.isDirectory()) {
                    // Recursion shares the reporter and raises its depth, so only the outermost
                    // call reaches onFinished; the nested call's result is not used.
                    deleteRecursive(subFile, reporter);
                    continue;
                }

                // Size is read before deleting because File.length reports 0 once the file is
                // gone.
                long fileSize = subFile.length();
                subFile.delete();
                if(reporter != null)
                    reporter.recordBytes(fileSize, true);
            }

            success = file.delete();
        } else if(file.exists()) {
            success = file.delete();
        }

        if(reporter != null)
            reporter.endOperation();

        return success;
    }

    public static boolean deleteFileByPath(String path) {
        File file = new File(path);
        return file.delete();
    }

    public static boolean copyFile(String fromPath, String toPath) {
        return copyFileWithProgress(fromPath, toPath, null);
    }

    public static boolean copyFileWithProgress(String fromPath, String toPath, ProgressCallback callback) {
        // The parent directory is rebuilt from path segments, so "/a/b/c.txt" gives "/a/b/". A
        // bare name with no separator yields an empty string, which ensureDirectory turns into
        // null, so the copy fails.
        String[] split = toPath.split(File.separator);
        StringBuilder dirPath = new StringBuilder();

        for(int i = 0;i < split.length - 1; i ++)
            dirPath.append(split[i]).append(File.separator);
        if(ensureDirectory(dirPath.toString()) == null) {
            new Exception("Failed to copy: directory not found").printStackTrace();
            return false;
        }

        if(callback != null)
            callback.beginOperation();

        // A missing source throws here and reaches the catch, returning false; an existing
        // destination is truncated on open.
        try (FileInputStream from = new FileInputStream(fromPath);
             FileOutputStream to = new FileOutputStream(toPath);
             FileChannel sourceChannel = from.getChannel();
             FileChannel destChannel = to.getChannel()) {
            long transferSize = sourceChannel.size();
            // One transferTo call copies the size measured just before; recordCopied then counts
            // one file and ends the callback's operation.
            sourceChannel.transferTo(0, transferSize, destChannel);
            if(callback != null)
                callback.recordCopied(transferSize);

            // These closes repeat what try-with-resources does; closing twice has no effect.
            destChannel.close();
            sourceChannel.close();
            to.close();
            from.close();
            return true;
        } catch (IOException e) {
            Log.e("DS_IO", "Failed to copy");
            if(DebugTools.debugMode)
                e.printStackTrace();
            // Ends the callback's operation on failure too, so begin and end stay paired for
            // copies.
            if(callback != null)
                callback.endOperation();
            return false;
        }
    }

    /**
     * Free bytes on primary external storage, or 0 when it is not mounted.
     */
    public static long getAvailableStorage() {
        String externalStorageState = Environment.getExternalStorageState();
        long availableStorageSize = 0L;

        if(externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
            File externalStorageDir = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(externalStorageDir.getAbsolutePath());

            // Older API levels give int block counts, so both are widened to long before
            // multiplying to keep large volumes from overflowing int.
            if(Build.VERSION.SDK_INT < 18)
                availableStorageSize = (long)statFs.getBlockSize() * (long)statFs.getAvailableBlocks();
            else
                availableStorageSize = statFs.getAvailableBytes();
        }

        return availableStorageSize;
    }

    /**
     * Synchronized on the class so concurrent callers do not race creating the same tree. Returns
     * null for an empty path, otherwise the File whether or not mkdirs succeeded.
     */
    public static synchronized File ensureDirectory(String path) {
        File dir = null;

        if(path.length() > 0) {
            dir = new File(path);
            if(!dir.exists())
                dir.mkdirs();
        }

        return dir;
    }

    /**
     * Removes the characters \ / : * ? " < > |, so "a:b?.txt" becomes "ab.txt".
     */
    public static String sanitizeFileName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|]", "");
    }

    /**
     * Reads the whole file into memory as lines without terminators; charset defaults to UTF-8.
     * Returns null when the file is missing or reading fails, and an empty list for an empty file.
     */
    public static List<String> readLines(String filePath, String charset) {
        File file = new File(filePath);
        if(!file.exists()) {
            if(DebugTools.debugMode) {
                Log.w("DS_IO", "Failed to load string. File not found.");
                Log.v("DS_IO", "Path: " + filePath);
            }

            return null;
        }

        if(charset == null)
            charset = "utf-8";

        List<String> lines = new ArrayList<>();

        try (FileInputStream inputStream = new FileInputStream(file);
             BufferedReader stringBuffer = new BufferedReader(new InputStreamReader(inputStream, charset))) {
            String lineBuffer;

            while((lineBuffer = stringBuffer.readLine()) != null)
                lines.add(lineBuffer);

            stringBuffer.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return lines;
    }

    public static boolean saveStream(InputStream inputStream, String savePath) {
        return saveStreamWithProgress(inputStream, savePath, null);
    }

    /**
     * Copies inputStream to savePath through a 2048-byte direct buffer (8 << 8), after creating
     * parent directories, truncating any existing file. The input stream is not closed here, so
     * the caller keeps ownership of it.
     */
    public static boolean saveStreamWithProgress(InputStream inputStream, String savePath, ProgressCallback callback) {
        String[] split = savePath.split(File.separator);
        StringBuilder dirPath = new StringBuilder();

        for(int i = 0;i < split.length - 1; i ++)
            dirPath.append(split[i]).append(File.separator);

        File dir = new File(dirPath.toString());
        if(!dir.exists())
            dir.mkdirs();

        if(callback != null)
            callback.beginOperation();

        try (FileOutputStream fos = new FileOutputStream(savePath);
             FileChannel writeChannel = fos.getChannel()) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(8 << 8);
            ReadableByteChannel readChannel = Channels.newChannel(inputStream);
            int readBytes;

            // The loop stops at end of stream (-1) and also on a read of 0 bytes.
            while((readBytes = readChannel.read(buffer)) > 0) {
                ((Buffer) buffer).flip();
                writeChannel.write(buffer);
                ((Buffer) buffer).clear();

                if(callback != null)
                    callback.recordBytes(readBytes, false);
            }

            if(callback != null)
                callback.recordCopied(0);
            if(DebugTools.debugMode)
                Log.v("DS_IO", "Saved: " + writeChannel.size() + " bytes");

            fos.flush();
            fos.close();
        } catch (IOException e) {
            Log.e("DS_IO", "Failed to save input stream");
            if(DebugTools.debugMode)
                e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Writes content in the platform default charset, replacing any existing file after creating
     * parent directories; returns false on I/O failure.
     */
    public static boolean saveString(String content, String savePath) {
        String[] split = savePath.split(File.separator);
        StringBuilder dirPath = new StringBuilder();

        for(int i = 0;i < split.length - 1; i ++)
            dirPath.append(split[i]).append(File.separator);

        File dir = new File(dirPath.toString());
        if(!dir.exists())
            dir.mkdirs();

        File file = new File(savePath);

        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(content.getBytes());
            fos.close();
        } catch (IOException e) {
            Log.e("DS_IO", "Failed to save string");
            if(DebugTools.debugMode)
                e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Tracks one logical operation that may nest: beginOperation raises depth and fires onStart
     * once per instance, and endOperation lowers depth until the outermost end fires onFinished.
     * Counters are never reset, so a reused instance keeps adding to earlier totals. FileUtils can
     * call the private methods because it encloses this class.
     */
    public static abstract class ProgressCallback {
        private int depth;
        private boolean started;
        private long bytesCopied;
        private int  fileCount;

        private void beginOperation() {
            if(!started) {
                started = true;
                onStart();
            }

            depth ++;
        }

        private void endOperation() {
            // Trace: root begin gives depth 1, nested begin 2, nested end drops to 1, and the root
            // end sees 1 and calls onFinished.
            if(depth > 1)
                depth --;
            else
                onFinished(bytesCopied, fileCount);
        }

        private void recordBytes(long count, boolean isFile) {
            if(isFile)
                fileCount ++;
            bytesCopied += count;
            onProgress(bytesCopied, fileCount);
        }

        private void recordCopied(long fileSize) {
            fileCount ++;
            bytesCopied += fileSize;
            endOperation();
        }

        public abstract void onStart();
        public abstract void onProgress(long totalBytes, int fileCount);
        public abstract void onFinished(long totalBytes, int fileCount);
    }
}
