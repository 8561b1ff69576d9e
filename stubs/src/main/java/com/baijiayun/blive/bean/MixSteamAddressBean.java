// Stand-in for the RTMP engine's bean: a mix stream's addresses, and whether to pull it now.
package com.baijiayun.blive.bean;

import java.util.List;

public class MixSteamAddressBean {
    private List<StreamResolution> streamResolutionList;
    private boolean pull;

    public MixSteamAddressBean(List<StreamResolution> streamResolutionList, boolean pull) {
        this.streamResolutionList = streamResolutionList;
        this.pull = pull;
    }

    public List<StreamResolution> getStreamResolutionList() {
        return streamResolutionList;
    }

    public boolean getPull() {
        return pull;
    }
}
