package com.calbetra.m3u8Proxy.videocache;

/**
 * 数据源
 */
public interface Source {
}
