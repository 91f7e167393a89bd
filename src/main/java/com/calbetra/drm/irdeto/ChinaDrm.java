/*
 * Drives a native Irdeto DRM library through JNI and serves HTTP license requests for it. One
 * singleton funnels startup, force-quit, session creation, session destruction and shutdown
 * through a single HandlerThread, so those native calls run one at a time in queue order.
 * Decryption, update and lookup run on the caller's thread but lock the same instance as the
 * handler work. Sessions are keyed by ECM data: the first one created successfully is held apart
 * in mFirstDrmSessions, and later ones go into mDrmSessions. Callers need initDrm (config files,
 * securePath, deviceInfo) before startup, and session calls refuse work until native startup has
 * succeeded.
 */
package com.calbetra.drm.irdeto;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.calbetra.drm.base.DrmBase;
import com.calbetra.drm.base.DrmJni;
import com.calbetra.drm.irdeto.session.Session;
import com.calbetra.drm.irdeto.session.UserService;
import com.calbetra.drm.irdeto.utility.Utility;
import com.calbetra.m3u8Proxy.HttpNetTool;
import com.calbetra.m3u8Proxy.ProxyInnerConfig;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.PLg;

import dalvik.system.BaseDexClassLoader;

import java.io.FileInputStream;

/**
 * @class: ChinaDrm
 * @description: 国内irdeto drm相关操作
 */
public class ChinaDrm extends DrmBase {
    private static String TAG = "ChinaDrm";
    /**
     * volatile so the double-checked read in getInstance sees a fully constructed instance.
     */
    private static volatile ChinaDrm ourInstance = null;
    /**
     * Starts as a listener that only logs, set in initDrm. updateListener replaces it, and
     * errorNotification forwards to it.
     */
    private EventListener listener;
    private String securePath;
    /**
     * Becomes the absolute path the class loader finds for libirdetodrm, or the bare file name
     * when none is found. It is passed to native_startup as assetDir.
     */
    private String libDrmPath = null;
    private DeviceInfo deviceInfo;
    private Session session;
    private UserService userService;
    /**
     * The first session created successfully. It is never stored in mDrmSessions, so every lookup
     * falls back to comparing its ECM data. The non-forced destroy paths skip it.
     */
    protected DrmSession mFirstDrmSessions = null;

    static {
        // Each library loads in its own try, so a failure is only logged, the other library is
        // still attempted, and class loading continues.
        try {
            System.loadLibrary("irdetodrm_jni");
        } catch (Throwable e) {
            PLg.e(TAG, e.getMessage());
        }
        try {
            System.loadLibrary("irdetodrm");
        } catch (Throwable e) {
            PLg.e(TAG, e.getMessage());
        }
    }

    /**
     * Holds the wrapper of the most recent drmRequest/drmAgentRequest call, so chinaDrmQuit can
     * cancel that request.
     */
    private Config mConfig = null;
    private HttpNetTool.HttpWrapper mCurrWrapper = null;

    /**
     * Package-private, so other code reaches it through getInstance. Loading Config here ties the
     * Config singleton to this object's creation.
     */
    ChinaDrm(Context context) {
        super(context);
        mConfig = Config.getInstance();

        // On Android, BaseDexClassLoader.findLibrary resolves the full path of the packaged native
        // library, or returns null when it has none.
        ClassLoader clas = getClass().getClassLoader();
        if (clas instanceof BaseDexClassLoader) {
            BaseDexClassLoader bclas = (BaseDexClassLoader) clas;
            libDrmPath = bclas.findLibrary("irdetodrm");
        }

        if (TextUtils.isEmpty(libDrmPath)) {
            libDrmPath = "libirdetodrm.so";
        }

        if (PLg.isEnable()) {
            PLg.d(TAG, "libDrmPath : " + libDrmPath);
        }
    }

    /**
     * Double-checked locking on Config.class. The context is used only by the call that creates
     * the instance; later calls ignore their argument.
     */
    public static ChinaDrm getInstance(Context context) {
        if (ourInstance == null) {
            synchronized (Config.class) {
                if (ourInstance == null) {
                    ourInstance = new ChinaDrm(context);
                }
            }
        }
        return ourInstance;
    }

    @Override
    protected void nativeInit() {
        if (PLg.isEnable()) {
            PLg.d(TAG, "ChinaDrm initIDs {");
        }

        if (ProxyInnerConfig.DEBUG) {
            if (PLg.isEnable()) {
                PLg.d(TAG, "ChinaDrm context : " + (mContext == null ? "null" : mContext));
            }
        }
        // Native counterpart run by nativeInit; logging wraps it only.
        native_initIDs();
        if (PLg.isEnable()) {
            PLg.d(TAG, "ChinaDrm initIDs }");
        }
    }

    /**
     * Runs its body only while mIsInit is false, so repeat calls return the same object unchanged.
     * It sets everything chinaDrmStartup checks (mContext, deviceInfo) and securePath, which
     * native_startup and deleteLicense need.
     */
    @Override
    public ChinaDrm initDrm(Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        synchronized (this) {
            if (PLg.isEnable()) {
                PLg.d(TAG, "initDrm : " + mIsInit);
            }
            if (!mIsInit) {
                this.mContext = context;
                listener = new EventListener() {
                    @Override
                    public void onEvent(int eventType, String msg1, String msg2, String msg3) {
                        if (PLg.isEnable()) {
                            PLg.d(TAG, "onEvent() : type = [" + eventType + "], msg1 = [" + msg1 + "], msg2 = [" + msg2 + "], msg3 = [" + msg3 + "]");
                        }
                    }
                };
                securePath = Utility.getSecurePath(context);
                // Config files are copied into securePath before startup, so native_startup finds
                // them in the secure directory it receives.
                Utility.copyConfigFiles(context, securePath);
                deviceInfo = DeviceInfo.getInstance(context);
                userService = UserService.getInstance();
                mIsInit = true;
                mIsForceQuit = false;
            }
        }
        return this;
    }

    @Override
    protected void initHandle() {
        // Each call starts a new thread. All DRM commands posted to mHandler then run serially on
        // it: a CMD_STARTUP queued before CMD_CREATE_SESSION finishes first.
        HandlerThread thread = new HandlerThread("ChinaDrmWrapper");
        thread.start();

        mHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String ecmData = null;
                Runnable pro = null;
                switch (msg.what) {
                    case DrmJni.CMD_STARTUP:
                        chinaDrmStartup();
                        break;
                    case DrmJni.CMD_QUIT:
                        chinaDrmQuit();
                        break;
                    case DrmJni.CMD_CREATE_SESSION:
                        // CMD_CREATE_SESSION takes its ECM data and callback from a CreateTask, or the ECM data
                        // alone from a String. Any other obj reaches createDrmSession as null and
                        // does nothing.
                        if (msg.obj instanceof CreateTask) {
                            CreateTask createTask = (CreateTask) msg.obj;
                            ecmData = createTask.mEcmData;
                            pro = createTask.mRunnable;
                        } else if (msg.obj instanceof String) {
                            ecmData = (String) msg.obj;
                        }

                        createDrmSession(ecmData, pro);
                        break;
                    // A missing or non-String obj leaves ecmData null. chinaDestroySession treats
                    // null as empty and destroys every mapped session.
                    case DrmJni.CMD_DESTROY_SESSION:
                        if (msg.obj instanceof String) {
                            ecmData = (String) msg.obj;
                        }

                        chinaDestroySession(ecmData);
                        break;
                    case DrmJni.CMD_SHUT_DOWN:
                        shutDown();
                        break;
                    default:
                        break;
                }

            }
        };
    }

    /**
     * Empty ecmData destroys every entry in mDrmSessions and then clears the map. A non-empty key
     * destroys just that entry. In both cases mFirstDrmSessions is skipped, except under force
     * quit in the all-sessions branch. The field mFirstDrmSessions itself is never cleared here.
     * createDrmSession calls this while already holding the lock, which works because synchronized
     * is reentrant.
     */
    @Override
    public void chinaDestroySession(String ecmData) {
        synchronized (this) {
            if (TextUtils.isEmpty(ecmData)) {
                DrmSession[] sessions = null;
                if (mDrmSessions != null) {
                    DrmSession drmSession = null;
                    // The values are copied into an array so destroy() calls run over a fixed
                    // snapshot rather than the live map.
                    sessions = mDrmSessions.values().toArray(new DrmSession[]{});
                    for (int i = 0; i < sessions.length; i++) {

                        drmSession = sessions[i];
                        // After a force quit every mapped session is torn down, even one equal to
                        // mFirstDrmSessions. Otherwise that session is left alive.
                        if (mIsForceQuit) {
                            if (drmSession != null) {

                                if (PLg.isEnable()) {
                                    PLg.d(TAG, "chinaDestroySession begin ecm : " + drmSession.getEcmData() + " mIsForceQuit : " + mIsForceQuit);
                                }

                                // A zero handle means no native session exists, so only the
                                // Java-side destroy() runs.
                                if (drmSession.getNativeHandle() != 0) {
                                    int ret = native_destroySession(drmSession.getNativeHandle());
                                    if (ret == 0 && PLg.isEnable()) {
                                        PLg.d(TAG, "chinaDestroySession success ecm is " + drmSession.getEcmData());
                                    }
                                }
                                drmSession.destroy();
                            }
                        } else {

                            if (drmSession != null && mFirstDrmSessions != drmSession) {
                                if (PLg.isEnable()) {
                                    PLg.d(TAG, "chinaDestroySession begin ecm : " + drmSession.getEcmData() + " mIsForceQuit : " + mIsForceQuit);
                                }
                                if (drmSession.getNativeHandle() != 0) {
                                    int ret = native_destroySession(drmSession.getNativeHandle());
                                    if (ret == 0 && PLg.isEnable()) {
                                        PLg.d(TAG, "chinaDestroySession success ecm is " + drmSession.getEcmData());
                                    }
                                }

                                drmSession.destroy();
                            }
                        }

                    }
                    // The map is cleared even of skipped entries, which are dropped without
                    // destroy().
                    mDrmSessions.clear();
                }
            } else {
                // The single-key path never touches mFirstDrmSessions. Because that session is not
                // in the map, destroying its key does nothing to it.
                DrmSession drmSession = mDrmSessions.get(ecmData);
                if (drmSession != null && mFirstDrmSessions != drmSession) {

                    if (PLg.isEnable()) {
                        PLg.d(TAG, "destroyDrmSessionAsync is " + drmSession.getEcmData());
                    }
                    if (drmSession.getNativeHandle() != 0) {
                        native_destroySession(drmSession.getNativeHandle());
                    }
                    drmSession.destroy();
                    // Removes the exact pairing first, then the key itself, so the key ends up
                    // absent either way.
                    mDrmSessions.remove(ecmData, drmSession);
                    mDrmSessions.remove(ecmData);
                }
            }
        }
    }

    /**
     * Runs on the handler thread via CMD_CREATE_SESSION. It returns null for empty ecmData or
     * before startup. Otherwise it reuses a live session for the key, or builds one and asks
     * native code to create it. pro runs whenever a session object comes back.
     */
    @Override
    protected DrmSession createDrmSession(String ecmData, Runnable pro) {
        DrmSession drmSession = null;
        if (!TextUtils.isEmpty(ecmData)) {
            synchronized (this) {
                // This returns before the pending mark is added, so hasDrmSession never reports a
                // key that was refused here.
                if (!mIsStartUp) {
                    return null;
                }

                // Marks the key as pending so that hasDrmSession reports it before creation ends.
                // The mark is cleared once the creation attempt ends, whatever its result.
                mCreationgEcmData.add(ecmData);
                drmSession = mDrmSessions.get(ecmData);

                // Falls back to the first session, which lives outside the map, by comparing ECM
                // strings.
                if (drmSession == null && mFirstDrmSessions != null) {
                    String tmpEcmData = mFirstDrmSessions.getEcmData();
                    if (!TextUtils.isEmpty(tmpEcmData) && tmpEcmData.equals(ecmData)) {
                        drmSession = mFirstDrmSessions;
                    }
                }


                boolean isNeedCreate = false;

                // A session with no native handle is dropped before recreation. The map entry is
                // destroyed through chinaDestroySession. If it was the first session, the field is
                // nulled so the new session can take the first slot again.
                if (drmSession != null && drmSession.getNativeHandle() == 0) {
                    chinaDestroySession(ecmData);
                    if (drmSession == mFirstDrmSessions) {
                        mFirstDrmSessions = null;
                    }
                    drmSession = null;
                }

                // After the step above, any session still held has a non-zero handle, so this
                // creates only when none was found. Example: "A" on an empty state becomes
                // mFirstDrmSessions; "B" then goes into the map; "A" again is found live and skips
                // native creation.
                if (drmSession == null || drmSession.getNativeHandle() == 0) {
                    drmSession = new DrmSession(ecmData);
                    isNeedCreate = true;
                }

                if (PLg.isEnable()) {
                    PLg.d(TAG, "createDrmSession() with: ecmData = [" + ecmData + "] " + "session : " + drmSession);
                }

                if (isNeedCreate) {
                    int ret = native_createSession(ecmData, drmSession);
                    // On failure the new DrmSession is stored nowhere but is still returned, and
                    // pro below still runs.
                    if (ret == 0) {

                        if (mFirstDrmSessions == null) {
                            mFirstDrmSessions = drmSession;
                            if (PLg.isEnable()) {
                                PLg.d(TAG, "createDrmSession() mFirstDrmSessions = [" + drmSession + "]");
                            }
                        } else {
                            mDrmSessions.put(ecmData, drmSession);
                            if (PLg.isEnable()) {
                                PLg.d(TAG, "createDrmSession() put: ecmData = [" + ecmData + "]");
                            }
                        }
                        // Only a successful creation moves the current key. That key drives
                        // decryption bookkeeping, chinaDrmQuit and destroyCurrDrmSessionAsync.
                        mCurrDcmData = ecmData;
                        mCreationgEcmData.remove(ecmData);

                        if (PLg.isEnable()) {
                            PLg.d(TAG, "createDrmSession() success");
                        }
                    }
                }
                mCreationgEcmData.remove(ecmData);
            }

            // pro runs after the lock is released but still on the handler thread. It does not run
            // when startup had not happened or ecmData was empty.
            if (drmSession != null && pro != null) {
                pro.run();
            }
        }
        return drmSession;
    }

    /**
     * True if the key is in the map, matches the first session, or is still being created. A
     * caller can therefore avoid queueing a duplicate CMD_CREATE_SESSION while one is in flight.
     */
    @Override
    public boolean hasDrmSession(String ecmData) {
        boolean res = false;
        synchronized (this) {
            if (mDrmSessions != null && mDrmSessions.get(ecmData) != null) {
                res = true;
            }

            if (!res && mFirstDrmSessions != null) {
                String tmpData = mFirstDrmSessions.getEcmData();
                if (!TextUtils.isEmpty(tmpData) && tmpData.equals(ecmData)) {
                    res = true;
                }
            }

            if (!res && mCreationgEcmData.contains(ecmData)) {
                res = true;
            }
        }
        return res;
    }

    /**
     * Finds the session like decryptBuffer does. It returns null while not started or after force
     * quit, even when a session exists. Otherwise it returns the found session whether or not the
     * native update succeeds. A zero handle skips the native call.
     */
    @Override
    public DrmSession updateDrmSession(String ecmData) {
        DrmSession session = null;
        synchronized (this) {
            session = mDrmSessions.get(ecmData);
            if (session == null && mFirstDrmSessions != null) {
                String tmpEcmData = mFirstDrmSessions.getEcmData();
                if (!TextUtils.isEmpty(tmpEcmData) && tmpEcmData.equals(ecmData)) {
                    session = mFirstDrmSessions;
                }
            }

            if (PLg.isEnable()) {
                PLg.d(TAG, "updateDrmSession() mIsStartUp " + mIsStartUp + " mIsForceQuit : " + mIsForceQuit);
            }
            if (!mIsStartUp || mIsForceQuit) {
                session = null;
            } else if (session == null) {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "updateDrmSession() fail path = " + PLg.getStackTraceString(new NullPointerException()));
                }
            } else if (session.getNativeHandle() == 0) {
                // no native session to update yet
            } else {
                if (session != null) {
                    // The current key moves before the native update, so it changes even if that
                    // update fails.
                    mCurrDcmData = ecmData;
                }
                int ret = -1;
                ret = native_updateSession(ecmData, session.getNativeHandle());
                if (ret == 0) {
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "updateDrmSession() with: ecmData = [" + ecmData + "] " + "session : " + session);
                    }
                } else {
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "updateDrmSession() fail path = " + PLg.getStackTraceString(new NullPointerException()));
                    }
                }

            }


        }
        return session;
    }

    /**
     * Locks on the instance, as the session calls do. mIsStartUp is cleared even if native shutdown
     * fails, so later session calls are refused.
     */
    private void shutDown() {
        synchronized (this) {
            if (PLg.isEnable()) {
                PLg.d(TAG, "CMD_QUIT start");
            }
            // Native shutdown runs without destroying the Java sessions. mDrmSessions and
            // mFirstDrmSessions keep their entries.
            int ret = native_shutdown();
            if (ret == 0) {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "Succeed to shutDown drm.");
                }
            } else {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "Failed to shutDown drm.");
                }
            }

            mIsStartUp = false;
            if (PLg.isEnable()) {
                PLg.d(TAG, "shutDown result : " + ret);
            }
        }
    }

    /**
     * Not synchronized, but it runs on the handler thread with the other commands. It cancels the
     * last HTTP request first, then force-quits natively once per startup; mIsForceQuit blocks
     * repeats until chinaDrmStartup resets it.
     */
    private void chinaDrmQuit() {
        if (mCurrWrapper != null) {
            HttpNetTool.cancel(mCurrWrapper);
        }

        if (!mIsForceQuit && mIsStartUp) {
            mIsForceQuit = true;
            DrmSession drmSession = null;
            long handler = 0;
            // Only the map is searched. When the current key belongs to mFirstDrmSessions,
            // drmSession stays null and native_setForceQuit receives handle 0.
            if (!TextUtils.isEmpty(mCurrDcmData) && mDrmSessions != null) {
                drmSession = mDrmSessions.get(mCurrDcmData);
            }

            if (drmSession != null) {
                handler = drmSession.getNativeHandle();
            }

            if (PLg.isEnable()) {
                PLg.d(TAG, "CMD_QUIT start mIsForceQuit : " + mIsForceQuit + " drmSession :" + (drmSession == null ? "null" : drmSession));
            }
            int ret = native_setForceQuit(handler);

            if (ret == 0) {

                // On success the current mapped session is removed and destroyed on the Java side
                // only; native_destroySession is not called for it here.
                if (mDrmSessions != null && drmSession != null) {
                    String keyData = drmSession.getEcmData();
                    if (!TextUtils.isEmpty(keyData)) {
                        mDrmSessions.remove(keyData, drmSession);
                        mDrmSessions.remove(keyData);
                    }
                    drmSession.destroy();
                }

                if (PLg.isEnable()) {
                    PLg.d(TAG, "Succeed to quit drm.");
                }
            } else {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "Failed to quit drm.");
                }
            }


            if (PLg.isEnable()) {
                PLg.d(TAG, "quit result : " + ret);
            }
        }
    }

    /**
     * Always clears mIsForceQuit, even when already started. Native startup runs only after
     * initDrm and only while not yet started, so a second CMD_STARTUP after success does nothing
     * native.
     */
    void chinaDrmStartup() {
        synchronized (this) {
            mIsForceQuit = false;
            if (PLg.isEnable()) {
                PLg.d(TAG, "CMD_STARTUP start isStartUp : " + mIsStartUp + " mIsInit : " + mIsInit);
            }

            if (mIsInit && !mIsStartUp) {
                if (mContext == null) {
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "failed to startup drm, context is null");
                    }

                } else if (deviceInfo == null) {
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "failed to startup drm, deviceInfo is null");
                    }
                } else {
                    boolean isRootCheck = true;
                    // isEnableIntValue for irdeto_root_check gets 0 as its second argument on API
                    // 24 and above and 1 below. The result becomes native_startup's rootCheck flag
                    // (1 or 0).
                    if (Build.VERSION.SDK_INT >= 24) {
                        isRootCheck = CloudConfigWrapper.isEnableIntValue("irdeto_root_check", 0);
                    } else {
                        isRootCheck = CloudConfigWrapper.isEnableIntValue("irdeto_root_check", 1);
                    }
                    // The constructor already guarantees a non-empty libDrmPath, so this repeats
                    // the same fallback.
                    int ret = native_startup(TextUtils.isEmpty(libDrmPath) ? "libirdetodrm.so" : libDrmPath,
                            securePath, deviceInfo.toJsonString(), mContext.getApplicationContext(), isRootCheck ? 1 : 0);
                    if (ret == 0) {
                        mIsStartUp = true;
                        if (PLg.isEnable()) {
                            PLg.d(TAG, "Succeed to startup drm.");
                        }
                    } else {
                        if (PLg.isEnable()) {
                            PLg.d(TAG, "Failed to startup drm.");
                        }
                        mIsStartUp = false;
                    }

                    if (PLg.isEnable()) {
                        PLg.d(TAG, "startup result : " + ret);
                    }
                }
            }
        }
    }

    /**
     * Only queues CMD_STARTUP. Success shows up later as mIsStartUp, checked by the session calls.
     */
    @Override
    public void startup() {
        mHandler.sendEmptyMessage(DrmJni.CMD_STARTUP);
    }

    /**
     * Empty ECM data is logged and dropped. Otherwise CMD_CREATE_SESSION is queued with the String as its obj.
     */
    public void createSession(String ecmData) {
        if (TextUtils.isEmpty(ecmData)) {
            if (PLg.isEnable()) {
                PLg.d(TAG, "createSession is null ");
            }
        } else {

            Message msg = Message.obtain();
            msg.what = DrmJni.CMD_CREATE_SESSION;
            msg.obj = ecmData;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * The singleton is dropped right away while this instance's thread still has CMD_SHUT_DOWN
     * queued. The next getInstance constructs a fresh ChinaDrm.
     */
    @Override
    public void shutdown() {
        mHandler.sendEmptyMessage(DrmJni.CMD_SHUT_DOWN);
        if (ourInstance != null) {
            ourInstance = null;
        }
    }

    /**
     * Needs securePath from initDrm. It deletes <securePath>/cdrm_license.dat.
     */
    public boolean deleteLicense() {
        StringBuffer licenseFilePath = new StringBuffer(securePath).append("/").append("cdrm_license.dat");
        return Utility.deleteFile(licenseFilePath.toString());
    }

    /**
     * Stores the session, then takes the first playlist line starting with #EXT-X-KEY as the ECM
     * data. If the file cannot be read or has no such line, native_queryinfo receives null.
     */
    public String queryInfo(final Session session, String filePath) {
        this.session = session;
        String ecmData = null;
        try {
            FileInputStream fis = new FileInputStream(filePath);
            // The buffer is sized by available(), and one read() fills it.
            final byte[] fileContent = new byte[fis.available()];
            fis.read(fileContent);
            fis.close();
            if (fileContent != null) {
                String tmpecmData = new String(fileContent);
                // Splitting on \n leaves a trailing \r on CRLF lines; trim() below removes it, so
                // "#EXT-X-KEY:...\r" yields "#EXT-X-KEY:...".
                String[] lines = tmpecmData.split("\n");
                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i];
                    if (line.startsWith("#EXT-X-KEY")) {
                        ecmData = line.trim();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            if (PLg.isEnable()) {
                PLg.d(TAG, "get ECM failed");
            }
        }

        if (PLg.isEnable()) {
            PLg.d(TAG, "queryInfo with ECM: " + ecmData);
        }
        return native_queryinfo(ecmData);
    }

    /**
     * Queued like the other commands, so it runs only after earlier startup or create messages
     * have finished.
     */
    @Override
    public void forceQuit() {
        mHandler.sendEmptyMessage(DrmJni.CMD_QUIT);

    }

    /**
     * serial, connection and level are dropped. Only description reaches the listener, as msg1 of
     * an ERRORNOTIFICATION event with empty msg2 and msg3.
     */
    @Override
    public void errorNotification(int serial, int connection, int level, String description) {
        if (listener != null) {
            if (PLg.isEnable()) {
                PLg.d(TAG, "errorNotification:" + description);
            }
            listener.onEvent(EventType.ERRORNOTIFICATION, description, "", "");
        }
    }

    /**
     * POSTs params to urlstr and returns the response body, or "" on failure. The host may first
     * be swapped for the drm_license_agent_host config value.
     */
    public String drmAgentRequest(String urlstr, String params) {
        String url = urlstr;
        HttpNetTool.HttpWrapper wrapper = null;
        String result = "";
        try {
            if (!TextUtils.isEmpty(urlstr)) {
                Uri uri = Uri.parse(urlstr);
                String host = null;
                if (uri != null) {
                    host = uri.getHost();
                }

                String reliveHost = CloudConfigWrapper.getConfigValue("drm_license_agent_host", host);

                if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(reliveHost) && !host.equals(reliveHost)) {
                    url = urlstr.replace(host, reliveHost);
                }
            }

            wrapper = HttpNetTool.postHttpRequestIP(url, params, "POST");
            wrapper.setRequestUrl(url);
            // Stored before the response is read, so a force quit during the read can cancel this
            // request.
            mCurrWrapper = wrapper;
            if (HttpNetTool.connIsSuccessful(wrapper)) {
                // A china_drm_gzip_open value above 0 reads via getResponseContent. Otherwise the
                // raw bytes are decoded with the platform default charset.
                int enableGzip = CloudConfigWrapper.getConfigIntValue("china_drm_gzip_open", 1);
                if (enableGzip > 0) {
                    result = HttpNetTool.getResponseContent(wrapper);
                } else {
                    byte[] data = HttpNetTool.getByteData(wrapper);
                    String config = "";
                    config = config + new String(data);
                    result = config;
                }
            }
        } catch (Exception e) {
            // request failed, an empty result is returned
        }

        if (ProxyInnerConfig.DEBUG) {
            if (PLg.isEnable()) {
                PLg.d(TAG, "drmAgentRequest url:" + (url == null ? " null " : url) + " data : " + (params == null ? " null " : params));
            }
            if (PLg.isEnable()) {
                PLg.d(TAG, "drmAgentRequest Response:" + result);
            }
        }
        return result;
    }

    /**
     * Same flow as drmAgentRequest, except the host override comes from drm_license_request_host.
     */
    public String drmRequest(String urlstr, String params) {
        String url = urlstr;
        HttpNetTool.HttpWrapper wrapper = null;
        String result = "";
        try {
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(urlstr);
                String host = null;
                if (uri != null) {
                    host = uri.getHost();
                }

                String reliveHost = CloudConfigWrapper.getConfigValue("drm_license_request_host", host);

                if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(reliveHost) && !host.equals(reliveHost)) {
                    url = urlstr.replace(host, reliveHost);
                }
            }

            wrapper = HttpNetTool.postHttpRequestIP(url, params, "POST");
            wrapper.setRequestUrl(url);
            mCurrWrapper = wrapper;
            if (HttpNetTool.connIsSuccessful(wrapper)) {
                int enableGzip = CloudConfigWrapper.getConfigIntValue("china_drm_gzip_open", 1);
                if (enableGzip > 0) {
                    result = HttpNetTool.getResponseContent(wrapper);
                } else {
                    byte[] data = HttpNetTool.getByteData(wrapper);
                    String config = "";
                    config = config + new String(data);
                    result = config;
                }
            }
        } catch (Exception e) {
            // request failed, an empty result is returned
        }

        if (ProxyInnerConfig.DEBUG) {
            if (PLg.isEnable()) {
                PLg.d(TAG, "drmRequest url:" + (url == null ? " null " : url) + " data : " + (params == null ? " null " : params));
            }
            if (PLg.isEnable()) {
                PLg.d(TAG, "drmRequest Response:" + result);
            }
        }
        return result;
    }

    /**
     * Parses ECM data from the playlist file like queryInfo. native_acquireLicense receives it
     * (null when not found) with no URL.
     */
    public int acquireLicense(final Session session, String filePath) {
        this.session = session;
        String ecmData = null;

        try {
            FileInputStream fis = new FileInputStream(filePath);
            final byte[] fileContent = new byte[fis.available()];
            fis.read(fileContent);
            fis.close();
            if (fileContent != null) {
                String tmpecmData = new String(fileContent);
                String[] lines = tmpecmData.split("\n");
                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i];
                    if (line.startsWith("#EXT-X-KEY")) {
                        ecmData = line.trim();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            if (PLg.isEnable()) {
                PLg.d(TAG, "acquireLicense get ECM failed");
            }

        }

        if (PLg.isEnable()) {
            PLg.d(TAG, "acquireLicense with ECM: " + ecmData);
        }
        return native_acquireLicense(ecmData, null);
    }

    /**
     * Records the session and passes the URL straight to native code, with null as the key
     * argument.
     */
    public int acquireLicenseByUrl(final Session session, String url) {
        this.session = session;

        if (PLg.isEnable()) {
            PLg.d(TAG, "acquireLicense by URL: " + url);
        }

        return native_acquireLicenseByUrl(url, null);
    }

    /**
     * Passing null silences errorNotification, which forwards only to a non-null listener.
     */
    @Override
    public void updateListener(EventListener eventListener) {
        listener = eventListener;
    }

    /**
     * Returns 0 when not started, after force quit, for empty ECM data, for a null or empty
     * buffer, for validLen 0, or when no session matches. Otherwise it returns the native result.
     * The lock is held during native decryption, so decryption and session creation or destruction
     * never overlap.
     */
    @Override
    public int decryptBuffer(String ecmData, byte[] buffer, int validLen, int decryptInfo) {
        synchronized (this) {
            int result = 0;

            if (!mIsStartUp || mIsForceQuit) {
                result = 0;
            } else if (TextUtils.isEmpty(ecmData)) {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "decryptBuffer ecmData is null fail ");
                }
                result = 0;
            } else if (buffer == null || buffer.length == 0 || validLen == 0) {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "decryptBuffer buffer is empty");
                }
                result = 0;
            } else {
                DrmSession mCurrSession = null;
                if (mDrmSessions != null) {
                    mCurrSession = mDrmSessions.get(ecmData);
                }

                if (mCurrSession == null && mFirstDrmSessions != null) {
                    String tmpEcmData = mFirstDrmSessions.getEcmData();
                    if (!TextUtils.isEmpty(tmpEcmData) && tmpEcmData.equals(ecmData)) {
                        mCurrSession = mFirstDrmSessions;
                    }
                }


                // The current key follows the last key decrypted. A matched session with handle 0
                // is still passed to native code.
                if (mCurrSession != null) {
                    mCurrDcmData = ecmData;
                    result = native_decryptBuffer(buffer, validLen, mCurrSession.getNativeHandle(), decryptInfo);
                }
            }
            return result;
        }
    }

    @Override
    public void destroyCurrDrmSessionAsync() {
        // Reads mCurrDcmData now. If it is null, the message carries "", which destroys every
        // mapped session.
        destroyDrmSessionAsync(mCurrDcmData);
    }

    @Override
    public void destroyDrmSessionAsync(String ecmData) {
        Message msg = Message.obtain();
        msg.what = DrmJni.CMD_DESTROY_SESSION;
        // null becomes "", so the handler's empty-key branch destroys all mapped sessions.
        msg.obj = ecmData == null ? "" : ecmData;
        mHandler.sendMessage(msg);
    }

    @Override
    public String getCurrEcmData() {
        return mCurrDcmData;
    }

    public native void native_initIDs();

    /**
     * assetDir receives libDrmPath, and rootCheck is 1 or 0 from the cloud-config check.
     */
    public native int native_startup(String assetDir, String secureDir, String deviceInfo, Context context, int rootCheck);

    public native int native_shutdown();

    public native int native_setForceQuit(long handle);

    /**
     * Receives the DrmSession object itself. createDrmSession reads its handle through
     * getNativeHandle afterwards.
     */
    public native int native_createSession(String ecmInfo, DrmSession session);

    public native int native_destroySession(long handle);

    public native int native_decryptBuffer(byte[] buffer, int validLen, long handle, int decryptInfo);

    public native int native_acquireLicense(String ecmInfo, String url);

    public native int native_acquireLicenseByUrl(String url, String key);

    public native String native_queryinfo(String ecmInfo);

    public native int native_updateSession(String ecm, long handle);
}
