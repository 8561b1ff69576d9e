package com.baijiayun.livecore.models;

import com.google.gson.annotations.SerializedName;

/**
 * An assistant's rights, as the room server sends them.
 */
public class LPAdminAuthModel {
    @SerializedName("document_upload")
    public boolean documentUpload;
}
