/*
 * Gson model of a study-room question with its id, content and answer. setId and the public field
 * both let a caller assign the id after parsing.
 */
package com.baijiayun.livecore.models;

import com.google.gson.annotations.SerializedName;

public class LPStudyRoomQuestionModel {
    @SerializedName("id")
    public String id;
    @SerializedName("question_content")
    public String questionContent;
    @SerializedName("answer")
    public String answer;

    public void setId(String id) {
        this.id = id;
    }
}
