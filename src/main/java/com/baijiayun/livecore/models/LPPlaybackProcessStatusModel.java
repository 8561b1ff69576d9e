/*
 * Gson model of a playback process answer, holding an int status and an int progress.
 */
package com.baijiayun.livecore.models;

import com.google.gson.annotations.SerializedName;

public class LPPlaybackProcessStatusModel {
    @SerializedName("status")
    public int status;
    @SerializedName("progress")
    public int progress;
}
