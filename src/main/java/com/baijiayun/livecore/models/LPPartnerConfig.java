package com.baijiayun.livecore.models;

import com.baijiayun.livecore.context.LPConstants;
import com.google.gson.annotations.SerializedName;

/**
 * The partner's settings for its rooms.
 */
public class LPPartnerConfig {
    /** The text laid over the presenter's camera. */
    @SerializedName("water_mark")
    public String waterMark;
    /** The mix stream's aspect, "4x3" or "16x9". */
    @SerializedName("mcu_video_ratio")
    public String mcuVideoRatio;
    @SerializedName("enable_blive")
    public boolean enableBLive;
    /** The pull player's buffer, in milliseconds. */
    @SerializedName("buffer_time")
    public int bufferTime;
    @SerializedName("enable_warming_up_video")
    public boolean enableWarmingUpVideo;
    /** A teacher, or a user standing in for another, starts on the back camera. */
    @SerializedName("enable_teacher_switch_back_camera")
    public boolean enableTeacherSwitchBackCamera;
    /** The capture cap in small-group rooms; null leaves the default cap. */
    @SerializedName("small_course_resolution")
    public LPMediaResolutionModel smallCourseResolution;
    @SerializedName("support_1080p")
    public boolean support1080p;
    @SerializedName("support_720p")
    public boolean support720p;
    /** Default capture definitions, as LPResolutionType values. */
    @SerializedName("default_definition")
    public int defaultDefinition;
    @SerializedName("student_default_definition")
    public int studentDefaultDefinition;
    @SerializedName("use_dual_stream")
    public boolean useDualStream;
    /** The low stream's height; dual streams are sent only above it. */
    @SerializedName("video_stream_low_height")
    public int videoStreamLowHeight;
    /** The screen share's definition, as an RTC engine resolution code. */
    @SerializedName("screen_share_definition")
    public int screenShareDefinition;

    public LPConstants.LPResolutionType getDefaultDefinition(boolean student) {
        return LPConstants.LPResolutionType.from(student ? studentDefaultDefinition : defaultDefinition);
    }

    public boolean shouldUseDualStream() {
        return useDualStream;
    }

    public int getScreenShareDefinition() {
        return screenShareDefinition;
    }
}
