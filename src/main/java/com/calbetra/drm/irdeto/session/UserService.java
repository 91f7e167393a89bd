package com.calbetra.drm.irdeto.session;

/**
 * The user side of the DRM client, one per process; ChinaDrm keeps it from initDrm on.
 */
public class UserService {

    private static final UserService INSTANCE = new UserService();

    private UserService() {
    }

    public static UserService getInstance() {
        return INSTANCE;
    }
}
