/*
 * Gson model of a study-room note, holding only its text content.
 */
package com.baijiayun.livecore.models;

import com.google.gson.annotations.SerializedName;

public class LPStudyRoomNote {
    @SerializedName("content")
    public String content;
}
