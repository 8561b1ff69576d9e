package com.baijiayun.livecore.models;

/**
 * A server the stream goes through: its tag, address and url.
 */
public class LPIpAddress {
    public String tag;
    public String ipAddr;
    public String url;
}
