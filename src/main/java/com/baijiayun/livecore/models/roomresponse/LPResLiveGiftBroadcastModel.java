/*
 * Parses the gift_list array of a gift broadcast; getGiftList returns it as parsed, or null when
 * missing.
 */
package com.baijiayun.livecore.models.roomresponse;

import com.baijiayun.livecore.models.LPLiveGiftModel;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LPResLiveGiftBroadcastModel {
    @SerializedName("gift_list")
    private List<LPLiveGiftModel> giftList;

    public List<LPLiveGiftModel> getGiftList() {
        return giftList;
    }
}
