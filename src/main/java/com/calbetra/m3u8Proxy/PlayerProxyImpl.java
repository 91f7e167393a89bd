package com.calbetra.m3u8Proxy;

import android.content.Context;
import android.text.TextUtils;

import com.calbetra.drm.base.DrmBase;
import com.calbetra.drm.irdeto.DrmWrapper;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PBackground;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PFetchTimer;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PLocationInfo;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PProxyCacheUtils;
import com.calbetra.m3u8Proxy.p2pvideocache.PP2PEngineMgr;
import com.calbetra.m3u8Proxy.playlist.HlsMediaPlaylist;
import com.calbetra.m3u8Proxy.videoclip.ProxyClipManager;
import com.calbetra.ottsdkwrapper.ConstantWrapper;
import com.calbetra.ottsdkwrapper.PLg;
import com.calbetra.ottsdkwrapper.VideoClipParamWrapper;
import com.calbetra.p2p.d;
import com.yunos.tv.common.http.HttpDnsLookupHelper;
import com.yunos.tv.common.http.HttpRequestManager;
import com.yunos.tv.common.utils.DebugConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

public class PlayerProxyImpl implements PlayerProxyPlugin {
    private static final String TAG = "PlayerProxyImpl";
    private Context mAppContext = null;

    /**
     * Holder class defers construction until the first getInstance call, and JVM class
     * initialisation makes that happen once even when several threads call getInstance at the same
     * time.
     */
    private static class INSTANCE {
        private static PlayerProxyImpl instance = new PlayerProxyImpl();
    }

    public static PlayerProxyImpl getInstance() {
        return INSTANCE.instance;
    }

    /**
     * Builds the relay listener once; it is handed to LocalServerHelp only later, in
     * startProxyServer.
     */
    private PlayerProxyImpl(){
        mYoukuHTTPDNetWorkListener = createYoukuHTTPDNetWorkListener();
    }

    /**
     * Field initialisers run before the constructor body, so the constructor's assignment replaces
     * this null rather than being overwritten by it.
     */
    private NetWorkListener mYoukuHTTPDNetWorkListener = null;
    /**
     * External listeners in registration order; every read and write synchronizes on this list,
     * and registerCallback keeps out duplicates.
     */
    private ArrayList<NetWorkListener> mListeners = new ArrayList<NetWorkListener>();
    /**
     * Each callback of the returned listener passes its arguments unchanged to every registered
     * listener, on the thread that raised the event.
     */
    private NetWorkListener createYoukuHTTPDNetWorkListener() {
        return new NetWorkListener() {
            @Override
            public void onNetSpeedStatus(int netSpeed, int netSpeedStable, int bufferTime, int bufferLength, int in_180s_rebuffer_time, int in_180s_rebuffer_times) {
                // The lock is held for the whole relay, so a registerCallback or
                // unregisterCallback on another thread waits until every listener has returned;
                // the count is read once under that lock.
                synchronized (mListeners) {
                    final int count = mListeners.size();
                    for (int i = 0; i < count; i++) {
                        NetWorkListener listener = mListeners.get(i);
                        if (listener != null) {
                            listener.onNetSpeedStatus(netSpeed, netSpeedStable, bufferTime,bufferLength, in_180s_rebuffer_time,in_180s_rebuffer_times);
                        }
                    }
                }
            }

            @Override
            public void onDuration(double duration) {
                synchronized (mListeners) {
                    final int count = mListeners.size();
                    for (int i = 0; i < count; i++) {
                        NetWorkListener listener = mListeners.get(i);
                        if (listener != null) {
                            listener.onDuration(duration);
                        }
                    }
                }
            }

            @Override
            public void onNetException(ErrorCode code, String errorInfo, Exception e, int playerCurPos, String curPlayingName, int curWatchTime, int seekTimes, int sourceM3U8Error, int sourceTsError, int dnsFailedCount, int connTotalTime, int readTotalTime, String m3u8url,Map<String, String> userInfo) {
                synchronized (mListeners) {
                    final int count = mListeners.size();
                    for (int i = 0; i < count; i++) {
                        NetWorkListener listener = mListeners.get(i);
                        if (listener != null) {
                            listener.onNetException(code, errorInfo, e, playerCurPos, curPlayingName, curWatchTime, seekTimes, sourceM3U8Error, sourceTsError, dnsFailedCount,connTotalTime,readTotalTime,m3u8url,userInfo);
                        }
                    }
                }
            }

            @Override
            public void onM3u8Info(ErrorCode code, String errorInfo, boolean cdnChanged, String m3u8IP, int willPlayIndex, Map<String, String> userInfo) {
                synchronized (mListeners) {
                    final int count = mListeners.size();
                    for (int i = 0; i < count; i++) {
                        NetWorkListener listener = mListeners.get(i);
                        if (listener != null) {
                            listener.onM3u8Info(code,errorInfo,cdnChanged,m3u8IP,willPlayIndex,userInfo);
                        }
                    }
                }
            }

            @Override
            public void onTsInfo(ErrorCode code, String url, Map<String, String> userInfo) {
                synchronized (mListeners) {
                    final int count = mListeners.size();
                    for (int i = 0; i < count; i++) {
                        NetWorkListener listener = mListeners.get(i);
                        if (listener != null) {
                            listener.onTsInfo(code,url, userInfo);
                        }
                    }
                }
            }

            @Override
            public void onRunningStatus(ErrorCode code, String runningUrl, Map<String, String> userInfo) {
                synchronized (mListeners) {
                    final int count = mListeners.size();
                    for (int i = 0; i < count; i++) {
                        NetWorkListener listener = mListeners.get(i);
                        if (listener != null) {
                            listener.onRunningStatus(code, runningUrl, userInfo);
                        }
                    }
                }
            }
            
            @Override
            public void onBackupInfo(ErrorCode code, String url, Map<String, String> userInfo) {
                synchronized (mListeners) {
                    final int count = mListeners.size();
                    for (int i = 0; i < count; i++) {
                        NetWorkListener listener = mListeners.get(i);
                        if (listener != null) {
                            listener.onBackupInfo(code, url, userInfo);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds one OkHttpClient that uses the platform's default SSLSocketFactory and an
     * HttpDnsLookupHelper resolver, then installs it through HttpRequestManager.
     */
    private void setupHttpClient(Context context) {
        if(PLg.isEnable()) {
            PLg.d(TAG,"setupHttpClient() - context:" + context);
        }
        DebugConfig.a(true);

        // 使用ip直接请求ups --> 将域名和ip绑定，使用域名进行访问
        HttpDnsLookupHelper.a("svc1.example", "203.0.113.10"); // 服务器ip
        HttpDnsLookupHelper.a("svc2.example", "203.0.113.10"); // 服务器ip
        HttpDnsLookupHelper.a("svc3.example", "203.0.113.10"); // 服务器ip
        HttpDnsLookupHelper.a("svc4.example", "203.0.113.10"); // 服务器ip
        HttpDnsLookupHelper.a("svc5.example", "203.0.113.10");  // 服务器ip
        HttpDnsLookupHelper.a("svc6.example", "203.0.113.10");  // 服务器ip


        // Any exception while building or installing the client is only logged and printed, and
        // the method then returns normally.
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            // 使用https方式请求ups --> 按系统默认方式校验ssl证书进行https访问
            builder.sslSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());

            // The resolver is created from the context passed in, so the context must be non-null
            // by the time the client is built.
            builder.dns(new HttpDnsLookupHelper(context, true));

            HttpRequestManager.c();
            HttpRequestManager.a(builder.build());

            if(PLg.isEnable()) {
                PLg.d(TAG,"setupHttpClient()");
            }
        } catch (Exception e) {
            if(PLg.isEnable()) PLg.d(TAG,"setupHttpClient() - caught exception:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Sets up the proxy once. It returns at once when the context is null or an application
     * context is already stored, so the repeated calls from PlayerProxyService's onCreate and
     * onStartCommand are harmless.
     */
    public void init(final Context context) {
        if(PLg.isEnable()) {
            PLg.d(TAG,"init() - context:" + context);
        }
        if (context == null || mAppContext != null) {
            return;
        }
        // Only the application context is kept, so this long-lived singleton does not hold a
        // short-lived context; if it comes back null, mAppContext stays null and a later init call
        // can try again.
        mAppContext = context.getApplicationContext();
        if (mAppContext == null) {
            PLg.e(TAG, "failed to get application context");
            return;
        }

        // The client is initialised before this object is installed as its plugin.
        PlayerProxyClient.getPlayerProxyClient().init(mAppContext);
        PlayerProxyClient.getPlayerProxyClient().installPlugin(this);
        // Process-wide system property that in-process code can read to see that the proxy service
        // has started.
        System.setProperty("com.calbetra.m3u8Proxy.PlayerProxyService","started");

        // These config values are copied before the server task is queued, so startProxyServer
        // sees them when it runs.
        ProxyConfig.TTID = ConstantWrapper.OttMTopConst.getTtid();
        ProxyConfig.IS_DEBUG = ConstantWrapper.OTTPlayer.isDebug();

        // The server starts on a pool thread, and init does not wait for startProxyServer to
        // finish.
        ThreadPool.execute(new Runnable(){
            @Override
            public void run() {
                PlayerProxyImpl.this.startProxyServer();
            }
        });
    }

    public Context getAppContext() {
        return mAppContext;
    }

    /**
     * Returns "" unless the tag marks a small video clip and carries a non-empty clip_id;
     * otherwise it returns what ProxyClipManager has cached for that clip.
     */
    public String getLocalVideoClip(Map<String, String> externalTag) {
        // A null tag yields an empty type string, which ProxyConst.isSmallVideoClip then checks.
        String cardVideoType = externalTag != null ? externalTag.get("card_video_type") : "";
        if (!ProxyConst.isSmallVideoClip(cardVideoType)) {
            return "";
        }

        String youkuVideoId = externalTag.get("clip_id");
        if (TextUtils.isEmpty(youkuVideoId)) {
            return "";
        }

        String tvTipc = externalTag.get("clip_from");
        String pkey = externalTag.get("clip_duration");
        String tvClientId = externalTag.get("clip_definition");

        // Constructor arguments are clip_from, clip_id, clip_definition, clip_duration, which is
        // not the order the tags are read above.
        VideoClipParamWrapper vcp = new VideoClipParamWrapper(tvTipc, youkuVideoId, tvClientId, pkey);
        return ProxyClipManager.getInstance().getVideoClipCache(vcp);
    }

    /**
     * Targets the loopback address and the configured proxy port; LocalServerHelp does the
     * rewriting itself.
     */
    public String getLocalURL(String uri, final boolean isPreload, Map<String, String> tag, boolean m3u8OnlineFirst){
        return LocalServerHelp.getLocalURL(uri, "127.0.0.1", ProxyConfig.PROXY_LOCAL_PORT, isPreload, tag, m3u8OnlineFirst);
    }

    /**
     * Runs on a ThreadPool thread queued by init. The local server is set up first, then the relay
     * listener is installed and saved state restored, and P2P services start last.
     */
    public void startProxyServer(){
        long startTime = System.currentTimeMillis();
        if(PLg.isEnable()) {
            PLg.d(TAG,"startProxyServer ...");
        }
        // Uses the application context stored by init and ProxyConfig.appKey; the elapsed time is
        // measured only for the debug log.
        LocalServer.init(getAppContext(), ProxyConfig.appKey);
        long endTime = System.currentTimeMillis();
        if(PLg.isEnable()) {
            PLg.d(TAG,"startProxyServer_used_time(ms):"+String.valueOf( endTime - startTime));
        }
        // The relay listener is installed after LocalServer.init, so events raised during that
        // init reach no registered listener.
        LocalServerHelp.setNetWorkListener(mYoukuHTTPDNetWorkListener);
        LocalServerHelp.restore();

        HttpNetTool.restoreSpeedIp();

        // P2P location lookup and P2P startup run only when the player is not a third-party build.
        if(!ConstantWrapper.OTTPlayer.isThirdParty()) {
            //get p2p location
            P2PLocationInfo.getFromNet();
            d.a().a(mAppContext, new Runnable() {
                @Override
                public void run() {
                    // The fetch timer gets its context before it is started, and P2PBackground is
                    // initialised after the timer starts.
                    P2PFetchTimer.getInstance().setContext(getAppContext());
                    P2PFetchTimer.getInstance().startTimer();
                    P2PBackground.init(mAppContext);
                }
            });
        }
    }

    /**
     * The server type string is passed to LocalServerHelp.stop unchanged.
     */
    public void stopServer(final String destroyServerType) {
        LocalServerHelp.stop(destroyServerType);
    }

    /**
     * Each backend is checked on its own, so a missing DRM_IRDETOD instance does not stop the
     * DRM_ALI session from being destroyed. When DRM_ENABLED is false, nothing happens.
     */
    public void destroyCurrDrmSession() {
        if(ProxyInnerConfig.DRM_ENABLED){
            DrmBase curIrDrmBase = DrmWrapper.getInstance().getCurrDrm(DrmWrapper.DRM_IRDETOD);
            if(curIrDrmBase != null){
                curIrDrmBase.destroyCurrDrmSessionAsync();
            }
            DrmBase curAliDrmBase = DrmWrapper.getInstance().getCurrDrm(DrmWrapper.DRM_ALI);
            if(curAliDrmBase != null){
                curAliDrmBase.destroyCurrDrmSessionAsync();
            }
        }
    }

    /**
     * Same pattern as destroyCurrDrmSession, but each backend is asked to destroy the session for
     * the given video id.
     */
    public void destroyDrmSession(String videoId) {
        if(ProxyInnerConfig.DRM_ENABLED){
            DrmBase curIrDrmBase = DrmWrapper.getInstance().getCurrDrm(DrmWrapper.DRM_IRDETOD);
            if(curIrDrmBase != null){
                curIrDrmBase.destroyDrmSessionAsync(videoId);
            }
            DrmBase curAliDrmBase = DrmWrapper.getInstance().getCurrDrm(DrmWrapper.DRM_ALI);
            if(curAliDrmBase != null){
                curAliDrmBase.destroyDrmSessionAsync(videoId);
            }
        }
    }

    /**
     * Calls forceQuit on each current backend that exists; does nothing when DRM is disabled.
     */
    public void setForceQuit() {
        if(ProxyInnerConfig.DRM_ENABLED){
            DrmBase curIrDrmBase = DrmWrapper.getInstance().getCurrDrm(DrmWrapper.DRM_IRDETOD);
            if(curIrDrmBase != null){
                curIrDrmBase.forceQuit();
            }
            DrmBase curAliDrmBase = DrmWrapper.getInstance().getCurrDrm(DrmWrapper.DRM_ALI);
            if(curAliDrmBase != null){
                curAliDrmBase.forceQuit();
            }
        }
    }

    /**
     * Calls shutdown on each current backend that exists; does nothing when DRM is disabled.
     */
    public void shutDownDrm() {
        if(ProxyInnerConfig.DRM_ENABLED){
            DrmBase curIrDrmBase = DrmWrapper.getInstance().getCurrDrm(DrmWrapper.DRM_IRDETOD);
            if(curIrDrmBase != null){
                curIrDrmBase.shutdown();
            }
            DrmBase curAliDrmBase = DrmWrapper.getInstance().getCurrDrm(DrmWrapper.DRM_ALI);
            if(curAliDrmBase != null){
                curAliDrmBase.shutdown();
            }
        }
    }

    public void releaseMemory() {
        TsMemoryManager.releaseMemory();
    }

    public int getHistorySpeed() {
        return TsMemoryManager.getHistorySpeed();
    }

    public boolean netSpeedSupport4K() {
        return TsMemoryManager.netSpeedSupport4K();
    }

    /**
     * Runs on the thread pool and returns at once. Java passes the arrays by reference, so changes
     * the caller makes to them afterwards can be seen by the task.
     */
    public void onlySee(final int[] starts, final int[] durations) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                TsMemoryManager.onlySee(starts,durations,true);
            }
        });
    }

    /**
     * The local URI is mapped to the m3u8 key TsMemoryManager uses; setInfoCallback and both
     * notifyLoading methods do the same lookup.
     */
    public void seekTo(String uri, int msec) {
        int key = LocalServerHelp.findM3u8KeyFromLocalUri(uri,true);
        TsMemoryManager.seekTo(key,msec);
    }

    public void setInfoCallback(String uri, PlayerInfoCallback cb) {
        int key = LocalServerHelp.findM3u8KeyFromLocalUri(uri,true);
        TsMemoryManager.setInfoCallback(key, cb);
    }

    public String getRealUrl(String uri) {
        return LocalServerHelp.getRealUrl(uri);
    }

    public void setFullScreenStatus(boolean isFull){
        TsMemoryThread.setFullScreenStatus(isFull);
    }

    public void speedMultiplier(boolean doFastConfig, float multiplier) {
        RuntimeConfig.speedMultiplier(doFastConfig, multiplier);
    }

    /**
     * Returns null for an empty uri, a negative offset, an unknown key, a missing playlist, an
     * out-of-range segment index or any exception. Otherwise it returns the segment's absolute
     * url, duration, start time (the playlist's microsecond fields) and index. For example, if
     * getStartSegNo gives 3 for a 10-segment playlist, segment 3 is described; if it gives 10, the
     * result is null.
     */
    public JSONObject getTsInfoImmed(String uri, int offsetTime){
        JSONObject tsInfo = null;
        if(!TextUtils.isEmpty(uri) && offsetTime >= 0){
            try{
                // Looks the uri up with M3u8Data.findKey, unlike the other methods here, which use
                // LocalServerHelp.findM3u8KeyFromLocalUri.
                int cacheKey = M3u8Data.findKey(uri);
                if(PLg.isEnable()) {
                    PLg.i(TAG, "getTsInfo m3u8:" + uri + " key:" + cacheKey);
                }
                if(cacheKey > 0){
                    HlsMediaPlaylist playlist = M3u8Data.getHlsMediaPlaylist(cacheKey);
                    if(playlist != null && playlist.segments != null){
                        int tsIndex = M3u8Data.getStartSegNo(offsetTime,playlist);
                        if(PLg.isEnable()) {
                            PLg.i(TAG, "getTsInfo tsIndex:" + tsIndex);
                        }
                        // The object is created before the range check and dropped again when the
                        // index falls outside the segment list.
                        tsInfo = new JSONObject();
                        if(tsIndex >= 0 && tsIndex < playlist.segments.size()){
                            HlsMediaPlaylist.Segment segment = playlist.segments.get(tsIndex);
                            // The segment URL is resolved against the playlist's real URL, not the
                            // local proxy URI.
                            tsInfo.put("url", segment.getUrl(playlist.getRealUrl()));
                            tsInfo.put("duration",segment.durationUs);
                            tsInfo.put("startTime",segment.relativeStartTimeUs);
                            tsInfo.put("index",tsIndex);
                        }else{
                            tsInfo = null;
                        }
                    }else{
                        if(PLg.isEnable()) {
                            PLg.i(TAG, "getTsInfo playlist null!");
                        }
                    }
                }else{
                    // When the key is unknown, only the currently playing key and its original URI
                    // are logged, for diagnosis; the result stays null.
                    int playingKey = M3u8Data.getPlayingKey();
                    if(PLg.isEnable()) {
                        PLg.i(TAG, "getTsInfo playingKey:" + playingKey + " m3u8:" + M3u8Data.getOriginalUri(playingKey));
                    }
                }
            }catch (Exception e){
                tsInfo = null;
                if(PLg.isEnable()) {
                    PLg.w(TAG, "getTsInfo error", e);
                }
            }
        }
        return tsInfo;
    }


    public String getProxyUrl(final String url, String urlBackup){
        // ConcurrentHashMap throws on null values, so the backup URL is put only when it is
        // non-empty; without it the key is simply absent.
        Map<String, String> map = new ConcurrentHashMap<String, String>();
        if (!TextUtils.isEmpty(urlBackup)) {
            map.put("m3u8_request_url_backup", urlBackup);
        }
        return LocalServerHelp.getLocalURL(url, map);
    }

    // 预加载
    public String startPreload(final String url, Map<String, String> extraInfo, boolean getLocalUrl) {
        // The start time is read from datasource_start_time_ms only when the value is all digits.
        // For example, "1500" gives 1500, while "-5" or "1.5" fail the check and leave 0.
        int startTime = 0;
        if (extraInfo != null && extraInfo.containsKey("datasource_start_time_ms")) {
            String seconds = extraInfo.get("datasource_start_time_ms");
            if (!TextUtils.isEmpty(seconds) && TextUtils.isDigitsOnly(seconds)) {
                startTime = Integer.parseInt(seconds);
            }
        }

        // A non-empty is_ad decides on its own: "2" gives true and "0" gives false. A non-numeric
        // value throws, the exception is swallowed, and isAd stays false. Only when is_ad is
        // missing or empty does preload_type "ad" count.
        boolean isAd = false;
        if (extraInfo != null) {
            try{
                String adString = extraInfo.get("is_ad");
                if(adString != null && adString.length() > 0){
                    isAd = Integer.parseInt(adString) > 0;
                }else {
                    isAd = "ad".equals(extraInfo.get("preload_type"));
                }
            }catch (Throwable throwable){

            }
        }

        // No preload starts when extraInfo is null or the source DRM type is DRM_IRDETOD or
        // DRM_ALI, but a local URL can still be returned below.
        if (extraInfo != null) {
            String drmType = extraInfo.get("source drm Type");
            if(!TextUtils.isEmpty(drmType) && (DrmWrapper.DRM_IRDETOD.equals(drmType) || DrmWrapper.DRM_ALI.equals(drmType))) {
                if(ProxyInnerConfig.DEBUG && PLg.isEnable()){
                    PLg.d(TAG,"startPreload drm do nothing");
                }
            }else {
                LocalServerHelp.startPreload(getAppContext(), url, startTime);
            }
        }

        if (getLocalUrl) {
            // The URL is built with isPreload false plus the isAd flag; when getLocalUrl is false
            // the method returns null.
            return LocalServerHelp.getLocalURL(url, "127.0.0.1", ProxyConfig.PROXY_LOCAL_PORT, false, extraInfo, isAd,true);
        }
        return null;
    }


    public void cancelPreload(List<String> urls) {
        LocalServerHelp.clearPreload(urls);
    }

    public void notifyLoadingStarted(String url, boolean isLive) {
        int key = LocalServerHelp.findM3u8KeyFromLocalUri(url,true);
        TsMemoryManager.notifyLoadingStarted(key,isLive);
    }

    public void notifyLoadingFinished(String url, boolean isLive) {
        int key = LocalServerHelp.findM3u8KeyFromLocalUri(url,true);
        TsMemoryManager.notifyLoadingFinished(key,isLive);
    }


    /**
     * Null is ignored, and a listener already present by equals is not added twice, so it never
     * receives an event more than once.
     */
    public void registerCallback(NetWorkListener cb) {
        if(PLg.isEnable()) {
            PLg.d(TAG,"registerCallback() called with: cb = [" + cb + "]");
        }
        if (cb != null) {
            synchronized (mListeners) {
                if (!mListeners.contains(cb)){
                    mListeners.add(cb);
                }
            }
        }
    }

    /**
     * Removes the first equal entry; a listener that was never registered is ignored.
     */
    public void unregisterCallback(NetWorkListener cb) {
        if(PLg.isEnable()) {
            PLg.d(TAG,"unregisterCallback() called with: cb = [" + cb + "]");
        }
        if (cb != null) {
            synchronized (mListeners) {
                int index = mListeners.indexOf(cb);
                if(index >= 0)
                    mListeners.remove(index);
            }
        }
    }

    /**
     * Answers three query keys and treats the others as commands. The commands (app exit,
     * background, foreground, and keys prefixed ott_player_history:) cause side effects and return
     * "". Exceptions are printed, and "" is returned for them and for unknown keys.
     */
    public String getProxyValueFromKey(String key) {
        try {
            if ("ts_proxy_ver_value".equals(key)) {
                return "2.0.4.6";
            } else if ("ts_real_time_speed".equals(key)) {
                return String.valueOf(TsMemoryThread.REAL_TIME_SPEED);
            } else if("shuttle_limit_speed".equals(key)){
                return String.valueOf(RuntimeConfig.isLimitSpeedOnVodEnable());
            } else if ("shuttle_app_exit".equals(key)) {
                if(ProxyInnerConfig.DEBUG && PLg.isEnable()) {
                    PLg.d(TAG, "getProxyValueFromKey key : " + key);
                }
                PP2PEngineMgr.getInstance().stopAll();
            } else if ("shuttle_app_onbackground".equals(key)) {
                if(ProxyInnerConfig.DEBUG && PLg.isEnable()) {
                    PLg.d(TAG, "getProxyValueFromKey key : " + key);
                }

                // Background sets the shared flag and asks the P2P engine to unpublish after a
                // delay; foreground clears the flag and removes that pending unpublish message.
                P2PProxyCacheUtils.mOnAppBackground = true;
                PP2PEngineMgr.getInstance().unPublishDelay();
            } else if ("shuttle_app_onforeground".equals(key)) {
                if(ProxyInnerConfig.DEBUG && PLg.isEnable()) {
                    PLg.d(TAG, "getProxyValueFromKey key : " + key);
                }
                P2PProxyCacheUtils.mOnAppBackground = false;
                PP2PEngineMgr.getInstance().removeMessageOnBgUnpublish();
            } else if(!TextUtils.isEmpty(key) && key.startsWith("ott_player_history:")) {
                LocalServerHelp.startLoadHistory(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Only a JSONObject is read. The first matching query wins, in this order: curDownTsInfo,
     * lastFailCdnIp, tsInfoOfIndex, getDnsSucCount. The first three need a positive m3u8 key from
     * the "m3u8" field. Any Throwable, or no match, gives null.
     */
    public Object getProxyProperty(Object obj) {
        try {
            if(obj instanceof JSONObject) {
                JSONObject json = (JSONObject)obj;
                String m3u8 = json.optString("m3u8");
                int m3u8Key = 0;
                if(m3u8 != null) {
                    m3u8Key = LocalServerHelp.findM3u8KeyFromLocalUri(m3u8,true);
                }

                long timeUs = json.optLong("curDownTsInfo",-1);
                // Needs a time above 0, so {"m3u8": uri, "curDownTsInfo": 0} falls through to the
                // later checks instead of asking for the segment at time 0.
                if(m3u8Key > 0 && timeUs > 0) {
                    return TsMemoryManager.getTsInfo(m3u8Key, timeUs);
                }

                long ip = json.optLong("lastFailCdnIp",-1);
                if(m3u8Key > 0 && ip > 0) {
                    return TsMemoryManager.getLastFailCdnIp(m3u8Key,ip);
                }

                int tsIndex = json.optInt("tsInfoOfIndex",-1);
                // Index 0 is accepted, so {"m3u8": uri, "tsInfoOfIndex": 0} returns the first
                // segment's info once the key is found.
                if(m3u8Key > 0 && tsIndex >= 0){
                    return TsMemoryManager.getTsInfoWithIndex(m3u8Key, tsIndex);
                }

                String enabled = json.optString("getDnsSucCount");
                // Only the exact string "1" asks for the DNS success count.
                if(("1").equals(enabled)){
                    return HttpNetTool.getDnsSucCount();
                }
            }
        } catch (Throwable e) {
        }
        return null;
    }
}
