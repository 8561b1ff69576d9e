/*
 * A plain width and height pair, read from or written to the JSON fields width and height, or
 * built directly through the constructor.
 */
package com.baijiayun.livecore.models;

import com.google.gson.annotations.SerializedName;

/**
 * A video's width and height.
 */
public class LPMediaResolutionModel {
    @SerializedName("width")
    public int width;
    @SerializedName("height")
    public int height;

    public LPMediaResolutionModel(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
