package com.calbetra.m3u8Proxy.p2pvideocache;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.calbetra.m3u8Proxy.M3u8Data;
import com.calbetra.m3u8Proxy.PUtils.FileUtils;
import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.m3u8Proxy.ProxyConfig;
import com.calbetra.m3u8Proxy.ProxyP2pUtil;
import com.calbetra.m3u8Proxy.RuntimeConfig;
import com.calbetra.m3u8Proxy.videocache.StorageUtils;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.PLg;
import com.ut.device.UTDevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Policy and state of the p2p cache: app state, busy hours, the daily write budget, the cache
 * file names, clearing the cache folder, and reading cached segments for upload.
 *
 * Cache folder <root>/<vid>_<quality>/ holds <vid>_<quality>_<date>_<hot>_<tsCount>.m3u8 and
 * the segments <vid>_<quality>_<md5 of file id>_<index>.
 */
public class P2PProxyCacheUtils {
    private static final String TAG = "pp2pcache_P2PProxyCacheUtils";

    /** 1 magic, 2 alliance, 3 alifun, 0 any other platform; nothing here tells them apart. */
    public static int PROXY_PP2P_PLATFORM_TYPE = 0;
    /** Set by the host through getProxyValueFromKey("shuttle_app_onbackground"/"..onforeground"). */
    public static volatile boolean mOnAppBackground = false;

    /** Cloud values read so far; resetConfig drops them so the next read takes the new ones. */
    private static final Map<String, String> CONFIGS = new ConcurrentHashMap<String, String>();

    private static String config(String key, String def) {
        String value = CONFIGS.get(key);
        if (value == null) {
            value = CloudConfigWrapper.getConfigValue(key, def);
            if (value == null) {
                value = def;
            }
            CONFIGS.put(key, value);
        }
        return value;
    }

    private static boolean configTrue(String key, boolean def) {
        return "true".equals(config(key, String.valueOf(def)));
    }

    public static void resetConfig() {
        CONFIGS.clear();
    }

    public static boolean getIsPlaying() {
        return M3u8Data.isRunning(M3u8Data.getPlayingKey());
    }

    public static boolean isForceStop() {
        return ProxyP2pUtil.checkP2PCacheCloseByOrange();
    }

    /**
     * Busy hours ("start-end", both hours included): the cache then downloads nothing from the
     * CDN and only copies through the p2p engine. There are none unless the config names them.
     */
    public static boolean getIsNoStartRegion() {
        String[] points = config("proxy.pp2p.cache.busy.point", "").split("-");
        if (points.length != 2) {
            return false;
        }
        int start = ProxyUtils.strToInt(points[0], 0);
        int end = ProxyUtils.strToInt(points[1], 0);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return start >= 0 && end < 24 && (start <= end ? hour >= start && hour <= end : hour >= start || hour <= end);
    }

    public static boolean getP2PRemoteCopy() {
        return configTrue("proxy.pp2p.cache.remotecp", true);
    }

    /** hot-list polls a day, once unless the cloud sets more */
    public static int getPollingCountWithDay() {
        int count = ProxyUtils.strToInt(config("proxy.pp2p.cache.poll.count", "1"), 1);
        return count < 1 ? 1 : (count > 24 ? 24 : count);
    }

    /** hours to wait in busy hours before the next try */
    public static int getPollingInterval() {
        int hour = ProxyUtils.strToInt(config("proxy.pp2p.cache.poll.interval", "2"), 2);
        return hour < 1 ? 1 : hour;
    }

    public static boolean getSaveEnableIsPlaying() {
        return configTrue("proxy.pp2p.cache.playing.save", true);
    }

    public static boolean getTsFileFromDisk() {
        return configTrue("proxy.pp2p.cache.ts.disk", true);
    }

    /** Segments of the dynamic ts domains are cached only while dynamic p2p is on. */
    public static boolean isSupportDynamicP2P(String url) {
        return RuntimeConfig.getNextDynamicTsDomain(getHost(url)) == null || configTrue("proxy.pp2p.cache.dynamic", true);
    }

    public static boolean isStaticTsDomain(String url) {
        return RuntimeConfig.getNextStaticTsDomain(getHost(url)) != null;
    }

    private static String getHost(String url) {
        return TextUtils.isEmpty(url) ? "" : Uri.parse(url).getHost();
    }

    /** Cached segments carry the md5 header of FileUtils.insertContentToFile. */
    public static boolean isUsedMD5Encrypt() {
        return configTrue("proxy.pp2p.cache.md5", false);
    }

    public static boolean isSupportHeaderMD5CheckByOrange() {
        return configTrue("proxy.pp2p.cache.header.md5", false);
    }

    public static boolean getUploadDeviceCountOpen() {
        return configTrue("proxy.pp2p.cache.upload.devcheck", true);
    }

    public static boolean checkOnAppBackgroundUnpublishEnable() {
        return mOnAppBackground && configTrue("sysplayer.proxy.pp2p.onbg.unpublish", true);
    }

    public static boolean checkOnAppBackgroundUploadEnable() {
        return !mOnAppBackground || configTrue("sysplayer.proxy.pp2p.onbg.upload", true);
    }

    /** number of cached videos reported with the hot-video request */
    public static int getHotUploadFileCount() {
        return ProxyUtils.strToInt(config("proxy.pp2p.cache.upload.filecount", "20"), 20);
    }

    public static boolean checkP2PCacheLowDiskCloseByUtdid() {
        return lowDiskClose("proxy.pp2p.cache.low.disk.open.utdid", UTDevice.getUtdid(ProxyConfig.sContext));
    }

    public static boolean checkP2PCacheLowDiskCloseByModel() {
        return lowDiskClose("proxy.pp2p.cache.low.disk.open.model", Build.MODEL);
    }

    /** As ProxyP2pUtil.checkP2PCacheLowDiskCloseByTTID: "open", "close", or a regex of the values closed. */
    private static boolean lowDiskClose(String key, String value) {
        try {
            String rule = config(key, "open");
            return "close".equals(rule) || !"open".equals(rule) && Pattern.matches(rule, value == null ? "" : value);
        } catch (Throwable e) {
            PLg.e(TAG, "lowDiskClose " + key, e);
        }
        return false;
    }

    /** The app that keeps the device's p2p cache where it is installed (ProxyP2pUtil's third tag). */
    private static final String CACHE_APP = "com.yunos.tv.tordatia.boutique";

    /** True when that app is installed beside this one, which then runs no p2p cache of its own. */
    public static boolean checkTordatiaIsExist() {
        Context context = ProxyConfig.sContext;
        try {
            return context != null && !CACHE_APP.equals(context.getPackageName())
                    && context.getPackageManager().getPackageInfo(CACHE_APP, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // daily write budget, kept across restarts
    private static String WRITE_DATE = null;
    private static long WRITE_SIZE = 0L;

    private static SharedPreferences writePrefs() {
        return ProxyConfig.sContext.getSharedPreferences("pp2p_cache_write", Context.MODE_PRIVATE);
    }

    private static void loadWriteSize() {
        String today = getNextDayStr(new Date());
        if (WRITE_DATE == null) {
            WRITE_DATE = today;
            try {
                SharedPreferences sp = writePrefs();
                WRITE_DATE = sp.getString("date", today);
                WRITE_SIZE = sp.getLong("size", 0L);
            } catch (Throwable e) {
                PLg.e(TAG, "loadWriteSize", e);
            }
        }
        if (!today.equals(WRITE_DATE)) {
            WRITE_DATE = today;
            WRITE_SIZE = 0L;
        }
    }

    /** bytes the cache wrote to disk today */
    public static synchronized long getHasWriteDiskSize() {
        loadWriteSize();
        return WRITE_SIZE;
    }

    /** no budget unless the cloud sets one */
    public static long getMaxWriteDiskSize() {
        return ProxyUtils.strToLong(config("sysplayer.proxy.pp2p.cache.max.write", ""), Long.MAX_VALUE);
    }

    public static synchronized void updateSaveCacheDataSize(long size) {
        loadWriteSize();
        WRITE_SIZE += size;
        try {
            writePrefs().edit().putString("date", WRITE_DATE).putLong("size", WRITE_SIZE).apply();
        } catch (Throwable e) {
            PLg.e(TAG, "updateSaveCacheDataSize", e);
        }
    }

    public static boolean checkSaveCacheIsFull() {
        return getHasWriteDiskSize() >= getMaxWriteDiskSize();
    }

    /**
     * Removes what an earlier run left half done: "*.d" files and folders without a playlist. The
     * whole cache goes when forced, or when p2p is off or not for this device.
     */
    public static void clearAllCache(boolean force) {
        File root = StorageUtils.getIndividualCacheDirectory(ProxyConfig.sContext);
        if (root == null || !root.exists()) {
            return;
        }
        boolean all = force || !ProxyP2pUtil.isPp2pEnable()
                || ProxyP2pUtil.getSystemMemOrangeConfigClose() || checkTordatiaIsExist();
        if (PLg.isEnable()) PLg.d(TAG, "clearAllCache force : " + force + " ,all : " + all);
        if (all) {
            FileUtils.delAllFile(root.getAbsolutePath());
            return;
        }
        File[] dirs = root.listFiles();
        if (dirs == null) {
            return;
        }
        for (File dir : dirs) {
            File[] files = dir.listFiles();
            boolean hasM3u8 = false;
            if (files != null) {
                for (File file : files) {
                    if (file.getName().endsWith(".d")) {
                        file.delete();
                    } else if (file.getName().endsWith(".m3u8")) {
                        hasM3u8 = true;
                    }
                }
            }
            if (!hasM3u8) {
                FileUtils.delFolder(dir.getAbsolutePath());
            }
        }
    }

    /** Low disk: the folder used least recently goes, and the engine stops publishing it. */
    public static void clearPartCache() {
        File root = StorageUtils.getIndividualCacheDirectory(ProxyConfig.sContext);
        File[] dirs = root != null ? root.listFiles() : null;
        File oldest = null;
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir.isDirectory() && (oldest == null || lastUsed(dir) < lastUsed(oldest))) {
                    oldest = dir;
                }
            }
        }
        if (oldest != null) {
            if (PLg.isEnable()) PLg.d(TAG, "clearPartCache : " + oldest.getName());
            deleteCacheDirs(new ArrayList<File>(Collections.singletonList(oldest)));
        }
    }

    /** the playlist's time, which P2PLoadTsData renews on each use */
    private static long lastUsed(File dir) {
        long time = dir.lastModified();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".m3u8")) {
                    time = file.lastModified();
                }
            }
        }
        return time;
    }

    /** Drops the cached videos whose ids are in the comma separated list. */
    public static void clearPartCacheByVidList(final String vidList) {
        if (TextUtils.isEmpty(vidList)) {
            return;
        }
        P2PThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> vids = new ArrayList<String>();
                for (String vid : vidList.split(",")) {
                    vids.add(vid.trim());
                }
                File root = StorageUtils.getIndividualCacheDirectory(ProxyConfig.sContext);
                File[] dirs = root != null ? root.listFiles() : null;
                ArrayList<File> matched = new ArrayList<File>();
                if (dirs != null) {
                    for (File dir : dirs) {
                        if (dir.isDirectory() && checkVidIsContainArray(getTypeFromFileName(0, "vid", dir.getName()), vids)) {
                            matched.add(dir);
                        }
                    }
                }
                if (PLg.isEnable()) PLg.d(TAG, "clearPartCacheByVidList : " + vidList + " ,dirs : " + getArrayListContent(matched));
                deleteCacheDirs(matched);
            }
        });
    }

    private static void deleteCacheDirs(ArrayList<File> dirs) {
        ArrayList<String> names = new ArrayList<String>();
        for (File dir : dirs) {
            names.add(dir.getName());
            FileUtils.delFolder(dir.getAbsolutePath());
        }
        if (!names.isEmpty()) {
            P2PCacheMgr.getInstance().removeDownloadTask(names, "clear", false);
        }
    }

    /**
     * A field of a cache name, counted from the right so that a vid may hold "_": type 0 is a
     * folder "<vid>_<quality>", 1 a segment "<vid>_<quality>_<md5>_<no>", 2 a playlist
     * "<vid>_<quality>_<timer>_<hot>_<count>.m3u8". A path is read by its last part. Returns ""
     * when the name has no such field.
     */
    public static String getTypeFromFileName(int type, String field, String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        List<String> fields;
        if (type == 0) {
            fields = Arrays.asList("vid", "quality");
        } else if (type == 1) {
            fields = Arrays.asList("vid", "quality", "md5", "no");
        } else if (type == 2) {
            if (name.endsWith(".m3u8")) {
                name = name.substring(0, name.length() - 5);
            }
            fields = Arrays.asList("vid", "quality", "timer", "hot", "count");
        } else {
            return "";
        }
        int index = fields.indexOf(field);
        String[] parts = name.split("_", -1);
        int vidParts = parts.length - fields.size() + 1;
        if (index < 0 || vidParts < 1) {
            return "";
        }
        if (index == 0) {
            return TextUtils.join("_", Arrays.copyOfRange(parts, 0, vidParts));
        }
        return parts[vidParts + index - 1];
    }

    /** The segment's path: the same for every cdn host and query it is fetched with. */
    public static String getFileId(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        int query = url.indexOf('?');
        String path = query >= 0 ? url.substring(0, query) : url;
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash >= 0 ? path.substring(slash) : "";
        }
        return path;
    }

    /** start or end of a tsRegion, given in percent, as a segment index */
    public static int getTsRegion(int percent, int size) {
        return (int) ((long) percent * size / 100);
    }

    /** the cached videos (vid to quality) as sent with the hot-video request */
    public static ArrayList<TsRegionBean> convertTsListToRegion(Map<String, String> videos) {
        ArrayList<TsRegionBean> list = new ArrayList<TsRegionBean>();
        if (videos != null) {
            for (Map.Entry<String, String> entry : videos.entrySet()) {
                list.add(new TsRegionBean(entry.getKey(), "", entry.getValue()));
            }
        }
        return list;
    }

    /** hottest first */
    public static Map<String, HotVideoEntity> sortMapByValue(Map<String, HotVideoEntity> map) {
        Map<String, HotVideoEntity> sorted = new LinkedHashMap<String, HotVideoEntity>();
        if (map == null) {
            return sorted;
        }
        List<Map.Entry<String, HotVideoEntity>> entries = new ArrayList<Map.Entry<String, HotVideoEntity>>(map.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, HotVideoEntity>>() {
            @Override
            public int compare(Map.Entry<String, HotVideoEntity> a, Map.Entry<String, HotVideoEntity> b) {
                long va = a.getValue() != null ? a.getValue().vvCount : 0;
                long vb = b.getValue() != null ? b.getValue().vvCount : 0;
                return va < vb ? 1 : (va > vb ? -1 : 0);
            }
        });
        for (Map.Entry<String, HotVideoEntity> entry : entries) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted;
    }

    public static boolean checkVidIsContain(String vid, Map<String, String> map) {
        return vid != null && map != null && map.containsKey(vid);
    }

    /** Folder names keep the vid as the url carries it, the lists keep it decoded. */
    public static boolean checkVidIsContainArray(String vid, ArrayList<String> list) {
        return !TextUtils.isEmpty(vid) && list != null && (list.contains(vid) || list.contains(ProxyUtils.getTextDecoder(vid)));
    }

    /** Reads a segment of the cache for upload; -1 at its end or on error. */
    public static int readBufferFromFile(File file, byte[] buffer, int offset, int len, int seek, int timeout, boolean isMD5File) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            int head = isMD5File ? P2PConstant.PROXY_P2P_MD5_LENGTH : 0;
            long size = raf.length() - head;
            if (seek >= size) {
                return -1;
            }
            int count = (int) Math.min(len, size - seek);
            int done = 0;
            // An md5 file starts with the md5 header and keeps the segment's first bytes at its end.
            if (seek < head) {
                done = Math.min(count, head - seek);
                raf.seek(size + seek);
                raf.readFully(buffer, offset, done);
            }
            if (done < count) {
                raf.seek(seek + done);
                raf.readFully(buffer, offset + done, count - done);
            }
            return count;
        } catch (Throwable e) {
            PLg.e(TAG, "readBufferFromFile " + file, e);
            return -1;
        } finally {
            ProxyUtils.safeClose(raf);
        }
    }

    /** lines of a text file, empty when it cannot be read */
    public static ArrayList<String> getFileContentByPath(String path) {
        ArrayList<String> lines = new ArrayList<String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (Throwable e) {
            if (PLg.isEnable()) PLg.d(TAG, "getFileContentByPath " + path + " : " + e.getMessage());
        } finally {
            ProxyUtils.safeClose(reader);
        }
        return lines;
    }

    public static String getArrayListContent(ArrayList<?> list) {
        return list == null ? "" : TextUtils.join(",", list);
    }

    /** logs a long text in pieces that the log keeps whole */
    public static void logLong(String tag, String msg) {
        if (!PLg.isEnable() || msg == null) {
            return;
        }
        for (int i = 0; i < msg.length(); i += 2000) {
            PLg.d(tag, msg.substring(i, Math.min(msg.length(), i + 2000)));
        }
    }

    /** the date of the hot list, as cache names and database rows carry it */
    public static void makeTime() {
        P2PConstant.HOT_LIST_REQUEST_TIME = getNextDayStr(new Date());
    }

    public static Date getNextDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    public static String getNextDayStr(Date date) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
    }
}
