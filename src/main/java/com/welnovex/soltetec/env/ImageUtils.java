package com.welnovex.soltetec.env;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image helpers: camera frame conversion and saving bitmaps.
 */
public class ImageUtils {
    private static final String TAG = "ImageUtils";

    // 2^18 - 1: the top of the fixed point range used in yuvToArgb.
    private static final int MAX_CHANNEL_VALUE = 262143;

    /**
     * Saves a bitmap as a PNG file of that name in the external storage folder.
     */
    public static void saveBitmap(final Bitmap bitmap, final String fileName) {
        // Errors are only logged; the caller is not told.
        final File file = new File(Environment.getExternalStorageDirectory(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (final IOException e) {
            Log.e(TAG, "Could not save " + file, e);
        }
    }

    /**
     * Converts a camera frame in NV21 (a full Y plane, then interleaved V and U at half
     * resolution) to ARGB_8888 pixels.
     */
    public static void convertYUV420SPToARGB8888(final byte[] input, final int width, final int height, final int[] output) {
        final int frameSize = width * height;
        for (int j = 0, yp = 0; j < height; j++) {
            // Each pair of rows shares one chroma row. Rows 0 and 1 read from frameSize, rows 2
            // and 3 from frameSize + width.
            int uvp = frameSize + (j >> 1) * width;
            int u = 0;
            int v = 0;
            for (int i = 0; i < width; i++, yp++) {
                // One V,U pair serves two pixels, so a pair is read on even columns only.
                if ((i & 1) == 0) {
                    v = (0xff & input[uvp++]) - 128;
                    u = (0xff & input[uvp++]) - 128;
                }
                output[yp] = yuvToArgb(0xff & input[yp], u, v);
            }
        }
    }

    // ITU-R BT.601 in fixed point, scaled by 1024.
    private static int yuvToArgb(final int y, final int u, final int v) {
        // Y below 16 counts as black. 1192/1024 is about 1.164.
        final int y1192 = 1192 * Math.max(y - 16, 0);
        final int r = Math.min(MAX_CHANNEL_VALUE, Math.max(0, y1192 + 1634 * v));
        final int g = Math.min(MAX_CHANNEL_VALUE, Math.max(0, y1192 - 833 * v - 400 * u));
        final int b = Math.min(MAX_CHANNEL_VALUE, Math.max(0, y1192 + 2066 * u));
        // Each channel keeps bits 10 to 17, which is the value divided by 1024. For example,
        // 262143 gives 255.
        return 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
    }
}
