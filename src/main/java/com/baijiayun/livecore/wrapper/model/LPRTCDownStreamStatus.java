package com.baijiayun.livecore.wrapper.model;

/**
 * Where a remote stream stands between its publisher and this player.
 */
public enum LPRTCDownStreamStatus {
    UNPUBLISHED, PUBLISHED, SUBSCRIBING, SUBSCRIBING_AUDIO, SUBSCRIBED, UNSUBSCRIBING
}
