/*
 * Exercises P2P bring-up in a Robolectric sandbox of its own. The first test points the gateway
 * property at a local OriginServer that serves a location JSON. It registers
 * BackgroundProxyService as a ":background" service and wraps its binder to record each
 * transaction. It then starts PlayerProxyService and pumps the main looper until the location
 * reaches both the binder and the "location" preferences. A host config push must then reach the
 * binder as code 3, and advancing the looper five minutes must start the engine. The second test
 * checks which cache files clearAllCache removes with and without a certain package installed.
 */
package com.calbetra.m3u8Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;

import com.calbetra.m3u8Proxy.p2pvideocache.BackgroundProxyService;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PLocationInfo;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PProxyCacheUtils;
import com.calbetra.m3u8Proxy.videocache.StorageUtils;
import com.yunos.tv.common.common.proxy.NativeGeneralFuncsRegister;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Job 11: P2P engine bring-up, location and the background-process link. The start runs once a
 * process, so this class takes a sandbox of its own (a config of its own) to see it run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.calbetra.m3u8Proxy.p2pvideocache")
public class P2PBringUpTest {
    /**
     * Location the gateway answers with, expected back unchanged in P2PLocationInfo, the
     * preferences and the binder.
     */
    private static final String LOCATION = "{\"region_name\":\"hz\",\"region_id\":\"330100\"}";
    @ClassRule
    public static final OriginServer gateway = new OriginServer();

    @Test
    public void startBringsUpTheEngineWithTheLocation() throws Exception {
        gateway.files.put("/gw/mtop.ott.tvp2pcloud.getIpInfo/1.0/", ("{\"ret\":\"SUCCESS\",\"data\":" + LOCATION + "}").getBytes());
        // setProperty returns the previous value, which finally restores or clears.
        String before = System.setProperty("proxy.gateway.url", gateway.url("/gw"));
        try {
            // the host's part: its manifest declares the service in ":background", whose binder
            // the system hands over; what reaches the binder is recorded on the way
            Application app = RuntimeEnvironment.getApplication();
            ComponentName name = new ComponentName(app, BackgroundProxyService.class);
            ServiceInfo info = new ServiceInfo();
            info.name = name.getClassName();
            info.packageName = name.getPackageName();
            info.processName = app.getPackageName() + ":background";
            shadowOf(app.getPackageManager()).addOrUpdateService(info);
            // The real binder of a directly built service; the wrapper below forwards every call
            // to it.
            final IBinder service = Robolectric.buildService(BackgroundProxyService.class).create().get().onBind(new Intent());
            final List<String> got = new Vector<String>();
            // bindService to this component yields the wrapper. It checks the interface token,
            // records the code (or, for code 2, its string argument) and forwards the call.
            shadowOf(app).setComponentNameAndServiceForBindService(name, new Binder() {
                @Override
                protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                    // Reading the token first positions the parcel so that readString gets the
                    // first argument.
                    data.enforceInterface("com.shuttle.bgservice");
                    got.add(code == 2 ? data.readString() : String.valueOf(code));
                    return service.transact(code, data, reply, flags);
                }
            });

            Robolectric.buildService(PlayerProxyService.class, new Intent().putExtra("accsTag", "test")).create().startCommand(0, 1);
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            SharedPreferences saved = app.getSharedPreferences("location", Context.MODE_PRIVATE);
            long end = System.currentTimeMillis() + 20000;
            // Runs for at most 20 s. It stops once the binder has the location, the info2
            // preference is written and the next main-looper task is more than 60 s away, leaving
            // the delayed start timer queued. idle runs due tasks, and the sleep lets background
            // threads progress.
            while (System.currentTimeMillis() < end && !(got.contains(LOCATION) && saved.contains("info2")
                    && main.getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 60000)) {
                main.idle();
                Thread.sleep(50);
            }
            assertEquals(LOCATION, P2PLocationInfo.getReal());
            assertEquals(LOCATION, saved.getString("info2", null));
            // The first transaction reaching the background binder is code 1.
            assertEquals("1", got.get(0));
            assertTrue(got.toString(), got.contains(LOCATION));
            assertEquals("hz", P2pManager.getInstance().getValue("region_name"));
            assertTrue(P2pManager.getInstance().available());

            // a config the host pushes goes on to the background service
            NativeGeneralFuncsRegister.a().dispatch("TordatiaOrange", Collections.singletonMap("proxy.pp2p.cache.poll.time", "120"));
            // Code 3 as the last recorded transaction shows the pushed config was forwarded.
            assertEquals("3", got.get(got.size() - 1));

            // the timer armed at the start starts the engine once its startup delay is over
            assertFalse(ProxyP2pUtil.isPp2pStarted());
            // Five minutes of looper time fires the start timer. The engine may come up on another
            // thread, so the flag is polled.
            main.idleFor(Duration.ofMinutes(5));
            end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end && !ProxyP2pUtil.isPp2pStarted()) {
                Thread.sleep(50);
            }
            assertTrue(ProxyP2pUtil.isPp2pStarted());
        } finally {
            if (before == null) System.clearProperty("proxy.gateway.url"); else System.setProperty("proxy.gateway.url", before);
        }
    }

    /** Where the cache app is installed it keeps the cache, and the timer's start clears all of this one's. */
    @Test
    public void installedCacheAppTakesTheWholeCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the context only when it is still null.
        if (ProxyConfig.sContext == null) {
            ProxyConfig.sContext = app;
        }
        File dir = new File(StorageUtils.getIndividualCacheDirectory(ProxyConfig.sContext), "V1_mp4");
        File m3u8 = new File(dir, "V1_mp4_20240101_1_3.m3u8");
        File part = new File(dir, "V1_mp4_0_0.d");
        assertTrue(dir.mkdirs() && m3u8.createNewFile() && part.createNewFile());
        // With the package absent, the part file is deleted but the m3u8 stays.
        P2PProxyCacheUtils.clearAllCache(false);
        assertTrue(m3u8.exists());
        assertFalse(part.exists());

        PackageInfo other = new PackageInfo();
        other.packageName = "com.yunos.tv.tordatia.boutique";
        shadowOf(app.getPackageManager()).installPackage(other);
        P2PProxyCacheUtils.clearAllCache(false);
        // Once that package is installed, the m3u8 is deleted as well.
        assertFalse(m3u8.exists());
    }
}
