package com.calbetra.m3u8Proxy.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 文件工具
 */
public class Files {

    /**
     * The entries of a directory; empty when it is missing or unreadable.
     */
    public static List<File> getListFiles(File directory) {
        List<File> result = new ArrayList<File>();
        File[] files = directory != null ? directory.listFiles() : null;
        if (files != null) {
            result.addAll(Arrays.asList(files));
        }
        return result;
    }

    /**
     * Total bytes of the given files, counting everything below a directory.
     */
    public static long countTotalSizeDir(List<File> files) {
        long totalSize = 0;
        if (files != null) {
            for (File file : files) {
                if (file == null) continue;
                totalSize += file.isDirectory() ? countTotalSizeDir(getListFiles(file)) : file.length();
            }
        }
        return totalSize;
    }
}
