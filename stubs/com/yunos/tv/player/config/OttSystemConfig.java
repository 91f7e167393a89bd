// Stand-in for the host player's system config: the device UUID, here one random UUID per process.
package com.yunos.tv.player.config;

import java.util.UUID;

public class OttSystemConfig {
    private static final String UUID_VALUE = UUID.randomUUID().toString();

    public static String getUUID() {
        return UUID_VALUE;
    }
}
