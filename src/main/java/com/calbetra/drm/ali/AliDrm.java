/*
 * Wraps a native DRM library behind a process-wide singleton: the static block loads the library,
 * and the base constructor then runs initDrm, initHandle and nativeInit. DRM sessions are created,
 * updated, used to decrypt buffers and destroyed, keyed by their ECM string in the inherited map.
 * Each session holds a native handle that is passed to the native calls. All session work runs
 * under the instance lock, and create and destroy requests can also arrive on a background handler
 * thread. The ECM key last used by a decrypt or update becomes the current one, which a new
 * session creation and forceQuit destroy.
 */
package com.calbetra.drm.ali;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.calbetra.drm.base.DrmBase;
import com.calbetra.drm.base.DrmJni;
import com.calbetra.drm.irdeto.Config;
import com.calbetra.drm.irdeto.DrmSession;
import com.calbetra.drm.irdeto.EventListener;
import com.calbetra.m3u8Proxy.ProxyInnerConfig;
import com.calbetra.ottsdkwrapper.PLg;

public class AliDrm extends DrmBase {

    public static final int DRM_TRY = -2;
    private final static String TAG = "alidrm_jni";

    public native void native_initIDs();
    /**
     * Callers treat a return of DRM_FALSE (0) from these native calls as success, and the long
     * arguments are the native handle stored in a DrmSession.
     */
    public native int native_createSession(String curruri, DrmSession drmSession);
    public native int native_updateSession(String curruri, long cpNativeManager);
    public native int native_destroySession(long cpNativeManager);
    public native int native_decryptBuffer(byte[] buffer, int len, long session, int extra_len);

    static {
        // If loading fails, the Throwable is only logged and the class still initializes; the
        // first native call, native_initIDs in the constructor, then throws UnsatisfiedLinkError.
        try {
            if (ProxyInnerConfig.DEBUG) {
                PLg.e(TAG, "System.loadLibrary(\"alidrm\") start");
            }
            System.loadLibrary("alidrm");
            if (ProxyInnerConfig.DEBUG) {
                PLg.e(TAG, "System.loadLibrary(\"alidrm\") end");
            }
        }
        catch (Throwable th) {
            PLg.e(TAG, th.getMessage());
        }
    }

    private static volatile AliDrm ourInstance;

    /**
     * Runs the base constructor chain, which calls initDrm, builds the session map and list,
     * starts the handler thread and calls native_initIDs.
     */
    public AliDrm(Context context) {
        super(context);
    }

    /**
     * Only the context of the first call is used; later calls return the existing instance
     * whatever context they pass.
     */
    public static AliDrm getInstance(Context context) {
        if (ourInstance == null) {
            // Locks on Config.class, not AliDrm.class. The field is volatile, so no other
            // thread sees the reference before construction finishes.
            synchronized (Config.class) {
                if (ourInstance == null) {
                    ourInstance = new AliDrm(context);
                }
            }
        }
        return ourInstance;
    }

    /**
     * Called from the base constructor; marks the instance initialized and started up in one step,
     * so decryption and session creation are allowed right after construction. A second call finds
     * mIsInit true and changes nothing, so the first context and listener are kept.
     */
    @Override
    public AliDrm initDrm(Context context) {
        if (context == null)
            throw new NullPointerException("context is null");
        synchronized (this) {
            if (PLg.isEnable()) {
                PLg.d(TAG, "initDrm : "+mIsInit);
            }
            if (!mIsInit) {
                mContext = context;
                // This default listener only logs; errorNotification delivers events here until
                // updateListener replaces it.
                listener = new EventListener() {
                    @Override
                    public void onEvent(int msgID, String arg1, String arg2, String arg3) {
                        if (PLg.isEnable()) {
                            PLg.d(TAG, "onEvent() : type = ["+msgID+"], msg1 = ["+arg1+"], msg2 = ["+arg2+"], msg3 = ["+arg3+"]");
                        }
                    }
                };
                mIsInit = true;
                mIsStartUp = true;
            }
        }
        return this;
    }

    @Override
    protected void initHandle() {
        // Each call starts a new looper thread, and messages sent through mHandler run there one
        // at a time, in the order they were sent.
        HandlerThread thread = new HandlerThread("ChinaDrmWrapper");
        thread.start();
        mHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Only CMD_STARTUP, CMD_CREATE_SESSION and CMD_DESTROY_SESSION have cases; any
                // other what value, including CMD_QUIT and CMD_SHUT_DOWN, passes through with no
                // action.
                switch (msg.what) {
                    case DrmJni.CMD_STARTUP:
                        chinaDrmStartup();
                        break;
                    case DrmJni.CMD_CREATE_SESSION:
                        CreateTask task = null;
                        String data = null;
                        Runnable runnable = null;
                        // An obj that is not a CreateTask leaves data null, and createDrmSession
                        // then returns null without doing any work.
                        if (msg.obj instanceof CreateTask) {
                            task = (CreateTask) msg.obj;
                            data = task.mEcmData;
                            runnable = task.mRunnable;
                        }
                        createDrmSession(data, runnable);
                        break;
                    case DrmJni.CMD_DESTROY_SESSION:
                        String ecm = "";
                        // A missing or non-String obj leaves ecm empty, which chinaDestroySession
                        // treats as a request to destroy every session.
                        if (msg.obj instanceof String) {
                            ecm = (String) msg.obj;
                        }
                        chinaDestroySession(ecm);
                        break;
                }
            }
        };
    }

    /**
     * Sets mIsStartUp only when mIsInit is true, mIsStartUp is false and a context exists; in
     * every other state it returns without changing anything.
     */
    protected void chinaDrmStartup() {
        synchronized (this) {
            if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
                PLg.d(TAG, "CMD_STARTUP start isStartUp : "+mIsStartUp+" mIsInit : "+mIsInit);
            }
            if (mIsInit && !mIsStartUp) {
                if (mContext == null) {
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "failed to startup drm, context is null");
                    }
                    return;
                }
                mIsStartUp = true;
                if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
                    PLg.d(TAG, "Succeed to startup drm.");
                }
            }
        }
    }

    /**
     * An empty or null ecm destroys every session: each non-null entry with a nonzero handle is
     * released natively, every entry object is destroyed, and the map is cleared. A non-empty ecm
     * does the same for that one key only, and a key with no session is ignored.
     */
    @Override
    public void chinaDestroySession(String ecm) {
        synchronized (this) {
            if (TextUtils.isEmpty(ecm)) {
                if (mDrmSessions != null) {
                    for (DrmSession item : mDrmSessions.values()) {
                        if (item != null) {
                            if (PLg.isEnable()) {
                                PLg.d(TAG, "chinaDestroySession begin ecm : " + item.getEcmData());
                            }
                            if (item.getNativeHandle() != 0) {
                                int result = native_destroySession(item.getNativeHandle());
                                // The native result is only logged, and the session object is
                                // destroyed whatever the native call returned.
                                if (result == DRM_FALSE) {
                                    if (PLg.isEnable()) {
                                        PLg.d(TAG, "chinaDestroySession success ecm is " + item.getEcmData());
                                    }
                                }
                            }
                            item.destroy();
                        }
                    }
                    mDrmSessions.clear();
                }
            } else {
                DrmSession session = mDrmSessions.get(ecm);
                if (session != null) {
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "destroyDrmSessionAsync is " + session.getEcmData());
                    }
                    // The native release is skipped for handle 0, which the other methods treat as
                    // not created, but the Java object is still destroyed and removed.
                    if (session.getNativeHandle() != 0) {
                        native_destroySession(session.getNativeHandle());
                    }
                    session.destroy();
                    mDrmSessions.remove(ecm, session);
                    mDrmSessions.remove(ecm);
                }
            }
        }
    }

    @Override
    protected void nativeInit() {
        if (PLg.isEnable()) {
            PLg.d(TAG, "ChinaDrm initIDs {");
        }
        if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
            PLg.d(TAG, "ChinaDrm context : " + (mContext == null ? "null" : mContext));
        }
        native_initIDs();
        if (PLg.isEnable()) {
            PLg.d(TAG, "ChinaDrm initIDs }");
        }
    }

    @Override
    public int decryptBuffer(String ecmdata, byte[] buffer, int len, int extra_len) {
        synchronized (this) {
            if (!mIsStartUp) {
                return DRM_FALSE;
            }
            if (!TextUtils.isEmpty(ecmdata) && buffer != null && buffer.length != 0 && len != 0) {
                DrmSession session = null;
                if (mDrmSessions != null)
                    session = mDrmSessions.get(ecmdata);
                if (session != null) {
                    // Recording the key here makes it the current session, which forceQuit and the
                    // next creation of a new session will destroy.
                    mCurrDcmData = ecmdata;
                    return native_decryptBuffer(buffer, len, session.getNativeHandle(), extra_len);
                }
            }
            return DRM_FALSE;
        }
    }

    @Override
    public DrmSession updateDrmSession(String ecm) {
        synchronized (this) {
            DrmSession session = mDrmSessions.get(ecm);
            if (mIsStartUp) {
                if (session != null)
                    mCurrDcmData = ecm;
                if (session != null) {
                    if (native_updateSession(ecm, session.getNativeHandle()) == DRM_FALSE) {
                        if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
                            PLg.d(TAG, "updateDrmSession() success with: ecmData = [" + ecm + "] session : " + session.getNativeHandle());
                        }
                    } else if (session != null) {
                        if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
                            PLg.d(TAG, "updateDrmSession() failed with: ecmData = [" + ecm + "] session : " + session.getNativeHandle());
                        }
                    }
                }
            }
            return session;
        }
    }

    @Override
    protected DrmSession createDrmSession(String ecm, Runnable runnable) {
        DrmSession session = null;
        if (!TextUtils.isEmpty(ecm)) {
            synchronized (this) {
                if (!mIsStartUp) {
                    return null;
                }
                // Removed once the creation attempt ends, whatever its result.
                mCreationgEcmData.add(ecm);
                boolean isCreate = false;
                session = mDrmSessions.get(ecm);
                // A stored session whose handle is 0 is replaced, the same as a missing one.
                if (session == null || session.getNativeHandle() == 0) {
                    session = new DrmSession(ecm);
                    isCreate = true;
                }
                if (isCreate) {
                    // The current key is read before the destroy, which runs synchronously under
                    // the same reentrant lock; when the key is null or empty, for example before
                    // any decrypt or update, chinaDestroySession clears every stored session, not
                    // just one.
                    String ecmdata = mCurrDcmData;
                    chinaDestroySession(ecmdata);
                }
                if (isCreate && native_createSession(ecm, session) == DRM_FALSE) {
                    mDrmSessions.put(ecm, session);
                    mCreationgEcmData.remove(ecm);
                    if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
                        PLg.d(TAG, "createDrmSession() success with: ecmData = [" + ecm + "] session : " + session.getNativeHandle());
                    }
                } else if (session != null) {
                    if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
                        PLg.d(TAG, "createDrmSession() alreay with: ecmData = [" + ecm + "] session : " + session.getNativeHandle());
                    }
                }
                mCreationgEcmData.remove(ecm);
            }
            // The callback runs after the lock is released, on the caller's thread or on the
            // handler thread depending on how createSession was reached. It runs whenever a
            // session object is returned, even if native creation did not succeed.
            if (session != null && runnable != null) {
                runnable.run();
            }
        }
        return session;
    }

    @Override
    public void forceQuit() {
        destroyCurrDrmSessionAsync();
    }
}
