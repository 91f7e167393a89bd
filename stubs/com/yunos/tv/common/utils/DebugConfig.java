// Stand-in for the host library's debug switch.
package com.yunos.tv.common.utils;

public class DebugConfig {
    public static volatile boolean DEBUG = false;

    public static void a(boolean debug) {
        DEBUG = debug;
    }
}
