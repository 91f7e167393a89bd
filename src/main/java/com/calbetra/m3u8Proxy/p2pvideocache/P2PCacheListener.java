package com.calbetra.m3u8Proxy.p2pvideocache;

import java.util.ArrayList;
import java.util.List;

/**
 * 外部使用P2P的文件缓存服务时需要继承该类来获取返回的m3u8url
 */
public interface P2PCacheListener {

    /**
     * 阻塞获取的m3u8url，需要同步操作
     * @param m3u8Url 原始m3u8url
     * @param localM3u8url P2P的地址
     * @param tsUrls 当前P2P地址对应的ts列表
     * @param isP2PAble 是否可以P2P
     * @param newType 0--playUrl 1--downloadUrl 2--pushUrl
     */
    void onCache(String m3u8Url, String localM3u8url, List<String> tsUrls, boolean isP2PAble, int newType);

    /**
     *
     * @param eventsList 请求状态上报P2P的数据列表
     * @param url 本次上报关联的文件url
     * @param logForEach 是否输出打印
     */
    void onEvent(ArrayList<String> eventsList, String url, boolean logForEach);
}
