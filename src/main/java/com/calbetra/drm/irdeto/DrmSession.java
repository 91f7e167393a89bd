/*
 * Holds an ECM string and a native handle for one session; destroy() drops both, after which the
 * handle reads 0 and getEcmData() returns null.
 */
package com.calbetra.drm.irdeto;

import com.calbetra.drm.base.DrmJni;

public final class DrmSession extends DrmJni {
    private String ecmData;//TODO 怎么获取
    private long mNativeHandle = 0;

    public DrmSession(String ecm) {
        this.ecmData = ecm;
    }

    public String getEcmData() {
        return ecmData;
    }

    public long getNativeHandle() {
        return mNativeHandle;
    }

    public void destroy() {
        ecmData = null;
        mNativeHandle = 0;
    }

    @Override
    public String toString() {
        // Prints the identity hash and the handle in hex, so a handle of 255 shows as handle=0xff.
        return "DrmSession(this=0x" + Integer.toHexString(hashCode())
                + ", handle=0x" + Long.toHexString(mNativeHandle)
                + ")";
    }

}
