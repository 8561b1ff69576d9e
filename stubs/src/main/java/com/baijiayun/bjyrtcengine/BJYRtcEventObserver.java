// Stand-in for the RTC engine's event observer: one method per engine callback, each empty until a subclass overrides it.
package com.baijiayun.bjyrtcengine;

import com.baijiayun.bjyrtcengine.Defines.BJYRtcCommon;
import com.baijiayun.bjyrtcengine.Defines.BJYRtcErrors;
import com.baijiayun.blive.bean.MixSteamAddressBean;

import java.util.HashMap;

public class BJYRtcEventObserver {

    /** The local stream's sending statistics. */
    public static class LocalStreamStats {
        public float packetLossRate;
    }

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

    public void onJoinResult(int errorCode) {
    }

    public void onPublishResult(int errorCode, String uid) {
    }

    public void onUnpublishResult(int errorCode, String uid) {
    }

    /** The media server that the local stream is published to. */
    public void onPublishServer(String serverAddress) {
    }

    public void onScreenShareStarted() {
    }

    public void onScreenSharePaused() {
    }

    public void onScreenShareResumed() {
    }

    public void onScreenShareStopped(int errorCode) {
    }

    public void onScreenShareError(int errorCode) {
    }

    public void onOccurError(BJYRtcErrors error) {
    }

    public void onStreamInfo(HashMap<String, String> info) {
    }

    public void onLocalAudioVolume(int volume) {
    }

    public void onLocalStreamStats(LocalStreamStats stats) {
    }

    public void onScreenshotSaved(String filePath) {
    }
}
