// Stand-in for the RTC engine's event observer: one method per engine callback, each empty until a subclass overrides it.
package com.baijiayun.bjyrtcengine;

import com.baijiayun.bjyrtcengine.Defines.BJYRtcCommon;
import com.baijiayun.blive.bean.MixSteamAddressBean;

public class BJYRtcEventObserver {

    public void onRemotePublished(String uid, int sessionType) {
    }

    public void onRemoteUnpublished(String uid, int sessionType) {
    }

    public void onSubscribeResult(String uid, int sessionType, String serverAddress) {
    }

    public void onUnsubscribeResult(String uid, int sessionType) {
    }

    public void onRemoteAudioAvailable(String uid, int sessionType) {
    }

    public void onRemoteVideoAvailable(String uid, int sessionType) {
    }

    public void onVideoSizeChanged(String uid, int width, int height, int sessionType) {
    }

    public void onFirstFrameAvailable(String uid, int sessionType) {
    }

    public void onStreamStateChanged(String uid, int sessionType, BJYRtcCommon.BJYStreamState state) {
    }

    public void onMixStreamUpdate(String uid, MixSteamAddressBean mixStreamBean) {
    }

    public void onMixStreamAddress(String uid, MixSteamAddressBean mixStreamBean) {
    }
}
