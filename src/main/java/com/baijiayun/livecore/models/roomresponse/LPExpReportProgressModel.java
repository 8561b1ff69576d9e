/*
 * Gson model carrying one integer read from the JSON key progress.
 */
package com.baijiayun.livecore.models.roomresponse;

import com.google.gson.annotations.SerializedName;

public class LPExpReportProgressModel {
    @SerializedName("progress")
    public int progress;
}
