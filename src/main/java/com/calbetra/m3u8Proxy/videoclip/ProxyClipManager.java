/*
 * Process-wide registry for video clip caches. It maps a session id to its VideoClipParamWrapper,
 * and each wrapper to a ProxyClipCache made on first use. Per-clip calls such as createFile,
 * addCacheFile, mergeCacheFile and cacheSize therefore reach the same cache for the same wrapper
 * key. Finished files go through onComplete to a ClipTotalSizeLruDiskUsage built with a byte
 * limit.
 */
package com.calbetra.m3u8Proxy.videoclip;

import android.text.TextUtils;

import com.calbetra.m3u8Proxy.ProxyConfig;
import com.calbetra.m3u8Proxy.file.ClipTotalSizeLruDiskUsage;
import com.calbetra.m3u8Proxy.file.DiskUsage;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.VideoClipParamWrapper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public class ProxyClipManager {
    private static final String TAG = "ClipManager";

    private static volatile ProxyClipManager ourInstance = null;

    private DiskUsage diskUsage;
    private ProxyClipManager() {
        init();
    }

    private void init() {
        // video_clip_cache_size is in megabytes and is used only when non-zero and at least
        // ProxyConfig.PROXY_KEY_CLIP_CACHE_SIZE bytes; otherwise that default applies. For
        // example, 200 gives 200 * 1024 * 1024 = 209715200 bytes. The 1024L keeps the product in
        // long arithmetic.
        int cache_size = CloudConfigWrapper.getConfigIntValue("video_clip_cache_size",0);
        long key_clip_cache_size = cache_size !=0 && cache_size * 1024L * 1024 >= ProxyConfig.PROXY_KEY_CLIP_CACHE_SIZE ? cache_size * 1024L * 1024 : ProxyConfig.PROXY_KEY_CLIP_CACHE_SIZE;
        diskUsage = new ClipTotalSizeLruDiskUsage(key_clip_cache_size);
    }

    public static ProxyClipManager getInstance(){
        // Double-checked locking; ourInstance is volatile.
        if(ourInstance==null){
            synchronized (ProxyClipManager.class){
                if(ourInstance==null){
                    ourInstance = new ProxyClipManager();
                }
            }
        }
        return ourInstance;
    }
    /**
     * An IOException from touch is only printed, so callers are not told the file was not
     * recorded.
     */
    public void onComplete(File file){
        try {
            if(file!=null && diskUsage!=null){
                diskUsage.touch(file);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keys are compared by the wrapper's equals and hashCode, so a wrapper rebuilt with the same
     * values finds the same cache only if those methods compare values.
     */
    private ConcurrentHashMap<VideoClipParamWrapper,ProxyClipCache> clipCacheParams = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String,VideoClipParamWrapper> videoClipParams = new ConcurrentHashMap<>();
    protected ProxyClipCache getClipCache(VideoClipParamWrapper params){
        // ConcurrentHashMap rejects null keys, so null params must return here before get.
        if(clipCacheParams==null || params==null){
            return null;
        }
        ProxyClipCache clipCache = clipCacheParams.get(params);
        // The cache's constructor also creates the clip folder.
        if(clipCache==null){
            clipCache = new ProxyClipCache(params);
            clipCacheParams.put(params,clipCache);
        }
        return clipCache;
    }
    public String getVideoClipCache(VideoClipParamWrapper params){
        ProxyClipCache clipCache = getClipCache(params);
        if(clipCache!=null){
            return clipCache.getVideoClipCache();
        }
        return "";
    }
    /**
     * ConcurrentHashMap throws NullPointerException for a null sid or params.
     */
    public void putClipParams(String sid,VideoClipParamWrapper params){
        if(videoClipParams!=null){
            videoClipParams.put(sid,params);
        }

    }
    public boolean isContains(String sid){
        return videoClipParams==null?false:videoClipParams.containsKey(sid);
    }
    public VideoClipParamWrapper getParams(String sid){
        return videoClipParams==null?null:videoClipParams.get(sid);
    }
    /**
     * Clears only the sid map; cache objects stay in clipCacheParams until removeCache drops them.
     */
    public void clearData(){
        if(videoClipParams!=null){
            videoClipParams.clear();
        }
    }
    public File createFile(VideoClipParamWrapper clipParam, int index) {
        ProxyClipCache clipCache = getClipCache(clipParam);
        return clipCache==null?null:clipCache.createFile(index);
    }
    public void clearCacheFile(VideoClipParamWrapper clipParam){
        ProxyClipCache clipCache = getClipCache(clipParam);
        if(clipCache!=null){
            clipCache.clearCacheFile();
        }
    }
    public void addCacheFile(VideoClipParamWrapper clipParam,int index, File file){
        ProxyClipCache clipCache = getClipCache(clipParam);
        if(clipCache!=null){
            clipCache.addCacheFile(index,file);
        }
    }
    public File mergeCacheFile(VideoClipParamWrapper clipParam,int index){
        ProxyClipCache clipCache = getClipCache(clipParam);
        return clipCache==null?null:clipCache.mergeFile(index);
    }
    public int cacheSize(VideoClipParamWrapper clipParam){
        ProxyClipCache clipCache = getClipCache(clipParam);
        return clipCache==null?0:clipCache.cacheSize();
    }
    public void removeCache(String sid) {
        if(videoClipParams==null || TextUtils.isEmpty(sid)){
            return;
        }
        VideoClipParamWrapper paramWrapper = videoClipParams.get(sid);
        if(paramWrapper!=null){
            // The two-argument remove deletes the entry only if the sid still maps to this
            // wrapper, so an entry put in the meantime is kept.
            videoClipParams.remove(sid,paramWrapper);
            removeCache(paramWrapper);
        }
    }
    /**
     * Drops only the in-memory cache object; files on disk are left alone.
     */
    public void removeCache(VideoClipParamWrapper params) {
        if(clipCacheParams!=null){
            clipCacheParams.remove(params);
        }
    }
}
