package com.calbetra.m3u8Proxy.file;

import com.calbetra.m3u8Proxy.PUtils.FileUtils;
import com.calbetra.m3u8Proxy.ProxyInnerConfig;
import com.calbetra.ottsdkwrapper.PLg;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * P2P磁盘缓存策略。The cache is <root>/<vid>_<quality>/<ts files>: the policy works on the
 * directories under root, oldest first, and P2PFileCache drives it with the ts file it writes.
 */
public abstract class P2PLruDiskUsage {

    private static final String TAG = "pp2pcache_P2PLruDiskUsage";

    //P2P缓存已使用的大小(字节)，每次检查后更新
    public static long TOTAL_SIZE = 0;

    /**
     * Asked before a ts of needSize bytes is written to file; true stops the download. All
     * policies share the one root, so checks and trims run one at a time.
     */
    boolean isStopDownload(File file, long needSize) {
        synchronized (P2PLruDiskUsage.class) {
            init(file);
            List<File> dirs = Files.getListFiles(getRootDir(file));
            long totalSize = countTotalSize(dirs);
            TOTAL_SIZE = totalSize;
            return isStopDownload(dirs, totalSize, needSize, dirs.size());
        }
    }

    /**
     * Called with a completed ts file: deletes the directories the policy no longer accepts and
     * reports them. The stop flag is set when the file's own directory was among them.
     */
    void touch(File file) {
        ArrayList<String> deleteList = new ArrayList<String>();
        boolean currentDeleted = false;
        synchronized (P2PLruDiskUsage.class) {
            File currentDir = file.getParentFile();
            File rootDir = getRootDir(file);
            if (rootDir == null) {
                return;
            }
            long now = System.currentTimeMillis();
            file.setLastModified(now);
            currentDir.setLastModified(now);
            init(file);

            List<File> dirs = Files.getListFiles(rootDir);
            Collections.sort(dirs, LruDiskUsage.LAST_MODIFIED_ORDER);
            long totalSize = countTotalSize(dirs);
            int count = dirs.size();
            for (File dir : dirs) {
                if (accept(dir, totalSize, count)) continue;
                long dirSize = countTotalSize(Collections.singletonList(dir));
                FileUtils.delFolder(dir.getAbsolutePath());
                if (dir.exists()) {
                    PLg.e(TAG, "touch delete failed : " + dir.getAbsolutePath());
                    continue;
                }
                totalSize -= dirSize;
                count--;
                deleteList.add(dir.getName());
                if (dir.equals(currentDir)) {
                    currentDeleted = true;
                }
                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                    PLg.d(TAG, "touch delete : " + dir.getName() + " ,totalSize : " + totalSize + " ,count : " + count);
                }
            }
            TOTAL_SIZE = totalSize;
        }
        if (deleteList.size() > 0) {
            notify(deleteList, currentDeleted);
        }
    }

    private static File getRootDir(File file) {
        File dir = file.getParentFile();
        return dir != null ? dir.getParentFile() : null;
    }

    /**
     * Total bytes of the given files and directories.
     */
    protected long countTotalSize(List<File> files) {
        return Files.countTotalSizeDir(files);
    }

    /**
     * @param file      a cache directory under root
     * @param totalSize bytes under root, less what this check already deleted
     * @param number    directories left under root
     */
    protected abstract boolean accept(File file, long totalSize, int number);

    /**
     * @param fileList  the cache directories under root
     * @param totalSize bytes under root
     * @param needSize  bytes about to be written
     * @param number    directories under root
     */
    protected abstract boolean isStopDownload(List<File> fileList, long totalSize, long needSize, int number);

    /**
     * Receives the ts file being written before each check.
     */
    protected abstract void init(File currentFile);

    protected abstract void notify(ArrayList<String> deleteList, boolean isStopDownload);
}
