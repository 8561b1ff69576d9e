// Stand-in for the RTMP engine's bean: the CDNs that serve a mix stream.
package com.baijiayun.blive.bean;

import java.util.List;

public class StreamResolution {
    private List<StreamCDNInfo> cdnList;

    public StreamResolution(List<StreamCDNInfo> cdnList) {
        this.cdnList = cdnList;
    }

    public List<StreamCDNInfo> getCdnList() {
        return cdnList;
    }
}
