// Stand-in for the RTC engine's common definitions: the enums its calls and callbacks take.
package com.baijiayun.bjyrtcengine.Defines;

public class BJYRtcCommon {

    public enum BJYStreamState {
        CONNECTED, FAILED
    }

    public enum DualStreamType {
        VIDEO_STREAM_HIGH, VIDEO_STREAM_LOW
    }

    public enum BJYRtcRenderMode {
        BJYRtcRenderModeFit, BJYRtcRenderModeFill
    }

    public enum VideoMirrorMode {
        AUTO_MIRROR, HORIZONTAL_MIRROR, VERTICAL_MIRROR, HORIZONTAL_VERTICAL_MIRROR
    }

    public enum VideoRotation {
        Rotation_0, Rotation_90, Rotation_180, Rotation_270
    }
}
