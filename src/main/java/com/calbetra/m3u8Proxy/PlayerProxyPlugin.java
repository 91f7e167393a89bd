/*
 * Declares the operations the host calls on the proxy: turning stream urls into local or proxy
 * urls, preloading, seeking, only-see ranges, loading notifications, DRM session teardown, speed
 * and network queries, and listener registration. An implementation is reached through
 * PlayerProxyClient, whose getPlugin returns null until installPlugin has been called, so callers
 * must handle null.
 */
package com.calbetra.m3u8Proxy;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * The proxy as the host sees it; PlayerProxyImpl implements it.
 */
public interface PlayerProxyPlugin {
    /**
     * Handed in by the host for a playing stream (setInfoCallback).
     */
    interface PlayerInfoCallback {
    }

    String getLocalVideoClip(Map<String, String> externalTag);

    String getLocalURL(String uri, boolean isPreload, Map<String, String> tag, boolean m3u8OnlineFirst);

    String getProxyUrl(String url, String urlBackup);

    void stopServer(String destroyServerType);

    void destroyCurrDrmSession();

    void destroyDrmSession(String videoId);

    void setForceQuit();

    void shutDownDrm();

    void releaseMemory();

    int getHistorySpeed();

    boolean netSpeedSupport4K();

    void onlySee(int[] starts, int[] durations);

    void seekTo(String uri, int msec);

    /**
     * PlayerInfoCallback declares no methods, so whatever the host passes here is an opaque handle
     * that the proxy cannot call back through.
     */
    void setInfoCallback(String uri, PlayerInfoCallback cb);

    String getRealUrl(String uri);

    void setFullScreenStatus(boolean isFull);

    void speedMultiplier(boolean doFastConfig, float multiplier);

    JSONObject getTsInfoImmed(String uri, int offsetTime);

    String startPreload(String url, Map<String, String> extraInfo, boolean getLocalUrl);

    void cancelPreload(List<String> urls);

    void notifyLoadingStarted(String url, boolean isLive);

    void notifyLoadingFinished(String url, boolean isLive);

    void registerCallback(NetWorkListener cb);

    void unregisterCallback(NetWorkListener cb);

    String getProxyValueFromKey(String key);

    Object getProxyProperty(Object obj);
}
