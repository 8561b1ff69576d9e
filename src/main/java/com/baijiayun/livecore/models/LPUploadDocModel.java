/*
 * Gson model of an uploaded document, holding its fid, name, file extension and url, all as
 * strings.
 */
package com.baijiayun.livecore.models;

import com.google.gson.annotations.SerializedName;

public class LPUploadDocModel {
    @SerializedName("fid")
    public String fileId;
    @SerializedName("name")
    public String name;
    @SerializedName("fext")
    public String fExt;
    @SerializedName("url")
    public String url;
}
