package com.baijiayun.livecore.models;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/**
 * The envelope of every room HTTP response: an error number (0 for success), a message and the data.
 */
public class LPShortResult {
    @SerializedName("err_no")
    public int errNo;
    @SerializedName("message")
    public String message;
    @SerializedName("data")
    public JsonElement data;
}
