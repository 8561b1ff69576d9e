package com.baijiayun.livecore.wrapper.listener;

/**
 * A player listener that also hears the RTMP streams' buffering and their end.
 */
public interface LPRTMPPlayerListener extends LPPlayerListener {
    void onBufferingUpdate(String mediaId, int percent);

    void onPlayComplete(String mediaId);
}
