package com.baijiayun.livecore.wrapper.model;

/**
 * The server a user's stream is pulled from.
 */
public class LPAVMediaModel {
    public String tag;
    public String userIpAddr;
    public String playUrl;
}
