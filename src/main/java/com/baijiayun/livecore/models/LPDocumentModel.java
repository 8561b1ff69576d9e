/*
 * Carries one document for the room server. The converted pages' fields are set together through
 * the constructor. The uploader's name, number and avatar are added afterwards by addUserInfo and
 * stay null until it runs. Gson names map each member to its JSON field.
 */
package com.baijiayun.livecore.models;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/**
 * A document added to the room, as the room server takes it.
 */
public class LPDocumentModel {
    @SerializedName("fid")
    public String fileId;
    @SerializedName("doc_id")
    public String docId;
    @SerializedName("fext")
    public String fExt;
    @SerializedName("name")
    public String name;
    @SerializedName("width")
    public int width;
    @SerializedName("height")
    public int height;
    @SerializedName("url_prefix")
    public String urlPrefix;
    @SerializedName("ppt_html_url")
    public String pptHtmlUrl;
    @SerializedName("total_pages")
    public int totalPages;
    @SerializedName("is_doc")
    public boolean isDoc;
    @SerializedName("is_h5")
    public boolean isH5;
    /**
     * Kept as a JsonElement, so whatever JSON the conversion sent is passed through unparsed.
     */
    @SerializedName("remark_info")
    public JsonElement remarkInfo;
    @SerializedName("is_cloud_file")
    public boolean isCloudFile;
    /**
     * A long, so file sizes beyond the int range still fit.
     */
    @SerializedName("size")
    public long size;
    @SerializedName("user_name")
    public String userName;
    @SerializedName("user_number")
    public String userNumber;
    @SerializedName("user_avatar")
    public String userAvatar;

    /**
     * The parameters are positional, with several Strings and ints in a row, so swapping width and
     * height or urlPrefix and pptHtmlUrl still compiles; keep the argument order exactly as
     * declared.
     */
    public LPDocumentModel(String fileId, String docId, String fExt, String name, int width, int height,
                           String urlPrefix, String pptHtmlUrl, int totalPages, boolean isDoc, boolean isH5,
                           JsonElement remarkInfo, boolean isCloudFile, long size) {
        this.fileId = fileId;
        this.docId = docId;
        this.fExt = fExt;
        this.name = name;
        this.width = width;
        this.height = height;
        this.urlPrefix = urlPrefix;
        this.pptHtmlUrl = pptHtmlUrl;
        this.totalPages = totalPages;
        this.isDoc = isDoc;
        this.isH5 = isH5;
        this.remarkInfo = remarkInfo;
        this.isCloudFile = isCloudFile;
        this.size = size;
    }

    /**
     * Sets all three fields at once, and a null argument overwrites any value set earlier.
     */
    public void addUserInfo(String userName, String userNumber, String userAvatar) {
        this.userName = userName;
        this.userNumber = userNumber;
        this.userAvatar = userAvatar;
    }
}
