package com.baijiayun.livecore.models;

import com.google.gson.annotations.SerializedName;

/**
 * The room's settings from the entry response.
 */
public class LPRoomInfo {
    @SerializedName("room_id")
    public long roomId;
    @SerializedName("enable_live_sell")
    public int enableLiveSell;
}
