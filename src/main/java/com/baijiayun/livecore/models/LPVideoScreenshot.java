package com.baijiayun.livecore.models;

/**
 * A screenshot of the local video, saved to a file.
 */
public class LPVideoScreenshot {
    public final String filePath;

    public LPVideoScreenshot(String filePath) {
        this.filePath = filePath;
    }
}
