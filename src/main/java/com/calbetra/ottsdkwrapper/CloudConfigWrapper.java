package com.calbetra.ottsdkwrapper;

import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cloud configuration: the values the host pushed through updatePropertys, kept in memory.
 * A key that was never pushed, or whose value does not parse, gives the caller's default.
 */
public class CloudConfigWrapper {
    private static final String TAG = "CloudConfig";
    private static final Map<String, String> CONFIG = new ConcurrentHashMap<String, String>();

    // lays the pushed values over the ones kept; a null value removes its key
    public static void updatePropertys(Map<String, String> changes) {
        if (changes == null) {
            return;
        }
        for (Map.Entry<String, String> entry : changes.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            if (entry.getValue() == null) {
                CONFIG.remove(entry.getKey());
            } else {
                CONFIG.put(entry.getKey(), entry.getValue());
            }
        }
        if (PLg.isEnable()) {
            PLg.d(TAG, "updated " + changes.size() + " values, " + CONFIG.size() + " kept");
        }
    }

    // copies every value kept into out
    public static void getConfigValues(Map<String, String> out) {
        if (out != null) {
            out.putAll(CONFIG);
        }
    }

    public static String getConfigValue(String key, String def) {
        String value = key == null ? null : CONFIG.get(key);
        return value == null ? def : value;
    }

    public static int getConfigIntValue(String key, int def) {
        return ProxyUtils.strToInt(getConfigValue(key, null), def);
    }

    public static long getConfigLongValue(String key, long def) {
        return ProxyUtils.strToLong(getConfigValue(key, null), def);
    }

    // "true" or "1" is on, "false" or "0" is off, anything else gives def
    public static boolean getConfigBoolValue(String key, boolean def) {
        String value = getConfigValue(key, null);
        if (value == null) {
            return def;
        }
        value = value.trim();
        if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value) || "0".equals(value)) {
            return false;
        }
        return def;
    }

    public static boolean isEnableValue(String key, boolean def) {
        return getConfigBoolValue(key, def);
    }

    // an integer switch: on unless the value (def when absent) is 0
    public static boolean isEnableIntValue(String key, int def) {
        return getConfigIntValue(key, def) != 0;
    }
}
