/*
 * Gson model of one entry in the cloud-file store, filled from the JSON keys named by
 * @SerializedName on private fields and read back through getters. Entries form a tree through
 * finder id and parent finder id. After parsing, only the parent id and searchKey can be changed;
 * searchKey has no @SerializedName, so Gson matches it by its field name.
 */
package com.baijiayun.livecore.models.file.cloudfile;

import com.baijiayun.livecore.context.LPConstants;
import com.google.gson.annotations.SerializedName;

/**
 * A file or folder of the cloud-file store. A search record on the path holds only its label.
 */
public class LPCloudFileModel {
    @SerializedName("finder_id")
    private String finderId;
    @SerializedName("parent_finder_id")
    private String parentFinderId;
    /**
     * This flag tells a folder from a file; if the key is absent, the flag stays false.
     */
    @SerializedName("is_directory")
    private boolean isDirectory;
    @SerializedName("fid")
    private String fileId;
    @SerializedName("fext")
    private String fExt;
    @SerializedName("name")
    private String name;
    @SerializedName("file_type")
    private LPConstants.LPFileType fileType;
    /**
     * Kept as a long; it stays 0 when the response has no size key.
     */
    @SerializedName("size")
    private long size;
    private String searchKey;

    public boolean isDirectory() {
        return isDirectory;
    }

    public String getFinderId() {
        return finderId;
    }

    public String getParentFinderId() {
        return parentFinderId;
    }

    public void setParentFinderId(String parentFinderId) {
        this.parentFinderId = parentFinderId;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public String getFileId() {
        return fileId;
    }

    public String getFExt() {
        return fExt;
    }

    public String getName() {
        return name;
    }

    public LPConstants.LPFileType getFileType() {
        return fileType;
    }

    public long getSize() {
        return size;
    }
}
