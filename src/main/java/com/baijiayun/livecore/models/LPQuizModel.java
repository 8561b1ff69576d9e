/*
 * Gson model of one quiz entry, holding its quiz_id and title.
 */
package com.baijiayun.livecore.models;

import com.google.gson.annotations.SerializedName;

public class LPQuizModel {
    @SerializedName("quiz_id")
    public String quizId;
    @SerializedName("title")
    public String title;
}
