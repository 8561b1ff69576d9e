/*
 * Gson model holding the total like count from total_count; it is 0 when the key is absent.
 */
package com.baijiayun.livecore.models.roomresponse;

import com.google.gson.annotations.SerializedName;

public class LPResLiveLikeModel {
    @SerializedName("total_count")
    private int totalCount;

    public int getTotalCount() {
        return totalCount;
    }
}
