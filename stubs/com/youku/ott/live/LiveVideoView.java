// Stand-in for the host's live player component, as far as it resolves a live id to the live m3u8
// URL: the URL comes from the system property proxy.live.url, where "{id}" stands for the live id.
// The live window starts now and lasts the given number of hours.
package com.youku.ott.live;

import android.content.Context;

import java.util.HashMap;

public class LiveVideoView {

    public interface LiveUrlResult {
        void onSuccess(String liveUrlM3u8, HashMap<String, String> utInfo, long start, long end);

        void onFail(String errorMsg);
    }

    public static void getLiveUrl(final String liveId, Object extra, final int hours, Context context,
                                  final LiveUrlResult result) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String url = System.getProperty("proxy.live.url", "");
                if (liveId == null || liveId.isEmpty() || url.isEmpty()) {
                    result.onFail("no live url for " + liveId);
                    return;
                }
                long start = System.currentTimeMillis();
                result.onSuccess(url.replace("{id}", liveId), new HashMap<String, String>(), start,
                        start + hours * 60 * 60 * 1000L);
            }
        }, "live-url");
        thread.setDaemon(true);
        thread.start();
    }
}
