package com.baijiayun.livecore.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The videos played before class; index and isPlaying are the player's place in the list.
 */
public class LPWarmingUpVideoModel {
    @SerializedName("list")
    public List<ListBean> list;
    @SerializedName("is_loop")
    public boolean isLoop;
    public int index;
    public boolean isPlaying;

    public static class ListBean {
        @SerializedName("url")
        public String url;
    }
}
