package com.baijiayun.livecore.models;

import com.baijiayun.livecore.context.LPConstants;
import com.baijiayun.livecore.models.imodels.IMediaModel;
import com.baijiayun.livecore.utils.LPMediaIdUtils;
import com.google.gson.annotations.SerializedName;

/**
 * One user's published media, as the room server announces it. Session type 0 is the user's main
 * camera; the media id adds "_<sessionType>" to the user id for the others.
 */
public class LPMediaModel implements IMediaModel {
    @SerializedName("user")
    public LPUserModel user;
    @SerializedName("session_type")
    public int sessionType;
    @SerializedName("video_on")
    public boolean videoOn;
    @SerializedName("audio_on")
    public boolean audioOn;
    @SerializedName("media_url")
    public String mediaUrl;

    @Override
    public LPUserModel getUser() {
        return user;
    }

    @Override
    public boolean isVideoOn() {
        return videoOn;
    }

    @Override
    public String getMediaId() {
        return sessionType == 0 ? user.userId : user.userId + "_" + sessionType;
    }

    public LPConstants.MediaSourceType getMediaSourceType() {
        return LPMediaIdUtils.getMediaSourceType(getMediaId());
    }
}
