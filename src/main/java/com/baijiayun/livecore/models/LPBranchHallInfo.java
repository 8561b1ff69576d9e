/*
 * Gson model of a branch hall, holding its id and name as strings.
 */
package com.baijiayun.livecore.models;

import com.google.gson.annotations.SerializedName;

public class LPBranchHallInfo {
    @SerializedName("id")
    public String id;
    @SerializedName("name")
    public String name;
}
