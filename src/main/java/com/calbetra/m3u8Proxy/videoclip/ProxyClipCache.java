/*
 * Keeps the files of one video clip, named from the key of its VideoClipParamWrapper, in a shared
 * "clip" folder under LocalServerHelp.rootDir. A caller clears the part list, gets numbered part
 * files from createFile, registers each written part with addCacheFile, and then calls mergeFile.
 * mergeFile joins the parts in registration order into one file named by
 * ProxyUtils.getMd5ValueFromVid for the key, then deletes them. getVideoClipCache later returns
 * that merged file's path once it exists with data.
 */
package com.calbetra.m3u8Proxy.videoclip;

import android.text.TextUtils;

import com.calbetra.m3u8Proxy.LocalServerHelp;
import com.calbetra.m3u8Proxy.PUtils.FileUtils;
import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.ottsdkwrapper.PLg;
import com.calbetra.ottsdkwrapper.VideoClipParamWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

class ProxyClipCache {
    private final static String TAG = "ClipCache";
    /**
     * Static and shared by all instances; each init rewrites it, and when rootDir is empty it
     * keeps its earlier value, which is null before any set.
     */
    public static String PRELOAD_FILE_DIR ;
    private static String PRELOAD_TS_FILE_TEMP = ".ts";
    VideoClipParamWrapper mParams;
    /**
     * Parts in the order they were registered, which is the order mergeFile writes them.
     */
    ArrayList<File> cacheFileList  = new ArrayList<>();

    public ProxyClipCache(VideoClipParamWrapper params) {
        mParams = params;
        init();
    }
    private void init(){
        if(!TextUtils.isEmpty(LocalServerHelp.rootDir)){
            if(LocalServerHelp.rootDir.endsWith("/")){
                PRELOAD_FILE_DIR = LocalServerHelp.rootDir+"clip";
            }else {
                PRELOAD_FILE_DIR = LocalServerHelp.rootDir+ File.separator+"clip";
            }
        }
        if(PLg.isEnable()){
            PLg.d(TAG,"ClipCache init path "+PRELOAD_FILE_DIR);
        }
        FileUtils.makesureMkdir(PRELOAD_FILE_DIR);
    }
    /**
     * An empty string, not null, means there is no merged file yet; a zero-length file also counts
     * as absent.
     */
    public String getVideoClipCache() {
        if(mParams==null){
            return "";
        }
        String vid = mParams.getKey();
        String cacheFileName = ProxyUtils.getMd5ValueFromVid(vid);
        StringBuilder sbFilePath = new StringBuilder(PRELOAD_FILE_DIR);
        sbFilePath.append(File.separator).append(cacheFileName);
        File cacheFile = new File(sbFilePath.toString());
        if(cacheFile!=null){
            if(cacheFile.exists() && cacheFile.length()>0){
                return sbFilePath.toString();
            }
        }
        return "";
    }
    /**
     * Part names add "_" and the index to the merged name, so index 2 gives <name>_2. A negative
     * index or missing params returns null. The file is only named here, not created.
     */
    public File createFile(int index){
        File destFile = null;
        if(mParams!=null && index>=0){
            String vid = mParams.getKey();
            String cacheFileName = ProxyUtils.getMd5ValueFromVid(vid);
            StringBuilder sbFilePath = new StringBuilder(PRELOAD_FILE_DIR);
            sbFilePath.append(File.separator).append(cacheFileName).append("_").append(index);
            destFile = new File(sbFilePath.toString());
        }
        return destFile;
    }
    public void clearCacheFile(){
        if(cacheFileList!=null){
            cacheFileList.clear();
        }
    }
    /**
     * index is used only in the log; the order of calls, not index, sets the merge position.
     */
    public void addCacheFile(int index,File file){
        if(cacheFileList!=null && file!=null){
            cacheFileList.add(file);
            if(PLg.isEnable()){
                PLg.d(TAG,"addCacheFile : " + " index : " + index
                        + (file==null?"null":file.getPath()));
            }
        }
    }
    /**
     * Writes at most index parts because the loop breaks after part i once i + 1 >= index. So
     * index 3 merges the first three, and index 0 or below still merges the first one.
     */
    public File mergeFile(int index){
        File file = null;
        if(!cacheFileList.isEmpty()){
            String vid = mParams.getKey();
            String cacheFileName = ProxyUtils.getMd5ValueFromVid(vid);
            StringBuilder sb = new StringBuilder(PRELOAD_FILE_DIR);
            sb.append(File.separator).append(cacheFileName);
            file = new File(sb.toString());
            FileOutputStream fos = null;
            FileInputStream fis = null;
            try {
                if(file.exists()){
                    file.delete();
                }
                fos = new FileOutputStream(file);
                for(int i=0;i<cacheFileList.size();i++){
                    fis = new FileInputStream(cacheFileList.get(i));
                    byte[] buf = new byte[fis.available()];
                    int length;
                    // write only the bytes actually read; an empty file ends the loop
                    while((length = fis.read(buf))>0){
                        fos.write(buf,0,length);
                    }
                    fos.flush();
                    fis.close();
                    if(i+1>=index){
                        break;
                    }
                }
                fos.close();
                if(PLg.isEnable()){
                    PLg.i(TAG,"mergeFile："+file.getName()+" has saved on path ："+file.getAbsolutePath());
                }
            } catch (Exception e) {
                e.printStackTrace();
                ProxyUtils.safeClose(fis);
                ProxyUtils.safeClose(fos);
                file.delete();
                file = null;
            }
            // Parts are deleted and the list is cleared whether or not the merge succeeded, so a
            // failed merge needs fresh parts.
            for(File f : cacheFileList){
                if(f.exists()){
                    f.delete();
                }
            }
            cacheFileList.clear();
        }
        return file;
    }
    public int cacheSize(){
        return cacheFileList==null?0:cacheFileList.size();
    }
}
