/* Shared by the native DRM stand-ins: hands out session handles. */
#ifndef DRM_SESSION_H
#define DRM_SESSION_H

#include <jni.h>

static jlong next_handle = 0;

/* Writes a new non-zero handle into the session's mNativeHandle; 0 on success. */
static jint create_session(JNIEnv *env, jobject session)
{
    jfieldID fid;
    if (session == NULL) {
        return -1;
    }
    fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, session), "mNativeHandle", "J");
    if (fid == NULL) {
        return -1;
    }
    (*env)->SetLongField(env, session, fid, __sync_add_and_fetch(&next_handle, 1));
    return 0;
}

#endif
