/*
 * Disk usage policy with no limit: touch accepts any file, doing nothing.
 */
package com.calbetra.m3u8Proxy.file;

import java.io.File;
import java.io.IOException;

/**
 * 无限制存储
 */
public class UnlimitedDiskUsage implements DiskUsage {

    @Override
    public void touch(File file) throws IOException {
    }

}
