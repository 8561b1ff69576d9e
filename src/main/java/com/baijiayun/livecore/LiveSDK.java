package com.baijiayun.livecore;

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
    private static LPConstants.LPDeployType deployType = LPConstants.LPDeployType.Product;

    public static LPConstants.LPDeployType getDeployType() {
        return deployType;
    }
}
