package com.calbetra.m3u8Proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import com.yunos.tv.common.common.proxy.NativeGeneralFuncsRegister;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Job 10: what the host pushes on the config and push channels changes what the proxy does. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeConfigTest {
    static final String ORANGE = "TordatiaOrange";
    private static final String ACCS = "shuttle";
    private static final int MB = 1024 * 1024;
    @ClassRule
    public static final OriginServer origin = new OriginServer();

    /** Pushes as the host does, once the started service has put its listener on the channel. */
    static void push(String channel, Object data) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (NativeGeneralFuncsRegister.a().dispatch(channel, data) == 0) {
            assertTrue("nobody listens on " + channel, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Lets the proxy see 1 GB of free memory, so a new video keeps the memory cache and its settings on. */
    static void giveFreeMemory() {
        ActivityManager.MemoryInfo free = new ActivityManager.MemoryInfo();
        free.availMem = 1024L * MB;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(free);
    }

    private static String limitSpeed(PlayerProxyPlugin proxy, String time) throws InterruptedException {
        push(ACCS, "{\"sysplayer.proxy.vod.limitspeed\":true,\"sysplayer.proxy.vod.limitspeed.time\":\"" + time + "\"}");
        return proxy.getProxyValueFromKey("shuttle_limit_speed");
    }

    @Test
    public void pushedValuesChangeThePlayingProxy() throws Exception {
        PlayerProxyPlugin proxy = PlayerProxyServiceTest.startService();
        giveFreeMemory();
        Map<String, String> orange = new HashMap<String, String>();
        orange.put("sysplayer.proxy.cache.memory.totalsize", "24,24,24,24,24");
        orange.put("sysplayer.proxy.domain.m3u8", "m3u8-a.test,m3u8-b.test,odd.test");
        orange.put("sysplayer.proxy.vod.limitspeed", "false");
        orange.put("sysplayer.proxy.m3u8.waittime.preload", "15000");
        try {
            push(ORANGE, orange);
            push(ACCS, "{\"sysplayer_force_cdnip\":{\"cdn.test\":\"127.0.0.11;-1\"}}");
            assertEquals("127.0.0.11", RuntimeConfig.hasForceCdnip("cdn.test", null));
            // malformed pushes are dropped: a config that is no map, broken JSON, another type
            push(ORANGE, "sysplayer.proxy.vod.limitspeed=true");
            push(ACCS, "{\"sysplayer_force_cdnip\":{\"bad.test\":\"127.0.0.12;-1\"}");
            push(ACCS, 42);
            assertNull(RuntimeConfig.hasForceCdnip("bad.test", null));
            assertEquals("127.0.0.11", RuntimeConfig.hasForceCdnip("cdn.test", null));

            // a new video applies the config: pool size, domain table, speed limit switch
            String localUrl = proxy.getLocalURL(origin.addVod("/config", 2), false, new HashMap<String, String>(), false);
            String playlist = new String(OriginServer.get(localUrl));
            int at = playlist.indexOf("http://127.0.0.1");
            assertArrayEquals(OriginServer.segment(0), OriginServer.get(playlist.substring(at, playlist.indexOf('\n', at))));
            long end = System.currentTimeMillis() + 20000;
            while ((RuntimeConfig.getNextM3u8Domain("m3u8-a.test") == null || TsMemoryPool.finalCapability() < 24 * MB
                    || !"false".equals(proxy.getProxyValueFromKey("shuttle_limit_speed")) || RuntimeConfig.M3U8_PRELOAD_SYNC_TIME == 2000)
                    && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals("m3u8-b.test", RuntimeConfig.getNextM3u8Domain("m3u8-a.test"));
            assertNull(RuntimeConfig.getNextM3u8Domain("odd.test"));
            assertTrue("pool " + TsMemoryPool.finalCapability(), TsMemoryPool.finalCapability() >= 24 * MB);
            assertEquals("false", proxy.getProxyValueFromKey("shuttle_limit_speed"));
            // a preload wait above the bound is held at the bound
            assertEquals(10000, RuntimeConfig.M3U8_PRELOAD_SYNC_TIME);
        } finally {
            for (String key : orange.keySet()) {
                orange.put(key, null);
            }
            push(ORANGE, orange);
            limitSpeed(proxy, "");
        }
    }

    /** "H|D|W,start,end": minutes of the hour, day or week, both ends in; a refused window limits always. */
    @Test
    public void speedLimitHoldsWithinThePushedWindow() throws Exception {
        PlayerProxyPlugin proxy = PlayerProxyServiceTest.startService();
        String[] units = {"H", "D", "W"};
        long[] periods = {3600000L, 86400000L, 7 * 86400000L};
        try {
            for (int i = 0; i < units.length; i++) {
                String unit = units[i];
                int last = (int) (periods[i] / 60000) - 1;
                int now = (int) ((System.currentTimeMillis() + RuntimeConfig.TIME_ZONE_OFFSET) % periods[i] / 60000);
                int away = (now + last / 2) % (last - 1);
                assertEquals(unit, "false", limitSpeed(proxy, unit + "," + away + "," + (away + 1)));
                assertEquals(unit, "true", limitSpeed(proxy, unit + "," + (away + 1) + "," + away));
                assertEquals(unit, "true", limitSpeed(proxy, unit + "," + away + "," + (away + 1) + ",9"));
                assertEquals(unit, "true", limitSpeed(proxy, unit.toLowerCase() + "," + away + "," + (away + 1)));
                // the last minutes of a period lie after every window that can be pushed
                if (now + 3 <= last) {
                    assertEquals(unit, "true", limitSpeed(proxy, unit + "," + Math.max(0, now - 1) + "," + (now + 2)));
                    assertEquals(unit, "false", limitSpeed(proxy, unit + "," + (now + 2) + "," + last));
                    assertEquals(unit, "true", limitSpeed(proxy, unit + "," + (now + 2) + "," + (last + 1)));
                }
            }
            // a special list that names another device leaves the pushed switch as it is
            push(ACCS, "{\"sysplayer.proxy.vod.limitspeed.special\":\"true@NoSuchModel\",\"sysplayer.proxy.vod.limitspeed\":false,"
                    + "\"sysplayer.proxy.vod.limitspeed.time\":\"\"}");
            assertEquals("false", proxy.getProxyValueFromKey("shuttle_limit_speed"));
        } finally {
            push(ACCS, "{\"sysplayer.proxy.vod.limitspeed.special\":\"\"}");
            limitSpeed(proxy, "");
        }
    }

    /** sysplayer_force_cdnip: "ip;ms" pairs per host, a negative time never ends; a broken value drops all. */
    @Test
    public void forcedCdnIpsFollowThePushedPairs() throws Exception {
        PlayerProxyServiceTest.startService();
        push(ACCS, "{\"sysplayer_force_cdnip\":{\"a.test\":\"cdn.test;-1;127.0.0.11;0;127.0.0.12;600000;127.0.0.13\","
                + "\"b.test\":\"cdn.test;-1\",\"c.test\":\"127.0.0.14;-1\"}}");
        assertEquals("127.0.0.12", RuntimeConfig.hasForceCdnip("a.test", null));
        assertNull(RuntimeConfig.hasForceCdnip("a.test", Collections.singleton("127.0.0.12")));
        assertNull(RuntimeConfig.hasForceCdnip("b.test", null));
        assertEquals("127.0.0.14", RuntimeConfig.hasForceCdnip("c.test", null));
        push(ACCS, "{\"sysplayer_force_cdnip\":\"127.0.0.15;-1\"}");
        assertNull(RuntimeConfig.hasForceCdnip("c.test", null));
    }
}
