// Stand-in for the RTMP engine's definitions: the resolutions a mix stream is offered in.
package com.baijiayun.blive.context;

public class BLiveDef {

    public enum BLiveResolution {
        Raw, High4x3, High16x9
    }
}
