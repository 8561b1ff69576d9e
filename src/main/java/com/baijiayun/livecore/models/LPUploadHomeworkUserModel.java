/*
 * Holds three values fixed at construction (number, name and LPUserType) and exposes only getters,
 * so an instance never changes after it is built.
 */
package com.baijiayun.livecore.models;

import com.baijiayun.livecore.context.LPConstants;

/**
 * The user a homework upload or delete is made for.
 */
public class LPUploadHomeworkUserModel {
    private final String userNumber;
    private final String userName;
    /**
     * The role is kept as an enum; its int code comes from getType when a number is needed.
     */
    private final LPConstants.LPUserType userType;

    public LPUploadHomeworkUserModel(String userNumber, String userName, LPConstants.LPUserType userType) {
        this.userNumber = userNumber;
        this.userName = userName;
        this.userType = userType;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public String getUserName() {
        return userName;
    }

    public LPConstants.LPUserType getUserType() {
        return userType;
    }
}
