package com.calbetra.drm.irdeto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calbetra.drm.ali.AliDrm;
import com.calbetra.m3u8Proxy.OriginServer;
import com.calbetra.m3u8Proxy.PlayerProxyPlugin;
import com.calbetra.m3u8Proxy.PlayerProxyServiceTest;
import com.calbetra.m3u8Proxy.RuntimeConfig;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Job 9: DRM streams opened on the started service are decrypted on their way to the player; the
 * host tears the sessions down.
 */
@RunWith(RobolectricTestRunner.class)
public class DrmSessionsTest {
    /** The engines' native calls, as "call ecm"; the ECM found by the handle the session got. */
    private static final List<String> CALLS = new CopyOnWriteArrayList<String>();
    private static final Map<String, String> ECMS = new ConcurrentHashMap<String, String>();
    private static final String ALI_KEY = "ali-content-key";
    private static final String CLEAR_FORGOTTEN = "sysplayer.proxy.clear.m3u8data";
    @ClassRule
    public static final OriginServer origin = new OriginServer();

    @After
    public void clearForgottenStreamsAgain() {
        CloudConfigWrapper.updatePropertys(Collections.<String, String>singletonMap(CLEAR_FORGOTTEN, null));
        RuntimeConfig.CLEAR_DATA_IF_FORGET_STOP = true;
    }

    @Test
    public void drmStreamsAreDecryptedAndTornDown() throws Exception {
        PlayerProxyPlugin proxy = PlayerProxyServiceTest.startService();
        // both streams are replayed after the second has started, which stops the first one's
        // download as left without stop; its data must stay (read again at each playback's start)
        CloudConfigWrapper.updatePropertys(Collections.singletonMap(CLEAR_FORGOTTEN, "false"));
        RuntimeConfig.CLEAR_DATA_IF_FORGET_STOP = false;
        Context ctx = RuntimeEnvironment.getApplication();
        ChinaSpy china = install(ChinaDrm.class, new ChinaSpy(ctx));
        AliSpy ali = install(AliDrm.class, new AliSpy(ctx));
        String k1 = keyLine("china", 0), k2 = keyLine("china", 1);
        Map<String, String> extra = new HashMap<String, String>();
        extra.put("source drm key", ALI_KEY);
        extra.put("source drm Type", DrmWrapper.DRM_IRDETOD);
        String chinaUrl = proxy.getLocalURL(serve("china"), false, extra, false);
        awaitCalls("startup"); // the engine starts on its own thread
        List<String> chinaTs = play(chinaUrl, "china", false);
        extra.put("source drm Type", DrmWrapper.DRM_ALI);
        List<String> aliTs = play(proxy.getLocalURL(serve("ali"), false, extra, false), "ali", false);
        // AliDrm decrypts with the host's key, ChinaDrm with each segment's key line
        assertEquals(CALLS.toString(), 2, Collections.frequency(CALLS, "decrypt " + ALI_KEY));
        assertEquals(CALLS.toString(), 1, Collections.frequency(CALLS, "decrypt " + k1));
        assertEquals(CALLS.toString(), 1, Collections.frequency(CALLS, "decrypt " + k2));

        proxy.destroyCurrDrmSession();
        awaitCalls("destroy " + ALI_KEY, "destroy " + k2);
        assertFalse(ali.hasDrmSession(ALI_KEY) || china.hasDrmSession(k2));
        // the engine's first session stays
        assertTrue(china.hasDrmSession(k1));

        replay(aliTs, chinaTs);
        proxy.destroyDrmSession(k2);
        proxy.destroyDrmSession(ALI_KEY);
        awaitCalls("decrypt " + ALI_KEY, "decrypt " + k2, "destroy " + ALI_KEY, "destroy " + k2);
        assertFalse(ali.hasDrmSession(ALI_KEY) || china.hasDrmSession(k2));

        replay(aliTs, chinaTs);
        proxy.setForceQuit();
        awaitCalls("quit " + k2, "destroy " + ALI_KEY);
        assertFalse(ali.hasDrmSession(ALI_KEY) || china.hasDrmSession(k2));

        proxy.shutDownDrm();
        awaitCalls("shutdown");
    }

    /** Sessions made at the host's asking, and made again for a key whose first making failed. */
    @Test
    public void sessionsAreMadeWhenAskedAndAfterAFailure() throws Exception {
        PlayerProxyPlugin proxy = PlayerProxyServiceTest.startService();
        ChinaSpy china = install(ChinaDrm.class, new ChinaSpy(RuntimeEnvironment.getApplication()));
        String k1 = keyLine("retry", 1);
        china.failOnce.add(k1);
        Map<String, String> extra = Collections.singletonMap("source drm Type", DrmWrapper.DRM_IRDETOD);
        String url = proxy.getLocalURL(serve("retry"), false, extra, false);
        awaitCalls("startup");
        // a key the host knows ahead of any stream
        String ahead = keyLine("ahead", 0);
        china.createSession(ahead);
        for (int i = 0; i < 500 && !china.hasDrmSession(ahead); i++) Thread.sleep(10);
        assertTrue(china.hasDrmSession(ahead));
        // the segment of k1 is played again, once its session is made
        replay(play(url, "retry", false));
        awaitCalls("decrypt " + k1);
    }

    /** Decryption left to the player: switched off by the host, or a type the proxy has no engine for. */
    @Test
    public void playerDecryptsWhenTheProxyMayNot() throws Exception {
        PlayerProxyPlugin proxy = PlayerProxyServiceTest.startService();
        // an engine runs, made for an earlier stream
        install(ChinaDrm.class, new ChinaSpy(RuntimeEnvironment.getApplication()));
        DrmWrapper.getInstance().initDrm(RuntimeEnvironment.getApplication(), DrmWrapper.DRM_IRDETOD).startup();
        awaitCalls("startup");
        Map<String, String> extra = new HashMap<String, String>();
        extra.put("source drm Type", DrmWrapper.DRM_IRDETOD);
        extra.put("shuttle_disable_drm_decrypt", "true");
        play(proxy.getLocalURL(serve("off"), false, extra, false), "off", true);
        extra.clear();
        extra.put("source drm Type", DrmWrapper.DRM_WIDEVINE);
        play(proxy.getLocalURL(serve("widevine"), false, extra, false), "widevine", true);
        assertTrue(CALLS.toString(), CALLS.isEmpty());
    }

    private static String keyLine(String dir, int seg) {
        return "#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"skd://" + dir + "/" + seg + "\"";
    }

    /** A 2-segment stream whose segments have key lines of their own; returns its URL. */
    private static String serve(String dir) {
        String url = origin.addVod("/" + dir, 2);
        String path = "/" + dir + "/index.m3u8";
        String m3u8 = new String(origin.files.get(path));
        for (int i = 0; i < 2; i++) {
            m3u8 = m3u8.replace("#EXTINF:4.0,\nseg" + i, keyLine(dir, i) + "\n#EXTINF:4.0,\nseg" + i);
        }
        origin.files.put(path, m3u8.getBytes());
        return url;
    }

    /**
     * Plays the stream of serve(dir) through; the player sees the key lines only when it is to
     * decrypt. Returns the local TS URLs.
     */
    private static List<String> play(String localUrl, String dir, boolean playerDecrypts) throws Exception {
        String playlist = new String(OriginServer.get(localUrl));
        assertEquals(playlist, playerDecrypts, playlist.contains(keyLine(dir, 0)));
        List<String> ts = new ArrayList<String>();
        for (String line : playlist.split("\n")) {
            if (!line.isEmpty() && !line.startsWith("#")) ts.add(line.trim());
        }
        assertEquals(playlist, 2, ts.size());
        replay(ts);
        return ts;
    }

    /** Plays the segments; the stand-in engines leave the bytes as they are. */
    @SafeVarargs
    private static void replay(List<String>... streams) throws Exception {
        for (List<String> ts : streams) {
            for (int i = 0; i < ts.size(); i++) {
                assertArrayEquals(ts.get(i), OriginServer.segment(i), OriginServer.get(ts.get(i)));
            }
        }
    }

    /** Waits until the engines' threads made all the calls, then starts a new record. */
    private static void awaitCalls(String... calls) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        for (String call : calls) {
            while (!CALLS.contains(call) && System.currentTimeMillis() < end) Thread.sleep(10);
            assertTrue(call + " in " + CALLS, CALLS.contains(call));
        }
        CALLS.clear();
    }

    /** Makes the spy the engine that DrmWrapper.initDrm takes. */
    private static <T> T install(Class<?> engine, T spy) throws Exception {
        Field instance = engine.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        instance.set(null, spy);
        return spy;
    }

    private static int created(Object engine, String ecm, DrmSession session, int ret) {
        ECMS.put(engine.getClass().getSimpleName() + session.getNativeHandle(), ecm);
        return ret;
    }

    private static int called(Object engine, String call, long handle, int ret) {
        String ecm = ECMS.get(engine.getClass().getSimpleName() + handle);
        CALLS.add(ecm != null ? call + " " + ecm : call);
        return ret;
    }

    /** The engines with their native calls recorded; each call still goes to the native stand-in. */
    static class AliSpy extends AliDrm {
        AliSpy(Context context) {
            super(context);
        }

        @Override
        public int native_createSession(String ecm, DrmSession session) {
            return created(this, ecm, session, super.native_createSession(ecm, session));
        }

        @Override
        public int native_decryptBuffer(byte[] buffer, int len, long session, int extraLen) {
            return called(this, "decrypt", session, super.native_decryptBuffer(buffer, len, session, extraLen));
        }

        @Override
        public int native_destroySession(long session) {
            return called(this, "destroy", session, super.native_destroySession(session));
        }
    }

    static class ChinaSpy extends ChinaDrm {
        /** Keys whose next native creation fails. */
        final Set<String> failOnce = ConcurrentHashMap.newKeySet();

        ChinaSpy(Context context) {
            super(context);
        }

        @Override
        public int native_createSession(String ecm, DrmSession session) {
            if (failOnce.remove(ecm)) return -1;
            return created(this, ecm, session, super.native_createSession(ecm, session));
        }

        @Override
        public int native_decryptBuffer(byte[] buffer, int len, long handle, int info) {
            return called(this, "decrypt", handle, super.native_decryptBuffer(buffer, len, handle, info));
        }

        @Override
        public int native_destroySession(long handle) {
            return called(this, "destroy", handle, super.native_destroySession(handle));
        }

        @Override
        public int native_setForceQuit(long handle) {
            return called(this, "quit", handle, super.native_setForceQuit(handle));
        }

        @Override
        public int native_startup(String lib, String secure, String device, Context context, int rootCheck) {
            return called(this, "startup", -1, super.native_startup(lib, secure, device, context, rootCheck));
        }

        @Override
        public int native_shutdown() {
            return called(this, "shutdown", -1, super.native_shutdown());
        }
    }
}
