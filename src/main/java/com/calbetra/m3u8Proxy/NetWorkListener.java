/*
 * Callback contract through which the proxy pushes events to the host. Five of the seven methods
 * carry an ErrorCode naming the event kind and a userInfo map; onNetSpeedStatus reports throughput
 * and buffering figures, onDuration the stream length, and onNetException adds playback position,
 * failure counts and connection timings.
 */
package com.calbetra.m3u8Proxy;

import java.util.Map;

/**
 * Events that the proxy reports to the host, through LocalServerHelp and PlayerProxyImpl.
 */
public interface NetWorkListener {
    void onNetSpeedStatus(int netSpeed, int netSpeedStable, int bufferTime, int bufferLength, int in_180s_rebuffer_time, int in_180s_rebuffer_times);

    void onDuration(double duration);

    void onNetException(ErrorCode code, String errorInfo, Exception e, int playerCurPos, String curPlayingName, int curWatchTime, int seekTimes, int sourceM3U8Error, int sourceTsError, int dnsFailedCount, int connTotalTime, int readTotalTime, String m3u8url, Map<String, String> userInfo);

    void onM3u8Info(ErrorCode code, String errorInfo, boolean cdnChanged, String m3u8IP, int willPlayIndex, Map<String, String> userInfo);

    void onTsInfo(ErrorCode code, String url, Map<String, String> userInfo);

    void onRunningStatus(ErrorCode code, String runningUrl, Map<String, String> userInfo);

    void onBackupInfo(ErrorCode code, String url, Map<String, String> userInfo);
}
