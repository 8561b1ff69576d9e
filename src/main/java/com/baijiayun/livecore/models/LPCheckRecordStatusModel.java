/*
 * Gson model of a record-status answer, holding one int read from the status field.
 */
package com.baijiayun.livecore.models;

import com.google.gson.annotations.SerializedName;

public class LPCheckRecordStatusModel {
    @SerializedName("status")
    public int status;
}
