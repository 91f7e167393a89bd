// Stand-in for the P2P engine facade: an engine with no peers, so every segment comes from the CDN.
// The peers' side is left to the host: peerRequest hands a peer's request for a published segment
// to the upload callbacks the code registered, as the peer network would.
package com.calbetra.p2p;

import android.content.Context;

import com.calbetra.m3u8Proxy.IP2p;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class d {
    private static final d INSTANCE = new d();

    /** Values read through b(String): the network location's fields and those set by a(String, String). */
    private final Map<String, String> mValues = new ConcurrentHashMap<String, String>();
    /** Engines that publish their cache to the peers. */
    private final CopyOnWriteArrayList<Engine> mPublished = new CopyOnWriteArrayList<Engine>();

    public static d a() {
        return INSTANCE;
    }

    /**
     * With no peers there is nothing to load, so the engine is ready at once and the callback runs
     * now.
     */
    public void a(Context context, Runnable onReady) {
        if (onReady != null) {
            onReady.run();
        }
    }

    /** A new engine per call. */
    public IP2p c() {
        return new Engine();
    }

    /** 0: started; there is no peer network to join. */
    public int b(Context context, String tag) {
        return 0;
    }

    /** No peers, so there are no stats to report. */
    public void a(IP2p.IMonitorCallback callback) {
    }

    /** No peers to tell about the app. */
    public void a(IP2p.IAppInfoCallback callback) {
    }

    /** Nothing to tune without peers. */
    public void a(HashMap<String, String> configs) {
    }

    /**
     * The device's network location as JSON; its fields (region_name, region_id, ...) become
     * values.
     */
    public void a(String location) {
        try {
            JSONObject json = new JSONObject(location);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                mValues.put(key, json.optString(key));
            }
        } catch (Exception e) {
        }
    }

    public void a(String key, String value) {
        if (key != null && value != null) {
            mValues.put(key, value);
        }
    }

    /** The value for the key, "" when there is none. */
    public String b(String key) {
        String value = key != null ? mValues.get(key) : null;
        return value != null ? value : "";
    }

    /**
     * A peer asks for a segment by its file name: each publishing engine's upload callback is
     * asked in turn; null when none has it.
     */
    public IP2p.ITsData peerRequest(int tsIndex, String fileName, String deviceId, int type) {
        for (Engine engine : mPublished) {
            IP2p.IUploadCallback upload = engine.mUpload;
            IP2p.ITsData data = upload != null ? upload.getTsData(tsIndex, fileName, deviceId, type) : null;
            if (data != null) {
                return data;
            }
        }
        return null;
    }

    /** No peers: nothing is loaded and no data handed out; what is published waits for peerRequest. */
    private class Engine implements IP2p {
        private volatile IUploadCallback mUpload;

        @Override
        public long getNextLookupTime() {
            return 0;
        }

        @Override
        public void publish() {
            mPublished.addIfAbsent(this);
        }

        @Override
        public void publish(List<HashMap<String, String>> data, HashMap<String, String> ext) {
            publish();
        }

        @Override
        public void unpublish() {
            mPublished.remove(this);
        }

        @Override
        public void startTest(String videoUrl) {
        }

        @Override
        public void setUploadCallback(IUploadCallback cb) {
            mUpload = cb;
        }

        @Override
        public void stopLoad() {
            unpublish();
        }

        @Override
        public void startLoad(String type, ArrayList<String> cachelist, int tsIndex, int bufferSize, boolean preload, boolean local) {
        }

        @Override
        public void startLoad(String type, ArrayList<String> cachelist, int tsIndex, int bufferSize, boolean preload, boolean local, boolean greedier, boolean transfer) {
        }

        @Override
        public void updateLiveTsList(ArrayList<String> newChunkNameList, int seq) {
        }

        @Override
        public void updateCacheTsList(ArrayList<String> chunkNameList) {
        }

        @Override
        public void broadcastFinishedTs(ArrayList<Integer> fList) {
        }

        @Override
        public void seekTo(int offsetTsIndex, int seq) {
        }

        @Override
        public void stopRemoteCopy() {
        }

        /** Null: no peer has the segment, so the caller takes it from the CDN. */
        @Override
        public ITsData getTsData(int tsIndex, String videoUrl) {
            return null;
        }

        @Override
        public ITsData getTsData(int tsIndex, String videoUrl, int threadId) {
            return null;
        }
    }
}
