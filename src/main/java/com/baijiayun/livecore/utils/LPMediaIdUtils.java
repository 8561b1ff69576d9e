package com.baijiayun.livecore.utils;

import com.baijiayun.livecore.context.LPConstants;

/**
 * A media id is a user id, with "_<sessionType>" added for every session type but the main
 * camera's 0. A user's second device takes the user's id with its last "0" made "1" (a fake user
 * id): "12341" is the device of user "12340", and its media id is "12340_1".
 */
public class LPMediaIdUtils {

    public static String getRealUserIdFromMediaId(String mediaId) {
        return mediaId.contains("_") ? mediaId.substring(0, mediaId.indexOf("_")) : mediaId;
    }

    /** Session type 0 is the main camera and 1 the second device's camera; the rest are media. */
    public static LPConstants.MediaSourceType getMediaSourceType(String mediaId) {
        String sessionType = mediaId.contains("_") ? mediaId.substring(mediaId.indexOf("_") + 1) : "0";
        switch (sessionType) {
            case "0":
                return LPConstants.MediaSourceType.MainCamera;
            case "1":
                return LPConstants.MediaSourceType.ExtCamera;
            default:
                return LPConstants.MediaSourceType.Media;
        }
    }

    public static String getMediaIdFromFakeUserId(String userId) {
        if (userId.contains("_") || !userId.endsWith("1")) {
            return userId;
        }
        return userId.substring(0, userId.length() - 1) + "0_1";
    }
}
