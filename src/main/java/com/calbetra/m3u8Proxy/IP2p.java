/*
 * Declares the contract of a peer-to-peer segment loader: publishing and unpublishing, starting
 * and stopping loads of a TS list, live and cache list updates, seeking, and handing segment data
 * out through ITsData. Nested callback interfaces let the caller supply segment data for uploads,
 * app information and monitoring parameters. Only signatures are declared here; the behavior
 * belongs to implementing classes.
 */
package com.calbetra.m3u8Proxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface IP2p {

    long getNextLookupTime();

    void publish();

    void publish(List<HashMap<String, String>> data, HashMap<String, String> ext);

    void unpublish();

    public void startTest(String videoUrl);

    void setUploadCallback(IUploadCallback cb);

    public void stopLoad();

    void startLoad(String type, ArrayList<String> cachelist, int tsIndex, int bufferSize, boolean preload, boolean local);
    /**
     * Same as the shorter overload but with two extra flags, greedier and transfer.
     */
    void startLoad(String type, ArrayList<String> cachelist, int tsIndex, int bufferSize, boolean preload, boolean local, boolean greedier, boolean transfer);

    void updateLiveTsList(ArrayList<String> newChunkNameList, int seq);

    void updateCacheTsList(ArrayList<String> chunkNameList);

    void broadcastFinishedTs(ArrayList<Integer> fList);

    void seekTo(int offsetTsIndex, int seq);

    void stopRemoteCopy();

    public ITsData getTsData(int tsIndex, String videoUrl);

    public ITsData getTsData(int tsIndex, String videoUrl, int threadId);

    /**
     * Lets the caller supply segment data, identified by index, URL, device id and thread id.
     */
    public static interface IUploadCallback {
        public ITsData getTsData(int tsIndex, String videoUrl, String deviceId, int threadId);
    }

    public static interface IAppInfoCallback {
        HashMap<String,String> getAppInfo();
    }

    public static interface IMonitorCallback {
        void commit(HashMap<String, String> params);
    }

    /**
     * Segment data view; getTsSize and getData take a thread id or a byte range so one segment can
     * be read piecewise into a caller-provided buffer.
     */
    public static interface ITsData {

        String getValue(String key);

        int getTsIndex();

        String getTsUrl();

        int getTsSize(int threadId);

        int getData(byte[] buffer, int offset, int tsSize, int start, int end);

        void predicateLowSpeed(boolean lowSpeed);

        String getDeviceId();
    }
}
