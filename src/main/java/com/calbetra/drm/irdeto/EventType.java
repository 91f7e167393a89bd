/*
 * Event code constants, where ERRORNOTIFICATION marks an error event.
 */
package com.calbetra.drm.irdeto;

public interface EventType {
    int ERRORNOTIFICATION = 1;
}
