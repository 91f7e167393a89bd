package com.calbetra.m3u8Proxy;

import com.calbetra.ottsdkwrapper.PLg;

import java.lang.reflect.Method;

/**
 * Reads Android system properties through reflection on android.os.SystemProperties.
 */
public class SysProp {
    private static Method GET;
    private static Method GET_WITH_DEFAULT;
    private static volatile boolean INIT = false;

    /**
     * Double-checked lazy init. INIT is set after the lookups, even when they fail, so a failed
     * lookup is never retried, and later calls hit the Throwable path in get. INIT is volatile.
     */
    private static void init() {
        if (!INIT) {
            synchronized(SysProp.class) {
                if (!INIT) {
                    try {
                        Class<?> clazz = Class.forName("android.os.SystemProperties");
                        GET = clazz.getMethod("get", String.class);
                        GET_WITH_DEFAULT = clazz.getMethod("get", String.class, String.class);
                    }
                    catch (Throwable t) {
                        PLg.e("SysProp","Error initialized", t);
                    }
                    INIT = true;
                }
            }
        }
    }

    /**
     * Returns null when reflection is unavailable or the invoke fails.
     */
    public static String get(String name) {
       init();
       String ret = null;
       try {
           ret = (String)GET.invoke(null, name);
       } catch (Throwable t) {
       }
       return ret;
    }

    /**
     * Returns defval when reflection is unavailable or the invoke fails.
     */
    public static String get(String name, String defval) {
        init();
        String ret = defval;
        try {
            ret = (String)GET_WITH_DEFAULT.invoke(null, name, defval);
        } catch (Throwable t) {
        }
        return ret;
    }
}
