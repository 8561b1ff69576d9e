/*
 * Gson model holding only the download_url sent for a quiz.
 */
package com.baijiayun.livecore.models;

import com.google.gson.annotations.SerializedName;

public class LPQuizUrlModel {
    @SerializedName("download_url")
    public String downloadUrl;
}
