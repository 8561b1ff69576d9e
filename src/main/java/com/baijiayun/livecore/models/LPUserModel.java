package com.baijiayun.livecore.models;

import android.text.TextUtils;

import com.baijiayun.livecore.context.LPConstants;
import com.baijiayun.livecore.models.imodels.IUserModel;
import com.google.gson.annotations.SerializedName;

/**
 * A user in the room. replaceUserNumber is the number of the user this one stands in for, if any.
 */
public class LPUserModel implements IUserModel {
    @SerializedName("user_id")
    public String userId;
    @SerializedName("number")
    public String number;
    @SerializedName("name")
    public String name;
    @SerializedName("avatar")
    public String avatar;
    @SerializedName("type")
    public LPConstants.LPUserType type;
    @SerializedName("replace_user_number")
    public String replaceUserNumber;

    /** The user model itself, for callers that hold a user through another model. */
    public LPUserModel getUser() {
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public String getReplaceNumber() {
        return replaceUserNumber;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAvatar() {
        return avatar;
    }

    /** True when this user stands in for the other one. */
    public boolean canReplaceOtherUser(LPUserModel other) {
        return !TextUtils.isEmpty(replaceUserNumber) && replaceUserNumber.equals(other.number);
    }

    public LPConstants.LPUserType getType() {
        return type;
    }

    /** The same user is the one with the same user id. */
    @Override
    public boolean equals(Object other) {
        return other instanceof LPUserModel && TextUtils.equals(userId, ((LPUserModel) other).userId);
    }

    @Override
    public int hashCode() {
        return userId == null ? 0 : userId.hashCode();
    }
}
