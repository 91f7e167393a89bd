/*
 * Turns a remote or file HLS playlist URL into a URL on a local HTTP proxy and manages the
 * per-playback state behind it. getLocalURL normalizes the URL and records DRM, clip,
 * fake-playlist, backup and timing options. It then finds or allocates an integer key in M3u8Data,
 * embeds that key as m3u8_proxy_key in the returned URL, and lets initAndStartDownloadM3u8 reuse
 * cached playlists or schedule an M3u8Fetcher. Keys come from one increasing counter, so stop and
 * startPreload can queue old keys that a later, larger key clears. The sendOn methods relay events
 * to the single NetWorkListener on UserTrackThread.
 */
package com.calbetra.m3u8Proxy;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.calbetra.drm.base.DrmBase;
import com.calbetra.drm.irdeto.DrmWrapper;
import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PHotShowIdMTop;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PHotVidMTop;
import com.calbetra.m3u8Proxy.playlist.HlsMasterPlaylist;
import com.calbetra.m3u8Proxy.playlist.HlsMediaPlaylist;
import com.calbetra.m3u8Proxy.videoclip.ProxyClipManager;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.ConstantWrapper;
import com.calbetra.ottsdkwrapper.PLg;
import com.calbetra.ottsdkwrapper.VideoClipParamWrapper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class LocalServerHelp {

  private static final String TAG = "LocalServerHelp";

  /**
   * Directory root for the proxy; startPreload treats an empty value as "server not initialized
   * yet" and calls LocalServer.init.
   */
  public static String rootDir;
  /**
   * Source of every newly allocated playlist key. It starts at 2 and only grows, so 0 can mean "no
   * key" and a larger key always belongs to a later request; the delayed-clear loop depends on
   * that ordering.
   */
  private static AtomicInteger M3U8KEY = new AtomicInteger(2);

  /**
   * Fetch tasks started per key, so shouldDrop can signal all of them; every access locks on this
   * array itself.
   */
  private static SparseArray<List<M3u8Fetcher>> mImmediate = new SparseArray<>();
  /**
   * Single receiver for all sendOn callbacks; when it is null, events are built and queued but not
   * delivered.
   */
  private static NetWorkListener netWorkListener = null;

  /**
   * Keys of stopped or abandoned sources, oldest first, whose M3u8Data is cleared only when a
   * newer key is started; guarded by its own monitor.
   */
  private static ArrayList<Integer> DELAY_CLEAR_DATA = new ArrayList<>();

  /**
   * Re-registers the runtime config listeners and starts the P2P test hook; holds no state of its
   * own.
   */
  public static void restore() {
    RuntimeConfig.registerOrangeListener();
    RuntimeConfig.registerAccsListener();
    ProxyP2pUtil.startPp2pTest();
  }

  /** * 视频 退出 */
  public static void stop(String localUri) {
    // Local URIs built here carry the key after m3u8_proxy_key, so true selects that marker; an
    // unparsable URI yields 0 and the steps below act on key 0.
    int m3u8key = findM3u8KeyFromLocalUri(localUri, true);
    // 停止 TsMemoryManager 内存下载
    TsMemoryManager.stop(m3u8key);
    // 停止 M3u8Fetcher 下载任务
    shouldDrop(m3u8key);
    // The whole fetcher list is removed after shouldDrop signalled its tasks, so a later start
    // under the same key begins with a fresh list.
    synchronized (mImmediate) {
      mImmediate.delete(m3u8key);
    }
    // Only the source that is currently playing resets the shared runtime and P2P settings;
    // stopping a preloaded or backup key leaves them alone.
    if (m3u8key == M3u8Data.getPlayingKey()) {
      RuntimeConfig.resetConfig();
      ProxyP2pUtil.resetConfig();
    }
    // Marking the key not running makes the queued sendOn runnables for this key drop their events
    // from now on.
    M3u8Data.setRunning(m3u8key, false);
    if (PLg.isEnable()) {
      PLg.d(TAG, "delay to clear playlist data, info=" + M3u8Data.logString(m3u8key));
    }
    // Playlist data is not freed here; it stays usable until a newer key passes the queue in
    // initAndStartDownloadM3u8.
    delayClear(m3u8key);
  }

  public static void delayClear(int m3u8key) {
    synchronized (DELAY_CLEAR_DATA) {
      // Integer.valueOf makes this remove(Object) instead of remove(int index); removing then
      // adding moves a repeated key to the tail, so the queue holds each key once, in the order of
      // its latest request.
      DELAY_CLEAR_DATA.remove(Integer.valueOf(m3u8key));
      DELAY_CLEAR_DATA.add(m3u8key);
    }
  }

  /** * 注册网络监听 * * @param netWorkListener */ public static void setNetWorkListener(NetWorkListener netWorkListener) {
    // Only one listener is kept; a new call replaces the old one, and passing null stops delivery.
    if (LocalServerHelp.netWorkListener != null) {
      LocalServerHelp.netWorkListener = null;
    }
    LocalServerHelp.netWorkListener = netWorkListener;
  }

  public static String getLocalURL(String urlString) {
    // Shortest form: loopback host, configured proxy port, proxy enabled, no extra options, not an
    // ad, not a preload.
    return getLocalURL(urlString, "127.0.0.1", ProxyConfig.PROXY_LOCAL_PORT, true, null, false);
  }

  public static String getLocalURL(String urlString, Map<String, String> extra) {
    return getLocalURL(urlString, "127.0.0.1", ProxyConfig.PROXY_LOCAL_PORT, true, extra, false);
  }

  public static String getLocalURL(String urlString, boolean startTsProxy, Map<String, String> extra) {
    return getLocalURL(urlString, "127.0.0.1", ProxyConfig.PROXY_LOCAL_PORT, startTsProxy, extra, false);
  }

  /**
   * Defaults useTcp to false, which means a real playback start: workspace reset, playing key set
   * and fetching started.
   */
  public static String getLocalURL(String urlString, String PROXY_LOCAL_HOST, int PROXY_LOCAL_PORT, boolean startTsProxy, Map<String, String> extra, boolean isAd) {
    return getLocalURL(urlString, PROXY_LOCAL_HOST, PROXY_LOCAL_PORT, startTsProxy, extra, isAd, false);
  }

  /**
   * Creates and starts the DRM engine for the given type only when DRM is enabled at build level;
   * any failure is logged and swallowed so playback can go on without DRM.
   */
  private static void initDrm(String drmType) {
    try {
      if (ProxyInnerConfig.DRM_ENABLED) {
        DrmBase drm = DrmWrapper.getInstance().initDrm(ProxyConfig.sContext, drmType);
        if (drm != null) {
          drm.startup();
        }
      }
    } catch (Throwable e) {
      PLg.e(TAG, "error initDrm", e);
    }
  }

  /** * @param urlString 原始的m3u8 在线地址或者文件地址 * @param PROXY_LOCAL_HOST 默认为127.0.0.1 * @param PROXY_LOCAL_PORT 端口 * @param startTsProxy 是否启动代理 ,不使用，默认为true，若false需考虑不启动数据预缓存。 * @param extra 额外信息 * @return proxyUrl */ public static String getLocalURL(String urlString, String PROXY_LOCAL_HOST, int PROXY_LOCAL_PORT, boolean startTsProxy, Map<String, String> extra, boolean isAd, boolean useTcp) {
    // The full form. useTcp marks a preload request, which only records state; isAd is stored with
    // the key. The return value is the local proxy URL, a cached clip URI, the input unchanged
    // when proxying does not apply, or null for null input.
    if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
      PLg.e(TAG, "proxy_getLocalURL" + " urlString : " + urlString + " ,PROXY_LOCAL_HOST : "
              + PROXY_LOCAL_HOST + " ,PROXY_LOCAL_PORT : " + PROXY_LOCAL_PORT
              + " ,startTsProxy : " + startTsProxy + " ,extra : " + extra + " isAd : " + isAd
              + ", preload=" + useTcp);
    }
    // A hot-show request is only made when the caller supplies that key; it runs before any URL
    // checks.
    if (extra != null && extra.containsKey("proxy_hot_cache_data_show_id")) {
      P2PHotShowIdMTop.requestHotShowIdList(extra);
    }

    // Debug-only override: when the system property is "true", the first line of a fixed file
    // replaces the requested URL; any read error keeps the original.
    if (ConstantWrapper.OTTPlayer.isDebug()) {
      String testvalue = SysProp.get("debug.proxy.testm3u8");
      if ("true".equals(testvalue)) {
        try {
          BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("/sdcard/tttestm3u8")));
          String url = in.readLine();
          in.close();
          if (!TextUtils.isEmpty(url)) {
            if (PLg.isEnable()) {
              PLg.d(TAG, "urlString changed to " + url);
            }
            urlString = url;
          }
        } catch (Throwable tx) {
          // ignore
        }
      }
    }
    // Null input returns null before any state is touched.
    if (urlString == null) {
      return urlString;
    }
    String originalUrl = urlString;
    urlString = urlString.trim();
    boolean fileUrlMatch = false;
    if (urlString.startsWith("file://") && urlString.endsWith(".m3u8")) {
      fileUrlMatch = true;
    } else if (!urlString.startsWith("http://") && !urlString.startsWith("https://")) {
      urlString = "http://" + urlString;
    }
    // When cloud config turns HTTPS proxying off, the caller gets the untrimmed original URL and
    // nothing is registered.
    if (urlString.startsWith("https://") && !CloudConfigWrapper.getConfigBoolValue("sysplayer.proxy.support.https", true)) {
      if (PLg.isEnable()) {
        PLg.i(TAG, "urlString HTTPS_MATCH return!");
      }
      return originalUrl;
    }
    // drm
    String md5currkey = null;
    boolean shuttle_disable_drm_decrypt = false;
    String currDrmType = null;
    // If extra is null the first get throws; the catch leaves md5currkey and currDrmType null, so
    // the source is handled as clear content.
    try {
      String currDrm = extra.get("source drm key");
      // fetch drm type from shuttle
      currDrmType = extra.get("source drm Type");
      shuttle_disable_drm_decrypt = "true".equals(extra.get("shuttle_disable_drm_decrypt"));
      // The caller can turn decryption off; the flag is also stored per key later so the response
      // path can honour it.
      if (!shuttle_disable_drm_decrypt) {
        // drm init here
        initDrm(currDrmType);
      }
      // The DRM parameters are registered under the MD5 of the playlist URL only when an engine of
      // that type exists; that same MD5 is later stored as the key's DRM key.
      if (DrmWrapper.getInstance().getCurrDrm(currDrmType) != null) {
        md5currkey = ProxyUtils.getMd5ValueFromM3U8Url(urlString);
        DrmWrapper.getInstance().putTypeKey(md5currkey, new DrmWrapper.DrmParams(currDrmType, currDrm));
      }
      if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
        PLg.d(TAG, "drmKey=" + currDrm + "; type=" + currDrmType);
      }
    } catch (Throwable e) {
      PLg.e(TAG, "error init drm", e);
    }

    String clipId = null;
    try {
      // Short clips are resolved by clip parameters; when the clip manager already has a cached
      // URI it is returned at once and no playlist key is created.
      String contentType = extra.get("card_video_type");
      if (ProxyConst.isSmallVideoClip(contentType)) {
        String rawClipId = extra.get("clip_id");
        if (!TextUtils.isEmpty(rawClipId)) {
          String clipVid = extra.get("clip_from");
          String duration = extra.get("clip_duration");
          String definition = extra.get("clip_definition");
          VideoClipParamWrapper clip = new VideoClipParamWrapper(clipVid, rawClipId, definition, duration);
          // The clip key is derived from the playlist URL and stored per key by
          // initAndStartDownloadM3u8.
          clipId = ProxyUtils.getMd5ValueFromVid(urlString);
          ProxyClipManager.getInstance().putClipParams(clipId, clip);
          String rtnUri = ProxyClipManager.getInstance().getVideoClipCache(clip);
          if (!TextUtils.isEmpty(rtnUri)) {
            return rtnUri;
          }
        }
      }
    } catch (Throwable e) {
      PLg.e(TAG, "error init clip video", e);
    }
    // Only URLs containing "m3u" are proxied; others fall to the final else and are returned
    // unchanged.
    if (!TextUtils.isEmpty(urlString) && urlString.indexOf("m3u") != -1) {
      // Test playlists skip the loopback check and always go through the proxy path.
      if (ProxyP2pTest.isTestM3u8(urlString)) {
        if (PLg.isEnable()) {
          PLg.w(TAG, "TEST STARTED, url=" + urlString);
        }
      } else // 不处理本地地址
      if (urlString.startsWith("http://127.0.0.1")) {
        if (PLg.isEnable()) {
          PLg.i(TAG, "fakeM3u8 startsWith 127 return!");
        }
        return urlString;
      }

      // A real play start clears leftovers from the previous playback; a preload must not, or it
      // would wipe the source that is playing.
      if (!useTcp) {
        // before requiring local url, eliminate previous workspace data
        resetInitParams();
      }
      // Each optional number defaults to 0 when the value is missing, null or not numeric, since
      // parseInt throws and the catch keeps the default.
      int videoTailTime = 0;
      try {
        videoTailTime = Integer.parseInt(extra.get("video_tail_time"));
      } catch (Throwable e) {
      }
      int startMiliSecond = 0;
      try {
        startMiliSecond = Integer.parseInt(extra.get("datasource_start_time_ms"));
      } catch (Throwable e) {
      }
      boolean disableSlowSend = false;
      try {
        disableSlowSend = "true".equals(extra.get("shuttle_disable_loading_cache"));
      } catch (Throwable e) {
      }
      String backupM3u8 = null;
      // The backup URL gets the same scheme fix as the main URL; a backup equal to the main URL,
      // ignoring case, is dropped so no extra key is spent on it.
      if (extra != null && extra.containsKey("m3u8_request_url_backup")) {
        backupM3u8 = extra.get("m3u8_request_url_backup");
        if (!TextUtils.isEmpty(backupM3u8) && !backupM3u8.startsWith("http://") && !backupM3u8.startsWith("https://")) {
          backupM3u8 = "http://" + backupM3u8;
        }
        if (urlString.equalsIgnoreCase(backupM3u8)) {
          if (PLg.isEnable()) {
            PLg.w(TAG, "backup url is same as main url, ignore");
          }
          backupM3u8 = null;
        }
      }
      int[] midPoints = null;
      try {
        // Mid-points come as semicolon-separated integers and are sorted, e.g. "300;100;200"
        // becomes [100, 200, 300]. A missing value or any non-numeric item leaves midPoints null.
        String midPointsString = extra.get("mid_points_start");
        String[] array = midPointsString.split(";");
        if (array != null && array.length > 0) {
          midPoints = new int[array.length];
          for (int i = 0; i < array.length; ++i) {
            midPoints[i] = Integer.parseInt(array[i]);
          }
          Arrays.sort(midPoints);
        }
      } catch (Throwable e) {
        midPoints = null;
      }
      // 新增因素，假m3u8起播判定
      String fake_m3u8 = "";
      // fake_m3u8 names a placeholder playlist URL already registered; fake_data means the caller
      // is supplying placeholder segment data in the fake_* extra entries.
      if (extra == null) {
        fake_m3u8 = "";
      } else {
        fake_m3u8 = extra.get("fake_m3u8");
      }
      if (PLg.isEnable()) {
        PLg.i(TAG, "fakeM3u8 get fakeM3u8:" + fake_m3u8);
      }
      boolean fake_data;
      if (extra == null) {
        fake_data = false;
      } else {
        fake_data = "true".equalsIgnoreCase(extra.get("fake_data"));
      }
      // 新增因素结束
      int current_key = 0;
      int matched_key = 0;
      try {
        // A known fake playlist key is rebound to the real URL so the real playlist replaces the
        // fake under the same key; an unknown one is blanked, which later disables the replace
        // path.
        if (!TextUtils.isEmpty(fake_m3u8)) {
          current_key = M3u8Data.findKey(fake_m3u8);
          if (current_key > 0) {
            M3u8Data.updateM3u8Url(current_key, urlString);
          } else {
            fake_m3u8 = "";
          }
          if (PLg.isEnable()) {
            PLg.i(TAG, "fakeM3u8 get fakeM3u8 m3u8key:" + current_key + " fakeM3u8:" + fake_m3u8);
          }
        }
        // 原有流程，需要判断当前的key是否已经初始化，对应的key值是否已经给出
        if (current_key == 0) {
          // Without a fake match the key is looked up by the real URL, for example one registered
          // by an earlier preload.
          current_key = M3u8Data.findKey(urlString);
        }
        if (current_key > 0) {
          if (fake_data) {
            M3u8Data.updateM3u8Url(current_key, urlString);
          }
          matched_key = current_key;
          String localUri = M3u8Data.getLocalUri(current_key);
          if (PLg.isEnable()) {
            PLg.d(TAG, "getLocalURL find preload key=" + current_key + " isFake:" + fake_data);
          }
          // A key with a recorded local URI is reused: its options are refreshed, download is
          // started and the same local URI is returned, so a preloaded source plays from its
          // cache.
          if (!TextUtils.isEmpty(localUri)) {
            if (PLg.isEnable()) {
              PLg.d(TAG, "getLocalURL returns preload value: " + localUri);
            }
            String backupUri = M3u8Data.getBackupUri(current_key);
            // A new backup URL is recorded under the main key with a fresh backup key when none
            // exists yet; otherwise the existing backup entry is rewritten with the new URL.
            if (!TextUtils.isEmpty(backupM3u8) && !backupM3u8.equals(backupUri)) {
              int backupKey = M3u8Data.getBackupKey(current_key);
              if (backupKey == 0) {
                backupKey = M3U8KEY.getAndIncrement();
                M3u8Data.addM3u8(current_key, isAd, localUri, urlString, startMiliSecond, backupKey, backupM3u8);
              } else {
                M3u8Data.addM3u8(backupKey, isAd, null, backupM3u8, startMiliSecond, 0, null);
              }
            }
            M3u8Data.disableDrmDecrypt(current_key, shuttle_disable_drm_decrypt);
            M3u8Data.disableSlowSend(current_key, disableSlowSend);
            M3u8Data.updateMidPoints(current_key, midPoints);
            initAndStartDownloadM3u8(current_key, videoTailTime, startMiliSecond, md5currkey, currDrmType, clipId, useTcp, fake_m3u8, fake_data, extra);
            checkAndRemoveDnaBackupUrl(extra);
            return localUri;
          }
        }
      } catch (Throwable e) {
        if (PLg.isEnable()) {
          PLg.d(TAG, "getLocalURL step 0 " + PLg.getStackTraceString(e));
        }
      }
      // 仅保留已确认存在的key，否则重新分配
      current_key = matched_key;
      try {
        if (PLg.isEnable()) {
          PLg.d(TAG, "getLocalURL step 1.");
        }
        int current_init_key = (current_key == 0) ? M3U8KEY.getAndIncrement() : current_key;
        int init_backup_key = 0;
        if (!TextUtils.isEmpty(backupM3u8)) {
          // A backup URL gets its own key, allocated after the main key so it is always larger.
          init_backup_key = M3U8KEY.getAndIncrement();
        }
        String rtnUri;
        if (fileUrlMatch) {
          rtnUri = "http://" + PROXY_LOCAL_HOST + ":" + PROXY_LOCAL_PORT + "/" + urlString.substring("file://".length()) + "?a=b" + "&m3u8_proxy_key=" + current_init_key;
          if (PLg.isEnable()) {
            PLg.d(TAG, "getLocalURL step 2.1");
          }
        } else {
          String _urlString = urlString;
          if (urlString.indexOf("http://") == 0 && urlString.length() > "http://".length()) {
            _urlString = urlString.substring("http://".length());
          } else if (urlString.indexOf("https://") == 0 && urlString.length() > "https://".length()) {
            _urlString = urlString.substring("https://".length());
          }

          rtnUri = "http://" + PROXY_LOCAL_HOST + ":" + PROXY_LOCAL_PORT + "/" + _urlString + "&m3u8_proxy_key=" + current_init_key;
          int urlPos = _urlString.indexOf("?");
          if (urlPos > 0) {
            rtnUri = "http://" + PROXY_LOCAL_HOST + ":" + PROXY_LOCAL_PORT + "/" + _urlString.substring(0, urlPos + 1) + "a=b" + "&m3u8_proxy_key=" + current_init_key + "&" + _urlString.substring(urlPos + 1, _urlString.length());
          }
          if (PLg.isEnable()) {
            PLg.d(TAG, "getLocalURL step 2.2");
          }
        }
        // The entry must exist before the setters and the download start below, since they all
        // address it by key.
        M3u8Data.addM3u8(current_init_key, isAd, rtnUri, urlString, startMiliSecond, init_backup_key, backupM3u8);
        M3u8Data.disableDrmDecrypt(current_init_key, shuttle_disable_drm_decrypt);
        M3u8Data.disableSlowSend(current_init_key, disableSlowSend);
        M3u8Data.updateMidPoints(current_init_key, midPoints);
        initAndStartDownloadM3u8(current_init_key, videoTailTime, startMiliSecond, md5currkey, currDrmType, clipId, useTcp, fake_m3u8, fake_data, extra);
        checkAndRemoveDnaBackupUrl(extra);
        if (PLg.isEnable()) {
          PLg.d(TAG, "getLocalURL" + " version : " + "ts_proxy_version" + " ," + "localUrl: " + rtnUri + " ,backupM3u8Url : ");
        }
        return rtnUri;
      } catch (Exception e) {
        PLg.e(TAG, "getLocalURL error, return old url: " + originalUrl + "  " + PLg.getStackTraceString(e));
        return originalUrl;
      }
    } else {
      if (PLg.isEnable()) {
        PLg.i(TAG, "urlString not M3U8 return!");
      }
      return originalUrl;
    }
  }

  /**
   * Removes the second data-source URL from the caller's own map when runtime config disables it,
   * so the map must be mutable; it runs after download has started.
   */
  private static void checkAndRemoveDnaBackupUrl(Map<String, String> extra) {
    if (RuntimeConfig.DISABLE_DNA_BACKUP_URL && extra != null && extra.containsKey("datasource_url_second")) {
      extra.remove("datasource_url_second");
      if (PLg.isEnable()) {
        PLg.d(TAG, "after remove backup=" + extra);
      }
    }
  }

  /** * 从localUri拿到真实的bosUrl地址 * * @param localUri * @return */ public static String getRealUrl(String localUri) {
    // Maps a loopback URI back to the remote URL. Playlist URIs carry m3u8_proxy_key and map to
    // the original playlist URL; segment URIs use the tpk marker plus the segment number from
    // ClientSocketHttpSession. Any miss or exception returns the input unchanged.
    try {
      if (localUri.startsWith("http://127.0.0.1")) {
        boolean proxy_http = localUri.indexOf("&m3u8_proxy_key=") > 0;
        int proxyKey = findM3u8KeyFromLocalUri(localUri, proxy_http);
        if (proxyKey > 0) {
          String bosUrl = "";
          if (proxy_http) {
            bosUrl = M3u8Data.getOriginalUri(proxyKey);
          } else {
            int indexTs = ClientSocketHttpSession.getRequestTsNo(localUri);
            if (indexTs >= 0) {
              bosUrl = M3u8Data.getOriginalTsUri(proxyKey, indexTs);
            }
          }
          if (!TextUtils.isEmpty(bosUrl)) {
            return bosUrl;
          }
        }
      }
    } catch (Throwable x) {
    }
    return localUri;
  }

  /**
   * With force-clear on, all preload data is cleared in the background before a new playback
   * registers its own.
   */
  private static void resetInitParams() {
    if (RuntimeConfig.PROXY_FORCE_CLEAR_IS_OPEN) {
      clearPreload(null);
    }
    ClientSocketHttpResponse.resetInitParams();
  }

  /**
   * Stores per-key options first, then, only for a real play start, either reuses cached playlists
   * or schedules a fetcher. A preload (useTcp) stops after recording the options.
   */
  private static void initAndStartDownloadM3u8(int current_key, int videoTailTime, int startMiliSecond, String md5currkey, String currDrmType, String clipId, boolean useTcp, String fake_m3u8, boolean fake_data, Map<String, String> extra) {
    M3u8Data.setTailMiliSecond(current_key, videoTailTime);
    M3u8Data.setRunning(current_key, true);
    M3u8Data.setDrmKey(current_key, md5currkey);
    M3u8Data.setStartMiliSecond(current_key, startMiliSecond);
    M3u8Data.setDrmType(current_key, currDrmType);
    M3u8Data.setClipKey(current_key, clipId);
    String fake_play_ts = "";
    String fake_first_ts = "";
    int fake_position = 0;
    if (fake_data) {
      fake_play_ts = extra.get("fake_play_ts");
      fake_first_ts = extra.get("fake_first_ts");
      // A missing or bad fake position turns fake_data off; fake_play_ts stays set, so a
      // first-segment download can still start below.
      try {
        fake_position = Integer.parseInt(extra.get("fake_position"));
      } catch (Exception e) {
        e.printStackTrace();
        fake_data = false;
      }
    }
    if (PLg.isEnable()) {
      PLg.d(TAG, "fakeM3u8 M3u8Fetcher isFake:" + fake_data + " fakeM3u8:" + fake_m3u8 + " fakePlayTs:" + fake_play_ts + " fakeTsStartTime:" + fake_position);
    }
    // True only when getLocalURL matched a registered fake playlist to this key.
    boolean realReplaceFake = !TextUtils.isEmpty(fake_m3u8);
    M3u8Data.setFakeInfo(current_key, fake_data, fake_play_ts, fake_position, fake_first_ts);
    // Stream type and definition are optional; a missing extra map or a non-numeric definition is
    // swallowed and leaves the defaults.
    try {
      // stream type
      String streamType = extra != null ? extra.get("internal_stream_type") : null;
      if ("audio".equals(streamType)) {
        M3u8Data.setAudioType(current_key);
      } else if ("subtitle".equals(streamType)) {
        M3u8Data.setSubtileType(current_key);
      }
      // definition
      String definition = extra.get("video_definition");
      if (definition == null || definition.length() == 0) {
        definition = extra.get("definition");
      }
      if (definition != null) {
        M3u8Data.setDefinition(current_key, Integer.parseInt(definition));
      }
    } catch (Throwable x) {
    }
    M3u8Data.timeLogAddSplit(current_key, "requireLocalURL");
    if (!useTcp) {

      // A video start becomes the playing key and resets per-playback cache settings; audio and
      // subtitle keys do not take over playback state.
      if (M3u8Data.isVideo(current_key)) {
        M3u8Data.setPlayingKey(current_key);
        // when newly start a video, reset some data playing method acts
        RuntimeConfig.initCacheConfig();
        P2PHotVidMTop.initHotVideo(M3u8Data.getOriginalUri(current_key));
      }
      M3u8Data.M3U8STATUS status = M3u8Data.getM3u8Status(current_key, false);
      if (!realReplaceFake) {
        // A fetch already running for this key is not started twice.
        if (status == M3u8Data.M3U8STATUS.DOWNLOADING) {
          return;
        }
        HlsMediaPlaylist mediaPlaylist = null;
        boolean clearFake = M3u8Data.isRealReplaceFake(current_key);
        // Playlist data left from a fake source is dropped so it is fetched again in full instead
        // of reused.
        if (fake_data && clearFake) {
          // 之前对应的是假数据，需要完全完整替换掉
          M3u8Data.clearHlsMediaPlaylist(current_key);
        } else {
          mediaPlaylist = M3u8Data.getHlsMediaPlaylist(current_key);
        }
        // A complete, ended playlist already held for a video is reused; only the first segment
        // needs starting. An example is one downloaded by a preload.
        if (mediaPlaylist != null && mediaPlaylist.hasEndTag && M3u8Data.isVideo(current_key)) {
          String bosUrl = M3u8Data.getOriginalUri(current_key);
          int startSeg = M3u8Data.getStartSegNo(current_key);
          String preloadTs = null;
          HlsMediaPlaylist.Segment seg = M3u8Data.getTsInfo(current_key, startSeg);
          if (seg != null) {
            preloadTs = seg.getUrl(bosUrl);
          }
          // Order of choices: a segment already preloaded is used as is; with fake data the first
          // segment is fetched from the fake segment URL; otherwise the memory manager starts
          // reading from the start segment, except for file playlists.
          if (preloadTs != null && ProxyPreloadUtil.hasPreloadTs(preloadTs, startSeg) != null) {
            M3u8Data.timeLogAddSplit(current_key, "hasPreloadTs_" + startSeg);
          } else if (fake_data) {
            if (seg != null) {
              seg.setRelUrl(fake_play_ts);
              // 从起始分片开始下载
              FirstTsDownloader.startDownload(current_key, M3u8Data.getOriginalUri(current_key), seg, null, startSeg, startSeg);
            } else {
              if (PLg.isEnable()) {
                PLg.w(TAG, "skip duplicated download m3u8 isFake and seg is null!");
              }
            }
          } else {
            // 非假数据，考虑M3u8Data.isFile(current_key)的file.m3u8
            if (!M3u8Data.isFile(current_key)) {
              M3u8Data.timeLogAddSplit(current_key, "createFirstTsDownloaderFromCache_" + startSeg);
              // 从起始分片开始下载
              TsMemoryManager.getMemoryStream(current_key, startSeg, false, true);
            }
          }
          if (PLg.isEnable()) {
            PLg.d(TAG, "skip duplicated download m3u8 for key=" + current_key);
          }
          return;
        }
        HlsMasterPlaylist masterPlaylist = M3u8Data.getMasterPlaylist(current_key);
        if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
          PLg.d(TAG, "find preload master playlist=" + masterPlaylist);
        }
        // A master playlist already parsed means the variant keys exist. The last variant's key is
        // marked playing, and no new fetch starts.
        if (masterPlaylist != null && masterPlaylist.variants != null && masterPlaylist.variants.size() > 0) {
          if (PLg.isEnable()) {
            PLg.d(TAG, "skip duplicated download master m3u8 for key=" + current_key);
          }
          String smallest = masterPlaylist.variants.get(masterPlaylist.variants.size() - 1).localUrl;
          int videoKey = findM3u8KeyFromLocalUri(smallest, true);
          if (videoKey > 0) {
            if (PLg.isEnable()) {
              PLg.d(TAG, "set playing status of video=" + videoKey);
            }
            M3u8Data.setPlayingKey(videoKey);
          }
          return;
        }
      }
      // 首片下载分两类： 假数据需要全新的ts首片下载 非假数据需要兼容原有流程
      if (!TextUtils.isEmpty(fake_play_ts)) {
        HlsMediaPlaylist.Segment ts = new HlsMediaPlaylist.Segment(fake_play_ts, -1f, 0, false, 0f, false, null, null, null, 0L, 0L, 0);
        ts.setRelUrl(fake_play_ts);
        FirstTsDownloader.startDownload(current_key, M3u8Data.getOriginalUri(current_key), ts, null, -1, -1);
      }
      M3u8Data.timeLogAddSplit(current_key, "createM3u8Fetcher");
      M3u8Fetcher task;
      if (PLg.isEnable()) {
        PLg.d(TAG, "fakeM3u8 M3u8Fetcher create!");
      }
      // Replacing a fake playlist clears the downloading flag and runs on the fast-play pool;
      // normal fetches use the shared pool.
      if (!TextUtils.isEmpty(fake_m3u8)) {
        // 有假m3u8的直接进入下载流程
        M3u8Data.setDownloading(current_key, false);
        task = M3u8Fetcher.create(current_key, startMiliSecond, true);
        task.setIsRealReplaceFake(realReplaceFake);
        FastPlayThreadPool.execute(task);
      } else {
        task = M3u8Fetcher.create(current_key, startMiliSecond, false);
        ThreadPool.execute(task);
      }
      // Registering the task lets stop and shouldDrop signal it later.
      synchronized (mImmediate) {
        List<M3u8Fetcher> fetchers = mImmediate.get(current_key);
        if (fetchers == null) {
          fetchers = new ArrayList<>();
          mImmediate.put(current_key, fetchers);
        }
        fetchers.add(task);
      }
      synchronized (DELAY_CLEAR_DATA) {
        // Keys are allocated in increasing order, so entries below the new key belong to earlier
        // sources and are cleared. The loop stops at the first entry not below the current key.
        while (DELAY_CLEAR_DATA.size() > 0) {
          Integer value = DELAY_CLEAR_DATA.remove(0);
          if (value == null) {
            continue;
          }
          int key = value.intValue();
          if (key >= current_key) {
            break;
          }
          if (PLg.isEnable()) {
            PLg.d(TAG, "playlist data is cleared, info=" + M3u8Data.logString(key));
          }
          M3u8Data.clearData(key);
        }
      }
      // Older video data is cleared only after the new fetcher is queued.
      if (M3u8Data.isVideo(current_key)) {
        // clear old data here
        M3u8Data.clearOldDataBefore(current_key);
      }
    }
  }

  /** * 预加载 * * @param preloadUrl * @param seekSecond */
  public static void startPreload(Context context, String preloadUrl, int seekSecond) {
    // A context is required, since the local server may have to be initialized here.
    if (context == null) {
      throw new NullPointerException("Context is null");
    }
    // Only URLs containing ".m3u8" are preloaded; anything else returns without effect.
    if (TextUtils.isEmpty(preloadUrl) || preloadUrl.indexOf(".m3u8") == -1) {
      if (ProxyInnerConfig.DEBUG) {
        if (PLg.isEnable()) {
          PLg.d(TAG, "startPreload() - preload url is not m3u8, preloadUrl:" + preloadUrl);
        }
      }
      return;
    }
    if (TextUtils.isEmpty(rootDir)) {
      LocalServer.init(context, ProxyConfig.appKey, null);
    }
    ProxyConfig.PROXY_PRELOAD_FUNCTION_IS_VALID = true;
    if (PLg.isEnable()) {
      PLg.d(TAG, "startPreload_ Url " + preloadUrl + " seekSecond " + seekSecond);
    }
    // An existing entry for the URL is reused; otherwise a new key is registered with seekSecond
    // as its start time and no local URI yet, which getLocalURL fills in later.
    int key = M3u8Data.findKey(preloadUrl);
    if (key <= 0) {
      key = M3U8KEY.getAndIncrement();
      M3u8Data.addM3u8(key, false, null, preloadUrl, seekSecond, 0, null);
    }
    ProxyPreload preload = new ProxyPreload(key, seekSecond);
    ThreadPool.execute(preload);

    // The previous preload is queued for delayed clearing only when it was replaced and is not
    // what is playing now.
    if (previousPreload != 0 && previousPreload != key && previousPreload != M3u8Data.getPlayingKey()) {
      if (PLg.isEnable()) {
        PLg.d(TAG, "previous preload is not playing, try to clear" + M3u8Data.logString(previousPreload));
      }
      delayClear(previousPreload);
    }
    previousPreload = key;
  }

  /** * 上一个预加载源的key */
  private static int previousPreload = 0;

  public static void startLoadHistory(String historyIndexKey) {
    if (PLg.isEnable()) {
      PLg.d(TAG, "startLoadHistory " + historyIndexKey);
    }
    // Expected form: "ott_player_history:" followed by four underscore-separated fields, e.g.
    // "ott_player_history:u_1_2_3" gives file url "u" and values "1", "2", "3". Any extra ":" or
    // "_" changes the field counts, and then nothing is loaded.
    if (!TextUtils.isEmpty(historyIndexKey) && historyIndexKey.startsWith("ott_player_history:")) {
      try {
        String[] historyList = historyIndexKey.split(":");
        if (historyList != null && historyList.length == 2) {
          String[] historyDate = historyList[1].split("_");
          if (historyDate != null && historyDate.length == 4) {
            String fileUrl = historyDate[0];
            String startLoadLen = historyDate[1];
            String oneSegmentLen = historyDate[2];
            String currentSegNo = historyDate[3];
            // History loading always targets the key playing at call time.
            ProxyHistoryLoad proxyHistoryLoad = new ProxyHistoryLoad(M3u8Data.getPlayingKey(), fileUrl, startLoadLen, oneSegmentLen, currentSegNo);
            ThreadPool.execute(proxyHistoryLoad);
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /** * 清空上一个预加载源的内容 */ public static void clearPreload(List<String> preloadUrls) {
    // The busy flag is raised before the clear task is queued, so preload code can see the clear
    // before the task starts; a null list is what resetInitParams passes.
    ProxyPreload.clearDataIsBusying.set(true);
    ProxyPreload.ClearPreload clearpreload = new ProxyPreload.ClearPreload(preloadUrls);
    ThreadPool.execute(clearpreload);
  }

  /** * 停止当前播放源 * * @param currentKey */ public static void shouldDrop(int currentKey) {
    // Each fetcher is signalled and the list emptied, but the list stays in the array; stop
    // removes the entry itself.
    synchronized (mImmediate) {
      List<M3u8Fetcher> fetchers = mImmediate.get(currentKey);
      if (fetchers != null && fetchers.size() > 0) {
        for (M3u8Fetcher task : fetchers) {
          task.shouldDrop();
        }
        fetchers.clear();
      }
    }
  }

  // 根据本地地址查找对应的资源key
  public static int findM3u8KeyFromLocalUri(String localUri, boolean proxy_http) {
    int key = 0;
    String keyString = "";
    try {
      // true looks for the m3u8_proxy_key marker used by playlist URIs, false for the tpk marker
      // of segment URIs. Without the marker a fuzzy match in M3u8Data is tried. A null URI, a
      // parse error or no match yields 0.
      if (localUri != null && localUri.indexOf(proxy_http ? "&m3u8_proxy_key=" : "&tpk=") >= 0) {
        String keyStringKey = proxy_http ? "&m3u8_proxy_key=" : "&tpk=";
        keyString = ProxyUtils.findParam(localUri, keyStringKey, "&");
        key = Integer.parseInt(keyString);
      } else {
        key = M3u8Data.findKeyFuzzyMatch(localUri);
      }
    } catch (Throwable e) {
      // ignore
    }
    if (PLg.isEnable()) {
      PLg.d(TAG, "findM3u8KeyFromLocalUri key string=" + keyString + "; key value=" + key);
    }
    return key;
  }

  /** * 提供通知获得回调的接口，只是针对播放时，具体的播放失败信息等 * * @param pResult * @param extra * @param extraMap */ public static void sendOnNotifyInfo(final int m3u8key, final ErrorCode pResult, final String extra, final Map<String, String> extraMap) {
    // Routed through the backup-info callback as well; unlike the other senders, delivery does not
    // check whether the key is still running.
    sendOnBackupInfo(m3u8key, pResult, extra, extraMap);
  }

  /** * 提供通知获得回调的接口，只是针对播放时，具体的播放失败信息等 * * @param pResult * @param extra * @param extraMap */ public static void sendOnBackupInfo(final int m3u8key, final ErrorCode pResult, final String extra, final Map<String, String> extraMap) {
    if (ProxyP2pTest.isTestM3u8(m3u8key)) {
      return;
    }
    // The caller's map is copied before it is enriched, so it is never changed; extraMap must not
    // be null, as the HashMap copy constructor throws on null.
    final Map<String, String> map = new HashMap<>(extraMap);
    addParams(m3u8key, map);
    UserTrackThread.getIntance().commit(new Runnable() {

      @Override
      public void run() {
        try {
          if (netWorkListener != null) {
            netWorkListener.onBackupInfo(pResult, extra, map);
            if (PLg.isEnable()) {
              PLg.d(TAG, "sendOnBackupInfo type=" + pResult + ", extra=" + extra + ", extraMap=" + map);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  /** * 提供通知获得回调的接口（某个分片下载失败、下载成功）[主要是p2p上传下载信息 * * @param pResult * @param extra * @param extraMap */ public static void sendOnTsInfo(final int m3u8key, final ErrorCode pResult, final String extra, final Map<String, String> extraMap) {
    if (ProxyP2pTest.isTestM3u8(m3u8key)) {
      return;
    }
    final Map<String, String> map = new HashMap<>(extraMap);
    addParams(m3u8key, map);
    UserTrackThread.getIntance().commit(new Runnable() {

      @Override
      public void run() {
        try {
          // Running state is checked when the runnable runs, not when it is queued, so events
          // still queued when a key stops are dropped; keys 0 or below are always delivered.
          if (m3u8key > 0 && !M3u8Data.isRunning(m3u8key)) {
            PLg.e(TAG, "sendOnTsInfo server has stop.");
            return;
          }
          if (netWorkListener != null) {
            netWorkListener.onTsInfo(pResult, extra, map);
            if (PLg.isEnable()) {
              PLg.d(TAG, "sendOnTsInfo type=" + pResult + ", extra=" + extra + ", extraMap=" + map);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  /** * 播放状态通知 * * @param pStatus * @param extra * @param extraMap */ public static void sendOnRunningStatus(final int m3u8key, final ErrorCode pStatus, final String extra, final Map<String, String> extraMap) {
    if (ProxyP2pTest.isTestM3u8(m3u8key)) {
      return;
    }
    final Map<String, String> map = new HashMap<>(extraMap);
    addParams(m3u8key, map);
    UserTrackThread.getIntance().commit(new Runnable() {

      @Override
      public void run() {
        try {
          if (m3u8key > 0 && !M3u8Data.isRunning(m3u8key)) {
            PLg.e(TAG, "sendOnRunningStatus server has stop.");
            return;
          }
          if (netWorkListener != null) {
            netWorkListener.onRunningStatus(pStatus, extra, map);
            if (PLg.isEnable()) {
              PLg.d(TAG, "sendOnRunningStatus status=" + pStatus + ", extra=" + extra + ", extraMap=" + map);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  /** * 提供通知获得回调的接口（解析m3u8出错） * * @param pResult * @param extra * @param extraMap */ public static void sendOnM3u8Info(final int m3u8key, final ErrorCode pResult, final String extra, final Map<String, String> extraMap) {
    if (ProxyP2pTest.isTestM3u8(m3u8key)) {
      return;
    }
    final Map<String, String> map = new HashMap<>(extraMap);
    addParams(m3u8key, map);
    UserTrackThread.getIntance().commit(new Runnable() {

      @Override
      public void run() {
        try {
          if (m3u8key > 0 && !M3u8Data.isRunning(m3u8key)) {
            PLg.e(TAG, "sendOnM3u8Info server has stop.");
            return;
          }
          if (netWorkListener != null) {
            netWorkListener.onM3u8Info(pResult, extra, true, "", 0, map);
            if (PLg.isEnable()) {
              PLg.d(TAG, "sendOnM3u8Info type=" + pResult + ", extra=" + extra + ", extraMap=" + map);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  /** * 提供通知获得回调的接口（网络异常） * * @param pResult * @param extra * @param extraMap */ public static void sendOnNetException(final int m3u8key, final ErrorCode pResult, final String extra, final Exception e, final int code, final String ip, final int segno, final int seg_count, final int downloaded_seg_count, final int averageSpeed, final int currentSpeed, final int contentLength, final int downloadedLength, final String url, final Map<String, String> extraMap) {
    if (ProxyP2pTest.isTestM3u8(m3u8key)) {
      return;
    }
    // The fixed diagnostic fields are put over any caller entries with the same names. Every value
    // goes through String.valueOf, so null becomes "null".
    final Map<String, String> map = new HashMap<>(extraMap);
    addParams(m3u8key, map);
    if (map != null) {
      // 异常返回
      map.put("exp_code", String.valueOf(code));
      // 额外信息
      map.put("pk_extra", String.valueOf(extra));
      // 异常内容
      map.put("err_msg", String.valueOf(e != null ? PLg.getStackTraceString(e) : " exception no data"));
      // 错误的ip
      map.put("ip", String.valueOf(ip));
      // 错误的seg号
      map.put("seg_no", String.valueOf(segno));
      // seg总数
      map.put("ts_count", String.valueOf(seg_count));
      // 已经下载几个seg
      map.put("downloaded_seg_count", String.valueOf(downloaded_seg_count));
      // averageSpeed
      map.put("average_speed", String.valueOf(averageSpeed));
      // currentSpeed
      map.put("current_speed", String.valueOf(currentSpeed));
      // contentLength
      map.put("content_length", String.valueOf(contentLength));
      // downloadedLength
      map.put("downloaded_length", String.valueOf(downloadedLength));
      // url
      map.put("url", String.valueOf(url));
    }
    // Logged at error level whether or not logging is enabled, before the callback is queued.
    PLg.e(TAG, "sendOnNetException sendStreamToPlayer >>>> result[" + pResult + "], extraMap=" + map);
    UserTrackThread.getIntance().commit(new Runnable() {

      @Override
      public void run() {
        try {
          if (m3u8key > 0 && !M3u8Data.isRunning(m3u8key)) {
            PLg.e(TAG, "sendOnNetException server has stop.");
            return;
          }
          if (netWorkListener != null) {
            netWorkListener.onNetException(pResult, extra, e, code, ip, segno, seg_count, downloaded_seg_count, averageSpeed, currentSpeed, contentLength, downloadedLength, url, map);
          }
        } catch (Exception e1) {
          e1.printStackTrace();
        }
      }
    });
  }

  /** * 提供通知获得回调的接口（网速状态） */ public static void sendOnNetSpeedStatus(final int m3u8key, final int averageSpeed, final int currentSpeed, final int seg_no, final int seg_count, final int downloaded_seg_count, final int downloaded_seg_times) {
    if (ProxyP2pTest.isTestM3u8(m3u8key)) {
      return;
    }
    // No map is built here; the raw numbers go straight to the listener.
    UserTrackThread.getIntance().commit(new Runnable() {

      @Override
      public void run() {
        try {
          if (m3u8key > 0 && !M3u8Data.isRunning(m3u8key)) {
            if (PLg.isEnable()) {
              PLg.d(TAG, "sendOnNetSpeedStatus server has stop.");
            }
            return;
          }
          if (netWorkListener != null) {
            netWorkListener.onNetSpeedStatus(averageSpeed, currentSpeed, seg_no, seg_count, downloaded_seg_count, downloaded_seg_times);
            if (PLg.isEnable()) {
              PLg.d(TAG, "sendOnNetSpeedStatus averageSpeed=" + averageSpeed + ", currentSpeed=" + currentSpeed + ", seg_no=" + seg_no + ", seg_count=" + seg_count + ", downloaded_seg_count=" + downloaded_seg_count + ", downloaded_seg_times=" + downloaded_seg_times);
            }
          }
        } catch (Exception e1) {
          e1.printStackTrace();
        }
      }
    });
  }

  /** * 提供通知获得回调的接口（返回视频时长） * * @param totalDuration */ public static void sendOnDuration(final int m3u8key, final double totalDuration) {
    if (ProxyP2pTest.isTestM3u8(m3u8key)) {
      return;
    }
    UserTrackThread.getIntance().commit(new Runnable() {

      @Override
      public void run() {
        try {
          if (m3u8key > 0 && !M3u8Data.isRunning(m3u8key)) {
            if (PLg.isEnable()) {
              PLg.d(TAG, "sendOnDuration server has stop.");
            }
            return;
          }
          if (netWorkListener != null) {
            netWorkListener.onDuration(totalDuration);
            if (PLg.isEnable()) {
              PLg.d(TAG, "sendOnDuration totalDuration : " + totalDuration);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Enriches every event map with the proxy version, the fuzzy-match flag as "1" or "0", and the
   * playlist's encryption key string when the key has a media playlist with one.
   */
  private static void addParams(int key, Map<String, String> map) {
    if (map != null) {
      map.put("ts_proxy_version", "2.0.4.6");
      map.put("PROXY_FUZZY_IS_OPEN", RuntimeConfig.PROXY_FUZZY_IS_OPEN ? "1" : "0");
      HlsMediaPlaylist hlsMediaPlaylist = M3u8Data.getHlsMediaPlaylist(key);
      if (hlsMediaPlaylist != null && !TextUtils.isEmpty(hlsMediaPlaylist.encryptionKeyAll)) {
        map.put("PROXY_DRM_ECM", hlsMediaPlaylist.encryptionKeyAll);
      }
    }
  }

  /**
   * Sets the request type used by HttpNetTool for the whole process, not per key.
   */
  public static void setProxyUsedNet(int proxy_used_net) {
    HttpNetTool.HTTP_NET_TOOL_REQUEST_TYPE = proxy_used_net;
  }
}
