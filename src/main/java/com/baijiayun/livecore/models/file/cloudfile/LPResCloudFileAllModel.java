package com.baijiayun.livecore.models.file.cloudfile;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of cloud files, with the total count.
 */
public class LPResCloudFileAllModel {
    @SerializedName("list")
    private List<LPCloudFileModel> cloudFiles;
    @SerializedName("total")
    private int total;

    public List<LPCloudFileModel> getCloudFiles() {
        return cloudFiles;
    }

    public int getTotal() {
        return total;
    }
}
