/*
 * Creates one temporary-file manager per session for request bodies (PUT/POST). Each manager
 * records every file it creates so that clear can delete them all at once when the session ends.
 * createTempFile and clear synchronize on the same list, so files may be created on one thread and
 * cleared from another.
 */
package com.calbetra.m3u8Proxy;

import android.text.TextUtils;

import com.calbetra.ottsdkwrapper.PLg;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 请求体(PUT/POST)的临时文件，每个会话一个管理器，会话结束时统一删除
 */
public class TempFileManagerFactory {

    private static final String TAG = "TempFileManager";

    public static TempFileManager create(String rootDir) {
        return new TempFileManager(rootDir);
    }

    public static class TempFile {
        private final File mFile;

        TempFile(File file) {
            mFile = file;
        }

        public String getName() {
            return mFile.getAbsolutePath();
        }

        void delete() {
            // A failed delete is only logged. clear still drops the entry, so the file is not
            // tried again.
            if (mFile.exists() && !mFile.delete()) {
                PLg.w(TAG, "cannot delete temp file " + mFile);
            }
        }
    }

    public static class TempFileManager {
        private final String mRootDir;
        private final List<TempFile> mFiles = new ArrayList<TempFile>();

        TempFileManager(String rootDir) {
            mRootDir = rootDir;
        }

        /**
         * Created lazily under the root dir (the system temp dir while the root is unset).
         */
        public TempFile createTempFile() throws IOException {
            File dir = new File(TextUtils.isEmpty(mRootDir) ? System.getProperty("java.io.tmpdir") : mRootDir);
            // A missing directory is created on each call. If that fails, IOException is thrown
            // before any file is recorded.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create temp dir " + dir);
            }
            // With an empty suffix the name is only the prefix plus the random part. The file is
            // recorded only after it exists on disk.
            TempFile file = new TempFile(File.createTempFile("ProxyHTTPD-", "", dir));
            synchronized (mFiles) {
                mFiles.add(file);
            }
            return file;
        }

        /**
         * Deletes every recorded file and empties the list, so the manager can be used again for
         * the next session.
         */
        public void clear() {
            synchronized (mFiles) {
                for (TempFile file : mFiles) {
                    file.delete();
                }
                mFiles.clear();
            }
        }
    }
}
