/*
 * Keeps a process-wide table of per-playback state keyed by an int key: source, local and backup
 * urls, the fetched media, master and PCDN playlists with their response headers, fetch status,
 * DRM, clip and fake-playlist settings, and a timing log. An entry is created by addM3u8, which
 * must come first, because every setter for an unknown key does nothing and every getter returns a
 * default. Playlist fetchers store results with the update methods and mark progress with
 * setDownloading and markFinished, while other threads block in waitM3u8Finished on the entry's
 * monitor. Segment lookups turn a position or a segment number into a list index, subtracting or
 * adding the media sequence for live playlists. Entries leave the table through clearData or
 * clearOldDataBefore.
 */
package com.calbetra.m3u8Proxy;

import android.text.TextUtils;

import com.calbetra.drm.irdeto.DrmWrapper;
import com.calbetra.m3u8Proxy.playlist.HlsMasterPlaylist;
import com.calbetra.m3u8Proxy.playlist.HlsMediaPlaylist;
import com.calbetra.ottsdkwrapper.PLg;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 每个播放源(key)对应的数据：原始地址、本地地址、备份源、m3u8 内容及下载状态、DRM、假数据等信息
 */
public class M3u8Data {

    private static final String TAG = "M3u8Data";

    /**
     * Fetch state of a playlist, kept separately for the main and the PCDN playlist; it moves to
     * DOWNLOADING in setDownloading and to FINISHED in markFinished, and nothing here sets it back
     * to NONE.
     */
    public enum M3U8STATUS {
        NONE, DOWNLOADING, FINISHED
    }

    /**
     * Values of Item.streamType; an entry is video until setAudioType or setSubtileType changes
     * it.
     */
    private static final int TYPE_VIDEO = 0;
    private static final int TYPE_AUDIO = 1;
    private static final int TYPE_SUBTITLE = 2;

    /**
     * Single reads and removals rely on the concurrent map alone; getOrCreate and
     * clearOldDataBefore also lock the map, so a lookup-then-insert and a bulk sweep cannot
     * interleave with each other.
     */
    private static final Map<Integer, Item> DATA = new ConcurrentHashMap<Integer, Item>();
    /**
     * Volatile so that a key set on one thread is seen by a reader on another; it stays 0 until
     * setPlayingKey is called.
     */
    private static volatile int PLAYING_KEY = 0;

    /**
     * Mutable per-key record. Apart from the status fields, guarded by the Item's own monitor, and
     * timeLog, guarded by itself, its fields are written and read without locking.
     */
    private static class Item {
        final int key;
        String localUri;
        String originalUri;
        int startMiliSecond;
        int tailMiliSecond;
        int backupKey;
        String backupUri;
        /**
         * Reference time for timeLogAddSplit; set when the entry is created and reset by each
         * addM3u8 for the key.
         */
        long startTime = System.currentTimeMillis();
        HlsMediaPlaylist media;
        HlsMasterPlaylist master;
        Map<String, List<String>> headers;
        long lastUpdate;
        HlsMediaPlaylist pcdn;
        long pcdnLastUpdate;
        M3U8STATUS status = M3U8STATUS.NONE;
        M3U8STATUS pcdnStatus = M3U8STATUS.NONE;
        boolean running;
        boolean disableDrmDecrypt;
        boolean disableSlowSend;
        int[] midPoints;
        String drmKey;
        String drmType;
        String clipKey;
        boolean isFake;
        int fakePosition;
        boolean realReplaceFake;
        int streamType = TYPE_VIDEO;
        /**
         * -1 until setDefinition runs, the same value getDefinition returns for an unknown key.
         */
        int definition = -1;
        final StringBuilder timeLog = new StringBuilder();

        Item(int key) {
            this.key = key;
        }
    }

    private static Item get(int key) {
        return DATA.get(key);
    }

    /**
     * The lock on DATA makes check and insert one step, so two threads adding the same key get the
     * same Item instead of one replacing the other.
     */
    private static Item getOrCreate(int key) {
        synchronized (DATA) {
            Item item = DATA.get(key);
            if (item == null) {
                item = new Item(key);
                DATA.put(key, item);
            }
            return item;
        }
    }

    /**
     * Registers or refreshes the entry for key. Calling it again for an existing key keeps the
     * entry's playlists, status and DRM fields and only overwrites the urls, start position and
     * start time.
     */
    public static void addM3u8(int key, boolean isAd, String localUri, String url, int startMiliSecond, int backupKey, String backupUrl) {
        Item item = getOrCreate(key);
        // A null localUri keeps the one stored before; the backup entry is always created this
        // way.
        if (localUri != null) {
            item.localUri = localUri;
        }
        item.originalUri = url;
        item.startMiliSecond = startMiliSecond;
        item.startTime = System.currentTimeMillis();
        // the backup playlist gets an entry of its own, fetched and served under the backup key
        if (backupKey > 0 && !TextUtils.isEmpty(backupUrl)) {
            item.backupKey = backupKey;
            item.backupUri = backupUrl;
            // Passing backup key 0 stops the recursion after one level, so a backup never gets a
            // backup of its own. Example: addM3u8(5, ..., 6, url) makes entries 5 and 6, with 6's
            // original url set to that backup url.
            addM3u8(backupKey, isAd, null, backupUrl, startMiliSecond, 0, null);
        }
        if (PLg.isEnable()) {
            PLg.d(TAG, "addM3u8 " + logString(key));
        }
    }

    /**
     * Changes only the url stored for lookups and logs; the playlists already fetched stay in
     * place.
     */
    public static void updateM3u8Url(int key, String url) {
        Item item = get(key);
        if (item != null) {
            item.originalUri = url;
        }
    }

    public static boolean exist(int key) {
        return get(key) != null;
    }

    /**
     * Returns the newest key whose original url is the given one, 0 if none.
     */
    public static int findKey(String url) {
        // Keys are compared numerically, so among entries with the same url the largest key wins:
        // with keys 3 and 7 both matching, 7 is returned.
        int found = 0;
        if (!TextUtils.isEmpty(url)) {
            for (Item item : DATA.values()) {
                if (url.equals(item.originalUri) && item.key > found) {
                    found = item.key;
                }
            }
        }
        return found;
    }

    /**
     * For an address without the key parameter: an exact match on the local or original url
     * first, then a match of the original url without its query.
     */
    public static int findKeyFuzzyMatch(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return 0;
        }
        int found = 0;
        for (Item item : DATA.values()) {
            if ((uri.equals(item.localUri) || uri.equals(item.originalUri)) && item.key > found) {
                found = item.key;
            }
        }
        if (found == 0) {
            // Second pass only when the exact pass found nothing; both sides lose their query, so
            // a url that differs only after the '?' still matches. As in findKey, the largest key
            // wins.
            String path = stripQuery(uri);
            for (Item item : DATA.values()) {
                if (item.originalUri != null && path.equals(stripQuery(item.originalUri)) && item.key > found) {
                    found = item.key;
                }
            }
        }
        return found;
    }

    /**
     * Everything before the first '?', or the whole url when there is none.
     */
    private static String stripQuery(String url) {
        int pos = url.indexOf('?');
        return pos >= 0 ? url.substring(0, pos) : url;
    }

    /**
     * Also removes the backup entry registered by addM3u8 under backupKey; a backup entry itself
     * has backupKey 0, so clearing it removes nothing else.
     */
    public static void clearData(int key) {
        Item item = DATA.remove(key);
        if (item != null && item.backupKey > 0) {
            DATA.remove(item.backupKey);
        }
    }

    /**
     * Drops the entries of older keys that no longer run (stopped playbacks, abandoned preloads
     * and their backups); entries still running are kept.
     */
    public static void clearOldDataBefore(int key) {
        // Removal goes through the values iterator, which the concurrent map supports while other
        // threads read it.
        synchronized (DATA) {
            Iterator<Item> it = DATA.values().iterator();
            while (it.hasNext()) {
                Item item = it.next();
                // All three must hold: older than key, not running, and not the backup of an entry
                // still running. Example: with key 10, stopped entry 4 is dropped, running entry 8
                // stays, and entry 5 stays if a running entry has backupKey 5.
                if (item.key < key && !item.running && !isBackupOfRunning(item.key)) {
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "clear old data, key=" + item.key + "; url=" + item.originalUri);
                    }
                    it.remove();
                }
            }
        }
    }

    /**
     * True when some running entry lists key as its backup; scans every entry on each call.
     */
    private static boolean isBackupOfRunning(int key) {
        for (Item item : DATA.values()) {
            if (item.backupKey == key && item.running) {
                return true;
            }
        }
        return false;
    }

    /**
     * Zeroing lastUpdate together with the playlist makes getLastUpdate report 0, as for an entry
     * that never received one.
     */
    public static void clearHlsMediaPlaylist(int key) {
        Item item = get(key);
        if (item != null) {
            item.media = null;
            item.lastUpdate = 0;
        }
    }

    public static String getOriginalUri(int key) {
        Item item = get(key);
        return item != null ? item.originalUri : null;
    }

    public static String getLocalUri(int key) {
        Item item = get(key);
        return item != null ? item.localUri : null;
    }

    public static int getBackupKey(int key) {
        Item item = get(key);
        return item != null ? item.backupKey : 0;
    }

    public static String getBackupUri(int key) {
        Item item = get(key);
        return item != null ? item.backupUri : null;
    }

    /**
     * Checks the original url, not the local one; false when the entry or its url is missing.
     */
    public static boolean isFile(int key) {
        String url = getOriginalUri(key);
        return url != null && url.startsWith("file://");
    }

    public static long getStartTime(int key) {
        Item item = get(key);
        return item != null ? item.startTime : 0;
    }

    public static void setStartMiliSecond(int key, int ms) {
        Item item = get(key);
        if (item != null) {
            item.startMiliSecond = ms;
        }
    }

    public static void setTailMiliSecond(int key, int ms) {
        Item item = get(key);
        if (item != null) {
            item.tailMiliSecond = ms;
        }
    }

    public static int getTailMiliSecond(int key) {
        Item item = get(key);
        return item != null ? item.tailMiliSecond : 0;
    }

    public static void updateMidPoints(int key, int[] midPoints) {
        Item item = get(key);
        if (item != null) {
            item.midPoints = midPoints;
        }
    }

    /**
     * The running flag keeps the entry, and the backup it names, from being dropped by
     * clearOldDataBefore.
     */
    public static void setRunning(int key, boolean running) {
        Item item = get(key);
        if (item != null) {
            item.running = running;
        }
    }

    public static boolean isRunning(int key) {
        Item item = get(key);
        return item != null && item.running;
    }

    public static void setPlayingKey(int key) {
        PLAYING_KEY = key;
    }

    public static int getPlayingKey() {
        return PLAYING_KEY;
    }

    public static void setAudioType(int key) {
        Item item = get(key);
        if (item != null) {
            item.streamType = TYPE_AUDIO;
        }
    }

    public static void setSubtileType(int key) {
        Item item = get(key);
        if (item != null) {
            item.streamType = TYPE_SUBTITLE;
        }
    }

    /**
     * An unknown key counts as not video, even though new entries start as video.
     */
    public static boolean isVideo(int key) {
        Item item = get(key);
        return item != null && item.streamType == TYPE_VIDEO;
    }

    public static void setDefinition(int key, int definition) {
        Item item = get(key);
        if (item != null) {
            item.definition = definition;
        }
    }

    public static int getDefinition(int key) {
        Item item = get(key);
        return item != null ? item.definition : -1;
    }

    public static void setClipKey(int key, String clipKey) {
        Item item = get(key);
        if (item != null) {
            item.clipKey = clipKey;
        }
    }

    /** md5 of the playlist url, under which ProxyClipManager keeps the clip's params; null for no clip */
    public static String getClipKey(int key) {
        Item item = get(key);
        return item != null ? item.clipKey : null;
    }

    // ---------------------------------------------------------------- DRM

    /** md5 of the playlist url, under which DrmWrapper keeps the DRM type and value */
    public static void setDrmKey(int key, String drmKey) {
        Item item = get(key);
        if (item != null) {
            item.drmKey = drmKey;
        }
    }

    public static void setDrmType(int key, String drmType) {
        Item item = get(key);
        if (item != null) {
            item.drmType = drmType;
        }
    }

    public static String getDrmType(int key) {
        Item item = get(key);
        return item != null ? item.drmType : null;
    }

    public static void disableDrmDecrypt(int key, boolean disable) {
        Item item = get(key);
        if (item != null) {
            item.disableDrmDecrypt = disable;
        }
    }

    public static boolean getDisableDrmDecrypt(int key) {
        Item item = get(key);
        return item != null && item.disableDrmDecrypt;
    }

    /**
     * True unless the stream has a DRM engine of its own (DRM_ALI or DRM_IRDETOD) registered, which the
     * proxy decrypts with.
     */
    public static boolean isNotDrm(int key) {
        Item item = get(key);
        if (item == null || TextUtils.isEmpty(item.drmKey)) {
            return true;
        }
        return !DrmWrapper.DRM_ALI.equals(item.drmType) && !DrmWrapper.DRM_IRDETOD.equals(item.drmType);
    }

    /**
     * True when the media playlist carries an encryption key line.
     */
    public static boolean isNeedDecrypt(int key) {
        // Reads the stored media playlist, so this is false until updatePlaylist has stored one; a
        // key for the whole playlist is checked before the segments are walked, and null segments
        // are skipped.
        HlsMediaPlaylist pl = getHlsMediaPlaylist(key);
        if (pl == null) {
            return false;
        }
        if (!TextUtils.isEmpty(pl.encryptionKeyAll)) {
            return true;
        }
        if (pl.segments != null) {
            for (HlsMediaPlaylist.Segment s : pl.segments) {
                if (s != null && !TextUtils.isEmpty(s.encryptionKeyAll)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void disableSlowSend(int key, boolean disable) {
        Item item = get(key);
        if (item != null) {
            item.disableSlowSend = disable;
        }
    }

    public static boolean getDisableSlowSend(int key) {
        Item item = get(key);
        return item != null && item.disableSlowSend;
    }

    // ---------------------------------------------------------------- fake playlist

    public static void setFakeInfo(int key, boolean isFake, String fakePlayTs, int fakePosition, String fakeFirstTs) {
        Item item = get(key);
        if (item != null) {
            item.isFake = isFake;
            item.fakePosition = fakePosition;
        }
    }

    public static boolean getIsFake(int key) {
        Item item = get(key);
        return item != null && item.isFake;
    }

    /**
     * Index of the segment that the fake ts plays at: the one holding the fake position (ms), -1
     * if not a fake playlist.
     */
    public static int getFakePlayTsIndex(int key) {
        // fakePosition is in ms and the result is a plain list index, without the live
        // media-sequence offset that getStartSegNo(int) adds; it is also -1 when no media playlist
        // is stored yet or the playlist is shorter than the position.
        Item item = get(key);
        if (item == null || !item.isFake) {
            return -1;
        }
        return getStartSegNo(item.fakePosition, item.media);
    }

    public static boolean isRealReplaceFake(int key) {
        Item item = get(key);
        return item != null && item.realReplaceFake;
    }

    // ---------------------------------------------------------------- playlists

    public static void updatePlaylist(int key, HlsMediaPlaylist playlist, Map<String, List<String>> headers) {
        updatePlaylist(key, playlist, headers, false);
    }

    /**
     * Stores a fetched media playlist and stamps lastUpdate; a null playlist clears the media but
     * still refreshes the timestamp.
     */
    public static void updatePlaylist(int key, HlsMediaPlaylist playlist, Map<String, List<String>> headers, boolean realReplaceFake) {
        Item item = get(key);
        if (item == null) {
            return;
        }
        item.media = playlist;
        // Null headers keep those of the earlier response, which may have come with the master
        // playlist.
        if (headers != null) {
            item.headers = headers;
        }
        item.lastUpdate = System.currentTimeMillis();
        // The flag is only set here and nothing in this class clears it, so once a real playlist
        // has replaced the fake one the entry stays marked.
        if (realReplaceFake && playlist != null) {
            item.realReplaceFake = true;
        }
        // the fast-start ts fetched before any playlist (index -1) is the one played at the fake
        // position, so the player's request for that segment finds it
        FirstTsDownloader first = FirstTsDownloader.hasPreload();
        TsMemoryFile file = FirstTsDownloader.getTsFile();
        if (item.isFake && first != null && first.getM3u8Key() == key && file != null && file.mTsIndex < 0) {
            file.mTsIndex = file.mRealTsIndex = getFakePlayTsIndex(key);
        }
    }

    /**
     * Master and media playlists share one headers field and one lastUpdate, so whichever was
     * stored last wins.
     */
    public static void updateMasterPlaylist(int key, HlsMasterPlaylist playlist, Map<String, List<String>> headers) {
        Item item = get(key);
        if (item == null) {
            return;
        }
        item.master = playlist;
        if (headers != null) {
            item.headers = headers;
        }
        item.lastUpdate = System.currentTimeMillis();
    }

    /**
     * Kept apart from the main playlist with its own timestamp and, through pcdnStatus, its own
     * fetch state; no headers are stored for it.
     */
    public static void updatePcdnPlaylist(int key, HlsMediaPlaylist playlist) {
        Item item = get(key);
        if (item != null) {
            item.pcdn = playlist;
            item.pcdnLastUpdate = System.currentTimeMillis();
        }
    }

    public static HlsMediaPlaylist getHlsMediaPlaylist(int key) {
        Item item = get(key);
        return item != null ? item.media : null;
    }

    public static HlsMasterPlaylist getMasterPlaylist(int key) {
        Item item = get(key);
        return item != null ? item.master : null;
    }

    public static HlsMediaPlaylist getPcdnMediaPlaylist(int key) {
        Item item = get(key);
        return item != null ? item.pcdn : null;
    }

    public static Map<String, List<String>> getHeaderFields(int key) {
        Item item = get(key);
        return item != null ? item.headers : null;
    }

    public static long getLastUpdate(int key) {
        Item item = get(key);
        return item != null ? item.lastUpdate : 0;
    }

    public static long getPcdnLastUpdate(int key) {
        Item item = get(key);
        return item != null ? item.pcdnLastUpdate : 0;
    }

    public static HlsMediaPlaylist.Segment getInitialSegment(int key) {
        HlsMediaPlaylist pl = getHlsMediaPlaylist(key);
        return pl != null ? pl.initializationSegment : null;
    }

    /**
     * Segment of a local segment number (psn): the list index, offset by the media sequence for
     * live playlists as the rewritten playlist numbers them.
     */
    public static HlsMediaPlaylist.Segment getTsInfo(int key, int segNo) {
        // Example: a live playlist with mediaSequence 100 and no end tag maps segNo 102 to index
        // 2; a VOD playlist, or one whose sequence is 0, uses segNo as the index. Numbers before
        // or past the window give null.
        HlsMediaPlaylist pl = getHlsMediaPlaylist(key);
        if (pl == null || pl.segments == null) {
            return null;
        }
        int index = segNo - (pl.mediaSequence > 0 && !pl.hasEndTag ? pl.mediaSequence : 0);
        if (index < 0 || index >= pl.segments.size()) {
            return null;
        }
        return pl.segments.get(index);
    }

    public static String getOriginalTsUri(int key, int segNo) {
        HlsMediaPlaylist.Segment seg = getTsInfo(key, segNo);
        // The url comes from Segment.getUrl with the playlist's real url; null when getTsInfo
        // finds no segment.
        return seg != null ? seg.getUrl(getHlsMediaPlaylist(key).getRealUrl()) : null;
    }

    /**
     * Index of the segment that holds the given position (ms), -1 if the playlist is empty or
     * shorter than it.
     */
    public static int getStartSegNo(int miliSecond, HlsMediaPlaylist playlist) {
        if (playlist == null || playlist.segments == null || playlist.segments.isEmpty()) {
            return -1;
        }
        // A zero or negative position always starts at the first segment.
        if (miliSecond <= 0) {
            return 0;
        }
        long end = 0;
        for (int i = 0; i < playlist.segments.size(); i++) {
            HlsMediaPlaylist.Segment s = playlist.segments.get(i);
            // Running end time in ms; the long cast truncates each segment's share, and a null
            // segment adds nothing, so it can never be the one returned.
            end += s != null ? (long) (s.durationUs * 1000.0f) : 0;
            // Strict comparison puts a position exactly on a boundary into the next segment. With
            // segments adding 4000 each, 9000 sees ends 4000, 8000, 12000 and returns 2, and 8000
            // also returns 2.
            if (miliSecond < end) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Segment number (psn) where playback of the key starts.
     */
    public static int getStartSegNo(int key) {
        Item item = get(key);
        HlsMediaPlaylist pl = item != null ? item.media : null;
        // With no entry the position is 0 and the playlist null, which yields -1.
        int index = getStartSegNo(item != null ? item.startMiliSecond : 0, pl);
        // index >= 0 implies the playlist is non-null; the offset mirrors the subtraction in
        // getTsInfo, so the result can be passed back to it. Example: start index 3 with
        // mediaSequence 100 gives 103.
        if (index >= 0 && pl.mediaSequence > 0 && !pl.hasEndTag) {
            index += pl.mediaSequence;
        }
        return index;
    }

    // ---------------------------------------------------------------- download status

    public static void setDownloading(int key, boolean pcdn) {
        // Sets the state under the entry's monitor but wakes nobody; only markFinished does.
        Item item = get(key);
        if (item != null) {
            synchronized (item) {
                if (pcdn) {
                    item.pcdnStatus = M3U8STATUS.DOWNLOADING;
                } else {
                    item.status = M3U8STATUS.DOWNLOADING;
                }
            }
        }
    }

    public static void markFinished(int key, boolean pcdn) {
        Item item = get(key);
        if (item != null) {
            synchronized (item) {
                if (pcdn) {
                    item.pcdnStatus = M3U8STATUS.FINISHED;
                } else {
                    item.status = M3U8STATUS.FINISHED;
                }
                // Wakes every waiter on this entry, whether it waits for the main or the PCDN
                // playlist, and waitM3u8Finished does not recheck, so both kinds return.
                item.notifyAll();
            }
        }
    }

    public static M3U8STATUS getM3u8Status(int key, boolean pcdn) {
        Item item = get(key);
        if (item == null) {
            return M3U8STATUS.NONE;
        }
        return pcdn ? item.pcdnStatus : item.status;
    }

    /**
     * Waits at most the given ms for a running download of the key to finish.
     */
    public static void waitM3u8Finished(int key, boolean pcdn, int miliSecond) {
        Item item = get(key);
        if (item == null) {
            return;
        }
        synchronized (item) {
            // The state is checked once, so the call returns on timeout, on any notify on the
            // entry, or on interruption, without telling which; callers need getM3u8Status
            // afterwards. A miliSecond of 0 waits with no limit, as Object.wait(0) does.
            if ((pcdn ? item.pcdnStatus : item.status) == M3U8STATUS.DOWNLOADING) {
                try {
                    item.wait(miliSecond);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
    }

    // ---------------------------------------------------------------- time log

    public static void timeLogAddSplit(int key, String split) {
        Item item = get(key);
        if (item == null) {
            return;
        }
        // Cost runs from the entry's startTime, so a new addM3u8 restarts it; a split named first
        // at 350 ms appends first=350; to the log.
        long cost = System.currentTimeMillis() - item.startTime;
        // StringBuilder is not thread-safe, so appends from different fetch threads are serialized
        // on it.
        synchronized (item.timeLog) {
            item.timeLog.append(split).append('=').append(cost).append(';');
        }
        if (PLg.isEnable()) {
            PLg.d(TAG, "time log key=" + key + ": " + split + " +" + cost + "ms");
        }
    }

    /**
     * One-line dump for logs; an unknown key prints none instead of fields.
     */
    public static String logString(int key) {
        Item item = get(key);
        if (item == null) {
            return "{key=" + key + ", none}";
        }
        return "{key=" + key + ", url=" + item.originalUri + ", local=" + item.localUri
                + ", backup=" + item.backupKey + ", status=" + item.status + ", running=" + item.running
                + ", playing=" + (key == PLAYING_KEY) + ", media=" + (item.media != null)
                + ", master=" + (item.master != null) + ", fake=" + item.isFake
                + ", drm=" + item.drmType + ", mid=" + Arrays.toString(item.midPoints)
                + ", clip=" + item.clipKey + ", time=" + item.timeLog + "}";
    }
}
