package com.baijiayun.livecore.models.roomresponse;

import com.baijiayun.livecore.models.LPLiveProductModel;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of the room's products, with the total count of them.
 */
public class LPResSellProductModel {
    @SerializedName("list")
    private List<LPLiveProductModel> productModels;
    @SerializedName("total")
    private int total;

    public List<LPLiveProductModel> getProductModels() {
        return productModels;
    }

    public int getTotal() {
        return total;
    }
}
