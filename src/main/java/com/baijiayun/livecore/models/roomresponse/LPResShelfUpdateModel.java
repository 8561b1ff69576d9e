package com.baijiayun.livecore.models.roomresponse;

import com.google.gson.annotations.SerializedName;

/**
 * The whole product shelf: the ids on it, whether the product area shows, and the explained
 * product. action (1 on, 0 off) and productId tell the change that made it.
 */
public class LPResShelfUpdateModel {
    @SerializedName("enable")
    public boolean enable;
    @SerializedName("ref_product_id")
    public String refProductId;
    @SerializedName("shelf_ids")
    private String[] shelfIds;
    @SerializedName("action")
    public int action;
    @SerializedName("product_id")
    public String productId;

    public LPResShelfUpdateModel(String[] shelfIds, String refProductId) {
        this.shelfIds = shelfIds;
        this.refProductId = refProductId;
    }

    public LPResShelfUpdateModel(String[] shelfIds, int action, String productId) {
        this.shelfIds = shelfIds;
        this.action = action;
        this.productId = productId;
    }

    public String[] getShelfIds() {
        return shelfIds;
    }
}
