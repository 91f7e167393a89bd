package com.calbetra.ottsdkwrapper;

import android.text.TextUtils;

import com.calbetra.m3u8Proxy.ThreadPool;
import com.calbetra.m3u8Proxy.UpsLoadCallback;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Looks up the m3u8 URL of videos at the play-info service. Its address is the system property
 * proxy.ups.url, where "{id}" stands for the video id; definition, h265 and prepush go along as
 * query parameters, and the answer is JSON with the URL in "m3u8Url".
 */
public class UpsWrapper {
    private static final String TAG = "UpsWrapper";
    public static final String UPS_URL_PROPERTY = "proxy.ups.url";

    /**
     * Runs on the proxy's pool and always calls back once, with the videos found (an empty map
     * when none). An id may carry "_definition_h265" after the video id, as P2PCacheMgr passes it;
     * the map is keyed by the bare video id.
     */
    public void fetchM3U8List(final List<String> vids, final UpsLoadCallback callback, final boolean usePrePushCCode) {
        final List<String> ids = vids == null ? new ArrayList<String>() : new ArrayList<String>(vids);
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> result = new HashMap<String, String>();
                for (String id : ids) {
                    if (TextUtils.isEmpty(id)) {
                        continue;
                    }
                    int h = id.lastIndexOf('_');
                    int d = h > 0 ? id.lastIndexOf('_', h - 1) : -1;
                    String vid = d > 0 ? id.substring(0, d) : id;
                    String url = fetch(vid, d > 0 ? id.substring(d + 1, h) : "", d > 0 ? id.substring(h + 1) : "", usePrePushCCode);
                    if (!TextUtils.isEmpty(url)) {
                        result.put(vid, url);
                    }
                }
                if (callback != null) {
                    callback.upsLoad(result);
                }
            }
        });
    }

    private static String fetch(String vid, String definition, String h265, boolean prePush) {
        String base = System.getProperty(UPS_URL_PROPERTY, "");
        if (TextUtils.isEmpty(base)) {
            PLg.e(TAG, "no play-info address in " + UPS_URL_PROPERTY);
            return null;
        }
        HttpURLConnection conn = null;
        try {
            String address = base.replace("{id}", URLEncoder.encode(vid, "UTF-8"))
                    + (base.indexOf('?') >= 0 ? "&" : "?") + "vid=" + URLEncoder.encode(vid, "UTF-8")
                    + "&definition=" + URLEncoder.encode(definition, "UTF-8") + "&h265=" + URLEncoder.encode(h265, "UTF-8")
                    + "&prepush=" + (prePush ? "1" : "0");
            conn = (HttpURLConnection) new URL(address).openConnection();
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                PLg.e(TAG, "play-info " + address + " answered " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                body.write(buffer, 0, read);
            }
            in.close();
            String url = new JSONObject(body.toString("UTF-8")).optString("m3u8Url", "");
            if (PLg.isEnable()) {
                PLg.d(TAG, "vid=" + vid + "; m3u8=" + url);
            }
            return url;
        } catch (Throwable e) {
            PLg.e(TAG, "error fetch play info of " + vid, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
