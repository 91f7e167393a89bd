package com.calbetra.m3u8Proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.calbetra.m3u8Proxy.p2pdb.P2PCacheDao;
import com.calbetra.m3u8Proxy.p2pdb.P2PPushDao;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PCacheBean;
import com.calbetra.m3u8Proxy.videocache.StorageUtils;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.yunos.tv.common.common.proxy.NativeGeneralFuncsRegister;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * Job 12: a hot list from the gateway fills the P2P disk cache, the disk policies keep it under
 * its limit, and the hot-show list is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class P2PHotListTest {
    private static final String CACHE_CAP = "sysplayer.proxy.pp2p.cache.max_other";
    @ClassRule
    public static final OriginServer origin = new OriginServer();
    private PlayerProxyPlugin proxy;
    private File root;

    @BeforeClass
    public static void pointAtOrigin() {
        System.setProperty("proxy.gateway.url", origin.url("/gw"));
        System.setProperty("proxy.ups.url", origin.url("/ups/{id}"));
    }

    /** The host: a device with 4 G of external storage, 2 G free, starts the service. */
    @Before
    public void startService() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        Robolectric.buildService(PlayerProxyService.class, new Intent().putExtra("accsTag", "test")).create().startCommand(0, 1);
        proxy = PlayerProxyServiceTest.startService();
        root = StorageUtils.getIndividualCacheDirectory(ProxyConfig.sContext);
    }

    @After
    public void dropCap() throws Exception {
        pushConfig(null);
    }

    /**
     * The host's config push: the cloud caps the P2P cache at this many bytes (null: the code's
     * own cap). The proxy registers its listeners just after it starts listening, so the push is
     * repeated until it takes.
     */
    private static void pushConfig(final String cap) throws Exception {
        await(new Callable<Object>() {
            @Override
            public Object call() {
                NativeGeneralFuncsRegister.a().dispatch("TordatiaOrange", Collections.singletonMap(CACHE_CAP, cap));
                return cap == null || cap.equals(CloudConfigWrapper.getConfigValue(CACHE_CAP, null)) ? "" : null;
            }
        });
    }

    /** A video of three segments on the origin, known to the play-info service. */
    private static void addVideo(String vid) {
        origin.addVod("/hot/" + vid, 3);
        origin.files.put("/ups/" + vid, ("{\"m3u8Url\":\"" + origin.url("/hot/" + vid + "/index.m3u8?vid=" + vid + "&type=mp4") + "\"}").getBytes());
    }

    /** The gateway answers with this list and the host's push starts a fetch. */
    private static void fetch(String list, String vid, String extra) {
        addVideo(vid);
        origin.files.put("/gw/mtop.ott.tvp2pcloud.getHotVideo/2.0/",
                ("{\"ret\":\"SUCCESS\",\"data\":{\"" + list + "\":[{\"videoId\":\"" + vid + "\"," + extra + "}]}}").getBytes());
        NativeGeneralFuncsRegister.a().dispatch("shuttle", "{\"sysplayer.proxy.pp2p.cache.immediate.start\":true}");
    }

    private static <T> T await(Callable<T> what) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        T value = what.call();
        while (value == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            value = what.call();
        }
        return value;
    }

    /** The video's p2pPush row once its download has ended. */
    private static P2PCacheBean finished(final String vid) throws Exception {
        return await(new Callable<P2PCacheBean>() {
            @Override
            public P2PCacheBean call() {
                P2PCacheBean row = P2PPushDao.getVideoBeanById(vid + "_mp4");
                return row != null && "3".equals(row.vvCount) ? row : null;
            }
        });
    }

    /** Segments cached for the video, each checked against the origin's bytes. */
    private int segments(String vid) throws Exception {
        File dir = new File(root, vid + "_mp4");
        String[] names = dir.list();
        int count = 0;
        for (int i = 0; names != null && i < names.length; i++) {
            if (!names[i].endsWith(".m3u8")) {
                int no = Integer.parseInt(names[i].substring(names[i].lastIndexOf('_') + 1));
                assertArrayEquals(names[i], OriginServer.segment(no), java.nio.file.Files.readAllBytes(new File(dir, names[i]).toPath()));
                count++;
            }
        }
        return count;
    }

    private static boolean gone(final String vid) throws Exception {
        return await(new Callable<Object>() {
            @Override
            public Object call() {
                return P2PPushDao.getVideoBeanById(vid + "_mp4") == null ? vid : null;
            }
        }) != null;
    }

    @Test
    public void hotListLeavesSegmentsAndRows() throws Exception {
        pushConfig("2147483648"); // the code's own cap: pushed to know the proxy hears the host
        fetch("pushList", "V1", "\"tsRegion\":\"0,100\"");
        P2PCacheBean row = finished("V1");
        assertNotNull("no p2pPush row", row);
        assertEquals("3", row.tsCount);
        assertEquals("mp4", row.quality);
        assertTrue(row.m3u8Url, row.m3u8Url.endsWith("/hot/V1/index.m3u8?vid=V1&type=mp4"));
        assertEquals(3, segments("V1"));
        P2PCacheBean hot = P2PCacheDao.getVideoBeanById("V1");
        assertNotNull("hot list not stored", hot);
        assertEquals("1", hot.isPrepush);
    }

    /** Server-pushed videos: a video no longer pushed goes, with its row, once the cap is passed. */
    @Test
    public void pushPolicyTrimsPastItsLimit() throws Exception {
        pushConfig("25000"); // one video of three segments fits, two do not
        fetch("pushList", "P1", "\"tsRegion\":\"0,100\"");
        assertNotNull(finished("P1"));
        assertEquals(3, segments("P1"));

        fetch("pushList", "P2", "\"tsRegion\":\"0,100\"");
        assertNotNull(finished("P2"));
        assertEquals(3, segments("P2"));
        assertTrue("P1's row kept", gone("P1"));
        assertFalse("P1 kept past the limit", new File(root, "P1_mp4").exists());
    }

    /** The client's own pick: over the cap a colder video is refused, a hotter one evicts. */
    @Test
    public void sizePolicyKeepsTheHottest() throws Exception {
        pushConfig("25000");
        fetch("hotList", "C1", "\"weight\":9");
        assertNotNull(finished("C1"));
        assertEquals(3, segments("C1"));

        fetch("hotList", "C2", "\"weight\":1");
        assertEquals("0", finished("C2").tsCount);
        assertEquals(0, segments("C2"));
        assertEquals(3, segments("C1"));

        fetch("hotList", "C3", "\"weight\":20");
        assertEquals("3", finished("C3").tsCount);
        assertEquals(3, segments("C3"));
        assertFalse("colder C1 kept past the limit", new File(root, "C1_mp4").exists());
    }

    @Test
    public void hotShowListIsStored() throws Exception {
        origin.files.put("/gw/mtop.ott.tvp2pcloud.getHotShowList/1.0/",
                "{\"ret\":\"SUCCESS\",\"data\":{\"result\":[{\"showId\":\"S1\",\"weight\":3.5},{\"showId\":\"S2\",\"weight\":1}]}}".getBytes());
        HashMap<String, String> extra = new HashMap<String, String>();
        extra.put("proxy_hot_cache_data_show_id", "S1");
        String localUrl = proxy.getLocalURL(origin.addVod("/show", 2), false, extra, false);
        P2PCacheBean row = await(new Callable<P2PCacheBean>() {
            @Override
            public P2PCacheBean call() {
                return P2PCacheDao.getVideoBeanById("S2");
            }
        });
        proxy.stopServer(localUrl);
        assertNotNull("hot-show list not stored", row);
        assertEquals("showId", row.isExist);
        assertEquals("2", row.isPrepush);
        assertNotNull(P2PCacheDao.getVideoBeanById("S1"));
    }
}
