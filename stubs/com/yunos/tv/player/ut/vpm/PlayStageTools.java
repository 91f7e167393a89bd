// Stand-in for the host player's playback-stage analytics markers; there is no analytics here.
package com.yunos.tv.player.ut.vpm;

public class PlayStageTools {

    public static void onM3u8Start() {
    }

    public static void onFirstTsStart() {
    }
}
