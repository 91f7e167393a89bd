/*
 * Two independent static helpers that catch any Throwable and return a fallback instead. One
 * reports whether the device has a connected network, using the context held in
 * ProxyConfig.sContext. The other returns the line number of a stack frame.
 */
package com.calbetra.m3u8Proxy;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class TsMemoryUtil {
    public static boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivity = (ConnectivityManager) ProxyConfig.sContext.getSystemService("connectivity");
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                return true;
            }
            // Runs when there is no active network or it is not connected, and scans every network
            // for a connected one.
            NetworkInfo[] netinfo = connectivity.getAllNetworkInfo();
            if (netinfo != null) {
                for (NetworkInfo networkInfo : netinfo) {
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Throwable th) {
            return false;
        }
    }

    public static int findLineNumber(Throwable th, String mainFuncName) {
        try {
            StackTraceElement[] stackArray = th.getStackTrace();
            if (mainFuncName == null || mainFuncName.length() == 0) {
                // A null or empty prefix returns the top frame's line; an empty stack throws here,
                // and the catch turns that into -1.
                return stackArray[0].getLineNumber();
            }
            for (StackTraceElement trace : stackArray) {
                // The class name only has to start with the prefix, and the first matching frame,
                // nearest the throw point, wins.
                if (trace.getClassName().startsWith(mainFuncName)) {
                    return trace.getLineNumber();
                }
            }
            return -1;
        } catch (Throwable th2) {
            return -1;
        }
    }
}
