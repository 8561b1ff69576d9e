/*
 * Gson model of a converted document's pages: page size, url prefix, HTML url, page count and the
 * is_doc flag.
 */
package com.baijiayun.livecore.models;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/**
 * The page images of a converted document.
 */
public class LPDocumentImageModel {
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
    /**
     * Kept as a JsonElement, so any JSON shape parses and is left for the reader to interpret.
     */
    @SerializedName("remark_info")
    public JsonElement remarkInfo;
}
