package com.calbetra.m3u8Proxy;

import android.content.Context;

/**
 * Where the host finds the proxy: PlayerProxyImpl installs itself here once it is initialised.
 */
public class PlayerProxyClient {
    private static final PlayerProxyClient sInstance = new PlayerProxyClient();
    private Context mContext;
    private volatile PlayerProxyPlugin mPlugin;

    public static PlayerProxyClient getPlayerProxyClient() {
        return sInstance;
    }

    public void init(Context context) {
        mContext = context;
    }

    public void installPlugin(PlayerProxyPlugin plugin) {
        mPlugin = plugin;
    }

    public PlayerProxyPlugin getPlugin() {
        return mPlugin;
    }
}
