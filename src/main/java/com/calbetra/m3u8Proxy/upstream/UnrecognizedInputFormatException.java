package com.calbetra.m3u8Proxy.upstream;

/**
 * Thrown when the input is not a playlist at all. The message carries the input, so that the
 * caller can tell a server's error page from other content.
 */
public class UnrecognizedInputFormatException extends ParserException {

    public UnrecognizedInputFormatException(String message) {
        super(message);
    }
}
