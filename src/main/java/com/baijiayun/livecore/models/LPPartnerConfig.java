package com.baijiayun.livecore.models;

import com.google.gson.annotations.SerializedName;

/**
 * The partner's settings for its rooms.
 */
public class LPPartnerConfig {
    /** The text laid over the presenter's camera. */
    @SerializedName("water_mark")
    public String waterMark;
    /** The mix stream's aspect, "4x3" or "16x9". */
    @SerializedName("mcu_video_ratio")
    public String mcuVideoRatio;
    @SerializedName("enable_blive")
    public boolean enableBLive;
    /** The pull player's buffer, in milliseconds. */
    @SerializedName("buffer_time")
    public int bufferTime;
    @SerializedName("enable_warming_up_video")
    public boolean enableWarmingUpVideo;
}
