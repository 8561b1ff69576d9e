package com.baijiayun.livecore.models;

import com.google.gson.annotations.SerializedName;

/**
 * What the entry response says of the user's account.
 */
public class LPEnterRoomConfig {
    @SerializedName("user_data")
    public UserData userData = new UserData();

    public static class UserData {
        @SerializedName("is_organization_user")
        public boolean isOrganizationUser;
    }
}
