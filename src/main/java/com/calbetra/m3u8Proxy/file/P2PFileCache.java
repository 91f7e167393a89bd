package com.calbetra.m3u8Proxy.file;

import android.text.TextUtils;
import android.util.Base64;

import com.calbetra.m3u8Proxy.PUtils.FileUtils;
import com.calbetra.m3u8Proxy.PUtils.IOUtils;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PConstant;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PProxyCacheUtils;
import com.calbetra.m3u8Proxy.videocache.ProxyCacheException;
import com.calbetra.ottsdkwrapper.PLg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * P2P ts文件缓存。Data goes to "<name>.d" and takes its final name on complete(), so a file under
 * the final name is always whole. With MD5 encryption on, the completed file is tagged through
 * FileUtils.insertContentToFile and grows by PROXY_P2P_MD5_LENGTH.
 */
public class P2PFileCache {

    private static final String TAG = "pp2pcache_P2PFileCache";
    private static final String TEMP_POSTFIX = ".d";

    private final P2PLruDiskUsage diskUsage;
    private final File completedFile;
    private File file;
    private RandomAccessFile dataFile;
    private String serverMD5;

    public P2PFileCache(File file, P2PLruDiskUsage diskUsage) throws ProxyCacheException {
        this.diskUsage = diskUsage;
        this.completedFile = file;
        this.file = new File(file.getParentFile(), file.getName() + TEMP_POSTFIX);
        try {
            File directory = file.getParentFile();
            if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Can't create directory " + directory);
            }
            // A leftover temp file of an earlier attempt is partial, so it is started over.
            dataFile = new RandomAccessFile(this.file, "rw");
            dataFile.setLength(0);
        } catch (IOException e) {
            close();
            throw new ProxyCacheException("Error using file " + this.file + " as p2p cache", e);
        }
    }

    /**
     * Content-MD5 (hex or base64) is used first; a static domain's ETag is the hex MD5 of the
     * body too. A value that is no MD5 is ignored, and then nothing is checked on complete().
     */
    public void setMD5Value(String contentMD5, String eTag, boolean isStaticDomain) {
        byte[] digest = parseMD5(contentMD5);
        if (digest == null && isStaticDomain) {
            digest = parseMD5(eTag);
        }
        serverMD5 = digest != null ? IOUtils.byteArray2HexString(digest) : null;
    }

    public boolean isStopDownload(long size) {
        return diskUsage.isStopDownload(completedFile, size);
    }

    public synchronized void append(byte[] data, int length) throws ProxyCacheException {
        if (isCompleted() || dataFile == null) {
            throw new ProxyCacheException("Error append cache: " + file + " is completed or closed");
        }
        try {
            dataFile.seek(dataFile.length());
            dataFile.write(data, 0, length);
        } catch (IOException e) {
            throw new ProxyCacheException("Error writing " + length + " bytes to " + file, e);
        }
    }

    /**
     * Moves a downloaded file in as the cache data instead of copying it.
     */
    public synchronized boolean rename(File source) {
        if (isCompleted() || source == null) {
            return false;
        }
        close();
        file.delete();
        return source.renameTo(file);
    }

    public synchronized long available() throws ProxyCacheException {
        try {
            return dataFile != null ? dataFile.length() : file.length();
        } catch (IOException e) {
            throw new ProxyCacheException("Error reading length of file " + file, e);
        }
    }

    /**
     * Gives the data its final name and lets the disk policy trim the cache. A body whose MD5
     * differs from the server's stays incomplete, and the caller deletes it.
     */
    public synchronized void complete() throws ProxyCacheException {
        if (isCompleted()) {
            return;
        }
        close();
        try {
            boolean md5Encrypt = P2PProxyCacheUtils.isUsedMD5Encrypt();
            String md5 = (md5Encrypt || serverMD5 != null) ? fileMD5(file) : null;
            if (serverMD5 != null && !serverMD5.equals(md5)) {
                PLg.e(TAG, "complete md5 mismatch : " + md5 + " ,server : " + serverMD5 + " ,file : " + file.getName());
                return;
            }
            if (!file.renameTo(completedFile)) {
                throw new ProxyCacheException("Error renaming file " + file + " to " + completedFile);
            }
            file = completedFile;
            if (md5Encrypt && !FileUtils.insertContentToFile(file, P2PConstant.PROXY_P2P_MD5_LENGTH, md5)) {
                PLg.e(TAG, "complete insert md5 failed : " + file.getName());
            }
        } catch (IOException e) {
            throw new ProxyCacheException("Error completing cache " + file, e);
        }
        diskUsage.touch(file);
    }

    public synchronized boolean isCompleted() {
        return file == completedFile;
    }

    public synchronized void close() {
        try {
            if (dataFile != null) {
                dataFile.close();
            }
        } catch (IOException e) {
            PLg.e(TAG, "close exception : " + e.getMessage());
        } finally {
            dataFile = null;
        }
    }

    public synchronized void delete() {
        close();
        if (file.exists() && !file.delete()) {
            PLg.e(TAG, "delete failed : " + file.getAbsolutePath());
        }
    }

    private static String fileMD5(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[P2PConstant.DEFAULT_BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                md5.update(buffer, 0, read);
            }
            return IOUtils.byteArray2HexString(md5.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    private static byte[] parseMD5(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        value = value.trim();
        try {
            byte[] digest;
            if (value.length() == 32) {
                digest = new byte[16];
                for (int i = 0; i < digest.length; i++) {
                    digest[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
                }
            } else {
                digest = Base64.decode(value, Base64.DEFAULT);
            }
            return digest.length == 16 ? digest : null;
        } catch (Exception e) {
            return null;
        }
    }
}
