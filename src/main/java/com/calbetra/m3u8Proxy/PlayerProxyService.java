/*
 * Android service whose work is to trigger PlayerProxyImpl.init from both onCreate and
 * onStartCommand; init returns early after the first successful call. Binding is not supported,
 * and START_NOT_STICKY means the system does not recreate the service after killing it.
 */
package com.calbetra.m3u8Proxy;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.calbetra.ottsdkwrapper.PLg;

public class PlayerProxyService extends Service {
    private static final String TAG = "PlayerProxyService";

    @Override
    public void onCreate() {
        if(PLg.isEnable()) {
            PLg.d(TAG,"onCreate()");
        }
        super.onCreate();

        PlayerProxyImpl.getInstance().init(getApplicationContext());

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if(intent != null) {
                // An optional accsTag extra is passed to ProxyP2pUtil before init; any Throwable
                // there is swallowed, so init still runs.
                String accsTag = intent.getStringExtra("accsTag");
                if(!TextUtils.isEmpty(accsTag)) {
                    ProxyP2pUtil.setAccsTag(accsTag);
                }
            }
        }catch (Throwable e){}

        PlayerProxyImpl.getInstance().init(getApplicationContext());
        if(PLg.isEnable()) {
            PLg.d(TAG,"onStartCommand");
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if(PLg.isEnable()) {
            PLg.d(TAG,"onDestroy()");
        }
        super.onDestroy();
    }
}
