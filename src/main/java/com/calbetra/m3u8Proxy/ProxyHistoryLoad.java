/*
 * Downloads, for one playlist key, the segment at a given index and the segments after it into a
 * "history" directory on disk, as a Runnable. run calls init first, which resolves and creates the
 * directory. Only if that succeeds does it read the parsed playlist from M3u8Data and call loadTs
 * for each index. loadTs fetches a segment over HTTP with no-cache headers, streams it into a
 * ".tmp" file, and renames the file to its final name only when the byte count equals the reported
 * length. Each attempt is reported through LocalServerHelp.sendOnNotifyInfo and ends with
 * HistoryCacheMgr.onComplete. HISTORY_FILE_DIR is static, so every instance shares it and the last
 * init to run sets it.
 */
package com.calbetra.m3u8Proxy;

import android.text.TextUtils;

import com.calbetra.m3u8Proxy.PUtils.FileUtils;
import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.m3u8Proxy.playlist.HlsMediaPlaylist;
import com.calbetra.ottsdkwrapper.PLg;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProxyHistoryLoad implements Runnable {

    private static String TAG = "ProxyHistoryLoad";
    private static String HISTORY_TS_FILE_TEMP = ".tmp";
    /**
     * Each init call assigns this, and loadTs returns early while it is empty.
     */
    public static String HISTORY_FILE_DIR; //本地文件下载存储的临时目录

    /**
     * Despite its name, this holds a segment index (see saveM3u8AndloadTs). It is parsed from
     * seekMs with 0 passed as the fallback.
     */
    private int mSeekMiliSecond;
    private int mM3u8Key;
    private String mShowId;
    private String mVideoId;
    private String mQuality;
    private M3u8Fetcher mFetcher;
    /**
     * This stays false until init creates or confirms the directory, and run skips all downloading
     * while it is false.
     */
    private boolean initIsSuccess = false; //整个proxyhistoryload 是否初始化成功
    private String mM3u8RequestUrl;
    /**
     * The loop runs i from 0 to this value inclusive, so the default of 1 fetches two segments:
     * the current one and the next.
     */
    public static int PRELOAD_CONTINUE_TS_COUNT = 1;//预加载接口调用后，seek点之后连续下载的ts数量

    public ProxyHistoryLoad(int m3u8Key, String showId, String videoId, String quality, String seekMs) {
        mM3u8Key = m3u8Key;
        // The URI is captured once here and is only used for logging in run.
        mM3u8RequestUrl = M3u8Data.getOriginalUri(m3u8Key);
        mSeekMiliSecond = ProxyUtils.strToInt(seekMs, 0);
        mShowId = showId;
        mVideoId = videoId;
        mQuality = quality;
    }

    @Override
    public void run() {
        if (PLg.isEnable()) PLg.d(TAG, "ProxyHistoryLoad enter preloadM3U8 url=" + mM3u8RequestUrl);
        init();
        if (initIsSuccess) { //只有初始化成功才走下载逻辑
            saveM3u8AndloadTs();
        }
    }

    private void init() {
        // The trailing-slash check avoids a doubled separator: "/a/b/" becomes "/a/b/history" and
        // "/a/b" also becomes "/a/b/history".
        if (!TextUtils.isEmpty(LocalServerHelp.rootDir)) {
            if (LocalServerHelp.rootDir.endsWith("/")) {
                HISTORY_FILE_DIR = LocalServerHelp.rootDir + "history";
            } else {
                HISTORY_FILE_DIR = LocalServerHelp.rootDir + File.separator + "history";
            }
        } else {
            // 获取可用的路径
            HISTORY_FILE_DIR = ProxyUtils.getCacheDir(ProxyConfig.sContext) + File.separator + "history";
        }
        if (PLg.isEnable())
            PLg.d(TAG, "startProxyHistoryLoad_ init path " + HISTORY_FILE_DIR);
        //1.检查历史文件目录是否存在，不存在则创建
        initIsSuccess = FileUtils.makesureMkdir(HISTORY_FILE_DIR);
    }

    /**
     * Hands the given list to clearHistoryProcess when run on a thread or executor.
     */
    public static class ClearHistory implements Runnable {
        private List<String> mList;

        public ClearHistory(List<String> list) {
            mList = list;
        }

        @Override
        public void run() {
            clearHistoryProcess(mList);
        }
    }

    /**
     * 清除历史记录
     */
    public static void clearHistoryProcess(List<String> list) {
    }

    //预加载ts请求的头部，禁用缓存并关闭连接
    private Map<String, String> getRequestHeader(Map<String, String> inAddHeaderMap) {
        // This mutates and returns the caller's map, not a copy; loadTs passes a fresh HashMap, so
        // the change stays local. "Connection: close" stops the connection from being reused after
        // one segment.
        Map<String, String> headerMap = inAddHeaderMap;
        headerMap.put("Cache-Control", "no-cache,no-store");
        headerMap.put("Pragma", "no-cache");
        headerMap.put("Connection", "close");

        return headerMap;
    }

    /**
     * 加载ts
     */
    private void saveM3u8AndloadTs() {
        try {
            HlsMediaPlaylist hlsPlaylist = M3u8Data.getHlsMediaPlaylist(mM3u8Key);
            // A missing playlist, a non-positive target duration or an empty segment list ends the
            // work before any network call.
            if (hlsPlaylist == null || hlsPlaylist.targetDurationUs <= 0 || hlsPlaylist.segments == null || hlsPlaylist.segments.size() == 0) {
                if (PLg.isEnable()) PLg.d(TAG, "saveM3u8: no valid playlist");
                return;
            }
            // LocalServerHelp.startLoadHistory hands in the key's current segment number, not a time
            int mCurTsSegNo = mSeekMiliSecond < hlsPlaylist.segments.size() ? mSeekMiliSecond : -1;
            if (mCurTsSegNo < 0) {
                return;
            }
            //3.加载ts
            for (int i = 0; i <= PRELOAD_CONTINUE_TS_COUNT; i++) { //默认下载当前seek点segNO的ts
                //3.1 获取segNo对应的ts url
                int tempSegNo = mCurTsSegNo + i;

                // If the current segment is the last one, get(size) throws here. The catch below
                // then ends the loop after the first download.
                String segUrl = hlsPlaylist.segments.get(tempSegNo)
                        .getUrl(hlsPlaylist.getRealUrl());

                if (PLg.isEnable()) PLg.d(TAG, "saveM3u8AndPreloadTs: continue preload ts segment(" + tempSegNo + ")");
                if (!TextUtils.isEmpty(segUrl)) {
                    //3.2预加载
                    //下载ts
                    String saveTsFileName = ProxyUtils.getDownloadTsFileName(segUrl, tempSegNo);
                    // loadTs handles its own failures, so a failed segment does not stop the next
                    // one from being fetched.
                    loadTs(segUrl, saveTsFileName, tempSegNo);
                }
            }
        } catch (Throwable e) {
            // The error is logged and not rethrown, so run returns normally.
            PLg.e(TAG, "error download ts", e);
        }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void loadTs(String segUrl, String saveTsFileName, int segNo) {
        if (PLg.isEnable()) {
            PLg.d(TAG, "loadTs enter preLoadTsUrl : " + segUrl + " ,saveTsFileName : " + saveTsFileName);
        }
        if (TextUtils.isEmpty(saveTsFileName)) {
            PLg.e(TAG, "loadTs enter saveTsFileName is empty ");
            return;
        }
        if (TextUtils.isEmpty(HISTORY_FILE_DIR)) {
            PLg.e(TAG, "loadTs File Dir is empty.");
            return;
        }
        File savedTsFile = new File(HISTORY_FILE_DIR, saveTsFileName);

        // A non-empty file under the final name counts as already downloaded. Partial downloads
        // never reach that name, because they are written under the ".tmp" name first.
        if (savedTsFile != null && savedTsFile.exists() && savedTsFile.length() > 0) {
            if (PLg.isEnable()) PLg.d(TAG, "loadTs file has exist.");
            return;
        }

        BufferedInputStream is = null;
        FileOutputStream fos = null;
        HttpNetTool.HttpWrapper connection = null;
        // In the finally block, this flag decides whether the temporary file is deleted.
        boolean isRename = false;
        File preloadTsFile = null;
        Map<String, String> map_exten = new HashMap<String, String>();
        String exp_code = "";
        try {
            long start = 0;
            long end = 0;

            //1.建立连接
            start = System.currentTimeMillis();
            connection = HttpNetTool.sendHttpRequest(segUrl, getRequestHeader(new HashMap<String, String>()), false, HttpNetTool.SRC_TYPE.YOUKU);
            int response = HttpNetTool.getResponseCode(connection);
            end = System.currentTimeMillis();
            if (PLg.isEnable()) {
                PLg.d(TAG, "loadTs  responseCode : " + response);
            }
            // exp_code is computed before the success check, so both failure reports below can
            // include it.
            exp_code = String.valueOf(ProxyConst.convertCode(2, response));
            //统计上报
            map_exten.put("pk_stat_type", "pk_preload_ts");
            map_exten.put("url", segUrl);
            map_exten.put("ip", HttpNetTool.getIP(connection));
            map_exten.put("seg_no", String.valueOf(segNo));
            map_exten.put("req_time", String.valueOf((end - start)));
            map_exten.put("header_str", ProxyUtils.convertHeaderInfoToStr(HttpNetTool.getConnHeadFields(connection)));
            map_exten.put("psid", ProxyUtils.findParam(segUrl, "psid=", "&", true));

            // On a failed response, the failure is reported and the method returns. The finally
            // block still cancels the connection, and onComplete receives null because no file was
            // created yet.
            if (!HttpNetTool.connIsSuccessful(connection)) {
                map_exten.put("succ", String.valueOf(0));
                map_exten.put("exp_code", !TextUtils.isEmpty(exp_code) ? exp_code : "");
                map_exten.put("err_msg", "ProxyConst.PROXY_EXTRA_PRELOAD_TS_FAILED response : " + response);
                map_exten.put("pk_extra", "99604");
                LocalServerHelp.sendOnNotifyInfo(mM3u8Key, ErrorCode.PROXY_NOTIFY_INFO, "99604", map_exten);
                return;
            }

            try {
                //2.创建历史文件
                preloadTsFile = FileUtils.createNewFile(HISTORY_FILE_DIR, saveTsFileName + HISTORY_TS_FILE_TEMP);

                if (preloadTsFile != null) {
                    if (PLg.isEnable()) PLg.d(TAG, "loadTs preloadTsFile : " + preloadTsFile.getAbsolutePath());
                } else {
                    PLg.e(TAG, "preloadTs preloadTsFile create file failed.");
                    return;
                }

                //3.下载到文件
                fos = new FileOutputStream(preloadTsFile);
                long tsLength = 0;
                // The expected length is read before streaming, for the size comparison after the
                // copy.
                long expectedSize = HttpNetTool.getLengthFromInputStream(connection);
                is = new BufferedInputStream(HttpNetTool.getInputStream(connection), ProxyConfig.IO_BUFFER_SIZE);
                byte[] bytes = new byte[ProxyConfig.IO_BUFFER_SIZE];
                // The loop stops when read returns 0 or -1, and every chunk is counted toward
                // tsLength.
                for (int count = 0; (count = is.read(bytes)) > 0; ) {
                    tsLength += count;
                    fos.write(bytes, 0, count);
                }
                fos.flush();

                // Both sizes must be positive and equal. For example, expected 1000 and read 1000
                // leads to a rename and a success report; read 900, or an unknown length of 0 or
                // less, skips both, and the finally block deletes the temp file.
                boolean isEq = (expectedSize > 0 & tsLength > 0) && tsLength == expectedSize;
                if (isEq) {
                    // renameTo's result goes into isRename; if it returns false, the finally block
                    // deletes the temporary file.
                    isRename = preloadTsFile.renameTo(new File(preloadTsFile.getParentFile().getAbsolutePath(), saveTsFileName));
                    if (PLg.isEnable()) PLg.d(TAG, "loadTs saveTsFileName : " + saveTsFileName + " ,isRename : " + isRename);

                    //统计上报
                    map_exten.put("save_time", String.valueOf((System.currentTimeMillis() - end)));
                    map_exten.put("succ", String.valueOf(1));
                    map_exten.put("pk_extra", "99603");
                    LocalServerHelp.sendOnNotifyInfo(mM3u8Key, ErrorCode.PROXY_NOTIFY_INFO, "99603", map_exten);
                }
            } catch (IOException e) {
                e.printStackTrace();
                PLg.e(TAG, "loadTs getPreloadOutputStream : " + e.getMessage());
                // Rethrowing lets the outer catch send the failure report and clean up.
                throw e;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // Resetting the flag makes the finally block delete the temporary file after any
            // exception.
            isRename = false;
            PLg.e(TAG, "loadTs exception : " + e.getMessage());
            map_exten.put("succ", String.valueOf(0));
            map_exten.put("exp_code", TextUtils.isEmpty(exp_code) ? "" : exp_code);
            map_exten.put("err_msg", "ProxyConst.PROXY_EXTRA_PRELOAD_TS_EXCEPTION exception : " + e.getMessage());
            map_exten.put("pk_extra", "99609");
            LocalServerHelp.sendOnNotifyInfo(mM3u8Key, ErrorCode.PROXY_NOTIFY_INFO, "99609", map_exten);
        } finally {
            //4.执行回收
            ProxyUtils.safeClose(fos);
            // The streams are closed and the connection cancelled before any deletion, so the file
            // is no longer held open.
            ProxyUtils.safeClose(is);
            HttpNetTool.cancel(connection);
            // The temp file is deleted only when it was not renamed; ProxyUtils.deleteFile also
            // receives null when no file was created.
            if (!isRename) {
                ProxyUtils.deleteFile(preloadTsFile);
            }

            // This runs on every path, including early failures where preloadTsFile is still null.
            // After a successful rename it receives the old ".tmp" path.
            HistoryCacheMgr.getInstance().onComplete(preloadTsFile);
        }
    }

    public static void deleteFileByUrl(String url) {
	}

	public static void deleteFileByType(String playUrl) {
	}
}
