/*
 * Gson model wrapping the quiz entries sent under the list field.
 */
package com.baijiayun.livecore.models;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class LPQuizListModel {
    @SerializedName("list")
    public List<LPQuizModel> quizModelList;
}
