package com.calbetra.ottsdkwrapper;

import android.util.Log;

/**
 * The proxy's log. Debug, info and verbose lines are written only while isEnable() is on, which
 * the system property proxy.log=true turns on at start; warnings and errors are always written.
 */
public class PLg {
    private static final boolean ENABLE = Boolean.getBoolean("proxy.log");

    public static boolean isEnable() {
        return ENABLE;
    }

    public static void d(String tag, String msg) {
        if (ENABLE) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg, Throwable t) {
        if (ENABLE) {
            Log.d(tag, String.valueOf(msg), t);
        }
    }

    public static void i(String tag, String msg) {
        if (ENABLE) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void v(String tag, String msg) {
        if (ENABLE) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, Exception e) {
        Log.w(tag, String.valueOf(msg), e);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    // the whole stack trace as text, "" for null
    public static String getStackTraceString(Throwable t) {
        return Log.getStackTraceString(t);
    }
}
