/*
 * Collects the package name, the secure Android id and the Build fields of this device into one
 * JSON string. getInstance builds one shared instance under the class lock from the first context
 * it gets, using its application context when there is one, so later contexts are ignored.
 * toJsonString reads the Build fields anew on each call.
 */
package com.calbetra.drm.irdeto;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.calbetra.ottsdkwrapper.PLg;

import org.json.JSONObject;

/**
 * Facts about this device that ChinaDrm hands to native_startup as JSON. Read once, from the first
 * context given.
 */
public class DeviceInfo {
    private static final String TAG = "DeviceInfo";
    private static DeviceInfo ourInstance = null;

    private final String mPackageName;
    private final String mDeviceId;

    private DeviceInfo(Context context) {
        mPackageName = context.getPackageName();
        String id = null;
        try {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable e) {
            PLg.e(TAG, "error read device id", e);
        }
        // A missing or unreadable id becomes the empty string, so the JSON always carries a
        // deviceId field.
        mDeviceId = id == null ? "" : id;
    }

    public static synchronized DeviceInfo getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new DeviceInfo(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return ourInstance;
    }

    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("brand", Build.BRAND);
            json.put("model", Build.MODEL);
            json.put("device", Build.DEVICE);
            json.put("osVersion", Build.VERSION.RELEASE);
            json.put("sdkInt", Build.VERSION.SDK_INT);
            json.put("deviceId", mDeviceId);
            json.put("packageName", mPackageName);
        } catch (Throwable e) {
            PLg.e(TAG, "error build device info", e);
        }
        return json.toString();
    }
}
