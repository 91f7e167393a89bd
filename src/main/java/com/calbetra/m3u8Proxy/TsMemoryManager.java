/*
 * Keeps one TS download thread per playlist key in static tables and routes player requests,
 * status changes and queries to that thread, returning null or a default value when no thread
 * exists. getMemoryStream is the entry point. For a preloaded (fake) playlist it hands out preload
 * streams, kept one per key. Otherwise it starts a thread, first stopping every other registered
 * thread so only one runs. Callbacks and preload streams registered before a thread exists are
 * parked in separate tables and moved onto the thread when it starts; all three tables are guarded
 * by the class lock. It also builds and re-signs the comma-separated fun protocol string with a
 * CRC32 tail.
 */
package com.calbetra.m3u8Proxy;

import android.text.TextUtils;
import android.util.SparseArray;

import com.calbetra.m3u8Proxy.PUtils.NetworkStateUtils;
import com.calbetra.m3u8Proxy.playlist.HlsMasterPlaylist;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.PLg;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.json.JSONObject;

/**
 * Memory management for internal ts cache
 * 管理每一个版本的下载
 */
public class TsMemoryManager {
    private static final String TAG = "TsMemoryManager";
    /**
     * Keyed by playlist key and touched only under the class lock. A key leaves it through stop(),
     * or when getMemoryStream starts a thread for a different key and empties the table.
     */
    private static SparseArray<TsMemoryThread> THREADS = new SparseArray<TsMemoryThread>(); //正在运行的线程列表
    /**
     * Callbacks set through setInfoCallback while no thread exists for the key; getMemoryStream
     * moves the one for its key onto the thread it starts, and stop() drops it.
     */
    private static SparseArray<PlayerProxyPlugin.PlayerInfoCallback> INFO_CALLBACKS = new SparseArray<PlayerProxyPlugin.PlayerInfoCallback>();
    /**
     * Preload streams served for fake playlists, at most one per key. A newer request for the same
     * key closes the older stream, and starting a real thread adopts the stream for its key and
     * closes all others.
     */
    private static SparseArray<TsMemoryStream> FIRST_DOWNLOAD_STREAM = new SparseArray<TsMemoryStream>();

    /**
     * 获取指定ts序号对应的内存流。如果是已经缓存的文件，则会封装好文件并立即返回；如果是未缓存的ts文件，
     * 立即开启线程进行缓存，并返回一个TsMemoryStream流(读取时可能阻塞)
     *
     * @param key 本次播放视频对应的资源编号
     * @param tsIndex 请求的ts序号
     * @param playing 客户端的播放状态
     */
    public static TsMemoryStream getMemoryStream(int key, int tsIndex, boolean playing) {
        return getMemoryStream(key, tsIndex, playing, false);
    }

    /**
     * When justStartDownload is true the caller only wants the download started: a fake playlist
     * then gets null instead of a preload stream, and the start index may move one past a preload
     * segment already sent.
     */
    public static TsMemoryStream getMemoryStream(int key, int tsIndex, boolean playing, boolean justStartDownload) {
        if (!RuntimeConfig.usingTsMemory(M3u8Data.getDefinition(key))) {
            if (ProxyInnerConfig.DEBUGSEND && PLg.isEnable()) {
                PLg.d(TAG, "disable using ts memory for key=" + key);
            }
            return null;
        }
        TsMemoryThread thread = find(key);
        if (PLg.isEnable())
            PLg.d(TAG, "fakeM3u8Debug getMemoryStream thread:" + (thread == null) + " fake:" + M3u8Data.getIsFake(key) + " justStartDownload:" + justStartDownload + " tsIndex:" + tsIndex);
        if (thread == null) {
            // Without a parsed media playlist for the key, neither a preload stream nor a thread
            // is created.
            if (M3u8Data.getHlsMediaPlaylist(key) == null) {
                return null;
            }
            if (M3u8Data.getIsFake(key)) {
                if (justStartDownload) {
                    return null;
                }
                TsMemoryFile file = FirstTsDownloader.getTsFile();
                TsMemoryStream stream;
                // The preloaded file is reused only when it holds exactly the requested segment
                // and has not been recycled; otherwise the stream gets size -1 and no file.
                if (file != null && tsIndex == file.mTsIndex && !file.mRecycled) {
                    stream = new TsMemoryStream(null, tsIndex, file.mFileSize, file);
                    if (PLg.isEnable()) PLg.i(TAG, "fakeM3u8Debug getMemoryStream return preload ts! tsIndex:" + tsIndex);
                } else {
                    stream = new TsMemoryStream(null, tsIndex, -1, null);
                    if (PLg.isEnable())
                        PLg.i(TAG, "fakeM3u8Debug getMemoryStream return empty! tsIndex:" + tsIndex + " file.mTsIndex:" + (file != null ? ("" + file.mTsIndex) : "null"));
                }
                synchronized (TsMemoryManager.class) {
                    TsMemoryStream old = FIRST_DOWNLOAD_STREAM.get(key);
                    if (old != null) {
                        TsMemoryFile memFile = old.getFile();
                        if (PLg.isEnable())
                            PLg.d(TAG, "try release previous preload=" + memFile);
                        try {
                            old.close();
                        } catch (Throwable e) {
                            //ignore
                        }
                        // With the same index, the stream built above may wrap that same file, so
                        // recycling it here would free data the new stream still needs.
                        if (memFile != null && memFile.mTsIndex != tsIndex) {
                            memFile.recycle();  //仅在之前预加载的ts与本次请求不同时释放
                        }
                    }
                    FIRST_DOWNLOAD_STREAM.put(key, stream);
                }
                return stream;
            }

            PlayerProxyPlugin.PlayerInfoCallback pic = null;
            TsMemoryStream fds = null;
            synchronized (TsMemoryManager.class) {
                // Looked up again under the lock because another caller may have started the
                // thread since find() ran; only the first caller creates it.
                thread = THREADS.get(key, null);
                if (thread == null) {
                    //由于当前是非预加载M3U8，意味保证仅保留最新线程，其他线程全部停止
                    int size = THREADS.size();
                    // Any thread still registered belongs to a key whose stop() was never called.
                    // Each is stopped, its data optionally scheduled for clearing, and the table
                    // emptied before the new thread is added.
                    if (size > 0) {
                        for (int i = 0; i < size; i++) {
                            int badKey = THREADS.keyAt(i);
                            PLg.e(TAG, "ERROR!! FORGET to stop downloading thread[" + i + "/" + size + "], info=" + M3u8Data.logString(badKey));
                            THREADS.valueAt(i).stopCache();
                            if (RuntimeConfig.CLEAR_DATA_IF_FORGET_STOP) {
                                LocalServerHelp.delayClear(badKey);
                            }
                        }
                        THREADS.clear();
                    }
                    pic = INFO_CALLBACKS.get(key, null);
                    INFO_CALLBACKS.delete(key);
                    fds = FIRST_DOWNLOAD_STREAM.get(key, null);
                    FIRST_DOWNLOAD_STREAM.remove(key);
                    //重新计算正确的起始下载索引
                    int index = tsIndex;
                    TsMemoryFile memFile = FirstTsDownloader.getTsFile();
                    // Example: the preload already sent segment 5 and its file is now recycled, so
                    // a request with tsIndex 5 starts the thread at 6. The same happens when the
                    // parked preload stream already holds segment 6.
                    if (justStartDownload && memFile != null && tsIndex == memFile.mTsIndex && memFile.mRecycled) {
                        index = tsIndex + 1;
                        if (PLg.isEnable()) PLg.d(TAG, "finish sending preload stream, start download from index=" + index);
                    } else if (justStartDownload && fds != null && tsIndex + 1 == fds.getTsIndex()) {
                        //所以即便preload流中第一个ts数据还未发送也没有关系，最差情况只是重新获取一遍
                        index = tsIndex + 1;
                        if (PLg.isEnable()) PLg.d(TAG, "finish sending preload stream, start download from index2=" + index);
                    }

                    //开启新线程
                    thread = new TsMemoryThread(key, index);
                    THREADS.put(key, thread);
                    if (ProxyInnerConfig.DEBUG) {
                        PLg.e(TAG, "start init TsMemoryThread, download=" + justStartDownload + "; key=" + key + "; start=" + tsIndex + "/" + index + "; cb=" + pic + "; preload=" + fds, new Exception());
                    }
                    //清理无效的preload memory stream，避免因播放失败/异常等情况没有消费而导致内存资源没有及时回收
                    int remain = FIRST_DOWNLOAD_STREAM.size();
                    if (remain > 0) {
                        for (int i = 0; i < remain; i++) {
                            int k = FIRST_DOWNLOAD_STREAM.keyAt(i);
                            TsMemoryStream ms = FIRST_DOWNLOAD_STREAM.valueAt(i);
                            if (PLg.isEnable()) PLg.w(TAG, "reset unused preload stream, key=" + k + "; stream=" + ms);
                            try { //通过close()会释放对应的资源(包括preload使用的TsMemoryFile)
                                ms.markClearOnClose();
                                ms.close();
                            } catch (Throwable e) {
                                //ignore
                            }
                        }
                        FIRST_DOWNLOAD_STREAM.clear();
                    }
                    // The stream returned below is for the adjusted start index, not the index
                    // originally requested.
                    tsIndex = index;
                }
            }
            // The callback and preload stream are attached outside the lock, after the thread is
            // already registered.
            if (pic != null) {
                if (PLg.isEnable()) PLg.d(TAG, "reset PlayerInfoCallback after download thread is started");
                thread.setInfoCallback(pic);
            }
            if (fds != null) {
                if (PLg.isEnable()) PLg.d(TAG, "reset preload memory stream after download thread is started");
                thread.setPreloadStream(fds);
                fds.setThread(thread);
            }
        }
        // When another caller started the thread first, pic and fds stay null here and the stream
        // simply comes from the existing thread.
        return thread.getMemoryStream(tsIndex, playing, justStartDownload);
    }

    /**
     * 播放器开始加载数据啦(已经完成tab.video的prepareAsync动作)
     */
    public static void notifyLoadingStarted(int key, boolean force) {
        TsMemoryThread thread = find(key);
        if (thread != null) thread.notifyLoadingStarted(force);
    }

    public static void notifyLoadingFinished(int key, boolean force) {
        TsMemoryThread thread = find(key);
        if (thread != null) thread.notifyLoadingFinished(force);
    }

    /**
     * 停止指定M3U8的下载
     */
    public static void stop(int key) {
        TsMemoryThread thread;
        synchronized (TsMemoryManager.class) {
            INFO_CALLBACKS.remove(key);
            thread = THREADS.get(key);
            if (thread == null) {
                PLg.e(TAG, "invalid m3u8key for stop, key=" + key);
                // With no thread running, only the preload state for the key is cleared.
                FirstTsDownloader.clear(key, 0);
                return;
            }
            // The thread is unregistered under the lock but stopped only after the lock is
            // released.
            THREADS.remove(key);
        }
        thread.stopCache();
    }

    public static void p2pStatusChanged(boolean started) {
        // Each status notification from here on goes to the thread of the currently playing key
        // and is dropped when that key has no thread.
        TsMemoryThread thread = find(M3u8Data.getPlayingKey());
        if (thread != null) {
            thread.p2pStatusChanged(started);
        }
    }

    public static void vodP2pStatusChanged(boolean started) {
        TsMemoryThread thread = find(M3u8Data.getPlayingKey());
        if (thread != null) {
            thread.vodP2pStatusChanged(started);
        }
    }

    public static void fetchP2pDataChanged(boolean started) {
        TsMemoryThread thread = find(M3u8Data.getPlayingKey());
        if (thread != null) {
            thread.fetchP2pDataChanged(started);
        }
    }

    public static void fetchVodP2pDataChanged(boolean started) {
        TsMemoryThread thread = find(M3u8Data.getPlayingKey());
        if (thread != null) {
            thread.fetchVodP2pDataChanged(started);
        }
    }

    public static void restartPp2pByAccs(int key){
        TsMemoryThread thread = find(key);
        if (thread != null) {
            thread.restartPp2pByAccs();
        }
    }

    public static void pcdnStatusChanged(boolean started) {
        TsMemoryThread thread = find(M3u8Data.getPlayingKey());
        if (thread != null) {
            thread.pcdnStatusChanged(started);
        }
    }

    public static void p2pCartonInfoChanged(final boolean carton, final int cartonNum) {
        TsMemoryThread thread = find(M3u8Data.getPlayingKey());
        if (thread != null) {
            thread.p2pCartonInfoChanged();
        }
    }

    public static void speedMultiplierChanged(float speed) {
        TsMemoryThread thread = find(M3u8Data.getPlayingKey());
        if (thread != null) {
            thread.speedMultiplierChanged(speed);
        }
    }

    /**
     * 在后台线程中初始化内存池
     */
    public static void initMemoryPool(final int maxTsItems, final int maxTsFileSize) {
        // Returns before the pool is initialized, since init runs on the shared thread pool.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                TsMemoryPool.init(maxTsItems, maxTsFileSize);
            }
        });
    }

    public static int capability() {
        return TsMemoryPool.capability();
    }

    /**
     * 释放内部内存缓存
     */
    public static void clearMemoryCache() {
        TsMemoryPool.clear();
    }

    public static void releaseMemory() {
        //为保证下载线程正常回收可用内存，需要统一先挨个停止下载线程，然后再释放对应的内存(下载线程在退出时会对内存按需回收)
        synchronized (TsMemoryManager.class) {
            // While any download thread is still registered, this only logs each one and returns;
            // the pool is cleared only once no thread remains.
            int size = THREADS.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    int badKey = THREADS.keyAt(i);
                    PLg.e(TAG, "Before release memory, should exit downloading thread[" + i + "/" + size + "], info=" + M3u8Data.logString(badKey));
                }
                return;
            }
        }
        TsMemoryPool.clear();
    }

    public static int getHistorySpeed() {
        return TsMemoryThread.getHistorySpeed();
    }

    public static boolean netSpeedSupport4K() {
        // True when the recorded history speed is at least the configured 4K threshold.
        return getHistorySpeed() >= RuntimeConfig.NET_SPEED_FOR_4K;
    }

    public static void onlySee(final int[] positions, final int[] durations, final boolean reRun) {
        TsMemoryThread thread = null;
        synchronized (TsMemoryManager.class) {
            int size = THREADS.size();
            // Only-see applies only when exactly one download thread is registered; with zero or
            // several threads nothing happens.
            if (size == 1) {
                int key = THREADS.keyAt(0);
                if (ProxyP2pTest.isTestM3u8(key)) {  //N9 TEST M3U8 DISABLE ONLY-SEE
                    // The retry passes reRun false, so for a test playlist the call is rescheduled
                    // at most once, 10 seconds later.
                    if (reRun) {
                        //等待一定时间后再进行一次only-see操作
                        ThreadPool.schedule(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                onlySee(positions, durations, false);
                                return null;
                            }
                        }, 10, TimeUnit.SECONDS);
                    }
                    return;
                }
                thread = THREADS.valueAt(0);
            }
        }
        if (thread == null) return;
        thread.onlySee(positions, durations);
    }

    public static void seekTo(int key, int newPosition) {
        TsMemoryThread thread = find(key);
        if (thread != null) {
            thread.seekTo(newPosition);
        }
    }

    public static void setInfoCallback(int key, PlayerProxyPlugin.PlayerInfoCallback cb) {
        if (find(key) == null) {
            if (PLg.isEnable()) PLg.d(TAG, "download thread is not started for key=" + key);
            // With no thread for the given key, the key is replaced by the one resolved from the
            // local URL of the master playlist's last variant, when that resolves to a positive
            // key.
            HlsMasterPlaylist master = M3u8Data.getMasterPlaylist(key);
            if (master != null && master.variants != null && master.variants.size() > 0) {
                int s = master.variants.size();
                int found = LocalServerHelp.findM3u8KeyFromLocalUri(master.variants.get(s - 1).localUrl, true);
                if (found > 0) {
                    if (PLg.isEnable()) PLg.d(TAG, "find video download thread[key=" + found + "]");
                    key = found;
                }
            }
        }
        TsMemoryThread thread;
        synchronized (TsMemoryManager.class) {
            thread = THREADS.get(key);
            // No thread yet: the callback is parked so getMemoryStream can attach it when the
            // thread starts.
            if (thread == null) {
                INFO_CALLBACKS.put(key, cb);
            }
        }
        if (thread != null) {
            thread.setInfoCallback(cb);
        }
    }

    public static JSONObject getTsInfo(int key, long pos) {
        TsMemoryThread thread = find(key);
        if (thread == null) return null;
        return thread.getTsInfo(pos);
    }

    public static void sendStreamResult(int key, int tsindex, boolean succ) {
        TsMemoryThread thread = find(key);
        if (thread != null) thread.sendStreamResult(tsindex, succ);
    }

    public static void forceCDNForErrorByte(int key, int offset) {
        TsMemoryThread thread = find(key);
        if (thread != null) thread.forceCDNForErrorByte(offset, true);
    }

    public static String getLastFailCdnIp(final int key, long position) {
        TsMemoryThread thread = find(key);
        //尚未启动缓存线程
        if (thread == null) {
            // Without a thread, the result comes only from fail IPs recorded for earlier versions
            // of the same video, and may be empty.
            String ip = TsMemoryThread.checkPreviousFailCdnIpWithSameVid(key); // 查到之前版本存在异常IP
            if (!TextUtils.isEmpty(ip) && PLg.isEnable()) {
                PLg.d(TAG, "find previous error cdnip=" + ip);
            }
            return ip;
        } else {
            String fail = thread.getLastFailCdnIp(position);
            //没有获取到合适的出错ip时，尝试从之前版本的出错IP中获取
            if (TextUtils.isEmpty(fail) || fail.equals("255.255.255.253") || fail.equals("255.255.255.254")) {
                String ip = TsMemoryThread.checkPreviousFailCdnIpWithSameVid(key);
                if (!TextUtils.isEmpty(ip)) {
                    if (PLg.isEnable()) PLg.d(TAG, "find previous error cdnip2=" + ip);
                    fail = ip;
                }
            }
            return fail;
        }
    }

    public static JSONObject getTsInfoWithIndex(int key, int tsIndex) {
        TsMemoryThread thread = find(key);
        if (thread == null) return null;
        return thread.getTsInfoWithIndex(tsIndex);
    }

    private static TsMemoryThread find(int key) {
        // Reads under the class lock and returns null when no thread is registered for the key;
        // findTsThread below does the same for callers outside this class.
        synchronized (TsMemoryManager.class) {
            return THREADS.get(key);
        }
    }

    public static TsMemoryThread findTsThread(int key) {
        synchronized (TsMemoryManager.class) {
            return THREADS.get(key);
        }
    }

    public static long getPlayerBuffer(int key) {
        TsMemoryThread thread = find(key);
        if (thread == null) {
            return 0;
        }
        return thread.caculateRealPlayerBuffer();
    }

    public static int getPlayerStage(int key) {
        TsMemoryThread thread = find(key);
        if (thread == null) {
            // With no thread the stage is the fixed value 3.
            return 3;
        }
        return thread.getState();
    }

    /**
     * 返回fun协议的扩展，各字段以逗号分隔，末尾附加CRC32校验值
     */
    public static String getFun_X_Proto_Info(int key, int tsIndex) {
        //以下是具体字段的定义
        StringBuilder xFunProtoBuilder = new StringBuilder();

        //1 pcdn connected
        if (tsIndex > 0) {
            // Field 1 is 1 for any tsIndex above 0, otherwise 0.
            xFunProtoBuilder.append(String.valueOf(1)).append(",");
        } else {
            xFunProtoBuilder.append(String.valueOf(0)).append(",");
        }

        //2 pcdn承载CDN的比例
        xFunProtoBuilder.append(2).append(",");

        //3 网络类型，类似：7
        String networkType = "7";
        // Platform types 9 and 1 get their own codes; any other value keeps 7.
        int iNetType = NetworkStateUtils.getNetWorkType();
        if (iNetType == 9) {
            networkType = "6";
        } else if (iNetType == 1) {
            networkType = "5";
        }
        xFunProtoBuilder.append(networkType).append(",");

        //4 网络真实带宽，单位kb/s。
        long offsetNetSpeed = 0;
        // Example: a REAL_TIME_SPEED of 2,500,000 gives 2500; a negative result is replaced by 0.
        long netSpeed = TsMemoryThread.REAL_TIME_SPEED / 1000;
        if (netSpeed < 0) {
            netSpeed = offsetNetSpeed;
        }
        xFunProtoBuilder.append(String.valueOf(netSpeed)).append(",");

        //5 当前流的码率
        long streamRate = 1024 * 1000;
        // Field 5 is always the constant 1,024,000.
        xFunProtoBuilder.append(streamRate).append(",");

        //6 当前 Buffer 大小，单位ms
        long playerBuffer = getPlayerBuffer(key);
        xFunProtoBuilder.append(String.valueOf(playerBuffer)).append(",");

        //7 当前播放状态
        xFunProtoBuilder.append(String.valueOf(getPlayerStage(key))).append(",");

        //8 当前是否处于 Buffer 低水位：少于配置值(默认10秒)即为低水位，低水位是1，正常是0
        long configBuffer = CloudConfigWrapper.getConfigIntValue("shuttle.player.buffer.low", 10000);
        // Example: an 8000 ms buffer against the default 10000 is low, giving 1. With no thread
        // the buffer is 0, so it is low whenever the configured value is above 0.
        boolean bufferLow = playerBuffer < configBuffer ? true : false;
        if (PLg.isEnable()) PLg.d(TAG, "configBuffer : " + configBuffer + " playerBuffer : " + playerBuffer + " bufferLow : " + bufferLow);
        xFunProtoBuilder.append(bufferLow ? "1" : "0").append(",");

        //9 测试开关，固定为0
        xFunProtoBuilder.append(0).append(",");

        //10 编解码，目前先不支持，固定为0
        xFunProtoBuilder.append(0);

        String debugString = xFunProtoBuilder.toString();
        // The CRC covers the ten fields plus a fixed suffix that is not sent, and is appended as
        // an eleventh field.
        String crc = String.valueOf(getCrc32(debugString + "Alibaba"));
        xFunProtoBuilder.append(",").append(crc);
        return xFunProtoBuilder.toString();
    }

    public static String[] getFun_X_Proto_InfoArray(String funxps) {
        if (funxps == null) {
            // Null yields eleven null entries: the ten fields plus the CRC slot.
            return new String[11];
        }
        return funxps.split(",");
    }

    public static long getCrc32(String s) {
        CRC32 crc = new CRC32();
        // getBytes uses the platform default charset; getValue returns the unsigned 32-bit
        // checksum as a long.
        crc.update(s.getBytes());
        return crc.getValue();
    }

    public static String getFun_X_Proto_Info(String[] funxps) {
        if (funxps == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Every element except the last is joined with commas. The last element, the old checksum,
        // is dropped and replaced by a CRC32 of the joined text, computed without any suffix.
        // Example: {a,b,c,x} becomes a,b,c and then a,b,c,<crc of a,b,c>.
        for (int i = 0; i < funxps.length - 1; i++) {
            if (i == funxps.length - 2 && funxps.length - 2 > 0) {
                sb.append(funxps[i]);
            } else {
                sb.append(funxps[i]).append(",");
            }
        }
        sb.append(",").append(getCrc32(sb.toString()));
        return sb.toString();
    }

    public static boolean use302SchedulerIfNeed() {
        return RuntimeConfig.SHUTTLE_BUFFERLOW_302_SCHEDULER;
    }
}
