/*
 * Holds the state and request routing shared by DRM implementations. The constructor calls the
 * subclass hooks in a fixed order, and the public methods either call the subclass directly or
 * post messages to the handler the subclass creates in initHandle. Sessions are kept in a
 * concurrent map keyed by ECM string, and the current key that subclasses set is the one
 * destroyCurrDrmSessionAsync targets.
 */
package com.calbetra.drm.base;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calbetra.drm.irdeto.DrmSession;
import com.calbetra.drm.irdeto.EventListener;
import com.calbetra.drm.irdeto.EventType;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.PLg;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public abstract class DrmBase extends DrmJni {
    private static String TAG = "DrmBase";
    protected EventListener listener;

    protected Context mContext;
    protected ConcurrentHashMap<String, DrmSession> mDrmSessions;
    protected ArrayList<String> mCreationgEcmData;
    protected String mCurrDcmData;
    protected boolean mIsForceQuit;
    protected boolean mIsInit; // 设备已初始化
    protected boolean mIsStartUp; // 设备可以解密
    protected Handler mHandler;

    /**
     * initDrm runs before the map and list exist, so it must not touch sessions; the handler must
     * exist before any startup, create or destroy request, and nativeInit runs last.
     */
    protected DrmBase(Context context) {
        initDrm(context);
        mDrmSessions = new ConcurrentHashMap<>();
        mCreationgEcmData = new ArrayList<>();
        initHandle();
        nativeInit();
    }

    protected abstract void initHandle();

    protected abstract DrmBase initDrm(Context context);

    protected abstract void nativeInit();

    public abstract void chinaDestroySession(String ecm);

    public abstract int decryptBuffer(String ecmdata, byte[] buffer, int len, int extra_len);

    public abstract DrmSession updateDrmSession(String ecm);

    protected abstract DrmSession createDrmSession(String ecm, Runnable runnable);

    /**
     * Returns true only when a stored session for ecmData has a nonzero native handle.
     */
    public boolean hasDrmSession(String ecmData) {
        synchronized (this) {
            if (mDrmSessions != null) {
                DrmSession session = mDrmSessions.get(ecmData);
                if (session != null && session.getNativeHandle() != 0)
                    return true;
            } else {
                if (mCreationgEcmData.contains(ecmData))
                    return true;
            }
            return false;
        }
    }

    /**
     * The startup is processed later on the handler thread, not on the caller's thread.
     */
    public void startup() {
        mHandler.sendEmptyMessage(DrmJni.CMD_STARTUP);
    }

    /**
     * When isEnableIntValue returns true for this key, creation is queued and the runnable later
     * runs on the handler thread; otherwise both happen on the caller's thread before this
     * returns.
     */
    public void createSession(String ecm, Runnable runnable) {
        if (CloudConfigWrapper.isEnableIntValue("ott_drm_createsession_async", DrmJni.DRM_FALSE)) {
            CreateTask task = new CreateTask();
            task.mEcmData = ecm;
            task.mRunnable = runnable;
            Message msg = Message.obtain();
            msg.what = DrmJni.CMD_CREATE_SESSION;
            msg.obj = task;
            mHandler.sendMessage(msg);
        } else {
            createDrmSession(ecm, runnable);
        }
    }

    public void shutdown() {
        mHandler.sendEmptyMessage(DrmJni.CMD_SHUT_DOWN);
    }

    public void forceQuit() {
        mHandler.sendEmptyMessage(DrmJni.CMD_QUIT);
    }

    /**
     * Only description is forwarded, as arg1 of an ERRORNOTIFICATION event; serial, connection and
     * level are dropped, and nothing happens when no listener is set.
     */
    public void errorNotification(int serial, int connection, int level, String description) {
        if (listener != null) {
            if (PLg.isEnable()) {
                PLg.d(TAG, "errorNotification:" + description);
            }
            listener.onEvent(EventType.ERRORNOTIFICATION, description, "", "");
        }
    }

    public void updateListener(EventListener listener) {
        this.listener = listener;
    }

    public void destroyCurrDrmSessionAsync() {
        destroyDrmSessionAsync(mCurrDcmData);
    }

    /**
     * A null key is sent as an empty string, which the handler treats as a request to destroy
     * every session.
     */
    public void destroyDrmSessionAsync(String ecm) {
        Message msg = Message.obtain();
        msg.what = DrmJni.CMD_DESTROY_SESSION;
        String ecmData = ecm;
        if (ecm == null) {
            ecmData = "";
        }
        msg.obj = ecmData;
        mHandler.sendMessage(msg);
    }

    public String getCurrEcmData() {
        return mCurrDcmData;
    }

    /**
     * Carries the key and the callback together as one Message obj.
     */
    protected class CreateTask {
        public String mEcmData;
        public Runnable mRunnable;
    }
}
