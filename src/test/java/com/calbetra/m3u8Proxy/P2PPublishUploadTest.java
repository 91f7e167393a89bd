package com.calbetra.m3u8Proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PCacheMgr;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PConstant;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PProxyCacheUtils;
import com.calbetra.m3u8Proxy.videocache.StorageUtils;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.p2p.d;
import com.yunos.tv.common.common.proxy.NativeGeneralFuncsRegister;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;

/**
 * Job 13: a cached video is published and served to peers, a played stream is saved into the P2P
 * cache, a super peer plays a live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class P2PPublishUploadTest {
    @ClassRule
    public static final OriginServer origin = new OriginServer();

    /**
     * The device: external storage and memory with room to spare. The host starts the
     * service with its P2P tag. The cache root is the one the P2P scheduler sets, which an earlier
     * run may have left elsewhere in this process.
     */
    private static File start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 8 << 20, 4 << 20, 4 << 20);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = memory.totalMem = 1L << 30;
        Shadows.shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        Robolectric.buildService(PlayerProxyService.class, new Intent().putExtra("accsTag", "test")).create().startCommand(0, 1);
        PlayerProxyServiceTest.startService();
        File root = StorageUtils.getIndividualCacheDirectory(ProxyConfig.sContext);
        P2PCacheMgr.getInstance().setSaveDir(root);
        return root;
    }

    private static void push(String json) {
        NativeGeneralFuncsRegister.a().dispatch("shuttle", json);
    }

    /** A peer asks this device's P2P engine for a segment and reads it whole; null when refused. */
    private static byte[] peerGet(String name, long waitMs) throws Exception {
        long end = System.currentTimeMillis() + waitMs;
        IP2p.ITsData data;
        while ((data = d.a().peerRequest(0, name, "peer", 0)) == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        if (data == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = data.getData(buf, 0, buf.length, out.size(), 1000)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    @Test
    public void cachedVideoIsPublishedAndServedToPeers() throws Exception {
        // a video an earlier run cached: its playlist names the stream, its segments follow
        File root = start();
        File made = new File(root.getParentFile(), "other");
        assertTrue(made.mkdirs());
        try (FileWriter w = new FileWriter(new File(made, "V1_mp4_20240101_0_2.m3u8"))) {
            w.write(origin.url("/v1/index.m3u8?vid=V1&type=mp4"));
        }
        Files.write(new File(made, "V1_mp4_0a_0").toPath(), OriginServer.segment(0));
        Files.write(new File(made, "V1_mp4_1b_1").toPath(), OriginServer.segment(1));
        assertTrue(made.renameTo(new File(root, "V1_mp4")) && made.mkdir());
        Files.write(new File(made, "V1_mp4_0a_0").toPath(), OriginServer.segment(2));

        push("{\"sysplayer.proxy.pp2p.cache.immediate.start\":true}");
        assertArrayEquals(OriginServer.segment(1), peerGet("V1_mp4_1b_1", 20000));
        assertArrayEquals(OriginServer.segment(0), peerGet("V1_mp4_0a_0", 0));
        // a name that leads out of the video's folder is refused
        assertNull(peerGet("../../other/V1_mp4_0a_0", 0));

        PlayerProxyClient.getPlayerProxyClient().getPlugin().getProxyValueFromKey("shuttle_app_exit");
        assertNull(peerGet("V1_mp4_0a_0", 0));
    }

    @Test
    public void playedSegmentsLandInTheP2PCache() throws Exception {
        File dir = new File(start(), "V2_mp4");
        // cached segments carry an md5 header, which peers never see
        CloudConfigWrapper.updatePropertys(Collections.singletonMap("proxy.pp2p.cache.md5", "true"));
        P2PProxyCacheUtils.resetConfig();
        try {
            PlayerProxyPlugin proxy = PlayerProxyClient.getPlayerProxyClient().getPlugin();
            String localUrl = proxy.getLocalURL(origin.addVod("/v2", 3) + "?vid=V2&type=mp4", false, new HashMap<String, String>(), false);
            for (String line : new String(OriginServer.get(localUrl)).split("\n")) {
                if (!line.isEmpty() && !line.startsWith("#")) OriginServer.get(line);
            }
            // the stream's save session has opened once its playlist is in the cache
            long end = System.currentTimeMillis() + 10000;
            for (String[] saved; ((saved = dir.list((f, n) -> n.endsWith(".m3u8"))) == null || saved.length == 0)
                    && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
            }
            proxy.stopServer(localUrl);
            for (int i = 0; i < 3; i++) {
                String name = "V2_mp4_" + ProxyUtils.getMd5Value("/v2/seg" + i + ".ts") + "_" + i;
                assertArrayEquals(name, OriginServer.segment(i), peerGet(name, 10000));
                assertEquals(OriginServer.segment(i).length + P2PConstant.PROXY_P2P_MD5_LENGTH, new File(dir, name).length());
            }
        } finally {
            CloudConfigWrapper.updatePropertys(Collections.<String, String>singletonMap("proxy.pp2p.cache.md5", null));
            P2PProxyCacheUtils.resetConfig();
        }
    }

    @Test
    public void superPeerPlaysTheLiveStream() throws Exception {
        start();
        PlayerProxyPlugin proxy = PlayerProxyClient.getPlayerProxyClient().getPlugin();
        // the host's own playback has ended, so the super peer does not yield to it
        proxy.stopServer(proxy.getLocalURL(origin.addVod("/before", 1), false, new HashMap<String, String>(), false));
        StringBuilder live = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:100\n");
        for (int i = 0; i < 3; i++) {
            live.append("#EXTINF:1.0,\nseg").append(i).append(".ts\n");
            origin.files.put("/live/seg" + i + ".ts", OriginServer.segment(i));
        }
        origin.files.put("/live/L1.m3u8", live.toString().getBytes());
        System.setProperty("proxy.live.url", origin.url("/live/{id}.m3u8"));
        ProxyConfig.sContext.getSharedPreferences("super_peer", Context.MODE_PRIVATE).edit().putBoolean("is_super", true).commit();
        // test devices start spread over a bucket of 5 s steps by their id; the cloud sets one
        // that leaves this device (almost) no wait
        int hash = anet.channel.n.q.a(ProxyConfig.sContext).hashCode();
        int bucket = 10;
        for (int b = 11; b <= 200; b++) if (Math.abs(hash % b) < Math.abs(hash % bucket)) bucket = b;
        CloudConfigWrapper.updatePropertys(Collections.singletonMap("proxy.pp2p.test.bucket", String.valueOf(bucket)));
        try {
            push("{\"sysplayer.proxy.start.super.peer\":\"true,L1,1\"}");
            long end = System.currentTimeMillis() + 30000;
            while (!origin.served.contains("/live/seg2.ts") && System.currentTimeMillis() < end) Thread.sleep(100);
            for (int i = 0; i < 3; i++) {
                assertTrue(origin.served.toString(), origin.served.contains("/live/seg" + i + ".ts"));
            }
        } finally {
            // the live window closes now: the fake player stops its stream and ends
            push("{\"sysplayer.proxy.super.peer.duration\":\"0\"}");
            System.clearProperty("proxy.live.url");
            CloudConfigWrapper.updatePropertys(Collections.<String, String>singletonMap("proxy.pp2p.test.bucket", null));
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                    && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "sp.client".equals(t.getName())); ) {
                Thread.sleep(100);
            }
        }
    }
}
