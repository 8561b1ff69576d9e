/*
 * Gson model of a study-room re-entry, holding the user's number and name.
 */
package com.baijiayun.livecore.models;

import com.google.gson.annotations.SerializedName;

public class LPStudyReEnterInfo {
    @SerializedName("user_number")
    public String userNumber;
    @SerializedName("user_name")
    public String userName;
}
