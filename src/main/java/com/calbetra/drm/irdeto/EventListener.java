/*
 * Callback for DRM events, carrying a numeric event code and three info strings.
 */
package com.calbetra.drm.irdeto;

public interface EventListener {
    void onEvent(int eventNotification, String sInfo_A, String sInfo_B, String sInfo_C);
}
