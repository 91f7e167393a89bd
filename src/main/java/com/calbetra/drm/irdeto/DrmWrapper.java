/*
 * Process-wide singleton that picks a DRM implementation by type code and remembers, per URL,
 * which DRM type and value apply. initDrm() must run for a type before getCurrDrm() returns
 * anything for it, and both recognise only the Irdeto and Ali codes. putTypeKey() fills a small
 * URL-keyed map of DrmParams, which getTypeKey() and isContains() then read.
 */
package com.calbetra.drm.irdeto;

import android.content.Context;
import android.text.TextUtils;

import com.calbetra.drm.ali.AliDrm;
import com.calbetra.drm.base.DrmBase;
import com.calbetra.m3u8Proxy.ProxyInnerConfig;
import com.calbetra.ottsdkwrapper.PLg;

import java.util.HashMap;

public class DrmWrapper {
    private static final String TAG = "DrmWrapper";
    /**
     * Type codes are decimal strings of distinct powers of two, 1 through 32, and are compared by
     * string equality.
     */
    public static final String DRM_NONE = String.valueOf(1);
    public static final String DRM_ALI = String.valueOf(2);
    public static final String DRM_IRDETOD = String.valueOf(4);
    public static final String DRM_WIDEVINE = "8";
    public static final String DRM_WIDEVINE_CBCS = "16";
    public static final String DRM_WIDEVINE_CENC = "32";

    private DrmBase mChinaDrm;

    private DrmBase mAliDrm;

    public static final String TS_DRM_KEY = "&pk_drm_param=";

    public static class DrmParams {
        public String drmType;
        public String drmValue;

        public DrmParams(String drmType, String drmValue) {
            this.drmType = drmType;
            this.drmValue = drmValue;
        }
    }

    /**
     * Not synchronized and keyed by the full URL, so a repeated URL replaces its earlier entry.
     */
    private HashMap<String, DrmParams> drmTypeKey = new HashMap<String, DrmParams>();

    /**
     * Any of the three Widevine codes counts, and a null type yields false.
     */
    public static boolean isDrmWideVine(String type) {
        if (DRM_WIDEVINE.equals(type) ||
                DRM_WIDEVINE_CBCS.equals(type) || DRM_WIDEVINE_CENC.equals(type)) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for every other code, including DRM_NONE and the Widevine codes, and then
     * leaves both stored instances as they were.
     */
    public DrmBase initDrm(Context context, String type) {
        DrmBase currDrm = null;

        if (DRM_IRDETOD.equals(type)) {
            if (PLg.isEnable()) {
                PLg.d(TAG, "initDrm Type DRM_IRDETOD");
            }
            mChinaDrm = ChinaDrm.getInstance(context);
            currDrm = mChinaDrm;
        } else if (DRM_ALI.equals(type)) {
            if (PLg.isEnable()) {
                PLg.d(TAG, "initDrm Type DRM_ALI");
            }
            mAliDrm = AliDrm.getInstance(context);
            currDrm = mAliDrm;
        } else {
            if (PLg.isEnable()) {
                PLg.d(TAG, "initDrm Type NULL");
            }
        }

        return currDrm;
    }

    /**
     * Returns only what initDrm() stored, so the result is null until that call has run for the
     * type.
     */
    public DrmBase getCurrDrm(String type) {
        DrmBase drm = null;
        if (DRM_IRDETOD.equals(type)) {
            drm = mChinaDrm;
        } else if (DRM_ALI.equals(type)) {
            drm = mAliDrm;
        }

        return drm;
    }

    public void putTypeKey(String url, DrmParams value) {
        if (TextUtils.isEmpty(url) || value == null) {
            return;
        }
        // Bounds the map: once it holds 6 entries the next put wipes it first, so adding a 7th URL
        // leaves a size of 1.
        if (drmTypeKey.size() > 5) {
            drmTypeKey.clear();
            if (ProxyInnerConfig.DEBUG) {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "serveTs clear : " + url + " type : " + value.drmType + " value : " + value.drmValue);
                }
            }
        }

        drmTypeKey.put(url, value);
        if (ProxyInnerConfig.DEBUG) {
            if (PLg.isEnable()) {
                // The exception is built only to capture the caller's stack trace for the log and
                // is never thrown.
                PLg.d(TAG, "serveTs putTypeKey : " + url + " type : " + value.drmType + " value : " + value.drmValue + " path : " + PLg.getStackTraceString(new NullPointerException()));
            }
        }
    }

    public DrmParams getTypeKey(String url) {
        return drmTypeKey.get(url);
    }

    public boolean isContains(String url) {
        return drmTypeKey.containsKey(url);
    }

    private static volatile DrmWrapper ourInstance = null;

    /**
     * Double-checked locking, where the volatile field makes the fully built instance visible to
     * other threads.
     */
    public static DrmWrapper getInstance() {
        if (ourInstance == null) {
            synchronized (Config.class) {
                if (ourInstance == null) {
                    ourInstance = new DrmWrapper();
                }
            }
        }
        return ourInstance;
    }
}
