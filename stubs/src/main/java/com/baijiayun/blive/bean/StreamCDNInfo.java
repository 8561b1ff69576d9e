// Stand-in for the RTMP engine's bean: one CDN's addresses of a mix stream in one resolution.
package com.baijiayun.blive.bean;

import com.baijiayun.blive.context.BLiveDef;

public class StreamCDNInfo {
    private BLiveDef.BLiveResolution resolution;
    private String rtmpUrl;
    private String flvUrl;

    public StreamCDNInfo(BLiveDef.BLiveResolution resolution, String rtmpUrl, String flvUrl) {
        this.resolution = resolution;
        this.rtmpUrl = rtmpUrl;
        this.flvUrl = flvUrl;
    }

    public BLiveDef.BLiveResolution getResolution() {
        return resolution;
    }

    public String getRtmpUrl() {
        return rtmpUrl;
    }

    public String getFlvUrl() {
        return flvUrl;
    }
}
