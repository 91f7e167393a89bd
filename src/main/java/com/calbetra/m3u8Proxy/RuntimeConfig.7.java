package com.calbetra.m3u8Proxy;

import com.calbetra.ottsdkwrapper.PLg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * Holds the speed multiplier settings and the lookup of the system memory level.
 */
public class RuntimeConfig {
    public static boolean USE_SPEED_MULTIPLIER;
    public static float SPEED_MULTIPLIER;

    public static void resetConfig() {
        USE_SPEED_MULTIPLIER = false;
        SPEED_MULTIPLIER = 1.0f;
    }

    public static void speedMultiplier(boolean enable, float speedMultiplier) {
        if (!enable) {
            speedMultiplier = 1.0f;
        }
        // Only a lower bound of 0.2 is enforced; there is no upper limit on the multiplier.
        if (speedMultiplier < 0.2f) {
            speedMultiplier = 0.2f;
        }
        // Changes smaller than 0.01 are not reported to TsMemoryManager, but the new value is
        // still stored below.
        if (Math.abs(speedMultiplier - SPEED_MULTIPLIER) >= 0.01f) {
            // Runs before SPEED_MULTIPLIER is overwritten, so TsMemoryManager receives the
            // previous multiplier, not the new one.
            TsMemoryManager.speedMultiplierChanged(SPEED_MULTIPLIER);
        }
        SPEED_MULTIPLIER = speedMultiplier;
        // The multiplier is forced to 1.0 whenever enable is false, even though the flag itself is
        // stored as given.
        USE_SPEED_MULTIPLIER = enable;
    }

    public static int getMemoryLevel() {
        return SystemMemory.getLevel();
    }

    private static class SystemMemory {
        /**
         * -2 means not read yet; -1 is a cached result meaning the size could not be read, so a
         * failed read is never retried.
         */
        private static int mSystemMemory = -2;

        public static int getLevel() {
            if (mSystemMemory != -2) {
                return mSystemMemory;
            }
            return checkLevel();
        }

        private static synchronized int checkLevel() {
            int totalMemory = -1;
            int level = -1;
            // Checked again under the lock so concurrent first callers read /proc/meminfo only
            // once.
            if (mSystemMemory != -2) {
                return mSystemMemory;
            }
            try {
                File file = new File("/proc/meminfo");
                FileInputStream is = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    String line2 = line.toUpperCase();
                    if (PLg.isEnable()) {
                        PLg.d("RuntimeConfig", "line=" + line2);
                    }
                    if (line2.startsWith("MEMTOTAL:")) {
                        // Only the first MemTotal line counts, and only when given in KB
                        String memStr = line2.substring(9).trim();
                        // A value in any unit other than KB leaves totalMemory at -1.
                        if (memStr.endsWith("KB")) {
                            memStr = memStr.substring(0, memStr.length() - 2).trim();
                            try {
                                totalMemory = Integer.parseInt(memStr);
                            } catch (Throwable th) {
                            }
                        }
                        break;
                    }
                }
                reader.close();
                is.close();
                if (PLg.isEnable()) {
                    PLg.d("RuntimeConfig", "system memory size=" + totalMemory + " KB");
                }
            } catch (Throwable t) {
                PLg.e("RuntimeConfig", "fail to read system memory size", t);
            }
            // Map total memory in KB to a level from -1 (unknown) up to 4
            if (totalMemory <= 0) {
                level = -1;
            } else if (totalMemory <= 524288) {
                level = 0;
            } else if (totalMemory <= 786432) {
                level = 1;
            } else if (totalMemory <= 1048576) {
                level = 2;
            } else if (totalMemory <= 1572864) {
                level = 3;
            } else {
                level = 4;
            }
            mSystemMemory = level;
            return level;
        }
    }
}
