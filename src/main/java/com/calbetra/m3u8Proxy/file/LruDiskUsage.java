package com.calbetra.m3u8Proxy.file;

import com.calbetra.ottsdkwrapper.PLg;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * LRU磁盘缓存策略：每次写完一个文件，按最后修改时间从旧到新检查同目录的文件，子类不接受的文件被删除
 */
public abstract class LruDiskUsage implements DiskUsage {

    private static final String TAG = "LruDiskUsage";

    // oldest first
    static final Comparator<File> LAST_MODIFIED_ORDER = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            long l = lhs.lastModified();
            long r = rhs.lastModified();
            return l < r ? -1 : (l == r ? 0 : 1);
        }
    };

    /**
     * Runs under the instance lock, so init and the accept calls of one trim are never mixed with
     * another's.
     */
    @Override
    public synchronized void touch(File file) throws IOException {
        File directory = file.getParentFile();
        if (directory == null) {
            return;
        }
        // The file may already be gone (renamed or deleted by the caller); the directory is
        // trimmed all the same.
        if (file.exists() && !file.setLastModified(System.currentTimeMillis())) {
            if (PLg.isEnable()) {
                PLg.w(TAG, "touch setLastModified failed : " + file.getAbsolutePath());
            }
        }
        init(file);
        List<File> files = Files.getListFiles(directory);
        Collections.sort(files, LAST_MODIFIED_ORDER);
        trim(files);
    }

    /**
     * Oldest first. totalSize and totalCount drop with each deletion, so a size or count limit
     * stops deleting once the rest fits.
     */
    private void trim(List<File> files) {
        long totalSize = Files.countTotalSizeDir(files);
        int totalCount = files.size();
        for (File file : files) {
            if (!accept(file, totalSize, totalCount)) {
                long fileSize = file.length();
                if (file.delete()) {
                    totalSize -= fileSize;
                    totalCount--;
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "trim delete : " + file.getName() + " ,totalSize : " + totalSize + " ,totalCount : " + totalCount);
                    }
                } else {
                    PLg.e(TAG, "trim delete failed : " + file.getAbsolutePath());
                }
            }
        }
    }

    protected abstract boolean accept(File file, long totalSize, int totalCount);

    /**
     * Receives the touched file before the directory is checked.
     */
    protected void init(File file) {
    }
}
