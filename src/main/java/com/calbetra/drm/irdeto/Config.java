package com.calbetra.drm.irdeto;

/**
 * Process-wide configuration of the DRM client. ChinaDrm keeps the instance, and ChinaDrm, AliDrm
 * and DrmWrapper lock on this class while they build their own singletons.
 */
public class Config {

    private static final Config INSTANCE = new Config();

    private Config() {
    }

    public static Config getInstance() {
        return INSTANCE;
    }
}
