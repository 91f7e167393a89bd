/*
 * Decides once per process whether BackgroundProxyService is declared in a process whose name
 * contains "background", and if so binds to it and talks to it through raw Binder transactions.
 * init must run first: it stores the application context that bindBgService relies on and caches
 * the detection result in mHasBackgroundP2p. While connected, the remote binder lives in
 * mBgService, and setRemoteLocationInfo and nofityConfigUpdated send transactions 2 and 3 on it
 * only if it is alive. The connection callback sends transaction 1 carrying this class's own
 * binder, and a dead remote binder triggers a rebind on the main thread after 5 seconds.
 */
package com.calbetra.m3u8Proxy.p2pvideocache;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import com.calbetra.ottsdkwrapper.ConstantWrapper;
import com.calbetra.ottsdkwrapper.PLg;

public class P2PBackground {

    private static final String TAG = "BackgroundProxy";
    /**
     * Tri-state cache of the manifest check: -1 means not yet checked, 0 means absent or the check
     * failed, and 1 means present. Once it is set to 0 or 1 it never returns to -1.
     */
    private static int mHasBackgroundP2p = -1;

    private static Context mAppContext;
    public static void init(Context context) {
        // The application context is stored rather than the caller's, so this static field can
        // serve later bind and unbind calls beyond the caller's lifetime.
        mAppContext = context.getApplicationContext();

        if (!ConstantWrapper.OTTPlayer.isThirdParty()) {

            // check whether the background service is declared in its own process
            if (mHasBackgroundP2p == -1) {
                // The flag is checked again under the class lock, so concurrent first calls query
                // the package manager only once.
                synchronized (P2PBackground.class) {
                    if (mHasBackgroundP2p == -1) {
                        try {
                            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
                            if (packageInfo != null && packageInfo.services != null) {
                                for (ServiceInfo serviceInfo : packageInfo.services) {
                                    // The class name must match exactly, but the process name only
                                    // has to contain "background", so a process named
                                    // "pkg:background" qualifies.
                                    if (serviceInfo.name.equals(BackgroundProxyService.class.getName()) && serviceInfo.processName.contains("background")) {
                                        mHasBackgroundP2p = 1;
                                        break;
                                    }
                                }
                            }
                            // No matching service, or no services listed at all, resolves to 0, so
                            // later init calls skip the query.
                            if (mHasBackgroundP2p == -1) {
                                mHasBackgroundP2p = 0;
                            }
                        } catch (Throwable e) {
                            // Any failure in the package lookup is treated as the feature being
                            // absent.
                            mHasBackgroundP2p = 0;
                        }
                    }
                }
            }

            if (PLg.isEnable()) PLg.d(TAG, "background feature available="+mHasBackgroundP2p);
            // Binding is attempted on every init call while the feature is available;
            // bindBgService returns early if the binder is already alive.
            if (mHasBackgroundP2p == 1) {
                bindBgService();
            }
        }
    }

    /**
     * Remote binder from the latest connection. It is null before connecting and is reset to null
     * by binderDied.
     */
    private static IBinder mBgService;
    /**
     * Kept so the next bindBgService can unbind the previous connection before binding again.
     */
    private static ServiceConnection mBgConnection;

    public static void setRemoteLocationInfo() {
        // Liveness is checked on every call because the field may still hold a binder whose
        // process has gone.
        if (mBgService == null || !mBgService.isBinderAlive()) {
            if (PLg.isEnable()) PLg.d(TAG, "background service is not started, skip set");
            return;
        }
        // Only the getLocal value is sent; an empty value sends nothing.
        String loc = P2PLocationInfo.getLocal();
        if (TextUtils.isEmpty(loc)) {
            if (PLg.isEnable()) PLg.d(TAG, "no location info, skip");
            return;
        }

        Parcel data = null;
        Parcel reply = null;
        try {
            data = Parcel.obtain();
            reply = Parcel.obtain();
            // The parcel holds the interface token followed by the location string, sent as code 2
            // with flags 0, so the call waits for the reply.
            data.writeInterfaceToken("com.shuttle.bgservice");
            data.writeString(loc);
            boolean bRS = mBgService.transact(2, data, reply, 0);
            // readException rethrows any exception the service wrote into the reply; it reaches
            // the catch below and is only logged.
            reply.readException();
            if (PLg.isEnable()) PLg.d(TAG, "set location result=" + bRS);
        } catch (Throwable e) {
            PLg.e(TAG, "error set location",e);
        } finally {
            // Pooled parcels are returned here whether or not the transaction threw.
            if (data != null) data.recycle();
            if (reply != null) reply.recycle();
        }
    }

    public static void nofityConfigUpdated() {
        if (mBgService == null || !mBgService.isBinderAlive()) {
            if (PLg.isEnable()) PLg.d(TAG, "background service is not started, skip update");
            return;
        }

        Parcel data = null;
        Parcel reply = null;
        try {
            data = Parcel.obtain();
            reply = Parcel.obtain();
            data.writeInterfaceToken("com.shuttle.bgservice");
            // Code 3 carries nothing after the interface token.
            boolean bRS = mBgService.transact(3, data, reply, 0);
            reply.readException();
            if (PLg.isEnable()) PLg.d(TAG, "update configs result=" + bRS);
        } catch (Throwable e) {
            PLg.e(TAG, "error update configs",e);
       } finally {
            if (data != null) data.recycle();
            if (reply != null) reply.recycle();
        }
    }

    /**
     * Local binder handed to the service in transaction 1. It defines no codes of its own and
     * passes every incoming call to the default Binder handling.
     */
    static private Binder mBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    };

    static private void bindBgService() {
        // When P2PProxyCacheUtils.checkTordatiaIsExist reports true, no binding happens at all.
        if (P2PProxyCacheUtils.checkTordatiaIsExist()) {
            if (PLg.isEnable()) PLg.d(TAG, "tordatia exist, do not start background service");
            return;
        }
        if (mBgService != null && mBgService.isBinderAlive()) {
            if (PLg.isEnable()) PLg.d(TAG, "service already binded");
            return;
        }
        // The stale binder and connection are dropped before binding again, so the context holds a
        // single registration; unbind errors are logged and ignored.
        mBgService = null;
        if (mBgConnection != null) {
            try {
                mAppContext.unbindService(mBgConnection);
            } catch (Throwable e) {
                PLg.e(TAG, "error unbind service", e);
            }
            mBgConnection = null;
        }
        Intent serviceIntent = new Intent(mAppContext, BackgroundProxyService.class);
        // BIND_AUTO_CREATE starts the service if needed, and BIND_ABOVE_CLIENT asks the system to
        // rank the service's process above this one.
        boolean bRet = mAppContext.bindService(serviceIntent, mBgConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only logs; mBgService is cleared by the death recipient, not here.
                if (PLg.isEnable()) PLg.d(TAG, "onServiceDisconnected=" + name);
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (PLg.isEnable()) PLg.d(TAG, "onServiceConnected=" + name);
                mBgService = service;
                Parcel data = null;
                Parcel reply = null;
                try {
                    // The death recipient is registered before the first transaction. It clears
                    // mBgService and posts bindBgService to the main looper after 5000 ms, which
                    // keeps the service reconnecting after each death.
                    service.linkToDeath(new IBinder.DeathRecipient() {
                        @Override
                        public void binderDied() {
                            if (PLg.isEnable()) PLg.d(TAG, "binderDied");
                            mBgService = null;
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                        bindBgService();
                                }
                            }, 5000);
                        }
                    }, 0);

                    data = Parcel.obtain();
                    reply = Parcel.obtain();
                    data.writeInterfaceToken("com.shuttle.bgservice");
                    // Transaction 1 gives the service mBinder, this process's binder.
                    data.writeStrongBinder(mBinder);
                    boolean bRS = service.transact(1, data, reply, 0);
                    reply.readException();
                    if (PLg.isEnable()) PLg.d(TAG, "set remote binder result="+bRS);
                    // Location is pushed right after connecting only when getReal is non-empty,
                    // even though setRemoteLocationInfo sends the getLocal value.
                    if (!TextUtils.isEmpty(P2PLocationInfo.getReal())) {
                        setRemoteLocationInfo();
                    }
                } catch (Throwable e) {
                    PLg.e(TAG, "error", e);
                } finally {
                    if (data != null) data.recycle();
                    if (reply != null) reply.recycle();
                }
            }
        }, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
        // A false result is only logged; no retry is scheduled from here.
        if (PLg.isEnable()) PLg.d(TAG, "bindService result="+bRet);
    }
}
