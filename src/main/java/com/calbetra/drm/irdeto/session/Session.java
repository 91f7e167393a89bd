package com.calbetra.drm.irdeto.session;

/**
 * A license session of the DRM client; ChinaDrm's license calls only keep the one they are given.
 */
public class Session {
}
