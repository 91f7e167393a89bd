/*
 * Stand-in for the JNI bridge of the native DRM client behind ChinaDrm: no content keys and no
 * licence server here, so decryption leaves the bytes as they are and no licence is acquired.
 * Sessions get a non-zero handle; startup, update, decrypt, destroy and shutdown return 0 (success),
 * update and decrypt -1 without a session.
 */
#include "drm_session.h"

JNIEXPORT void JNICALL Java_com_calbetra_drm_irdeto_ChinaDrm_native_1initIDs(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT jint JNICALL Java_com_calbetra_drm_irdeto_ChinaDrm_native_1startup(JNIEnv *env, jobject thiz,
        jstring lib_path, jstring secure_dir, jstring device_info, jobject context, jint root_check)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_calbetra_drm_irdeto_ChinaDrm_native_1shutdown(JNIEnv *env, jobject thiz)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_calbetra_drm_irdeto_ChinaDrm_native_1setForceQuit(JNIEnv *env, jobject thiz,
        jlong handle)
{
    return 0;
}

/* Writes a new non-zero handle into the session's mNativeHandle. */
JNIEXPORT jint JNICALL Java_com_calbetra_drm_irdeto_ChinaDrm_native_1createSession(JNIEnv *env, jobject thiz,
        jstring ecm, jobject session)
{
    return create_session(env, session);
}

JNIEXPORT jint JNICALL Java_com_calbetra_drm_irdeto_ChinaDrm_native_1destroySession(JNIEnv *env, jobject thiz,
        jlong handle)
{
    return 0;
}

/* The buffer is left as it is. */
JNIEXPORT jint JNICALL Java_com_calbetra_drm_irdeto_ChinaDrm_native_1decryptBuffer(JNIEnv *env, jobject thiz,
        jbyteArray buffer, jint valid_len, jlong handle, jint decrypt_info)
{
    return handle != 0 ? 0 : -1;
}

/* No licence server: no licence is acquired. */
JNIEXPORT jint JNICALL Java_com_calbetra_drm_irdeto_ChinaDrm_native_1acquireLicense(JNIEnv *env, jobject thiz,
        jstring ecm, jstring url)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_com_calbetra_drm_irdeto_ChinaDrm_native_1acquireLicenseByUrl(JNIEnv *env, jobject thiz,
        jstring url, jstring key)
{
    return -1;
}

/* No licence, so no licence information. */
JNIEXPORT jstring JNICALL Java_com_calbetra_drm_irdeto_ChinaDrm_native_1queryinfo(JNIEnv *env, jobject thiz,
        jstring ecm)
{
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_calbetra_drm_irdeto_ChinaDrm_native_1updateSession(JNIEnv *env, jobject thiz,
        jstring ecm, jlong handle)
{
    return handle != 0 ? 0 : -1;
}
