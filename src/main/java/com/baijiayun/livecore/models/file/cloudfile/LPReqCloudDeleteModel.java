/*
 * Holds the four values a cloud-file delete request needs: the file id, the room token, the user
 * number and the room id. All four are set once in the constructor and are only read through
 * getters.
 */
package com.baijiayun.livecore.models.file.cloudfile;

/**
 * One request to delete a cloud file.
 */
public class LPReqCloudDeleteModel {
    private final String fileId;
    private final String token;
    private final String userNumber;
    private final String roomId;

    public LPReqCloudDeleteModel(String fileId, String token, String userNumber, String roomId) {
        this.fileId = fileId;
        this.token = token;
        this.userNumber = userNumber;
        this.roomId = roomId;
    }

    public String getFileId() {
        return fileId;
    }

    public String getToken() {
        return token;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public String getRoomId() {
        return roomId;
    }
}
