package com.baijiayun.livecore.models.roomresponse;

import com.baijiayun.livecore.models.LPLiveGiftModel;
import com.google.gson.annotations.SerializedName;

/**
 * The answer to a gift sent: result 0 means the gift was accepted.
 */
public class LPResLiveGiftModel {
    @SerializedName("result")
    private int result;
    @SerializedName("gift")
    private LPLiveGiftModel giftModel;

    public int getResult() {
        return result;
    }

    public LPLiveGiftModel getGiftModel() {
        return giftModel;
    }
}
