/*
 * Stand-in for the native DRM library behind AliDrm: no content keys here, so decryption leaves
 * the bytes as they are. Sessions get a non-zero handle; calls return 0 (success), and update and
 * decrypt fail (-1) only without a session.
 */
#include "drm_session.h"

JNIEXPORT void JNICALL Java_com_calbetra_drm_ali_AliDrm_native_1initIDs(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT jint JNICALL Java_com_calbetra_drm_ali_AliDrm_native_1createSession(JNIEnv *env, jobject thiz,
        jstring uri, jobject session)
{
    return create_session(env, session);
}

JNIEXPORT jint JNICALL Java_com_calbetra_drm_ali_AliDrm_native_1updateSession(JNIEnv *env, jobject thiz,
        jstring uri, jlong handle)
{
    return handle != 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_calbetra_drm_ali_AliDrm_native_1destroySession(JNIEnv *env, jobject thiz,
        jlong handle)
{
    return 0;
}

/* The buffer is left as it is. */
JNIEXPORT jint JNICALL Java_com_calbetra_drm_ali_AliDrm_native_1decryptBuffer(JNIEnv *env, jobject thiz,
        jbyteArray buffer, jint len, jlong handle, jint extra_len)
{
    return handle != 0 ? 0 : -1;
}
