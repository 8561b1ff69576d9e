package com.baijiayun.livecore.utils;

public class CommonUtils {
    /**
     * The URL that a request goes to; no address rewriting is configured, so it is the URL given.
     */
    public static String getTransFormUrl(String url) {
        return url;
    }
}
