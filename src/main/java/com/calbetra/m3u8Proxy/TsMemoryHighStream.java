/*
 * Serves one TS segment to a player as an InputStream whose bytes come from the shared
 * TsCacheBufferMgr cache rather than straight from the network. The constructor starts a pool task
 * that pulls the segment from a P2P data source or an HTTP response in chunks of BUFFER_CACHE_SIZE
 * bytes and stores each chunk in the cache at its absolute offset. Meanwhile, read() and
 * read(byte[],int,int) fetch from the cache at totalReadCount. readContentToStreamSupply can start
 * a second, throttled task that requests the segment again over HTTP with a Range header from the
 * downloaded position when the main fill looks too slow for the player's buffer. The tasks share
 * offsetFlag, offsetObj, downloadFinish and isClosed: the main loop notifies offsetObj as
 * offsetFlag grows, the supply task waits on it to detect progress, and downloadFinish or close()
 * stops both loops.
 */
package com.calbetra.m3u8Proxy;

import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.ottsdkwrapper.PLg;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * InputStream whose bytes come from a shared cache filled by a background reader thread; read()
 * and read(byte[],int,int) never block longer than the cache wait. read(byte[],int,int) reports
 * both "no data yet" and end of stream as 0, never -1; read() reports both, and close, as -1.
 */
public class TsMemoryHighStream extends InputStream {
    /**
     * readContentToStream appends the constructing thread's id, so each instance logs under its
     * own tag.
     */
    private String TAG = "TsMemoryHighStream";

    /**
     * Chunk size in bytes for the fill buffers, for the BufferedInputStream wrappers and for
     * aligning supply offsets; the config value counts kilobytes.
     */
    private static int BUFFER_CACHE_SIZE = RuntimeConfig.CDN_SUPPLY_FLOW_PP2P * 1024;
    private TsMemoryThread tsThread = null;
    private boolean dataFromPrivateP2p = false;

    private TsMemoryFile tsFile;

    private HttpNetTool.HttpWrapper wapper = null;

    private boolean isYkSource = false;
    /**
     * Byte offset at which the source stream starts; it is also the cache offset of its first byte
     * when resuming.
     */
    private int hasReadCount = 0;
    /**
     * Per-instance buffer for single-byte reads.
     */
    private byte[] mByteArray = new byte[1];

    /**
     * Set by either fill loop once the last byte of the segment is stored; both loops then stop at
     * their next check.
     */
    private boolean downloadFinish = false;
    private boolean isClosed = false;

    private IP2p.ITsData tsData = null;

    /**
     * Absolute number of segment bytes the main loop has received from its source; the supply task
     * reads it to judge progress.
     */
    private int offsetFlag = 0;
    /**
     * Snapshot of offsetFlag taken by the supply task before it waits on offsetObj; the main loop
     * notifies only when offsetFlag passes it.
     */
    private int curOffset =0;
    private Object offsetObj = new Object();

    private boolean supportHeaderRange = false;

    /**
     * True only when part of the file is already downloaded and the server honours Range, so the
     * source begins at hasReadCount instead of zero.
     */
    private boolean resumeFromOffset = false;

    /**
     * Starts filling the cache as soon as the object exists, so reads may return 0 until the first
     * full chunk, or the file's last piece, is stored.
     */
    public TsMemoryHighStream(TsMemoryThread tsThread, HttpNetTool.HttpWrapper wapper, IP2p.ITsData tsData, int hasReadCount, TsMemoryFile tsFile, boolean dataFromPrivateP2p, boolean supportHeaderRange, boolean isYkSource) {
        isClosed = false;
        downloadFinish = false;

        this.tsThread = tsThread;
        this.wapper = wapper;
        this.tsData = tsData;
        this.hasReadCount = hasReadCount;
        this.dataFromPrivateP2p = dataFromPrivateP2p;

        this.tsFile = tsFile;

        this.supportHeaderRange = supportHeaderRange;

        this.isYkSource = isYkSource;

        // Resuming needs all three conditions; without them the fill and the reads both start at
        // offset zero.
        resumeFromOffset = tsFile != null && tsFile.mDownloadedSize > 0 && supportHeaderRange;
        if (resumeFromOffset) {
            totalReadCount = hasReadCount;
        }

        // A null tsFile throws inside readContentToStream and is caught there, so no fill task
        // starts.
        readContentToStream();
    }

    private void readContentToStream() {
        try {
            int hid = android.os.Process.myTid();
            TAG += " T" + hid;

            // Marks the start time that the supply throttle in readContentToStreamSupply measures
            // its gap from, so a supply cannot fire right after the stream opens.
            tsFile.lastSupplyTime = System.currentTimeMillis();
            tsFile.lastCheckTime = 0;
            ThreadPool.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        readStreamToBuffer();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Absolute offset of the next byte the consumer reads; set at construction to the resume
     * point, then advanced by read().
     */
    int totalReadCount = 0;
    /**
     * 读取stream数据到cache流程
     */
    private void readStreamToBuffer() throws IOException {

        BufferedInputStream bis = null;

        // P2P takes priority when flagged; HTTP needs a wrapper and no P2P flag, and tsFile must
        // be present in both cases.
        if (dataFromPrivateP2p && tsData != null && tsFile != null) {
            bis = new BufferedInputStream(new TsMemoryP2pStream(tsData, hasReadCount));
        } else if (wapper != null && !dataFromPrivateP2p && tsFile != null) {
            bis = new BufferedInputStream(HttpNetTool.getInputStream(wapper), BUFFER_CACHE_SIZE);
        } else {
            if (PLg.isEnable()) {
                PLg.d(TAG, "readStreamToBuffer enter faild");
            }
            return;
        }


        byte buf[] = new byte[BUFFER_CACHE_SIZE];

        int read_length = 0;
        // Kept only for the closing log line.
        int totalSize = tsFile.mFileSize; // file total size
        int downloadSize = 0;
        int pos = 0;
        int exitAction = 0;

        if (resumeFromOffset) {
            downloadSize = hasReadCount;
        } else {
            downloadSize = 0;
        }
        // offsetFlag starts at the same absolute offset as downloadSize, so isDownFinish and the
        // supply task compare it against the file size.
        offsetFlag = downloadSize;
        while (true) { //开启续传 追加内容到最后
            // The owning thread decides whether this segment index is still wanted, so the fill
            // stops when playback moves on.
            if (!tsThread.shouldContinue(tsFile.mTsIndex) || isClosed) {
                exitAction = 0;
                break;
            }
            try {
                if (downloadFinish || isClosed) {
                    exitAction = 1;
                    break;
                }
                // Reads only into the unfilled tail, so one chunk is built from as many reads as
                // needed.
                read_length = bis.read(buf, pos, BUFFER_CACHE_SIZE-pos);
                if (read_length >= 0) {
                    offsetFlag += read_length;
                    // 唤醒等待下载进度的补充下载线程
                    if(offsetFlag > curOffset){
                        synchronized (offsetObj) {
                            offsetObj.notify();
                        }
                    }

                    pos = pos + read_length;
                    // A full buffer, a zero-length read or end of stream all fall through to store
                    // what is held; only a positive partial read loops back.
                    if ((pos < BUFFER_CACHE_SIZE) && read_length > 0) {
                        // 未读取到BUFFER_CACHE_SIZE大小，继续读取
                        if(ProxyInnerConfig.DEBUGDLOAD) {
                        }
                        continue;
                    }
                } else if (pos > 0) {
                    ;
                } else {
                    // end of stream, exit
                    exitAction = 7;
                    break;
                }

                if (ProxyInnerConfig.DEBUGDLOAD) {
                }

                // pos is zero here only when a read returned 0 on an empty buffer; the loop then
                // simply reads again.
                if (pos > 0) {
                    // A short chunk is accepted only when it ends exactly at the file size; e.g.
                    // with mFileSize 300000, downloadSize 262144 and pos 37856 it is stored, but a
                    // short chunk ending earlier stops the loop with code 9.
                    if ((pos < BUFFER_CACHE_SIZE) && ((downloadSize + pos) < tsFile.mFileSize)) {
                        exitAction = 9;
                        break; // 不足BUFFER_CACHE_SIZE，并且不是最后一片，退出
                    }
                    if (downloadSize + pos == tsFile.mFileSize) {
                        downloadFinish = true;
                    }

                    // The whole array is wrapped; pos tells the cache how many bytes are valid,
                    // and buf is reused after the call.
                    ByteBuffer bb = ByteBuffer.wrap(buf);
                    exitAction = TsCacheBufferMgr.getInstance().addByteBuffer(tsFile, bb, downloadSize, pos);
                    // Results of 2 or less mean the chunk was taken, so the offset advances;
                    // larger results end the loop and are logged as exitAction.
                    if (exitAction <= 2) {
                        downloadSize += pos;
                        pos = 0;
                        if (downloadSize == tsFile.mFileSize) { // 已经完整下载完成
                            downloadFinish = true;
                            exitAction = 5;
                            break;
                        }
                        // Another writer, such as the supply task, may already have completed the
                        // file, so there is no need to continue.
                        if (tsFile.mDownloadedSize == tsFile.mFileSize) { //已经完成下载
                            downloadFinish = true;
                            exitAction = 6;
                            break;
                        }
                    } else {
                        break; // 缓存满，或者程序退出
                    }
                } else if (read_length < 0) {
                        exitAction = 7;
                        break;
                }
            } catch (Exception e2) {
                exitAction = 8;
                break;
            }
        }

        if (bis != null) {
            try {
                ProxyUtils.safeClose(bis);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // Cancels the HTTP request; when the source was P2P the wrapper may be null, and any
            // exception is ignored.
            HttpNetTool.cancel(wapper);
        } catch (Exception e) {
        }
        // exitAction records why the loop ended: 0 stopped or closed, 1 finished or closed, 5 or 6
        // complete, 7 end of stream, 8 exception, 9 short chunk, or the cache's own code.
        if (PLg.isEnable()) {
            PLg.v(TAG,
                            "readStreamToBuffer: tsIndex=" + tsFile.mTsIndex + ", "
                            + "isRange=" + supportHeaderRange + ", "
                            + "offset=" + hasReadCount + ", "
                            + "readCount=" + downloadSize + "; contentLength=" + totalSize
                            + ", exitAction=" + exitAction + ""
                            + ", finish:" + (downloadSize == totalSize?true:false)
            );
        }
    }

    /**
     * Same chunked store loop as readStreamToBuffer, fed by a supply HTTP stream whose first byte
     * sits at hasDownSize; it does not touch offsetFlag or notify offsetObj, and it closes the
     * stream it is given.
     */
    private void readStreamToBufferSupply(BufferedInputStream stream, int hasDownSize, int triggerLogTime) throws IOException {
        String tmptag = TAG + " " + triggerLogTime;

        BufferedInputStream bis = null;

        bis = stream;

        byte buf[] = new byte[BUFFER_CACHE_SIZE];

        int read_length = 0;
        int totalSize = tsFile.mFileSize; // file total size
        // A negative start offset is treated as zero.
        int downloadSize = hasDownSize > 0 ? hasDownSize : 0;
        int pos = 0;
        int exitAction = 0;

        while (true) { //追加内容到最后
            if (!tsThread.shouldContinue(tsFile.mTsIndex) || isClosed) {
                exitAction = 0;
                break;
            }
            try {
                if (downloadFinish || isClosed) {
                    exitAction = 1;
                    break;
                }
                read_length = bis.read(buf, pos, BUFFER_CACHE_SIZE-pos);
                if (read_length >= 0) {
                    pos = pos + read_length;
                    if ((pos < BUFFER_CACHE_SIZE) && read_length > 0) {
                        // 未读取到BUFFER_CACHE_SIZE大小，继续读取
                        if(ProxyInnerConfig.DEBUGDLOAD) {
                        }
                        continue;
                    }
                } else if (pos > 0) {
                    ;
                } else {
                    // end of stream, exit
                    exitAction = 7;
                    break;
                }

                if (ProxyInnerConfig.DEBUGDLOAD) {
                }

                if (pos > 0) {
                    if ((pos < BUFFER_CACHE_SIZE) && ((downloadSize + pos) < tsFile.mFileSize)) {
                        exitAction = 9;
                        break; // 不足BUFFER_CACHE_SIZE，并且不是最后一片，退出
                    }
                    if (downloadSize + pos == tsFile.mFileSize) {
                        downloadFinish = true;
                    }

                    ByteBuffer bb = ByteBuffer.wrap(buf);
                    exitAction = TsCacheBufferMgr.getInstance().addByteBuffer(tsFile, bb, downloadSize, pos);
                    if (exitAction <= 2) {
                        downloadSize += pos;
                        pos = 0;
                        if (downloadSize == tsFile.mFileSize) { // 已经完整下载完成
                            downloadFinish = true;
                            exitAction = 5;
                            break;
                        }
                        if (tsFile.mDownloadedSize == tsFile.mFileSize) { //已经完成下载
                            downloadFinish = true;
                            exitAction = 6;
                            break;
                        }
                    } else {
                        break; // 缓存满，或者程序退出
                    }
                } else if (read_length < 0) {
                    exitAction = 7;
                    break;
                }
            } catch (SocketTimeoutException e2) {
                exitAction = 8;
                break;
            }
        }

        if (bis != null) {
            try {
                ProxyUtils.safeClose(bis);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (PLg.isEnable()) {
            PLg.v(tmptag,
                    "readStreamToBufferSupply: tsIndex=" + tsFile.mTsIndex + ", "
                            + "isRange=" + supportHeaderRange + ", "
                            + "offset=" + hasDownSize + ", "
                            + "readCount=" + downloadSize + "; contentLength=" + totalSize
                            + ", exitAction=" + exitAction + ""
                            + ", finish:" + (downloadSize == totalSize?true:false)
            );
        }

    }

    /**
     * The HTTP connection is not cancelled here; the main fill task cancels it once its loop sees
     * the flag.
     */
    @Override
    public void close() throws IOException {
        // Only sets the flag; the fill loops notice it at the top of their next iteration, and
        // later reads return 0, or -1 from read().
        isClosed = true;
    }

    /**
     * Also calls forceExit on the cache manager singleton that every stream shares.
     */
    public void forceClose() {
        isClosed = true;
        TsCacheBufferMgr.getInstance().forceExit();
    }

    /**
     * Returns 2 when tsFile reports the whole file downloaded, 1 when only this stream's main loop
     * has received every byte, otherwise 0.
     */
    public int isDownFinish() {
        if (tsFile.isDownloaded()) {
            return 2;
        } else {
            if(offsetFlag == tsFile.mFileSize) {
                return 1;
            }
            return 0;
        }
    }

    @Override
    public int read() {
        if(isClosed){
            return -1;
        }

        // Blocks at most for the wait passed to the cache manager, here 1000, and asks for the
        // byte at absolute offset totalReadCount.
        int readCount = TsCacheBufferMgr.getInstance().getStreamData(tsFile, mByteArray, 0, 1, totalReadCount, 1000);

        if (readCount > 0) {
            totalReadCount += readCount;
            // Returns the byte as an unsigned value from 0 to 255.
            return mByteArray[0] & 0xFF;
        } else {
            // No byte within the wait, or the end of the file: a single byte has no value for "no
            // data yet", so, like TsMemoryP2pStream.read(), both end the stream.
            return -1;
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if(isClosed){
            return 0;
        }

        // A zero or negative result leaves totalReadCount unchanged, so the next call asks for the
        // same offset again.
        int readCount = TsCacheBufferMgr.getInstance().getStreamData(tsFile, b, off, len, totalReadCount, 1000);

        if(readCount>0)
        {
            totalReadCount += readCount;
        }

        if (readCount > 0) {
            return readCount;
        } else if (readCount == 0) {
            return 0;
        } else {
            return 0; // end of file
        }
    }

    /**
     * Runs on a pool thread; opens a fresh HTTP request for the rest of the segment and feeds it
     * into the cache through readStreamToBufferSupply.
     */
    private void downloadTsSupply(String url, boolean needCache, String proxyVideoId, String proxyVideoQua, boolean isDsn, int triggerLogTime) {
        String tmptag = TAG + " " + triggerLogTime;

        if(tsFile == null || url == null) {
            return;
        }
        int downOffset = tsFile.mDownloadedSize;
        // Rounds the downloaded size down to a chunk boundary so supply chunks line up with the
        // main loop's; e.g. if the chunk size were 65536, 200000 becomes 196608.
        int downHightOffset = downOffset - downOffset % BUFFER_CACHE_SIZE;
        if(downHightOffset < 0) {
            downHightOffset = 0;
        }

        HttpNetTool.HttpWrapper mWrapper;

        // Paired with the httpNetworking(false) call at the end; the early return above happens
        // before it, so that return needs no reset.
        ProxyPreload.httpNetworking(true);
        final Map<String, String> httpheaders = new HashMap<String, String>();
        // Open-ended range from the aligned offset to the end of the file.
        httpheaders.put("Range", "bytes=" + downHightOffset + "-");

        // The listener records the CDN, redirect and HTTP DNS addresses on tsFile, never reports
        // cancellation, uses the file's mSwitchCdn as request index, and returns "true" for every
        // key.
        mWrapper = HttpNetTool.sendRequestHttp(url, getRequestHeader(httpheaders), new HttpNetTool.netToolListener() {

            @Override
            public void onIpObtain(String ip) {
                if(PLg.isEnable()) {
                    PLg.d(tmptag, "downloadTsSupply: index(" + tsFile.mTsIndex + ") onIpObtain=" + ip);
                }
                tsFile.cdnIp = ip;
            }

            @Override
            public void on302IpObtain(String ip) {
                if(PLg.isEnable()) {
                    PLg.d(tmptag, "downloadTsSupply: index(" + tsFile.mTsIndex + ") on302IpObtain=" + ip);
                }
                tsFile.cdn302Ip = ip;
            }

            @Override
            public void onHttpDnsIp(String ip) {
                tsFile.httpDnsIp = ip;
            }

            @Override
            public boolean isCancel() {
                return false;
            }

            @Override
            public int getRequestIndex() {
                return tsFile.mSwitchCdn;
            }

            @Override
            public String getValueByKey(String key) {
                return "true";
            }
        }, isDsn, isYkSource);

        if (mWrapper == null) {
            if (PLg.isEnable()) {
                PLg.v(tmptag, "downloadTsSupply: tsIndex" + tsFile.mTsIndex + ", mWrapper is return null");
            }
        } else if (HttpNetTool.connIsSuccessful(mWrapper)) {

            BufferedInputStream bis = null;

            bis = new BufferedInputStream(HttpNetTool.getInputStream(mWrapper), BUFFER_CACHE_SIZE);

            // The segment may have been dropped while connecting, so the check is repeated before
            // reading.
            if (!tsThread.shouldContinue(tsFile.mTsIndex)) {
                try {
                    HttpNetTool.cancel(mWrapper);
                } catch (Exception e) {
                }
            } else {
                try {
                    readStreamToBufferSupply(bis, downHightOffset, triggerLogTime);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (mWrapper != null) {
                    try {
                        HttpNetTool.cancel(mWrapper);
                    } catch (Exception ex) {
                    }
                }
            }
        } else {
            try {
                HttpNetTool.cancel(mWrapper);
            } catch (Exception ex) {
            }
            if (PLg.isEnable()) {
                PLg.d(tmptag,
                        "downloadTsSupply: index:" + tsFile.mTsIndex + " http code is not 200ok");
            }
        }
        ProxyPreload.httpNetworking(false);

    }


    /**
     * Adds no-cache and Connection: close headers to the given map and returns that same map.
     */
    private Map<String, String> getRequestHeader(Map<String, String> header) {
        header.put("Cache-Control", "no-cache,no-store");
        header.put("Pragma", "no-cache");
        header.put("Connection", "close");
        return header;
    }

    /**
     * 计算最小偏移值
     */
    private long CalcuRealOffset() {
        // Rounds the main loop's received offset down to a chunk boundary.
        long realDownOffset = offsetFlag;
        realDownOffset = realDownOffset - realDownOffset % BUFFER_CACHE_SIZE;
        return realDownOffset;
    }

    /**
     * 通过速度计算最小偏移值
     */
    private long CalcuRealOffset(long speed) {
        // Projects the offset ahead by speed times the connection time, capped at 300; e.g. speed
        // 200, conUseTime 500 and offsetFlag 100000 give 160000, then rounded down to a chunk
        // boundary.
        long calUseTime = tsFile.conUseTime > 300 ? 300 : tsFile.conUseTime;
        long realDownOffset =  speed * calUseTime + offsetFlag;
        realDownOffset = realDownOffset - realDownOffset % BUFFER_CACHE_SIZE;
        return realDownOffset;
    }

    public void readContentToStreamSupply(final String url, final boolean isHlsLive,final String proxyVideoId,final String proxyVideoQua, final boolean isDsn) {
        try {
            long current = System.currentTimeMillis();
            // Half the segment duration, clamped to between LAST_TRIGGER_DISTANCE and 1000 above
            // it; e.g. a 10000 ms segment gives 5000, which becomes 3000 if LAST_TRIGGER_DISTANCE
            // were 2000.
            int gap = tsFile.mDurationMS / 2;
            if (gap < RuntimeConfig.LAST_TRIGGER_DISTANCE) {
                gap = RuntimeConfig.LAST_TRIGGER_DISTANCE;
            } else if (gap > RuntimeConfig.LAST_TRIGGER_DISTANCE + 1000) {
                gap = RuntimeConfig.LAST_TRIGGER_DISTANCE + 1000;
            }
            // Throttles supplies per segment; triggerSupplyCount numbers each one and tags its log
            // lines.
            if (current - tsFile.lastSupplyTime > gap) {
                tsFile.triggerSupplyCount++;
                tsFile.lastSupplyTime = current;
                ThreadPool.execute(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            long realDownOffset = 0;
                            long bufferTime = tsThread.caculatePlayerBufferLocked();
                            // When the player's buffer is at or below the threshold, a supply
                            // starts without checking the main download's progress.
                            if(bufferTime > RuntimeConfig.LAST_TRIGGER_DISTANCE) {
                                curOffset = offsetFlag;
                                // 短暂等待，判断主下载是否仍有进展
                                try {
                                    synchronized (offsetObj) {
                                        // Waits up to 128 ms; the main loop's notify ends the wait
                                        // early once it receives more data.
                                        offsetObj.wait(128);
                                    }
                                } catch (Exception re) {
                                }
                                // No progress during the wait: supply unless the main loop had
                                // already received the whole file.
                                if(offsetFlag <= curOffset) {
                                    if(curOffset == tsFile.mFileSize) {
                                        if(PLg.isEnable()) {
                                            PLg.d(TAG, "readContentToStreamSupply: index:" + tsFile.mTsIndex+ ", triggerSupplyCount=" + tsFile.triggerSupplyCount + ", isLive=" + isHlsLive + ", videoId=" + proxyVideoId + ", videoQua=" + proxyVideoQua + ", useHttpDsn=" + isDsn + ", download finish");
                                        }
                                        return;
                                    }
                                    realDownOffset = CalcuRealOffset();
                                }else{
                                    if(offsetFlag == tsFile.mFileSize) {
                                        if(PLg.isEnable()) {
                                            PLg.d(TAG, "readContentToStreamSupply: index:" + tsFile.mTsIndex+ ", triggerSupplyCount=" + tsFile.triggerSupplyCount+ " download finish");
                                        }
                                        return;
                                    }
                                    //需要start supply
                                    long downOffset = offsetFlag;
                                    long notDownBuf = (tsFile.mFileSize - downOffset); //最大未下载大小
                                    long toffset = System.currentTimeMillis()-tsFile.startReadTime;
                                    long historySpeed = 0;
                                    long downSize = 0;
                                    long needTime = 0;
                                    long usedTime = 0;
                                    if(toffset >0 ){
                                        // Average bytes per millisecond since startReadTime; e.g.
                                        // 600000 bytes over 3000 ms gives 200.
                                        historySpeed = downOffset/toffset;
                                        downSize = downOffset - curOffset;
                                        usedTime = toffset;
                                    }
                                    if(historySpeed > 0) {
                                        needTime = notDownBuf / historySpeed;
                                        // Skips the supply when the buffer outlasts the estimated
                                        // remaining download by more than 200; e.g. 400000 bytes
                                        // left at 200 per ms need 2000, so a 2500 buffer skips it.
                                        if(bufferTime - needTime > 200){
                                            if(PLg.isEnable()) {
                                                PLg.d(TAG, "readContentToStreamSupply: index:" + tsFile.mTsIndex + ", triggerSupplyCount=" + tsFile.triggerSupplyCount + ", buffer=" + bufferTime + ", needTime=" + needTime + ", notDownBuf=" + notDownBuf + ", historySpeed=" + historySpeed+", downSize=" + downSize + ", useTime="+usedTime+", needsupply false");
                                            }
                                            return;
                                        } else {
                                            realDownOffset = CalcuRealOffset(historySpeed);
                                        }
                                    }else{
                                        realDownOffset = CalcuRealOffset();
                                    }
                                }
                            } else {
                                realDownOffset = CalcuRealOffset();
                            }

                            if(PLg.isEnable()) {
                                PLg.d(TAG, "readContentToStreamSupply: index:" + tsFile.mTsIndex + ", triggerSupplyCount=" + tsFile.triggerSupplyCount +", buffer=" + bufferTime+", realDownOffset="+realDownOffset + ", isLive=" + isHlsLive + ", needsupply=" + (offsetFlag < tsFile.mFileSize) +", videoId="+proxyVideoId+", videoQua="+proxyVideoQua+", useHttpDsn="+isDsn+", downUrl="+url);
                            }

                            // The supply starts only while the main loop has not received the
                            // whole file.
                            if(offsetFlag != tsFile.mFileSize){
                                downloadTsSupply(url, isHlsLive, proxyVideoId,proxyVideoQua, isDsn, tsFile.triggerSupplyCount);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                if(PLg.isEnable()) {
                    PLg.d(TAG, "readContentToStreamSupply: index:" + tsFile.mTsIndex + ", triggerSupplyCount=" + tsFile.triggerSupplyCount + ", distance=" + gap+", supply is not time");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
