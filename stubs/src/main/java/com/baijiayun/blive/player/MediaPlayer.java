// Stand-in for the RTMP engine's media player: only its states, from not started to stopping.
package com.baijiayun.blive.player;

public class MediaPlayer {

    public enum PLAYER_STATE {
        UINT, PLAYING, PAUSED, COMPLETED, STOPPING
    }
}
