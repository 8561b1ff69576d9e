package com.baijiayun.livecore.wrapper.listener;

/**
 * What an app hears of the streams it plays, by media id ("-1" is the mix stream).
 */
public interface LPPlayerListener {
    void onFirstFrame(String mediaId);

    void onAudioAvailable(String mediaId);

    void onVideoPlaying(String mediaId);

    void onStreamConnectionChanged(String mediaId, boolean connected);
}
