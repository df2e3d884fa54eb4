package com.tallazo.security.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.InputStream;

/** Utility class for basic bitmap processing */

public class BitmapUtils
{
    /**
     * Holds the code of the latest failure across all calls. It is never reset on success, so read
     * it only after a load has returned null.
     */
    private static int lastError;

    /**
     * Scale modes are plain ints. scaleBitmap treats any value other than SCALE_FIT, SCALE_BOX or
     * SCALE_FILL like SCALE_CROP. computeSampleSize treats anything but SCALE_FIT the same way.
     */
    public static final int SCALE_BOX = 17920;                      /* 0x4600 */
    public static final int SCALE_FIT = 17921;
    public static final int SCALE_FILL = 17922;
    public static final int SCALE_CROP = 17923;

    /**
     * Codes stored in lastError; getErrorMessage maps each one back to its constant name.
     */
    public static final int LOAD_IMAGE_ERROR_OUT_OF_MEMORY = 23008;
    public static final int LOAD_IMAGE_ERROR_FILE_NOT_FOUND = 23009;
    public static final int LOAD_IMAGE_ERROR_BROKEN_FILE = 23010;
    public static final int LOAD_IMAGE_ERROR_BROKEN_STREAM = 23011;
    public static final int LOAD_IMAGE_ERROR_NO_STREAM = 23012;
    public static final int LOAD_IMAGE_ERROR_UNKNOWN_ERROR = 23022;


    /**
     * Returns the text after the last dot of the file name. With no dot the whole name comes back,
     * so "README" gives "README".
     */
    public static String getExtension(String filename){
        String name = getNameOrStem(filename, true);
        String[] pieces = name.split("\\.");
        return pieces[pieces.length - 1];
    }

    public static String getFileName(String path) {
        return getNameOrStem(path, true);
    }

    /**
     * With name true, returns the last path segment; with false, returns the stem. For example,
     * "dir/photo.tar.gz" gives "photo.tar".
     */
    public static String getNameOrStem(String path, boolean name) {
        // File.separator is used as a regex here. split drops trailing empty pieces, so "a/b/"
        // yields "b" and "" yields "".
        String[] pieces = path.split(File.separator);
        if (name) {
            return pieces[pieces.length - 1];
        } else {
            String lastPiece = pieces[pieces.length - 1];
            String extension = getExtension(path);
            /* The last piece of path string + extension name is the full file name */
            int end = lastPiece.length() - extension.length() - 1;
            // end is not above zero when there is no dot (end is -1) or only a leading one. For
            // example, ".profile" gives 8 - 7 - 1 = 0, so the full name is kept.
            if (end > 0)
                return lastPiece.substring(0, end);
            else
                return lastPiece;
        }
    }

    /** Returns the loaded metadata of a resource */
    public static BitmapFactory.Options getResourceBounds(int res) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read and no pixel memory is allocated. Without an app context the
        // options come back with the bounds never decoded.
        options.inJustDecodeBounds = true;

        Context context = DisplayHelper.getAppContext();
        if (context == null) return options;

        BitmapFactory.decodeResource(context.getResources(), res, options);
        return options;
    }

    /** Returns the loaded metadata of a stream */
    public static BitmapFactory.Options getStreamBounds(InputStream inputStream) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This reads from the stream, so a later pixel decode must get the image data again from
        // its start.
        BitmapFactory.decodeStream(inputStream,null, options);
        return options;
    }

    public static int getLastError() {
        return lastError;
    }

    public static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case LOAD_IMAGE_ERROR_OUT_OF_MEMORY: return "LOAD_IMAGE_ERROR_OUT_OF_MEMORY";
            case LOAD_IMAGE_ERROR_FILE_NOT_FOUND: return "LOAD_IMAGE_ERROR_FILE_NOT_FOUND";
            case LOAD_IMAGE_ERROR_BROKEN_FILE: return "LOAD_IMAGE_ERROR_BROKEN_FILE";
            case LOAD_IMAGE_ERROR_BROKEN_STREAM: return "LOAD_IMAGE_ERROR_BROKEN_STREAM";
            case LOAD_IMAGE_ERROR_NO_STREAM: return "LOAD_IMAGE_ERROR_NO_STREAM";
            case LOAD_IMAGE_ERROR_UNKNOWN_ERROR: return "LOAD_IMAGE_ERROR_UNKNOWN_ERROR";
            // Any unknown code, including 0 before any failure, reads as "NO_ERROR".
            default: return "NO_ERROR";
        }
    }

    /** Gets sample size according to the bounds and the free memory.
     *
     * @param bounds    The bounds returned from {@link BitmapFactory.Options} (with
     *                  {@code options.inJustDecodeBounds = true})
     * @param depth     Estimated byte count of each pixel for calculation
     * @return The memory sample size which should apply to {@code options.inSampleSize} when
     * loading the bitmap.
     */
    public static int getMemorySampleSize(BitmapFactory.Options bounds, int depth) {
        Context context = DisplayHelper.getAppContext();
        // Without an app context free memory cannot be read, so no reduction is applied.
        if (context == null) return 1;

        // Shifting by 10 turns bytes into KB, the unit of the reserve below. For example, 4000 x
        // 3000 at 2 bytes is 24,000,000 bytes, or 23437 KB.
        int kbRequired = bounds.outWidth * bounds.outHeight * depth >> 10;
        MemoryMonitor monitor = new MemoryMonitor();
        monitor.updateMemory(context, DisplayHelper.getPid());
        /* Keep at least 1% of the total memory or 4 MB free, whichever is larger. */
        int recommendedReserve = Math.max(monitor.totalMemory / 100, 4096);
        int kbRemained = monitor.freeMemory - recommendedReserve;
        int sampleSize = 1;
        // The sample grows by one per step and divides the estimate linearly. With 23437 KB needed
        // and 10000 KB left, a sample of 2 gives 11718 and 3 gives 7812, so 3 is returned. The
        // loop stops at 8 even if that is still too large. The decoder rounds inSampleSize down to
        // a power of two.
        while ((kbRequired > kbRemained) && (sampleSize < 8)) {
            sampleSize++;
            kbRequired = bounds.outWidth * bounds.outHeight * depth / sampleSize >> 10;
            if (DebugTools.debugMode)
                Log.v("DS_Media", kbRemained + " KB allowed, " + kbRequired + " KB required. " +
                                "Sample scale is " + sampleSize);
        }
        return sampleSize;
    }

    /** Gets sample size according to the size.
     *
     * @param options   Options holding the original size of the bitmap and the sample size
     *                  required by the memory limit
     * @param reqWidth  Requested width of the bitmap
     * @param reqHeight Requested height of the bitmap
     * @param mode      Expected loading mode. Valid values are as follows:
     *                  <ul><li>SCALE_BOX: Keep aspect ratio and scale the image to cover the
     *                                     given size.
     *                  <li>SCALE_FIT: Keep aspect ratio and fit the image in a given size.
     *                  <li>SCALE_FILL: Keep aspect ratio, cover the given area and crop the
     *                                  overflow.
     *                  <li>SCALE_CROP: Stretch the image to the given size exactly.
     * @return The sample size which should apply to {@code options.inSampleSize} when
     * loading the bitmap.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight,
                                        int mode) {

       // A non-positive requested size leaves the memory-driven sample untouched.
       if ((reqWidth < 1) || (reqHeight < 1)) {
			return options.inSampleSize;
		}

        int sampleSize = 1;
		// Integer division floors. For 4000x3000 to 1000x1000 the ratios are 4 and 3. SCALE_FIT
		// takes 4 so both sides fit; the other modes take 3 so the shorter side still covers the
		// request.
		int widthRatio = options.outWidth / reqWidth;
		int heightRatio = options.outHeight / reqHeight;
		int ratio = (mode == SCALE_FIT)
				? Math.max(widthRatio, heightRatio)
				: Math.min(widthRatio, heightRatio);
		// A ratio of 0 means the request is larger than the source, so the image decodes at full
		// size.
		if (ratio >= 1) sampleSize = ratio;
		/* Never go below the sample size already required by the memory limit */
		return (sampleSize < options.inSampleSize) ? options.inSampleSize : sampleSize;
    }

    /** Scale the bitmap to the expected size.
     *
     * @param src       Source bitmap to scale
     * @param reqWidth  Requested width of the bitmap. If zero is given, width is determined by
     *                  the height.
     * @param reqHeight Requested height of the bitmap. If zero is given, height is determined by
     *                  the width.
     * @param mode      Expected loading mode. Valid values are as follows:
     *                  <ul><li>SCALE_BOX: Keep aspect ratio and scale the image to cover the
     *                                     given size.
     *                  <li>SCALE_FIT: Keep aspect ratio and fit the image in a given size.
     *                  <li>SCALE_FILL: Keep aspect ratio, cover the given area and crop the
     *                                  overflow.
     *                  <li>SCALE_CROP: Stretch the image to the given size exactly.
     * @return The scaled bitmap.
     */
    public static Bitmap scaleBitmap(Bitmap src, int reqWidth, int reqHeight, int mode) {

        // A recycled source is reported as a missing image.
        if (src.isRecycled()) {
            lastError = LOAD_IMAGE_ERROR_FILE_NOT_FOUND;
            if (DebugTools.debugMode)
                Log.w("DS_Media", "Failed to create scaled image: no source image");
            return null;
        }

        /* Check and set scale mode, if the expected size is (partially) unset */
        if ((reqWidth < 1 || reqHeight < 1) && (mode == SCALE_FILL || mode == SCALE_CROP))
            mode = SCALE_BOX;

        int scaledWidth;
        int scaledHeight;
        float outWidth = src.getWidth();
        float outHeight = src.getHeight();
        int expectedWidth;
        int expectedHeight;

        // A missing side is derived from the other by aspect ratio. For example, a 600x400 source
        // with reqHeight 300 gives 300 / 400 * 600 = 450. If both sides are missing, the original
        // size is kept.
        if (reqWidth < 1) {
            expectedWidth = (reqHeight > 0) ? (int)(reqHeight / outHeight * outWidth) : (int)outWidth;
        } else expectedWidth = reqWidth;

        // This uses expectedWidth, which may itself have been derived above.
        if (reqHeight < 1) {
            expectedHeight = (expectedWidth > 0) ? (int)(expectedWidth / outWidth * outHeight) : (int)outHeight;
        } else expectedHeight = reqHeight;

        float widthScale = (float)expectedWidth / outWidth;
        float heightScale = (float)expectedHeight / outHeight;

        // For a 600x400 source into 300x300, the width scale is 0.5 and the height scale is 0.75.
        // SCALE_FIT takes 0.5, giving 300x200. SCALE_BOX and SCALE_FILL take 0.75, giving 450x300.
        // The default case stretches to 300x300.
        switch (mode) {
            case SCALE_FIT: {
                float scale = Math.min(widthScale, heightScale);
                scaledHeight = (int) (outHeight * scale);
                scaledWidth = (int) (outWidth * scale);
                break;
            }
            case SCALE_BOX:
            case SCALE_FILL: {
                float scale = Math.max(widthScale, heightScale);
                scaledHeight = (int) (outHeight * scale);
                scaledWidth = (int) (outWidth * scale);
                break;
            }
            default:
                scaledWidth = expectedWidth;
                scaledHeight = expectedHeight;
                break;
        }

        /* Return the original bitmap if exactly the same size as requested */
        byte[] rawChunk = src.getNinePatchChunk();
        boolean isNinePatch = NinePatch.isNinePatchChunk(rawChunk);

        // Nine-patch sources always go through the redraw below and never come back unchanged.
        // SCALE_FILL and SCALE_CROP compare against the request, because SCALE_FILL's scaled size
        // exceeds it before cropping.
        if (!isNinePatch) {
            if (mode != SCALE_FILL && mode != SCALE_CROP) {
                if ((scaledWidth == src.getWidth()) && (scaledHeight == src.getHeight()))
                    return src;
            } else {
                if ((reqWidth == src.getWidth()) && (reqHeight == src.getHeight()))
                    return src;
            }
        }

        /* Apply on-the-fly scaling before making the bitmap if the raw bitmap size is too big */
        int scale = 1;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = scaledWidth;
        options.outHeight = scaledHeight;
        scale = getMemorySampleSize(options, 4); //estimated byte count per pixel = 4 (RGBA 8888)
        // Dividing both sides by the sample cuts the pixel count by its square. For example, a
        // sample of 2 turns 450x300 into 225x150.
        if (scale > 1) {
            scaledWidth /= scale;
            scaledHeight /= scale;
        }

        Bitmap result;
        // The nine-patch is drawn with its stretch regions onto a new ARGB_8888 bitmap. Without an
        // app context this returns null and leaves src unrecycled.
        if (isNinePatch) {
            Context app = DisplayHelper.getAppContext();
            if (app == null) return null;
            result = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            NinePatchDrawable nine = new NinePatchDrawable(app.getResources(), src, rawChunk,
                    new Rect(), null);
            nine.setBounds(0, 0, scaledWidth, scaledHeight);
            nine.draw(canvas);
        } else {
            /* Create scaled bitmap first and crop re-sampled bitmap if SCALE_FILL specified */
            result = Bitmap.createScaledBitmap(src, scaledWidth, scaledHeight, true);
            if ((result != null) && (mode == SCALE_FILL)) {
                // The crop is centred. Cutting 450x300 to 300x300 gives x = (450 - 300) >> 1 = 75
                // and y = 0; negative offsets are clamped to 0.
                int x = (scaledWidth - reqWidth) >> 1;
                int y = (scaledHeight - reqHeight) >> 1;
                x = (x < 0) ? 0 : x;
                y = (y < 0) ? 0 : y;
                Bitmap cropped = Bitmap.createBitmap(result, x, y,
                        Math.min(reqWidth, scaledWidth), Math.min(reqHeight, scaledHeight));
                // The intermediate scaled bitmap is freed once the crop exists.
                if (cropped != result) result.recycle();
                result = cropped;
            }

            if ((result == null) || result.isRecycled()) {
                if (DebugTools.debugMode)
                    Log.w("DS_Media", "Failed to scale image");
                // On failure src is returned unrecycled and lastError is left unchanged.
                return src;
            }
        }

        /* Recycle the source bitmap once a new one has been created */
        if (src != result) {
            // Ownership passes to the result. Callers must not use the bitmap they passed in
            // unless it is the one returned.
            src.recycle();
            System.gc();
        }

        return result;
    }

    /**
     * Loads a bitmap from the specified resource in fast mode (No scaling).
     * @param resource The id of the resource to load.
     * @return the loaded bitmap or null.
     * @see #loadResourceBitmap(int, int, int, int)
     */
    public static Bitmap loadBitmap(int resource) {
        // Sizes 0,0 with SCALE_BOX keep the decoded size, which is reduced only by memory
        // sampling.
        return loadResourceBitmap(resource, 0, 0, SCALE_BOX);
    }

    /** Load a bitmap from given resource. The bitmap will be scaled to the expected size before
     *  returning. Resources with a Nine-Patch chunk will be processed as a Nine-Patch image.
     *
     * @param resource The id of the resource to load.
     * @param reqWidth  Requested width of the bitmap. If zero is given, width is determined by
     *                  the height.
     * @param reqHeight Requested height of the bitmap. If zero is given, height is determined by
     *                  the width.
     * @param mode      Expected loading mode. Valid values are as follows:
     *                  <ul><li>SCALE_BOX: Keep aspect ratio and scale the image to cover the
     *                                     given size.
     *                  <li>SCALE_FIT: Keep aspect ratio and fit the image in a given size.
     *                  <li>SCALE_FILL: Keep aspect ratio, cover the given area and crop the
     *                                  overflow.
     *                  <li>SCALE_CROP: Stretch the image to the given size exactly.

     * @return the loaded bitmap or null.
     */
    public static Bitmap loadResourceBitmap(int resource, int reqWidth, int reqHeight, int mode) {

        Context context = DisplayHelper.getAppContext();
        if (context == null) return null;

        System.gc();
        /* Query the width and height of the resource first. */
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The header-only pass gives the size, so sample sizes can be chosen before any pixels are
        // allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resource, options);

        /* Indicate the error if the resource is broken */
        if ((options.outWidth < 1) || (options.outHeight < 1)) {
            // A missing or undecodable resource leaves its width or height below 1.
            lastError = LOAD_IMAGE_ERROR_UNKNOWN_ERROR;
            return null;
        }

        /* Load the bitmap with given size requirement */
        if (Build.VERSION.SDK_INT < 24)
            options.inDither = true;
        options.inJustDecodeBounds = false;
        // RGB_565 takes 2 bytes per pixel, which matches the depth passed to getMemorySampleSize.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = getMemorySampleSize(options, 2);
        // This must run after the memory sample, because it uses options.inSampleSize as its lower
        // bound.
        options.inSampleSize = computeSampleSize(options, reqWidth, reqHeight, mode);
        // Density scaling is skipped, so the decoded size depends only on the source size and
        // inSampleSize.
        options.inScaled = false;

        /* Try decode the resource with given options. */
        try {
            Bitmap resultBmp = BitmapFactory.decodeResource(context.getResources(),
                    resource, options);
            if ((resultBmp != null) && (!resultBmp.isRecycled())) {
                return scaleBitmap(resultBmp, reqWidth, reqHeight, mode);
            } else {
                lastError = LOAD_IMAGE_ERROR_UNKNOWN_ERROR;
                if (DebugTools.debugMode)
                    Log.w("DS_Media", "Failed to load bitmap from resource: " + resource);
                return null;
            }
        } catch (OutOfMemoryError ex) {
            // OutOfMemoryError is caught around both the decode and the scaling; null is returned.
            lastError = LOAD_IMAGE_ERROR_OUT_OF_MEMORY;
            Log.e("DS_Media", "Out of memory! Failed to load bitmap image.");
            if (DebugTools.debugMode)
                ex.printStackTrace();
        }

        return null;
    }

    /** Decode a bitmap from a stream. The image will be scaled to the expected size before
     *  returning.
     *
     * @param inputStream   Input stream to be loaded from.
     * @param reqWidth  Requested width of the bitmap. If zero is given, width is determined by
     *                  the height.
     * @param reqHeight Requested height of the bitmap. If zero is given, height is determined by
     *                  the width.
     * @param mode      Expected loading mode. Valid values are as follows:
     *                  <ul><li>SCALE_BOX: Keep aspect ratio and scale the image to cover the
     *                                     given size.
     *                  <li>SCALE_FIT: Keep aspect ratio and fit the image in a given size.
     *                  <li>SCALE_FILL: Keep aspect ratio, cover the given area and crop the
     *                                  overflow.
     *                  <li>SCALE_CROP: Stretch the image to the given size exactly.
     * @return the loaded bitmap or null.
     */
    public static Bitmap decodeStreamBitmap(InputStream inputStream,
                                            BitmapFactory.Options options,
                                            int reqWidth, int reqHeight, int mode) {
        // options must already hold outWidth and outHeight, as from getStreamBounds, and is
        // changed in place. The stream must be positioned at the start of the image data.
        System.gc();
        if (Build.VERSION.SDK_INT < 24)
            options.inDither = true;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = getMemorySampleSize(options, 2);
        options.inSampleSize = computeSampleSize(options, reqWidth, reqHeight, mode);
        options.inScaled = false;

        try {
            Bitmap resultBmp = BitmapFactory.decodeStream(inputStream, null, options);
            if ((resultBmp != null) && (!resultBmp.isRecycled())) {
                return scaleBitmap(resultBmp, reqWidth, reqHeight, mode);
            } else {
                // A null decode from a stream is reported as LOAD_IMAGE_ERROR_BROKEN_STREAM,
                // unlike the resource path.
                lastError = LOAD_IMAGE_ERROR_BROKEN_STREAM;
                if (DebugTools.debugMode)
                    Log.w("DS_Media", "Failed to load bitmap from stream");
                return null;
            }
        } catch (OutOfMemoryError ex) {
            lastError = LOAD_IMAGE_ERROR_OUT_OF_MEMORY;
            Log.e("DS_Media", "Out of memory! Failed to load bitmap image.");
            if (DebugTools.debugMode)
                ex.printStackTrace();
        }

        return null;
    }

}
