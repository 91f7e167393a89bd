package com.calbetra.m3u8Proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** Jobs 1 and 2: the host starts the service; a VOD stream plays through the proxy. */
@RunWith(RobolectricTestRunner.class)
public class PlayerProxyServiceTest {
    @ClassRule
    public static final OriginServer origin = new OriginServer();

    /** Starts the service as the host does and waits until the proxy listens. */
    public static PlayerProxyPlugin startService() throws Exception {
        Robolectric.buildService(PlayerProxyService.class).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 20000;
        // the server socket is kept once bound, with PROXY_LOCAL_PORT set to its port
        while (ReflectionHelpers.getStaticField(LocalServer.class, "SERVER") == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return PlayerProxyClient.getPlayerProxyClient().getPlugin();
    }

    @Test
    public void startedServiceAnswersRequests() throws Exception {
        PlayerProxyPlugin proxy = startService();
        assertSame(PlayerProxyImpl.getInstance(), proxy);
        int status = OriginServer.status("http://127.0.0.1:" + ProxyConfig.PROXY_LOCAL_PORT + "/nothing");
        assertTrue("answered with " + status, status >= 400 && status < 600);

        // a broken request line is refused at once while the client waits on the open connection
        try (Socket socket = new Socket("127.0.0.1", ProxyConfig.PROXY_LOCAL_PORT)) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write("GET\r\n\r\n".getBytes());
            String reply = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
            assertTrue(reply, reply.startsWith("HTTP/1.1 400"));
        }
    }

    @Test
    public void vodPlaysThroughTheProxy() throws Exception {
        PlayerProxyPlugin proxy = startService();
        String localUrl = proxy.getLocalURL(origin.addVod("/vod", 3), false, new HashMap<String, String>(), false);
        assertTrue(localUrl, localUrl.startsWith("http://127.0.0.1:" + ProxyConfig.PROXY_LOCAL_PORT));

        String playlist = new String(OriginServer.get(localUrl));
        List<String> segments = new ArrayList<String>();
        for (String line : playlist.split("\n")) {
            if (!line.isEmpty() && !line.startsWith("#")) segments.add(line);
        }
        assertEquals(playlist, 3, segments.size());
        for (int i = 0; i < segments.size(); i++) {
            String seg = segments.get(i);
            assertTrue(seg, seg.startsWith("http://127.0.0.1:" + ProxyConfig.PROXY_LOCAL_PORT));
            assertArrayEquals("segment " + i, OriginServer.segment(i), OriginServer.get(seg));
        }

        String badKey = segments.get(0).replaceAll("([?&]tpk=)\\d+", "$19999999");
        assertNotEquals(badKey, segments.get(0));
        assertEquals(417, OriginServer.status(badKey));
    }

    /** With CDN sniffing on, a slow segment's late detection stays with it and the next segment gets its own data. */
    @Test
    public void sniffedSegmentsKeepTheirOwnData() throws Exception {
        PlayerProxyPlugin proxy = startService();
        RuntimeConfigTest.giveFreeMemory();
        RuntimeConfigTest.push(RuntimeConfigTest.ORANGE, Collections.singletonMap("sysplayer.proxy.cdnsniff", "true"));
        try {
            // a new video applies the pushed config
            OriginServer.get(proxy.getLocalURL(origin.addVod("/sniff-on", 1), false, new HashMap<String, String>(), false));
            long end = System.currentTimeMillis() + 20000;
            while (!RuntimeConfig.CDN_SNIFF_SWITCH && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertTrue(RuntimeConfig.CDN_SNIFF_SWITCH);
            origin.tsDelay = 600;
            List<String> segments = OriginServer.segments(proxy.getLocalURL(origin.addVod("/sniff", 3), false,
                    new HashMap<String, String>(), false));
            for (int i = 0; i < segments.size(); i++) {
                assertArrayEquals("segment " + i, OriginServer.segment(i), OriginServer.get(segments.get(i)));
            }
        } finally {
            origin.tsDelay = 0;
            RuntimeConfigTest.push(RuntimeConfigTest.ORANGE, Collections.singletonMap("sysplayer.proxy.cdnsniff", null));
            RuntimeConfig.CDN_SNIFF_SWITCH = false;
        }
    }

    /** Redirect IPs are kept 2 minutes unless the cloud says longer, in System.nanoTime ns, call after call. */
    @Test
    public void redirectIpsAreKeptForTheirOwnTime() {
        for (int i = 0; i < 3; i++) {
            assertEquals(120L * 1000000000L, (long) ReflectionHelpers.callStaticMethod(HttpNetTool.class, "getRedirect302IpTimeout"));
        }
    }
}
