package com.calbetra.drm.irdeto.utility;

import android.content.Context;
import android.content.res.AssetManager;

import com.calbetra.ottsdkwrapper.PLg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers of the DRM client: the private directory that holds its state (the license file
 * among it) and the config files it starts from.
 */
public class Utility {
    private static final String TAG = "DrmUtility";
    /** Folder of the app's private files dir, and of its assets, that holds the DRM files. */
    private static final String DRM_DIR = "drm";

    public static String getSecurePath(Context context) {
        File dir = new File(context.getFilesDir(), DRM_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            PLg.e(TAG, "error create secure dir " + dir.getAbsolutePath());
        }
        return dir.getAbsolutePath();
    }

    /**
     * Copies the config files shipped in the assets folder "drm" into the secure dir. Files
     * already there are kept, so the state the client wrote stays.
     */
    public static void copyConfigFiles(Context context, String securePath) {
        try {
            AssetManager assets = context.getAssets();
            String[] names = assets.list(DRM_DIR);
            if (names == null) {
                return;
            }
            for (String name : names) {
                File target = new File(securePath, name);
                if (target.exists()) {
                    continue;
                }
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = assets.open(DRM_DIR + "/" + name);
                    out = new FileOutputStream(target);
                    byte[] buffer = new byte[8 * 1024];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    if (in != null) in.close();
                    if (out != null) out.close();
                }
            }
        } catch (Throwable e) {
            PLg.e(TAG, "error copy config files", e);
        }
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        return file.exists() && file.delete();
    }
}
