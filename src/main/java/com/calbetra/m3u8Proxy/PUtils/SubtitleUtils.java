package com.calbetra.m3u8Proxy.PUtils;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Encodes a url for storing in a cache file (Base64 of its UTF-8 bytes) and decodes it back.
 */
public class SubtitleUtils {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encode(String text) {
        return text == null ? "" : Base64.encodeToString(text.getBytes(UTF8), Base64.NO_WRAP);
    }

    // "" when the text is not Base64
    public static String decode(String text) {
        try {
            return text == null ? "" : new String(Base64.decode(text, Base64.NO_WRAP), UTF8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
