package com.baijiayun.livecore.models;

import com.google.gson.annotations.SerializedName;

/**
 * A product sold in the live room; a new one with no id is the "no product explained" value.
 */
public class LPLiveProductModel {
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    public String name;
    @SerializedName("price")
    public String price;
    @SerializedName("on_shelf")
    private boolean onShelf;

    public String getId() {
        return id;
    }

    public boolean isOnShelf() {
        return onShelf;
    }

    public void setOnShelf(boolean onShelf) {
        this.onShelf = onShelf;
    }
}
