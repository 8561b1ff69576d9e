package com.baijiayun.livecore.wrapper.impl;

import android.content.Context;
import android.view.View;

/**
 * The view the local camera previews in.
 */
public class LPCameraView extends LPVideoView {

    public LPCameraView(Context context) {
        super(context);
    }

    public View getHolderView() {
        return holderView;
    }
}
