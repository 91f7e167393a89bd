/*
 * Provides file and directory helpers, plus a reversible layout that hides a media file's first
 * PROXY_P2P_MD5_LENGTH bytes behind a marker. insertContentToFile copies those leading bytes to
 * the end of the file and overwrites the start with the shuttle key followed by the caller's text,
 * so the file grows by exactly that length. checkTsFileIsMD5File and getMD5ValueFromMD5File4Check
 * read that leading region. getMD5FromMD5FileProcess hashes the original content directly from the
 * altered layout. getMD5ValueFromMD5FileAndMakeOriginFile returns the stored text, moves the saved
 * bytes back to the start and cuts off the tail.
 */
package com.calbetra.m3u8Proxy.PUtils;

import android.text.TextUtils;

import com.calbetra.m3u8Proxy.ProxyInnerConfig;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PConstant;
import com.calbetra.ottsdkwrapper.PLg;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 *
 *  文件处理类
 *
 */
public class FileUtils {

    private static final String TAG = "pp2pcache_FileUtils";


    /**
     * 新创建文件
     * @param path 文件路径
     * @param filename 文件名
     * @return 新文件
     */
    public static File createNewFile(String path, String filename){
        // The result stays null unless a fresh file is actually created, so callers must check for
        // null.
        File newFile = null;
        try {
            newFile =  new File(path,filename);
            // An existing file is removed first, so the caller always starts from an empty file
            // rather than appending to old content.
            if (newFile.exists()){
                newFile.delete();
            }
            boolean re = newFile.createNewFile();
            if (!re){
                newFile = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            newFile = null;
        }

        return newFile;
    }




    /**
     * 删除文件
     */
    public static void delFile(String filePathAndName) {
        try {
            File myDelFile = new File(filePathAndName);


            // The boolean result of delete is not checked, so a missing path and a failed delete
            // look the same to the caller.
            myDelFile.delete();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 保证目录存在，如不存在则建立
     */
    public static boolean makesureMkdir(String path) {
        if (TextUtils.isEmpty(path))
            return false;

        File file = new File(path);
        return makesureMakeDir(file);
    }

    /**
     * 保证目录存在，如不存在则建立
     */
    public static boolean makesureMakeDir(File dir) {
        if (null == dir)
            return false;

        // A path that exists as a plain file falls through to mkdirs, which then returns false
        // because the name is taken.
        if (dir.exists()) {
            if (dir.isDirectory())
                return true;
        }
        return dir.mkdirs();
    }


    /**
     * 删除文件夹及所有子文件和子文件夹
     * **/
    public static void delFolder(String folderPath) {
        try {
            // Contents are cleared first because File.delete removes a directory only when it is
            // empty.
            delAllFile(folderPath);            //删除文件下所有内容
            File myFilePath = new File(folderPath);

            myFilePath.delete();                    //删除文件夹
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * 删除包含子文件夹的所有文件
     * **/
    public static void delAllFile(String path) {
        try {

            if (TextUtils.isEmpty(path)) {
                return;
            } else {
                File file = new File(path);
                if (file.exists()) {
                    if (file.isDirectory()) {
                        String[] tempList = file.list();//根据路径获取文件列表
                        if (tempList != null && tempList.length > 0) {
                            for (int i = 0; i < tempList.length; i++) {
                                File temp = null;
                                // A separator is added only when the path lacks a trailing one, so
                                // "dir" and "dir/" produce the same child paths.
                                if (path.endsWith(File.separator)) {
                                    temp = new File(path + tempList[i]);
                                } else {
                                    temp = new File(path + File.separator + tempList[i]);
                                }
                                if (temp.isFile()) {
                                    temp.delete();  //删除文件
                                }
                                // Subdirectories are emptied recursively and then removed through
                                // delFolder.
                                if (temp.isDirectory()) {//递归删除子文件夹
                                    //删除文件夹下的所有文件
                                    delAllFile(path  +"/"+ tempList[i]);
                                    //删除文件夹
                                    delFolder(path +  "/" +  tempList[i]);
                                }
                            }
                        }
                    }
                }

            }


        } catch (Exception e) {

            e.printStackTrace();
        }
    }


    /**
     * 从伪装成p2p的文件中获取md5加数，并将加数从文件中删除，恢复为原始格式
     * @param file    伪装文件
     * @return 文件头部记录的MD5，如果没有shuttle key，返回空
     */
    public static String getMD5ValueFromMD5FileAndMakeOriginFile(File file){
        if (file != null && file.exists() ){
            RandomAccessFile fileReader = null;
            String tsMD5 = "";
            try {
                // Will hold the original leading bytes that insertContentToFile saved at the tail.
                byte[] tsMD5Array = new byte[P2PConstant.PROXY_P2P_MD5_LENGTH];
                byte[] shuttleKeyArray;
                long fileLength = file.length();
                fileReader = new RandomAccessFile(file, "rw");

                //seek to shuttle MD5 key in the file
                fileReader.seek(0);
                shuttleKeyArray = new byte[P2PConstant.PROXY_KEY_SHUTTLE_MD5_KEY.length()];
                // The leading region is read as the key followed by the stored text, which fills
                // the rest of PROXY_P2P_MD5_LENGTH. For example, a 40-byte region with an 8-byte
                // key leaves 32 bytes of text.
                byte[] shuttleMD5Array = new byte[P2PConstant.PROXY_P2P_MD5_LENGTH - P2PConstant.PROXY_KEY_SHUTTLE_MD5_KEY.length()];
                fileReader.read(shuttleKeyArray, 0, shuttleKeyArray.length);
                fileReader.read(shuttleMD5Array, 0, shuttleMD5Array.length);
                // The text is decoded before the key check. If the restore below throws, this
                // value is still returned after the file is closed.
                tsMD5 = new String(shuttleMD5Array, Charset.defaultCharset());
                String shuttleMD5Key = new String(shuttleKeyArray, Charset.defaultCharset());
                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                    PLg.d("FileUtils", "shuttleKey : " + shuttleMD5Key);
                }
                //without md5 key, not mocked md5 file created by current proxy
                if (!P2PConstant.PROXY_KEY_SHUTTLE_MD5_KEY.equals(shuttleMD5Key)) {
                    return "";
                }

                //seek to tail to get the original header data
                fileReader.seek(fileLength - P2PConstant.PROXY_P2P_MD5_LENGTH);
                fileReader.read(tsMD5Array, 0, tsMD5Array.length);

                //save origin file
                fileReader.seek(fileLength - P2PConstant.PROXY_P2P_MD5_LENGTH);
                // Truncating removes the saved tail and brings the length back to the original
                // size; the saved bytes are then written over the marker at offset 0. For example,
                // a 1040-byte file with a 40-byte region becomes a 1000-byte file with its first
                // 40 bytes restored.
                fileReader.setLength(fileLength - P2PConstant.PROXY_P2P_MD5_LENGTH);
                fileReader.seek(0);
                fileReader.write(tsMD5Array);
                fileReader.close();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fileReader != null){
                        fileReader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return tsMD5;
        }
        return "";
    }

    /**
     * Returns the text that follows the shuttle key without checking that the key matches and
     * without changing the file. A null or missing file, or an I/O error, gives "".
     */
    public static String getMD5ValueFromMD5File4Check(File file){
        if (file != null && file.exists() ){
            RandomAccessFile fileReader = null;
            String tsMD5 = "";
            try {
                byte[] shuttleKeyArray;
                fileReader = new RandomAccessFile(file, "rw");
                //seek to shuttle MD5 key in the file
                fileReader.seek(0);
                shuttleKeyArray = new byte[P2PConstant.PROXY_KEY_SHUTTLE_MD5_KEY.length()];
                byte[] shuttleMD5Array = new byte[P2PConstant.PROXY_P2P_MD5_LENGTH - P2PConstant.PROXY_KEY_SHUTTLE_MD5_KEY.length()];
                fileReader.read(shuttleKeyArray, 0, shuttleKeyArray.length);
                fileReader.read(shuttleMD5Array, 0, shuttleMD5Array.length);
                tsMD5 = new String(shuttleMD5Array, Charset.defaultCharset());
                return tsMD5;
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fileReader != null){
                        fileReader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return "";
        }
        return "";
    }
    /**
     * 获取文件的md5值，md5值排除了p2p加到后面的md5 key和p2p文件头部我们自己添加的数据，
     * 传输的是原始的ts文件
     */
    public static String getMD5FromMD5File(File file) {
        String md5String = "";
        try {
            // Exceptions from the hashing itself are caught inside getMD5FromMD5FileProcess, which
            // returns "" on failure.
            if (null == file) {
                return "";
            }

            //从文件中读取 md5
            md5String  = getMD5FromMD5FileProcess(file);


        } catch (Exception e) {
            e.printStackTrace();
        }

        return md5String;
    }


    /**
     * Computes the MD5 of the original content from the altered layout: first the saved leading
     * bytes at the tail, then the body from offset PROXY_P2P_MD5_LENGTH up to the tail. For a
     * 1040-byte file with a 40-byte region, it hashes bytes 1000..1039 and then bytes 40..999,
     * which is 1000 bytes, the size of the original file.
     */
    public static String getMD5FromMD5FileProcess(File file){
        if (file == null) {
            return "";
        }
        RandomAccessFile inputStream = null;
        MessageDigest md5;
        int cursor;
        byte[] buffer = new byte[1024];
        try {
            inputStream = new RandomAccessFile(file, "r");
            md5 = MessageDigest.getInstance("MD5");
            long fileLength = file.length();
            // A file shorter than the region cannot hold the layout, so no hash is produced.
            if (fileLength < P2PConstant.PROXY_P2P_MD5_LENGTH){
                return "";
            }
            cursor = 0;
            int readLength = 0;
            while (readLength != -1){
                // While cursor is below the region length, reads come from the tail at the
                // matching offset, so a short read resumes where it stopped.
                if (cursor < P2PConstant.PROXY_P2P_MD5_LENGTH){
                    // the original header is stored at the tail of the file
                    inputStream.seek(fileLength - P2PConstant.PROXY_P2P_MD5_LENGTH + cursor);
                    readLength = inputStream.read(buffer, 0, P2PConstant.PROXY_P2P_MD5_LENGTH - cursor );
                }else{
                    // The first time cursor reaches the region length, the pointer jumps to the
                    // body. After that, reads are sequential, so the file position equals cursor.
                    if (cursor == P2PConstant.PROXY_P2P_MD5_LENGTH)//start read origin file flag
                        inputStream.seek(P2PConstant.PROXY_P2P_MD5_LENGTH);

                    // This is the number of body bytes still unread, (fileLength - region) -
                    // cursor. It is clamped at zero and capped at the buffer size.
                    long tempReadNum = Math.max(0, fileLength - P2PConstant.PROXY_P2P_MD5_LENGTH - cursor);
                    readLength = inputStream.read(buffer, 0, (int)Math.min(tempReadNum,1024));
                }
                if (readLength > 0 ){
                    cursor += readLength;
                    md5.update(buffer, 0 , readLength);


                    // The loop stops once cursor reaches fileLength minus the region length, which
                    // is the original size, so the saved tail is not hashed a second time.
                    if (cursor + P2PConstant.PROXY_P2P_MD5_LENGTH >= fileLength)
                        break;
                }
            }
            // The digest is turned into hex text by IOUtils.byteArray2HexString.
            return IOUtils.byteArray2HexString(md5.digest());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return "";
    }


    /**
     * 判断ts文件头部是否带有shuttle MD5 key，读取异常时视为是
     */
    public static boolean checkTsFileIsMD5File(File file) {
        // Starts as true so that any exception, including a null or unreadable file, reports the
        // file as already marked.
        boolean isMD5File = true;
        RandomAccessFile inputStream = null;
        try {
            inputStream = new RandomAccessFile(file, "r");
            inputStream.seek(0);

            byte[] shuttleKeyArray = new byte[P2PConstant.PROXY_KEY_SHUTTLE_MD5_KEY.length()];
            inputStream.read(shuttleKeyArray, 0, shuttleKeyArray.length);
            String shuttleMD5Key = new String(shuttleKeyArray, Charset.defaultCharset());
            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                PLg.d(TAG, "checkTsFileIsMD5File shuttleMD5Key " + shuttleMD5Key + " ,PROXY_KEY_SHUTTLE_MD5_KEY : " + P2PConstant.PROXY_KEY_SHUTTLE_MD5_KEY);
            }
            // The file counts as marked only when the key constant is non-empty and the leading
            // bytes decode to exactly that key.
            if (!TextUtils.isEmpty(P2PConstant.PROXY_KEY_SHUTTLE_MD5_KEY) && !TextUtils.isEmpty(shuttleMD5Key)) {
                if (P2PConstant.PROXY_KEY_SHUTTLE_MD5_KEY.equals(shuttleMD5Key)) {
                    isMD5File = true;
                } else {
                    isMD5File = false;
                }
            } else {
                isMD5File = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            PLg.e(TAG, "checkTsFileIsMD5File exception " + e.getMessage());
            isMD5File = true;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isMD5File;
    }


    /**
     * 往文件头部写入shuttle key和字符串，原头部数据移到文件尾部
     * @param size 未使用，头部长度固定为PROXY_P2P_MD5_LENGTH
     */
    public static boolean insertContentToFile(File file, int size, String insertContent) {
        boolean makeFileSuc = false;
        RandomAccessFile randomAccessFile = null;
        long oldFileSize;

        try {
            if (file == null || !file.exists() ) {
                PLg.e(TAG, "insertContentToFile fileName is null.");
                return false;
            }

            if (null == insertContent || insertContent.length() <= 0) {
                PLg.e(TAG, "insertContentToFile insertContent is null.");
                return false;
            }

            // Always PROXY_P2P_MD5_LENGTH bytes long, and this whole array is appended later
            // whatever the read returns.
            byte[] header = new byte[P2PConstant.PROXY_P2P_MD5_LENGTH];
            byte[] path;

            oldFileSize = file.length();
            randomAccessFile = new RandomAccessFile(file, "rw");


            randomAccessFile.seek(0);
            // The first PROXY_P2P_MD5_LENGTH bytes are saved here before the marker overwrites
            // them.
            randomAccessFile.read(header, 0, header.length);

            randomAccessFile.seek(0);
            //写入key
            String path_str = "";
            // The marker is the key followed by insertContent. The readers take the bytes after
            // the key up to PROXY_P2P_MD5_LENGTH as the stored text, so key plus content is
            // expected to fill that length.
            path_str = path_str + P2PConstant.PROXY_KEY_SHUTTLE_MD5_KEY;
            path_str = path_str + insertContent;
            path = path_str.getBytes(Charset.defaultCharset());
            randomAccessFile.write(path, 0, path_str.length());
            // The saved bytes go at the old end of the file, so the original body is never moved.
            randomAccessFile.seek(oldFileSize);
            randomAccessFile.write(header);


        } catch (Throwable e) {
            PLg.e(TAG, "insertContentToFile exception : " + e.getMessage());
            return false;
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // These checks run after the handle is closed, so they see the length that is on disk.
        if (file == null || !file.exists() || oldFileSize <= 0 || file.length() <= 0
                || P2PConstant.PROXY_P2P_MD5_LENGTH < 0
                ) {
            PLg.e(TAG, "insertContentToFile make new file no exist.");
            return false;
        }

        // Success means the file grew by exactly the region length; for example, 1000 bytes before
        // must be 1040 after with a 40-byte region.
        if (oldFileSize + P2PConstant.PROXY_P2P_MD5_LENGTH == file.length())
            makeFileSuc = true;
        return makeFileSuc;
    }
}
