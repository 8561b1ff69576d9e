package com.baijiayun.livecore.wrapper.model;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A remote stream's state in the player: its status, the actions waiting on it, and its flags.
 */
public class LPRTCStreamModel {
    public LPRTCDownStreamStatus status = LPRTCDownStreamStatus.UNPUBLISHED;
    public final Queue<LPRTCUserAction> actionQueue = new ConcurrentLinkedQueue<>();
    public boolean muteAudio;
    public boolean muteVideo;
    public boolean publisherAudioAvailable;
    public boolean publisherVideoAvailable;
    public boolean isVideoPlaying;
    public boolean isAudioPlaying;
}
