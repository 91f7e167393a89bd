package com.calbetra.m3u8Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/**
 * The example: the host starts the service, the player plays the m3u8 given as the system
 * property m3u8 through the proxy. Not part of the default test run; the README names the command.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayExample {
    @Test
    public void play() throws Exception {
        String m3u8 = System.getProperty("m3u8");
        PlayerProxyPlugin proxy = PlayerProxyServiceTest.startService();
        String localUrl = proxy.getLocalURL(m3u8, false, new HashMap<String, String>(), false);
        System.out.println("local URL: " + localUrl);
        String playlist = new String(OriginServer.get(localUrl));
        System.out.println(playlist);
        for (String line : playlist.split("\n")) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                System.out.println(line + " -> " + OriginServer.get(line).length + " bytes");
            }
        }
    }
}
