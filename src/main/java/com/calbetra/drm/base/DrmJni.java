/*
 * Constants shared by DRM classes: native calls that return DRM_FALSE (0) are treated as success,
 * and the CMD values are Message.what codes for the handler thread.
 */
package com.calbetra.drm.base;

public abstract class DrmJni {
    private static final String TAG = "DrmJni";

    /** Success return code */
    public static final int DRM_FALSE = 0;
    public static final int DRM_TRUE = 1;
    /** handler msg  */
    protected static final int CMD_STARTUP = 0;
    protected static final int CMD_QUIT = 1;
    protected static final int CMD_CREATE_SESSION = 2;
    protected static final int CMD_DESTROY_SESSION = 3;
    protected static final int CMD_SHUT_DOWN = 4;
}
