package com.baijiayun.livecore.models.graphiclive;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of the graphic live posts.
 */
public class LPGraphicLiveDataModel {
    @SerializedName("list")
    public List<JsonObject> list;
    @SerializedName("total")
    public int total;
}
