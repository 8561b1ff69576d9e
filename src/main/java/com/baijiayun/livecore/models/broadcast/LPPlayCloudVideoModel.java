package com.baijiayun.livecore.models.broadcast;

import com.google.gson.annotations.SerializedName;

/**
 * A cloud video's status, broadcast by the user who plays it: 0 stopped, 1 playing, 2 paused;
 * currentTime in seconds. isFromBroadcastCache marks a status read back from the broadcast cache.
 */
public class LPPlayCloudVideoModel {
    @SerializedName("from_id")
    public String fromId;
    @SerializedName("status")
    public int status;
    @SerializedName("url")
    public String url;
    @SerializedName("current_time")
    public int currentTime;
    @SerializedName("playback_rate")
    public float playbackRate;
    public transient boolean isFromBroadcastCache;

    public String getUrl() {
        return url;
    }
}
