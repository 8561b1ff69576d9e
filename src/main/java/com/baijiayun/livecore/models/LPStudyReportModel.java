/*
 * Gson model of a study report, naming the user by number and name and giving the report's url.
 */
package com.baijiayun.livecore.models;

import com.google.gson.annotations.SerializedName;

public class LPStudyReportModel {
    @SerializedName("user_number")
    public String userNumber;
    @SerializedName("user_name")
    public String userName;
    @SerializedName("url")
    public String url;
}
