/*
 * Request parameters for listing cloud files. The room token, room id and user number are fixed at
 * construction. The folder, search key and paging fields have setters, so a caller can change them
 * before each page request.
 */
package com.baijiayun.livecore.models.file.cloudfile;

/**
 * One request for a page of cloud files: in a folder, or matching a search key.
 */
public class LPReqCloudFileAllModel {
    private final String roomToken;
    private final String roomId;
    private final String userNumber;
    private String parentFinderId;
    private String searchKey;
    /**
     * nowPage and pageSize stay 0 until their setters run; parentFinderId and searchKey stay null
     * until set.
     */
    private int nowPage;
    private int pageSize;

    public LPReqCloudFileAllModel(String roomToken, String roomId, String userNumber) {
        this.roomToken = roomToken;
        this.roomId = roomId;
        this.userNumber = userNumber;
    }

    public String getRoomToken() {
        return roomToken;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public String getParentFinderId() {
        return parentFinderId;
    }

    public void setParentFinderId(String parentFinderId) {
        this.parentFinderId = parentFinderId;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public int getNowPage() {
        return nowPage;
    }

    public void setNowPage(int nowPage) {
        this.nowPage = nowPage;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
