/*
 * Round-trips rows through the two P2P tables: cache rows keyed by videoId, and push rows keyed by
 * the cache directory name, which is the videoId and quality joined by an underscore. Each step
 * writes, reads back and deletes through the static DAOs.
 */
package com.calbetra.m3u8Proxy.p2pdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calbetra.m3u8Proxy.ProxyConfig;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PCacheBean;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class P2PDaoTest {

    @Test
    public void hotListAndPushRowsRoundTripThroughTheDatabase() {
        // The DAOs take no context argument, so the context is set before the first call.
        ProxyConfig.sContext = RuntimeEnvironment.getApplication();
        P2PCacheBean hot = bean("V1", P2PConstant.VIDEO_FROM_PUSH, "20240101");
        assertTrue(P2PCacheDao.updateP2PCache(hot, true));
        assertTrue(P2PCacheDao.updateP2PCache(bean("V2", P2PConstant.VIDEO_FROM_HOT, "20240101"), true));
        // a second write of a videoId replaces its row
        hot.vvCount = "9";
        assertTrue(P2PCacheDao.updateP2PCache(hot, true));
        // Two rows remain, because the second write of V1 replaced its row instead of adding one.
        assertEquals(2, P2PCacheDao.getSqlP2PCacheDao().getDataCount());
        assertEquals("9", P2PCacheDao.getVideoBeanById("V1").vvCount);
        // Only V1 was marked `VIDEO_FROM_PUSH`; V2 came from the hot list, so only V1 is listed
        // for the date.
        assertEquals(Collections.singletonList("V1"), P2PCacheDao.getHotVideoListByPrepush("20240101"));
        assertTrue(P2PCacheDao.hasDownload("20240101"));
        // The call returns the number of rows removed, here one.
        assertEquals(1, P2PCacheDao.deleteById("V2"));
        assertNull(P2PCacheDao.getVideoBeanById("V2"));

        // push rows are keyed by the cache directory name <vid>_<quality>
        P2PPushDao.savePushDataToDB(bean("V1", P2PConstant.VIDEO_FROM_PUSH, "20240101"));
        // The lookup by vid and quality finds the row saved under the joined name "V1_mp4".
        P2PCacheBean push = P2PPushDao.getP2PPushBean("V1", "mp4");
        assertEquals("V1_mp4", push.videoId);
        assertEquals("mp4", push.quality);
        assertEquals("{\"from\":\"collection\"}", push.dataInfo);
        assertEquals(push.m3u8Url, P2PPushDao.getVideoBeanById("V1_mp4").m3u8Url);
        P2PPushDao.deleteById("V1_mp4");
        assertNull(P2PPushDao.getVideoBeanById("V1_mp4"));
        // the two tables are apart
        assertEquals("9", P2PCacheDao.getVideoBeanById("V1").vvCount);
    }

    /**
     * Each bean starts with vvCount "3", and its m3u8Url is built from the vid, so every row has
     * its own URL.
     */
    private static P2PCacheBean bean(String vid, String from, String date) {
        P2PCacheBean bean = new P2PCacheBean();
        bean.videoId = vid;
        bean.vvCount = "3";
        bean.quality = "mp4";
        bean.m3u8Url = "http://localhost:8000/" + vid + ".m3u8";
        bean.isPrepush = from;
        bean.dataInfo = "{\"from\":\"collection\"}";
        bean.date = date;
        return bean;
    }
}
