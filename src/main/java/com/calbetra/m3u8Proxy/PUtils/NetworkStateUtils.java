package com.calbetra.m3u8Proxy.PUtils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calbetra.m3u8Proxy.ProxyConfig;
import com.calbetra.m3u8Proxy.TsMemoryUtil;

/**
 * The state of the device's network.
 */
public class NetworkStateUtils {

    // the ConnectivityManager type of the connected network (1 wifi, 9 ethernet), -1 when none
    public static int getNetWorkType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) ProxyConfig.sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected() ? info.getType() : -1;
        } catch (Throwable e) {
            return -1;
        }
    }

    // P2P work goes on only while a network is connected
    public static boolean getPP2PNetEnable() {
        return TsMemoryUtil.isNetworkAvailable();
    }
}
