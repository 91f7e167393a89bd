/*
 * A checked exception that callers must catch or declare; the two-argument constructor keeps the
 * underlying cause.
 */
package com.calbetra.m3u8Proxy.videocache;

/**
 * 缓存读写异常
 */
public class ProxyCacheException extends Exception {

    public ProxyCacheException(String message) {
        super(message);
    }

    public ProxyCacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
