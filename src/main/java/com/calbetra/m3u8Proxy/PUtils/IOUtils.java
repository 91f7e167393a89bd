/*
 * Turns byte arrays into hex text; null gives an empty string.
 */
package com.calbetra.m3u8Proxy.PUtils;

/**
 * Byte helpers.
 */
public class IOUtils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    // lower-case hex, two digits a byte
    public static String byteArray2HexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking after the shift is needed because bytes are signed: 0xAB shifts to -6, masks
            // to 10 and gives 'a'.
            out[i * 2] = HEX[(bytes[i] >> 4) & 0xf];
            out[i * 2 + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }
}
