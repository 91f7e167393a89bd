package com.calbetra.ottsdkwrapper;

import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;

/**
 * What the host app tells the proxy about itself, read from system properties: proxy.debug,
 * proxy.thirdparty, proxy.license and proxy.ttid.
 */
public class ConstantWrapper {

    public static class OTTPlayer {
        // a debug build; off unless proxy.debug=true
        public static boolean isDebug() {
            return Boolean.getBoolean("proxy.debug");
        }

        // running inside a third-party app, where P2P, location and the hot lists stay off
        public static boolean isThirdParty() {
            return Boolean.getBoolean("proxy.thirdparty");
        }

        // the player is up once PlayerProxyImpl has been initialised
        public static boolean isInit() {
            return "started".equals(System.getProperty("com.calbetra.m3u8Proxy.PlayerProxyService"));
        }

        // the licence of the host; -1 when none is set
        public static int getLicense() {
            return ProxyUtils.strToInt(System.getProperty("proxy.license"), -1);
        }

        public static String getYkTtid() {
            return System.getProperty("proxy.ttid", "");
        }
    }

    public static class OttMTopConst {
        // the channel id sent with gateway calls
        public static String getTtid() {
            return System.getProperty("proxy.ttid", "");
        }
    }
}
