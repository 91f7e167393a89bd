/*
 * Finds a cached local copy of a proxied HLS resource, either a TS segment or an M3U8 playlist,
 * and returns the File or null. Each lookup first builds an exact cache file name from the request
 * path and checks ProxyPreload.PRELOAD_FILE_DIR for a non-empty file. If that fails, it falls back
 * to a scan of the same directory that matches parameters embedded in cached file names; TS
 * lookups fall back to ProxyHistoryLoad.HISTORY_FILE_DIR instead when
 * RuntimeConfig.PROXY_FUZZY_IS_OPEN is off. Every failure, including exceptions, yields null
 * rather than an error.
 */
package com.calbetra.m3u8Proxy;

import android.text.TextUtils;

import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.m3u8Proxy.PUtils.StreamTypeUtils;
import com.calbetra.ottsdkwrapper.PLg;

import java.io.File;

/**
 * 预加载缓存查看工具类
 *
 */
public class ProxyPreloadUtil {
    private final static String TAG = "ProxyPreloadUtil";

    /**
     * Returns a usable TS file for path and segNo, or null. A file counts only if it exists and
     * its length is above zero, so zero-byte cache entries are treated as misses.
     */
    public static File hasPreloadTs(String path, int segNo){
        File file = null;
        try {
            String preloadFileName = ProxyUtils.getDownloadTsFileName(path, segNo);
            if (TextUtils.isEmpty(preloadFileName)) {
                PLg.e(TAG, "hasPreloadTs getPreloadTsFileName is empty ");
            } else {
                // With no preload directory set, the history directory is tried only when fuzzy
                // matching is off; with fuzzy matching on, this branch returns null without any
                // scan.
                if (TextUtils.isEmpty(ProxyPreload.PRELOAD_FILE_DIR)) {
                    if (PLg.isEnable()) PLg.d(TAG, "hasPreloadTs PRELOAD_FILE_DIR is empty ");
                    if (!RuntimeConfig.PROXY_FUZZY_IS_OPEN) file = hasHistoryLoadTs(path, segNo);
                } else {
                    File preloadFile = new File(ProxyPreload.PRELOAD_FILE_DIR, preloadFileName);
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "hasPreloadTs file : " + preloadFile.getAbsolutePath() +
                                " ,exist : " + preloadFile.exists() +
                                " ,file length : " + preloadFile.length());
                    }
                    // A missing or empty exact file goes to one fallback chosen by the fuzzy flag:
                    // the directory scan when it is on, the history directory when it is off.
                    if (!preloadFile.exists() || preloadFile.length() <= 0) {
                        if (RuntimeConfig.PROXY_FUZZY_IS_OPEN) {
                            file = hasPreloadTsFuzzyMatchByTimeDiff(path);
                        } else {
                            file = hasHistoryLoadTs(path, segNo);
                        }
                    } else {
                        if (PLg.isEnable()) PLg.d(TAG, "hasPreloadTs find>>> ");
                        file = preloadFile;
                    }
                }
            }
        } catch (Throwable e) {
            // Any Throwable, including one from name building, ends the lookup with a null result.
            PLg.e(TAG, "hasPreloadTs exception", e);
            if (PLg.isEnable()) PLg.d(TAG, "hasPreloadTs no find ");
        }
        return file;
    }

    /**
     * Looks for the segment in HISTORY_FILE_DIR, where ProxyHistoryLoad writes it.
     */
    public static File hasHistoryLoadTs(String path, int segNo){
        File file = null;
        try {
            String historyFileName = ProxyUtils.getDownloadTsFileName(path, segNo);
            if (TextUtils.isEmpty(historyFileName)) {
                PLg.e(TAG, "hasHistoryLoadTs getHistoryTsFileName is empty ");
                return file;
            } else {
                if (TextUtils.isEmpty(ProxyHistoryLoad.HISTORY_FILE_DIR)) {
                    if (PLg.isEnable()) PLg.d(TAG, "hasHistoryLoadTs HISTORY_FILE_DIR is empty ");
                    return file;
                } else {
                    File historyFile = new File(ProxyHistoryLoad.HISTORY_FILE_DIR, historyFileName);
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "hasHistoryLoadTs file : " + historyFile.getAbsolutePath() +
                                " ,exist : " + historyFile.exists() +
                                " ,file length : " + historyFile.length());
                    }
                    if (historyFile.exists() && historyFile.length() > 0) {
                        if (PLg.isEnable()) PLg.d(TAG, "hasHistoryLoadTs find>>> ");
                        file = historyFile;
                    }
                }
            }
        } catch (Throwable e) {
            PLg.e(TAG, "hasHistoryLoadTs exception", e);
        }
        if (file == null) {
            if (PLg.isEnable()) PLg.d(TAG, "hasHistoryLoadTs no find ");
        }
        return file;
    }

    /**
     * 按 vid 和分段号在预加载目录中查找缓存的 ts 分片
     */
    private static File hasPreloadTsFuzzyMatchByTimeDiff(String path) {
        File requestFile = null;
        try {
            // Only the path's vid and ts_seg_no values are used here, so the segNo argument of
            // hasPreloadTs plays no part in the fuzzy match.
            String requestVid = ProxyUtils.findParam(path, "vid=", "&", true);
            String requestSegNo = ProxyUtils.findParam(path, "ts_seg_no=", "&", true);

            // A missing or non-numeric segment number becomes -1, which the match test below
            // rejects.
            int requestSegNoInt = ProxyUtils.strToInt(requestSegNo, -1);
            File cachedFile = new File(ProxyPreload.PRELOAD_FILE_DIR);
            if (PLg.isEnable()) PLg.d(TAG, "hasPreloadTsFuzzyMatchByTimeDiff" +
                    " requestVid : " + requestVid + " segNo : " + requestSegNoInt);
            // listFiles returns null when the directory does not exist or cannot be read; that
            // case, an empty directory and an empty vid all skip the scan.
            File cachedFiles[] = cachedFile.listFiles();
            if (!TextUtils.isEmpty(requestVid) && cachedFiles != null && cachedFiles.length > 0) {
                for (int i = 0; i < cachedFiles.length; i++) {
                    String filePath = cachedFiles[i].getAbsolutePath();
                    // Cached file names carry their parameters separated by "|", unlike the "&"
                    // used in the request path, so the delimiter differs between the two reads.
                    String findVid = ProxyUtils.findParam(filePath, "vid=", "|", true);
                    if (!TextUtils.isEmpty(filePath) && filePath.endsWith(".ts")
                            && requestVid.equals(findVid)) {
                        String findSegNo = ProxyUtils.findParam(filePath, "pk_ts_index=", "|", true);
                        int findSegNoInt = ProxyUtils.strToInt(findSegNo, -1);
                        if (PLg.isEnable()) {
                            PLg.d(TAG, "hasPreloadTsFuzzyMatchByTimeDiff filePath : " + filePath +
                                    " findVid : " + findVid + " ,findSegNo : " + findSegNoInt);
                        }
                        // A file is taken only when both segment numbers parsed to a real value
                        // and are equal. The first hit in listFiles order wins, and that order is
                        // not guaranteed.
                        if (requestSegNoInt == findSegNoInt && requestSegNoInt != -1 && findSegNoInt != -1) {
                            File file = new File(filePath);
                            if (file.exists() && file.length() > 0) {
                                requestFile = file;
                                if (PLg.isEnable()) {
                                    PLg.d(TAG, "hasPreloadTsFuzzyMatchByTimeDiff find>>> : "
                                            + requestFile.getAbsolutePath() + requestFile.length());
                                }
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (PLg.isEnable() && requestFile == null) {
            PLg.d(TAG, "hasPreloadTsFuzzyMatchByTimeDiff no find");
        }

        return requestFile;
    }

    /**
     * Returns a cached playlist for path or null. Unlike hasPreloadTs, there is no
     * history-directory fallback, and the fuzzy scan runs whatever the value of the fuzzy flag.
     */
    public static File hasPreloadM3U8(String path) {
        File file = null;
        try {
            String preloadFileName = ProxyUtils.getDownloadM3U8FileName(path);
            if (TextUtils.isEmpty(preloadFileName)) {
                PLg.e(TAG, "hasPreloadM3U8 getPreloadFileName is empty : " + preloadFileName);
            } else {
                if (TextUtils.isEmpty(ProxyPreload.PRELOAD_FILE_DIR)) {
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "hasPreloadM3U8 PRELOAD_FILE_DIR is empty");
                    }
                } else {
                    File preloadFile = new File(ProxyPreload.PRELOAD_FILE_DIR, preloadFileName);
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "hasPreloadM3U8 file : " + preloadFile.getAbsolutePath() +
                                " ,exist : " + preloadFile.exists() +
                                " ,file length : " + preloadFile.length());
                    }
                    if (!preloadFile.exists() || preloadFile.length() <= 0) {
                        file = hasPreloadM3U8FuzzyMatchByTimeDiff(path);
                    } else {
                        file = preloadFile;
                        if (PLg.isEnable()) {
                            PLg.d(TAG, "hasPreloadM3U8 find>>> ");
                        }
                    }
                }
            }
            // Normal completion returns from inside try, so the final null return and the "no
            // find" log are reached only after an Exception.
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            PLg.e(TAG, "hasPreloadM3U8 exception : "+e.getMessage());
        }
        if (PLg.isEnable()) {
            PLg.d(TAG, "hasPreloadM3U8 no find. ");
        }
        return null;
    }

    private static File hasPreloadM3U8FuzzyMatchByTimeDiff(String path) {
        File requestFile = null;
        try {
            // Epoch seconds, to match the ups_ts value stored in cached file names.
            long currentTime = System.currentTimeMillis() / 1000;
            String requestVid = ProxyUtils.findParam(path, "vid=", "&", true);
            // Candidates must match both vid and quality type; if the quality cannot be read from
            // the URL, nothing is scanned.
            String definition = StreamTypeUtils.getQualityByUrl(path);
            File cachedFile = new File(ProxyPreload.PRELOAD_FILE_DIR);
            if (PLg.isEnable()) PLg.d(TAG, "hasPreloadM3U8FuzzyMatchByTimeDiff" +
                    " requestVid : " + requestVid + " ,definition : " + definition);
            File cachedFiles[] = cachedFile.listFiles();
            if (!TextUtils.isEmpty(requestVid) && !TextUtils.isEmpty(definition)
                    && cachedFiles != null && cachedFiles.length > 0) {
                for (int i = 0; i < cachedFiles.length; i++) {
                    String filePath = cachedFiles[i].getAbsolutePath();
                    String findVid = ProxyUtils.findParam(filePath, "vid=", "|", true);
                    if (!TextUtils.isEmpty(filePath) && filePath.endsWith(".m3u8")
                            && requestVid.equals(findVid)) {
                        String findDefinition = ProxyUtils.findParam(filePath, "type=", "|", true);
                        if (PLg.isEnable()) {
                            PLg.d(TAG, "hasPreloadM3U8FuzzyMatchByTimeDiff filePath : " + filePath +
                                    " findVid : " + findVid + " findDefinition : " + findDefinition);
                        }
                        if (!TextUtils.isEmpty(definition) && !TextUtils.isEmpty(findDefinition)
                                && definition.equals(findDefinition)) {
                            // Cache age in seconds, traced: ups_ts 1000 seconds before now gives
                            // timeDiff 1000. When strToLong returns its 0 default, timeDiff
                            // becomes the full epoch-second count, which is far above the 21600
                            // cap below, so the file is rejected.
                            String saveTimeStr = ProxyUtils.findParam(filePath, "ups_ts=", "|", true);
                            long saveTime = ProxyUtils.strToLong(saveTimeStr, 0L);
                            long timeDiff = currentTime - saveTime;
                            if (PLg.isEnable()) {
                                PLg.d(TAG, "hasPreloadM3U8FuzzyMatchByTimeDiff" +
                                " saveTimeStr(s) : " + saveTimeStr + "("+ProxyUtils.dateFormatMSToData(saveTime)+") " +
                                ",currentTime(s) : " + currentTime + "("+ProxyUtils.dateFormatMSToData(currentTime)+") " +
                                ",timeDiff(s) : " + timeDiff);
                            }
                            // PROXY_M3U8_VALID_TIME is used only when it lies in 1..21599 seconds;
                            // outside that range no fuzzy playlist match is possible. With a value
                            // of 3600, an age of 1000 passes, while ages of 3600 or more, 0, or
                            // negative (a future ups_ts) fail.
                            if (ProxyConfig.PROXY_M3U8_VALID_TIME > 0
                                    && ProxyConfig.PROXY_M3U8_VALID_TIME < 21600
                                    && timeDiff < ProxyConfig.PROXY_M3U8_VALID_TIME && timeDiff > 0){
                                File file = new File(filePath);
                                if (file.exists() && file.length() > 0) {
                                    requestFile = file;
                                    if (PLg.isEnable()) {
                                        PLg.d(TAG, "hasPreloadM3U8FuzzyMatchByTimeDiff find>>> : "
                                                + requestFile.getAbsolutePath());
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (PLg.isEnable() && requestFile == null) {
            PLg.d(TAG, "hasPreloadM3U8WithTimeDiff no find.");
        }
        return requestFile;
    }
}
