package com.baijiayun.livecore.models;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * What the master server answers a login with: the CDNs that the room's mix stream is pulled
 * from, in the server's order.
 */
public class LPLoginModel {
    @SerializedName("cdn_domains")
    public Map<Integer, LPNetworkCDN> cdnDomains;

    public static class LPNetworkCDN {
        /** The host that streams are pulled from. */
        @SerializedName("pull")
        public String pull;
    }
}
