/*
 * Stand-in for the native DRM client library that ChinaDrm loads beside its JNI bridge
 * (irdetodrm_jni.c). The bridge holds every native method, so this library carries none.
 */
int drm_client_stub_loaded(void) { return 1; }
