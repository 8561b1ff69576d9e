package com.baijiayun.livecore.context;

import com.baijiayun.livecore.viewmodels.impl.LPZXYBViewModel;

/**
 * The room as its screens see it, built from the SDK context; it creates its view models once.
 */
public class LiveRoom {
    private final LPZXYBViewModel zxybvm;

    public LiveRoom(LPSDKContext sdkContext) {
        zxybvm = new LPZXYBViewModel(sdkContext);
    }

    public LPZXYBViewModel getZxybvm() {
        return zxybvm;
    }
}
