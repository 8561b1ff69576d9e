package com.baijiayun.livecore.models;

import com.baijiayun.livecore.models.roomresponse.LPResLiveGiftModel;
import com.google.gson.annotations.SerializedName;

/**
 * A gift: which one, how many, and who sent it.
 */
public class LPLiveGiftModel {
    @SerializedName("gift_id")
    private int giftId;
    @SerializedName("count")
    private int count;
    @SerializedName("user_id")
    private String userId;

    /** A gift that a caller sends: which one and how many. */
    public LPLiveGiftModel(int giftId, int count) {
        this.giftId = giftId;
        this.count = count;
    }

    /** A headline entry for the gift of an accepted gift response. */
    public LPLiveGiftModel(LPResLiveGiftModel model) {
        this.giftId = model.getGiftModel().giftId;
        this.count = model.getGiftModel().count;
        this.userId = model.getGiftModel().userId;
    }

    public int getGiftId() {
        return giftId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getUserId() {
        return userId;
    }
}
