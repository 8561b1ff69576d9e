/*
 * Gson model of a task's number and integer status, from task_no and task_status.
 */
package com.baijiayun.livecore.models.roomresponse;

import com.google.gson.annotations.SerializedName;

public class LPExpReportTaskModel {
    @SerializedName("task_no")
    public String taskNo;
    @SerializedName("task_status")
    public int taskStatus;
}
