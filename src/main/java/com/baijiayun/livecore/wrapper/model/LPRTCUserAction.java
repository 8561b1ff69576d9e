package com.baijiayun.livecore.wrapper.model;

/**
 * What the app asked of a remote stream, kept until the stream can do it.
 */
public enum LPRTCUserAction {
    PLAY_VIDEO, PLAY_AUDIO, PLAY_CLOSE
}
