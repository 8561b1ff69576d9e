package com.baijiayun.livecore.wrapper.model;

import com.baijiayun.livecore.models.broadcast.LPPlayCloudVideoModel;

/**
 * The last status of a cloud video played over RTMP: status, url, position in seconds and rate.
 */
public class LPRtmpStreamModel {
    public int status;
    public String url;
    public int currentTime;
    public float rate;

    public LPRtmpStreamModel(LPPlayCloudVideoModel model) {
        status = model.status;
        url = model.getUrl();
        currentTime = model.currentTime;
        rate = model.playbackRate;
    }
}
