package com.baijiayun.livecore.models.roomresponse;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/**
 * A broadcast received: its key and its value, a JSON string or object.
 */
public class LPResBroadcastModel {
    @SerializedName("key")
    public String key;
    @SerializedName("value")
    public JsonElement value;
}
