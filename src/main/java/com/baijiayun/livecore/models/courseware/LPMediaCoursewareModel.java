/*
 * Gson model of a media courseware item: its file id (JSON "fid"), name and URL.
 */
package com.baijiayun.livecore.models.courseware;

import com.google.gson.annotations.SerializedName;

public class LPMediaCoursewareModel {
    @SerializedName("fid")
    public String fileId;
    @SerializedName("name")
    public String name;
    @SerializedName("url")
    public String url;
}
