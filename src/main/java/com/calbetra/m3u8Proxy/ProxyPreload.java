/*
 * Preloads an HLS playlist and a few of its segments into a local "preload" directory, reporting
 * each step through LocalServerHelp.sendOnNotifyInfo. The constructor resolves that directory and
 * creates a preload fetcher. run() then starts the fetch, polls M3u8Data until the playlist stops
 * downloading or a time limit passes, writes the parsed playlist to disk and downloads segments.
 * Each file is written under a temporary name and renamed only once complete. The static
 * httpNetIsBusying flag lets other code slow segment downloads, and the static clear helpers and
 * ClearPreload delete preload files from the shared PRELOAD_FILE_DIR.
 */
package com.calbetra.m3u8Proxy;

import android.text.TextUtils;

import com.calbetra.m3u8Proxy.PUtils.FileUtils;
import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.m3u8Proxy.playlist.HlsMediaPlaylist;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.PLg;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runnable, so a preload runs on whatever thread executes it; one instance handles a single
 * playlist key and seek position.
 */
public class ProxyPreload implements Runnable {

    private static String TAG = "ProxyPreload";

    /**
     * Suffix appended while the playlist is being written, so the final file name only appears
     * after the rename in saveM3u8AndPreloadTs.
     */
    private static String PRELOAD_M3U8_FILE_TEMP = ".tmp";
    /**
     * Same suffix for segment files; deleteFileByType never matches these, since they end in "tmp"
     * rather than "ts" or "m3u8".
     */
    private static String PRELOAD_TS_FILE_TEMP = ".tmp";
    /**
     * Number of extra segments fetched after the start segment, reloaded from cloud config on
     * every run(). The loop runs from 0 to this value inclusive, so 0 means the start segment
     * alone and 2 means three segments.
     */
    public static int PRELOAD_CONTINUE_TS_COUNT = 0;

    /**
     * Shared by all instances and the static delete helpers; init() overwrites it on every
     * construction, and it stays null until the first ProxyPreload is built.
     */
    public static String PRELOAD_FILE_DIR = null;

    private M3u8Fetcher mFetcher = null;
    /**
     * Playlist key used for M3u8Data lookups and for every notify report.
     */
    private int mM3u8Key = -1;
    private String mM3u8RequestUrl = "";
    /**
     * Seek position in milliseconds; M3u8Data.getStartSegNo turns it into the first segment of the
     * continuous preload.
     */
    private int mSeekMiliSecond = 0;

    /**
     * While true, the segment read loop in preloadTs calls httpNetWait, which waits up to
     * BUSY_WAIT_TIME after each buffer. httpNetworking sets it, and it also serves as the monitor
     * for wait/notifyAll.
     */
    public static AtomicBoolean httpNetIsBusying = new AtomicBoolean(false);

    /**
     * ClearPreload.run resets this to false once clearing has finished.
     */
    public static AtomicBoolean clearDataIsBusying = new AtomicBoolean(false);

    /**
     * Upper bound in milliseconds for a single wait in httpNetWait.
     */
    public static long BUSY_WAIT_TIME = 1000;

    /**
     * Blocks for at most BUSY_WAIT_TIME, or until httpNetworking(false) calls notifyAll, and then
     * returns the current flag. The flag is not rechecked in a loop, so a busy period slows each
     * buffer read by at most about one second instead of stopping it.
     */
    public static boolean httpNetWait() {
        if (httpNetIsBusying.get()) {
            synchronized (httpNetIsBusying) {
                try {
                    if (PLg.isEnable())
                        PLg.d(TAG, "httpNetWait wait.");
                    // wait() must be called while holding the monitor of the same object that
                    // notifyAll uses in httpNetworking.
                    httpNetIsBusying.wait(BUSY_WAIT_TIME);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early; it is only printed, and the thread's
                    // interrupt status is not restored.
                    e.printStackTrace();
                }
            }
        }
        return httpNetIsBusying.get();
    }

    /**
     * Sets the busy flag. Clearing it also wakes every thread waiting in httpNetWait, so downloads
     * resume at once instead of after the timeout.
     */
    public static void httpNetworking(boolean isBusying) {
        if (PLg.isEnable())
            PLg.d(TAG, "httpNetworking isBusying ： " + isBusying);

        // The flag is set before notifyAll, so woken threads already read false when httpNetWait
        // returns.
        httpNetIsBusying.set(isBusying);
        try {
            if (!isBusying) {
                synchronized (httpNetIsBusying) {
                    httpNetIsBusying.notifyAll();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has to be constructed before run(): it creates the preload fetcher for the key, captures the
     * original playlist URL and calls init(), which sets the shared directory.
     */
    public ProxyPreload(int key, int seekMiliSecond) {
        mFetcher = M3u8Fetcher.createPreload(key);
        this.mM3u8Key = key;
        this.mM3u8RequestUrl = M3u8Data.getOriginalUri(key);
        this.mSeekMiliSecond = seekMiliSecond;
        init();
    }

    public void run() {
        if (PLg.isEnable()) {
            PLg.d(TAG, "preloadM3U8 enter preloadM3U8 url=" + mM3u8RequestUrl);
        }

        /***************************** 上报 start *******************************************/
        Map<String, String> extra = new HashMap<String, String>();
        extra.put("pk_extra", "99600");

        // Start-of-preload report with code 99600, sent before any download starts.
        LocalServerHelp.sendOnNotifyInfo(mM3u8Key, ErrorCode.PROXY_NOTIFY_INFO, "99600", extra);
        // Missing config yields 0, meaning only the start segment is preloaded after the first
        // one.
        PRELOAD_CONTINUE_TS_COUNT = CloudConfigWrapper.getConfigIntValue("sysplayer.proxy.preload.count", 0);
        if (PLg.isEnable())
            PLg.d(TAG, "sendOnNotifyInfo Preload_Info " + extra.toString() + " ,PRELOAD_CONTINUE_TS_COUNT ： " + PRELOAD_CONTINUE_TS_COUNT);

        /***************************** 上报 end *******************************************/

        mFetcher.run(); // 内部已经解析好

        // Start time for the poll limit RuntimeConfig.M3U8_PRELOAD_SYNC_TIME, in milliseconds.
        long downM3U8StartTime = System.currentTimeMillis();
        // Poll loop: while the status is DOWNLOADING it waits up to 50 ms per round. It exits as
        // soon as the status changes, or once the elapsed time exceeds the sync limit.
        for (; ; ) {
            M3u8Data.M3U8STATUS status = M3u8Data.getM3u8Status(mM3u8Key, false);

            if (status == M3u8Data.M3U8STATUS.DOWNLOADING) {
                M3u8Data.waitM3u8Finished(mM3u8Key, false, 50);
            } else {
                break;
            }

            long currentTime = System.currentTimeMillis();

            // The time check comes after the wait, so a DOWNLOADING status always gets at least
            // one wait round before the limit can end the loop.
            if (currentTime - downM3U8StartTime > RuntimeConfig.M3U8_PRELOAD_SYNC_TIME) {
                break;
            }
        }

        // Status is read again because the loop may have ended on the timeout. A playlist still
        // DOWNLOADING is left alone, and nothing is saved or preloaded.
        M3u8Data.M3U8STATUS status = M3u8Data.getM3u8Status(mM3u8Key, false);
        if (status == M3u8Data.M3U8STATUS.DOWNLOADING) {
            PLg.e(TAG, "preloadM3u8(key=" + mM3u8Key + "; uri=" + mM3u8RequestUrl + ") is in another preloading");
            return;
        } else {
            saveM3u8AndPreloadTs();
        }
    }

    /**
     * Builds the directory from rootDir and avoids a doubled separator: "/data/x/" and "/data/x"
     * both give "/data/x/preload". If rootDir is empty, the app cache directory is used instead.
     */
    private void init() {
        if (!TextUtils.isEmpty(LocalServerHelp.rootDir)) {
            if (LocalServerHelp.rootDir.endsWith("/")) {
                PRELOAD_FILE_DIR = LocalServerHelp.rootDir + "preload";
            } else {
                PRELOAD_FILE_DIR = LocalServerHelp.rootDir + File.separator + "preload";
            }
        } else {
            PRELOAD_FILE_DIR = ProxyUtils.getCacheDir(ProxyConfig.sContext) + File.separator + "preload";
        }

        if (PLg.isEnable())
            PLg.d(TAG, "startPreload_ init path " + PRELOAD_FILE_DIR);

        FileUtils.makesureMkdir(PRELOAD_FILE_DIR);

        // Resets the busy flag without notifyAll, so a thread already waiting in httpNetWait wakes
        // only when its timeout ends.
        httpNetIsBusying.set(false);
    }

    /**
     * Modifies the passed map in place and returns the same map; the headers ask for an uncached
     * response on a non-persistent connection.
     */
    private Map<String, String> getRequestHeader(Map<String, String> header) {
        header.put("Cache-Control", "no-cache,no-store");
        header.put("Pragma", "no-cache");
        header.put("Connection", "close");
        return header;
    }

    /**
     * Two steps in order: first write the playlist, then preload segments. An invalid playlist or
     * a file creation failure returns before step 2, but the finally block still runs with a null
     * file.
     */
    private void saveM3u8AndPreloadTs() {
        File preloadM3U8File = null;
        FileOutputStream fos = null;
        boolean isRename = false;

        HlsMediaPlaylist mPlaylist = null;
        try {
            mPlaylist = M3u8Data.getHlsMediaPlaylist(mM3u8Key);
            // Requires a positive target duration and at least one segment; segment 0 is read
            // without further checks in step 2.
            if (mPlaylist == null || mPlaylist.targetDurationUs <= 0 || mPlaylist.segments == null || mPlaylist.segments.size() == 0) {
                if (PLg.isEnable())
                    PLg.d(TAG, "saveM3u8: no valid playlist");
                return;
            }

            // Final name is derived from the request URL; deleteFileByUrl derives the same name to
            // find these files later.
            String saveM3U8FileName = ProxyUtils.getDownloadM3U8FileName(mM3u8RequestUrl);
            String cpFileName = saveM3U8FileName + PRELOAD_M3U8_FILE_TEMP;

            if (PLg.isEnable())
                PLg.d(TAG, "saveM3u8: preload dir=" + PRELOAD_FILE_DIR + ", fileName=" + cpFileName);

            preloadM3U8File = FileUtils.createNewFile(PRELOAD_FILE_DIR, cpFileName);

            if (preloadM3U8File == null) {
                PLg.e(TAG, "saveM3u8: preloadM3U8File create file failed.");
                return;
            } else {
                fos = new FileOutputStream(preloadM3U8File);
                StringBuilder m3u8String = new StringBuilder();
                m3u8String.append("#EXTM3U").append("\r\n");
                // A media sequence is written only for live playlists (no end tag) whose sequence
                // is above 0.
                if (mPlaylist.mediaSequence > 0 && !mPlaylist.hasEndTag) {
                    m3u8String.append("#EXT-X-MEDIA-SEQUENCE").append(":").append(mPlaylist.mediaSequence).append("\r\n");
                }
                // targetDurationUs is written exactly as stored in the parsed playlist.
                m3u8String.append("#EXT-X-TARGETDURATION").append(":").append(mPlaylist.targetDurationUs).append("\r\n");
                if (mPlaylist.version > 0) {
                    m3u8String.append("#EXT-X-VERSION").append(":").append(mPlaylist.version).append("\r\n");
                }

                final int NUM = mPlaylist.segments.size();
                for (int i = 0; i < NUM; i++) {
                    HlsMediaPlaylist.Segment segment = mPlaylist.segments.get(i);
                    if (segment == null) {
                        continue;
                    }

                    // A discontinuity tag is written before the segment that carries the flag,
                    // matching where it sat in the source.
                    if (segment.hasRelativeDiscontinuitySequence) {
                        m3u8String.append("#EXT-X-DISCONTINUITY").append("\r\n");
                    }

                    // Each entry becomes an EXTINF line with the stored duration, then the segment
                    // URL resolved through getUrl against the playlist's real URL.
                    m3u8String.append("#EXTINF").append(":");
                    m3u8String.append(segment.durationUs).append(",").append("\r\n");
                    m3u8String.append(segment.getUrl(mPlaylist.getRealUrl())).append("\r\n");
                }

                // The end tag is kept only for playlists that had one, so a live playlist stays
                // open-ended.
                if (mPlaylist.hasEndTag) {
                    m3u8String.append("#EXT-X-ENDLIST").append("\r\n");
                }

                // getBytes uses the platform default charset.
                byte[] buf = m3u8String.toString().getBytes();
                fos.write(buf);
                fos.close();
                // Nulling the stream after close keeps safeClose in the finally block from closing
                // it a second time.
                fos = null;

                // Renaming to the final name publishes the file; if the rename fails, isRename
                // stays false and the finally block deletes the temporary file.
                isRename = preloadM3U8File.renameTo(new File(PRELOAD_FILE_DIR, saveM3U8FileName));

                if (PLg.isEnable())
                    PLg.d(TAG, "saveM3u8: saveM3U8FileName=" + saveM3U8FileName + ", isRename=" + isRename);
            }
        } catch (Throwable e) {
            PLg.e(TAG, "error saveM3u8", e);
        } finally {
            ProxyUtils.safeClose(fos);
            // Any failure in step 1 (exception, no file, failed rename) removes the temporary
            // playlist file.
            if (!isRename) {
                ProxyUtils.deleteFile(preloadM3U8File);
            }
            // The cache manager is notified on every path through step 1, including the early
            // returns, where the file is still null.
            PreloadCacheMgr.getInstance().onComplete(preloadM3U8File);
        }

        // 步骤2，预加载ts开始
        try {
            // Step 2 always fetches segment 0 first, stored with index 0, whatever the seek
            // position is.
            String firstTsUrl = mPlaylist.segments.get(0).getUrl(mPlaylist.getRealUrl());
            if (PLg.isEnable())
                PLg.d(TAG, "preLoadTsAction: firstTsUrl=" + firstTsUrl + ", seekSecond=" + mSeekMiliSecond);

            if (!TextUtils.isEmpty(firstTsUrl)) {
                String saveFileName = ProxyUtils.getDownloadTsFileName(firstTsUrl, 0);
                preloadTs(firstTsUrl, saveFileName, 0);
            }
            // Continuous preload starts at the segment for the seek position; a negative result
            // skips this part.
            int startSegNo = M3u8Data.getStartSegNo(mSeekMiliSecond, mPlaylist);
            if (startSegNo >= 0) {
                // 从起始分片开始依次预加载多个ts
                for (int i = 0; i <= PRELOAD_CONTINUE_TS_COUNT; i++) {
                    // Indices run from startSegNo to startSegNo + PRELOAD_CONTINUE_TS_COUNT. For
                    // example, start 5 with count 2 fetches 5, 6 and 7.
                    int index = startSegNo + i;
                    // Index 0 was already fetched above. With start 0 and count 2, only segments 1
                    // and 2 are fetched here.
                    if (index != 0) {
                        String tsUrl = mPlaylist.segments.get(index).getUrl(mPlaylist.getRealUrl());
                        if (PLg.isEnable())
                            PLg.d(TAG, "preLoadTsAction: continue preload ts segment(" + index + ")");

                        if (!TextUtils.isEmpty(tsUrl)) {
                            // The index is part of the file name, so different segments get
                            // separate cache files.
                            String saveFileName = ProxyUtils.getDownloadTsFileName(tsUrl, index);
                            preloadTs(tsUrl, saveFileName, index);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            PLg.e(TAG, "error download ts", e);
        }
    }

    /**
     * Downloads one segment into a temporary file and renames it to saveTsFileName only when the
     * byte count matches the response length. Each attempt that gets past the checks sends one of
     * three reports: success (99603), bad response (99604) or exception (99609).
     */
    private void preloadTs(String preLoadTsUrl, String saveTsFileName, int seg_no) {
        if (PLg.isEnable())
            PLg.d(TAG, "preloadTs enter preLoadTsUrl : " + preLoadTsUrl + " ,saveTsFileName : " + saveTsFileName);
        long startTime = 0;
        HttpNetTool.HttpWrapper mHttp = null;

        FileOutputStream preloadOutputStream = null;
        File preloadTsFile = null;
        BufferedInputStream inputStream = null;
        // 预加载成功 true 失败 false
        boolean isSuccess = false;

        String exp_code = "";

        /***************************** 上报 start *******************************************/
        Map<String, String> extra = new HashMap<String, String>();

        // Invalid input (empty URL, scheme other than http or https, empty name or directory) is
        // logged only; no request is made and no report is sent.
        if (TextUtils.isEmpty(preLoadTsUrl)) {
            PLg.e(TAG, "preloadTs enter preLoadTsUrl is null. ");
        } else if (!preLoadTsUrl.startsWith("http://") && !preLoadTsUrl.startsWith("https://")) {
            PLg.e(TAG, "preloadTs enter preLoadTsUrl no online ");
        } else if (TextUtils.isEmpty(saveTsFileName)) {
            PLg.e(TAG, "preloadTs enter saveTsFileName is empty ");
        } else if (TextUtils.isEmpty(PRELOAD_FILE_DIR)) {
            PLg.e(TAG, "preloadTs File Dir is empty.");
        } else {
            boolean preloadFileExist = false;
            // 判断预加载的 ts 文件是否存在
            File preloadFile = new File(PRELOAD_FILE_DIR, saveTsFileName);
            // A non-empty file under the final name counts as already preloaded. It is skipped
            // without a request, report or onComplete call.
            if (preloadFile != null && preloadFile.exists() && preloadFile.length() > 0) {
                if (PLg.isEnable())
                    PLg.d(TAG, "preloadTs file has exist.");
                preloadFileExist = true;
            }
            if (!preloadFileExist) {
                try {
                    startTime = System.currentTimeMillis();
                    Map<String, String> mReqheaderMap = new HashMap<String, String>();
                    mReqheaderMap = getRequestHeader(mReqheaderMap);
                    mHttp = HttpNetTool.sendHttpRequest(preLoadTsUrl, mReqheaderMap, false, HttpNetTool.SRC_TYPE.YOUKU);

                    int responseCode = HttpNetTool.getResponseCode(mHttp);

                    long connEndTime = System.currentTimeMillis();
                    if (PLg.isEnable())
                        PLg.d(TAG, "preloadTs " + " responseCode : " + responseCode);

                    // The code is computed before the success check, so failure reports can
                    // include it; it stays empty if the request throws first.
                    exp_code = String.valueOf(ProxyConst.convertCode(2, responseCode));

                    extra.put("pk_stat_type", "pk_preload_ts");
                    extra.put("url", preLoadTsUrl);
                    extra.put("ip", HttpNetTool.getIP(mHttp));
                    extra.put("seg_no", String.valueOf(seg_no));
                    // req_time covers only the time from sending the request to reading the
                    // response code; the save time is added later.
                    extra.put("req_time", String.valueOf(connEndTime - startTime));

                    Map<String, List<String>> headerFields = HttpNetTool.getConnHeadFields(mHttp);
                    extra.put("header_str", ProxyUtils.convertHeaderInfoToStr(headerFields));

                    // psid is taken from the URL query and reported as the video id.
                    String videoId = ProxyUtils.findParam(preLoadTsUrl, "psid=", "&", true);
                    extra.put("psid", videoId);

                    // A failed connection is reported as 99604 and no file is created; the finally
                    // block still cancels the request.
                    if (!HttpNetTool.connIsSuccessful(mHttp)) {
                        extra.put("succ", String.valueOf(0));
                        extra.put("exp_code", TextUtils.isEmpty(exp_code) ? "" : exp_code);
                        extra.put("err_msg", "ProxyConst.PROXY_EXTRA_PRELOAD_TS_FAILED response : " + responseCode);
                        extra.put("pk_extra", "99604");
                        LocalServerHelp.sendOnNotifyInfo(mM3u8Key, ErrorCode.PROXY_NOTIFY_INFO, "99604", extra);
                    } else {
                        String preloadTsFileName = saveTsFileName + PRELOAD_TS_FILE_TEMP;
                        try {
                            preloadTsFile = FileUtils.createNewFile(PRELOAD_FILE_DIR, preloadTsFileName);
                            if (preloadTsFile == null) {
                                PLg.e(TAG, "preloadTs preloadTsFile create file failed.");
                                // This return still runs the finally block, which cancels the
                                // request and passes a null file to onComplete.
                                return;
                            } else {
                                if (PLg.isEnable())
                                    PLg.d(TAG, "preloadTs preloadTsFile : " + preloadTsFile.getAbsolutePath());
                                preloadOutputStream = new FileOutputStream(preloadTsFile);

                                long totalLen = 0;
                                // Expected length from the response; the rename below requires it
                                // to be positive.
                                long totalByteLen = HttpNetTool.getLengthFromInputStream(mHttp);
                                final int bufSize = ProxyConfig.IO_BUFFER_SIZE;
                                byte[] buffer = new byte[bufSize];
                                int count = 0;

                                inputStream = new BufferedInputStream(HttpNetTool.getInputStream(mHttp), bufSize);

                                // Reads until read returns -1. httpNetWait runs after each buffer,
                                // so a busy flag slows the download between chunks.
                                while ((count = inputStream.read(buffer)) > 0) {
                                    httpNetWait();

                                    totalLen += count;
                                    preloadOutputStream.write(buffer, 0, count);
                                }

                                preloadOutputStream.flush();

                                // Only an exact match publishes the file. With a response length
                                // of 1000 and 1000 bytes written, the file is renamed and success
                                // is reported. With an unknown length or 800 bytes, isSuccess
                                // stays false and the finally block deletes the temporary file,
                                // with no report.
                                if (totalByteLen > 0 & totalLen > 0 & totalLen == totalByteLen) {
                                    boolean isRename = preloadTsFile.renameTo(new File(preloadTsFile.getParentFile().getAbsolutePath(), saveTsFileName));
                                    isSuccess = isRename;
                                    if (PLg.isEnable())
                                        PLg.d(TAG, "preloadTs saveTsFileName : " + saveTsFileName + " ,isRename : " + isRename);

                                    long saveTime = System.currentTimeMillis();
                                    extra.put("save_time", String.valueOf(saveTime - connEndTime));

                                    extra.put("succ", String.valueOf(1));

                                    extra.put("pk_extra", "99603");
                                    LocalServerHelp.sendOnNotifyInfo(mM3u8Key, ErrorCode.PROXY_NOTIFY_INFO, "99603", extra);
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            PLg.e(TAG, "preloadTs getPreloadOutputStream : " + e.getMessage());
                            // Rethrown so the outer catch sends the 99609 exception report for I/O
                            // failures too.
                            throw e;
                        }
                    }
                } catch (Throwable e) {
                    // Any throwable, from the request, the read or the rename, is reported as
                    // 99609 with whatever fields were filled in before it.
                    e.printStackTrace();
                    isSuccess = false;
                    PLg.e(TAG, "preloadTs exception : " + e.getMessage());
                    extra.put("succ", String.valueOf(0));
                    extra.put("exp_code", TextUtils.isEmpty(exp_code) ? "" : exp_code);
                    extra.put("err_msg", "ProxyConst.PROXY_EXTRA_PRELOAD_TS_EXCEPTION exception : " + e.getMessage());

                    extra.put("pk_extra", "99609");
                    LocalServerHelp.sendOnNotifyInfo(mM3u8Key, ErrorCode.PROXY_NOTIFY_INFO, "99609", extra);
                } finally {
                    // Streams are closed and the request cancelled on every path. The temporary
                    // file is removed unless renamed, and the cache manager is always told.
                    ProxyUtils.safeClose(preloadOutputStream);
                    ProxyUtils.safeClose(inputStream);
                    HttpNetTool.cancel(mHttp);
                    if (!isSuccess) {
                        ProxyUtils.deleteFile(preloadTsFile);
                    }
                    PreloadCacheMgr.getInstance().onComplete(preloadTsFile);
                }
            }
        }
        /***************************** 上报 end *********************************************/
    }

    /**
     * 删除预加载的目录或者文件
     *
     * @param deleteFileList = null
     * @param deleteFileList = clear=m3u8
     * @param deleteFileList = clear=ts
     * @param deleteFileList = ts url or m3u8 url
     */
    public static void clearPreloadProcess(List<String> deleteFileList) {
        // Dispatch rule: a null or empty list clears the whole directory. A single "clear=m3u8" or
        // "clear=ts" entry deletes by suffix, and any other single entry deletes by URL. In a list
        // with several entries, every item, "clear=ts" included, is treated as a URL.
        try {
            if (deleteFileList != null && deleteFileList.size() > 0) {
                if (deleteFileList != null && deleteFileList.size() == 1) {
                    String url = deleteFileList.get(0);

                    if ("clear=m3u8".equals(url)) {
                        deleteFileByType("m3u8");
                    } else if ("clear=ts".equals(url)) {
                        deleteFileByType("ts");
                    } else {
                        deleteFileByUrl(url);
                    }
                } else {
                    for (String url : deleteFileList) {
                        deleteFileByUrl(url);
                    }
                }
            } else {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "clearPreloadProcess allData");
                }
                FileUtils.delAllFile(PRELOAD_FILE_DIR);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every file in the preload directory whose absolute path contains the playlist file
     * name derived from the URL, which also catches its ".tmp" variant. URLs containing "m3u8?"
     * are skipped.
     */
    public static void deleteFileByUrl(String deleteFileUrl) {
        try {
            if (!TextUtils.isEmpty(deleteFileUrl)) {
                if (deleteFileUrl.contains("m3u8?")) {
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "deleteFileByUrl no m3u8 file.");
                    }
                } else {
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "deleteFileByUrl enter");
                    }
                    String m3u8FileName = ProxyUtils.getDownloadM3U8FileName(deleteFileUrl);
                    if (!TextUtils.isEmpty(PRELOAD_FILE_DIR)) {
                        File file = new File(PRELOAD_FILE_DIR);
                        File[] files = file.listFiles();
                        if (files != null && files.length > 0) {
                            for (int i = 0; i < files.length; i++) {
                                String path = files[i] != null ? files[i].getAbsolutePath() : "";
                                if (!TextUtils.isEmpty(path) && path.contains(m3u8FileName)) {
                                    if (PLg.isEnable()) {
                                        PLg.d(TAG, "deleteFileByUrl path : " + path);
                                    }
                                    FileUtils.delFile(path);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches by plain suffix, so "ts" removes any file whose path ends in "ts"; temporary files
     * ending in ".tmp" are never matched.
     */
    public static void deleteFileByType(String type) {
        try {
            if (PLg.isEnable()) {
                PLg.d(TAG, "deleteFileByType enter");
            }
            if (!TextUtils.isEmpty(PRELOAD_FILE_DIR)) {
                File file = new File(PRELOAD_FILE_DIR);
                File[] files = file.listFiles();
                if (files != null && files.length > 0) {
                    for (int i = 0; i < files.length; i++) {
                        String preloadPath = files[i] != null ? files[i].getAbsolutePath() : "";
                        if (!TextUtils.isEmpty(preloadPath) && preloadPath.endsWith(type)) {
                            if (PLg.isEnable()) {
                                PLg.d(TAG, "deleteFileByType path : " + preloadPath);
                            }
                            FileUtils.delFile(preloadPath);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runnable wrapper that clears preload files off the caller's thread; the list it holds is
     * handed straight to clearPreloadProcess.
     */
    public static class ClearPreload implements Runnable {

        private List<String> mList = null;

        public ClearPreload(List<String> mList) {
            this.mList = mList;
        }

        /**
         * clearPreloadProcess catches its own exceptions, so clearDataIsBusying is reset even when
         * a deletion fails with an Exception.
         */
        public void run() {
            clearPreloadProcess(mList);
            clearDataIsBusying.set(false);
        }

    }
}
