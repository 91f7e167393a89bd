package com.calbetra.m3u8Proxy;

import android.text.TextUtils;

/**
 * Report codes made from HTTP answers, and the clip type.
 */
public class ProxyConst {
    // the card_video_type of a short clip that the clip cache keeps
    private static final String SMALL_VIDEO_CLIP = "clip";

    /**
     * The report code of an answer: the request kind (1 playlist, 2 segment) in the ten
     * thousands, the code below it. A segment's 404 gives 20404.
     */
    public static int convertCode(int type, int code) {
        return type * 10000 + code;
    }

    // an answer that came through a cache (a Via header) gets 1000 added: 404 gives 1404
    public static int convertCodeByVia(int code, String via) {
        return TextUtils.isEmpty(via) ? code : code + 1000;
    }

    public static boolean isSmallVideoClip(String cardVideoType) {
        return SMALL_VIDEO_CLIP.equals(cardVideoType);
    }
}
