// Stand-in for the RTMP engine's render view: a plain SurfaceView.
package com.baijiayun.blive.player;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceRenderView extends SurfaceView {

    public SurfaceRenderView(Context context) {
        super(context);
    }
}
