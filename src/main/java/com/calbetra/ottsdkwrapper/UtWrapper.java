/*
 * Routes analytics events to the debug log. Each public entry point builds an event name and an
 * optional detail and passes them to send. send writes one info line only while logging is
 * enabled; otherwise the event is dropped. UtPublic supplies the shared event parameters.
 */
package com.calbetra.ottsdkwrapper;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics: each event is handed on to the log, under the tag UtWrapper.
 */
public class UtWrapper {
    private static final String TAG = "UtWrapper";

    private static void send(String event, String detail, Map<String, String> props) {
        if (PLg.isEnable()) {
            // props is appended by string concatenation, so a null map prints "null".
            // sendFakeLiveEvent(true, "7", "2", null) logs "fake_live_end live=7; screen=2 null".
            PLg.i(TAG, event + (detail == null ? "" : " " + detail) + " " + props);
        }
    }

    public static class UtManager {
        public static void sendCustomerEvent(String eventName, HashMap<String, String> props) {
            send(eventName, null, props);
        }

        public static void sendFakeLiveEvent(boolean isEnd, String liveId, String screenId, HashMap<String, String> info) {
            send(isEnd ? "fake_live_end" : "fake_live_start", "live=" + liveId + "; screen=" + screenId, info);
        }

        public static void sendFakeHeartbeat(String liveId, String screenId, String intervalSecond, HashMap<String, String> info) {
            send("fake_live_heartbeat", "live=" + liveId + "; screen=" + screenId + "; interval=" + intervalSecond, info);
        }
    }

    public static class UtPublic {
        // the public params of every event, never null; the ttid when the host set one
        public static Map<String, String> getParams() {
            // A fresh map is made on each call, so callers can add to it without changing later
            // results.
            Map<String, String> params = new HashMap<String, String>();
            String ttid = ConstantWrapper.OttMTopConst.getTtid();
            if (!TextUtils.isEmpty(ttid)) {
                params.put("ttid", ttid);
            }
            return params;
        }
    }

    public static class VpmLogManager {
        public static void sendP2PCacheValue(String eventName, HashMap<String, String> props) {
            send(eventName, "vpm", props);
        }
    }
}
