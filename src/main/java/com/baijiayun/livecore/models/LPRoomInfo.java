package com.baijiayun.livecore.models;

import com.baijiayun.livecore.context.LPConstants;
import com.google.gson.annotations.SerializedName;

/**
 * The room's settings from the entry response.
 */
public class LPRoomInfo {
    @SerializedName("room_type")
    public LPConstants.LPRoomType roomType;
    @SerializedName("room_id")
    public long roomId;
    @SerializedName("enable_live_sell")
    public int enableLiveSell;
    /** The RTC engine's mode for the room: 1, 2 and 3 subscribe and render differently. */
    @SerializedName("webrtc_type")
    public int webRTCType;
    @SerializedName("support_mix_streaming")
    public boolean supportMixStreaming;
}
