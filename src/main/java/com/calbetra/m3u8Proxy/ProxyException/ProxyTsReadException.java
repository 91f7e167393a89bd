package com.calbetra.m3u8Proxy.ProxyException;

import java.io.IOException;
import java.util.Map;

/**
 * A TS segment could not be read from memory or from its download. The message carries the
 * report code and the info gathered for it.
 */
public class ProxyTsReadException extends IOException {

    public ProxyTsReadException(String msg, String code, Map<String, String> info) {
        super(code + ": " + msg + "; info=" + info);
    }

    public ProxyTsReadException(Throwable cause, String code, Map<String, String> info) {
        super(code + ": " + cause + "; info=" + info, cause);
    }
}
