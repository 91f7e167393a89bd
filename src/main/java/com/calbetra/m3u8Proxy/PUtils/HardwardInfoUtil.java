/*
 * Reads total or free bytes of the data partition or external storage through StatFs and converts
 * them to G. When external storage is not mounted, external() returns null, the getPath call
 * throws inside the try, and the result is 0 as for any other failure.
 */
package com.calbetra.m3u8Proxy.PUtils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Storage sizes in G (1024^3 bytes), 0 when they can't be read.
 */
public class HardwardInfoUtil {
    /**
     * Example: 3221225472 bytes divided by G gives 3.0.
     */
    private static final float G = 1024f * 1024f * 1024f;

    private static float size(File dir, boolean available) {
        try {
            StatFs stat = new StatFs(dir.getPath());
            return (available ? stat.getAvailableBytes() : stat.getTotalBytes()) / G;
        } catch (Throwable e) {
            return 0;
        }
    }

    private static File external() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory() : null;
    }

    public static float getTotalInternalMemorySize() {
        return size(Environment.getDataDirectory(), false);
    }

    public static float getAvailableInternalMemorySize() {
        return size(Environment.getDataDirectory(), true);
    }

    public static float getAllExternalStorageSize() {
        return size(external(), false);
    }

    public static float getAvailaleExternalStorageSize() {
        return size(external(), true);
    }
}
