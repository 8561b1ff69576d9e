package com.baijiayun.livecore;

import com.baijiayun.bjyrtcengine.Defines.BJYRtcCommon;
import com.baijiayun.livecore.context.LPConstants;

/**
 * SDK-wide settings, read by the room's requests when they are made.
 */
public class LiveSDK {
    public static String customEnvironmentPrefix = "";
    public static String customEnvironmentSuffix = "";
    public static String customAPIPrefix = "";
    /** Set while an RTMP/FLV stream plays through the pull-stream player. */
    public static boolean USE_IJK_PULL_STREAM = false;
    /** Rotations the recorder gives the local preview and the encoder. */
    public static BJYRtcCommon.VideoRotation localVideoRotation = BJYRtcCommon.VideoRotation.Rotation_0;
    public static BJYRtcCommon.VideoRotation remoteVideoRotation = BJYRtcCommon.VideoRotation.Rotation_0;
    private static LPConstants.LPDeployType deployType = LPConstants.LPDeployType.Product;

    public static LPConstants.LPDeployType getDeployType() {
        return deployType;
    }

    public static void setDeployType(LPConstants.LPDeployType type) {
        deployType = type;
    }
}
