package com.calbetra.m3u8Proxy.p2pvideocache;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import com.calbetra.m3u8Proxy.P2pManager;
import com.calbetra.m3u8Proxy.ProxyConfig;
import com.calbetra.m3u8Proxy.ProxyP2pUtil;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.PLg;
import com.calbetra.p2p.d;

import java.util.HashMap;

/**
 * Runs in the ":background" process. P2PBackground binds it and talks to its binder in raw
 * transactions under the token "com.shuttle.bgservice": 1 hands over the client's binder, 2 the
 * location info, which goes to the p2p engine of this process, and 3 tells that the configs
 * changed, so the cached switches are dropped and the engine gets the current configs.
 */
public class BackgroundProxyService extends Service {
    private static final String TAG = "BackgroundProxy";
    private static final String DESCRIPTOR = "com.shuttle.bgservice";

    private IBinder mClient;

    private final Binder mBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < 1 || code > 3) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            try {
                if (code == 1) {
                    mClient = data.readStrongBinder();
                } else if (code == 2) {
                    String location = data.readString();
                    if (!TextUtils.isEmpty(location)) {
                        d.a().a(location);
                    }
                } else {
                    ProxyP2pUtil.resetConfig();
                    P2PProxyCacheUtils.resetConfig();
                    HashMap<String, String> configs = new HashMap<String, String>();
                    CloudConfigWrapper.getConfigValues(configs);
                    P2pManager.getInstance().setConfigs(configs);
                }
                if (PLg.isEnable()) PLg.d(TAG, "transaction " + code + " done");
            } catch (Throwable e) {
                PLg.e(TAG, "error in transaction " + code, e);
            }
            if (reply != null) {
                reply.writeNoException();
            }
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        if (ProxyConfig.sContext == null) {
            ProxyConfig.sContext = getApplicationContext();
        }
        if (PLg.isEnable()) PLg.d(TAG, "onCreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
