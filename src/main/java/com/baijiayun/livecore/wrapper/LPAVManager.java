package com.baijiayun.livecore.wrapper;

import com.baijiayun.bjyrtcengine.BJYRtcEngine;
import com.baijiayun.bjyrtcengine.BJYRtcEventObserver;
import com.baijiayun.bjyrtcengine.Defines.BJYRtcCommon;
import com.baijiayun.blive.bean.MixSteamAddressBean;
import com.baijiayun.blive.player.BLiveRtmpEngine;
import com.baijiayun.livecore.context.LPSDKContext;
import com.baijiayun.livecore.wrapper.impl.LPRTCPlayerImpl;

/**
 * Creates the RTC engine and the player of the room, and registers one observer on the RTC
 * engine and on the RTMP engine that hands each callback to the player's method for it.
 */
public class LPAVManager {
    private final LPRTCPlayerImpl player;

    public LPAVManager(LPSDKContext sdkContext) {
        sdkContext.getGlobalVM().requestWarmingUpVideos();
        BJYRtcEngine rtcEngine = new BJYRtcEngine(sdkContext.getContext());
        player = new LPRTCPlayerImpl(rtcEngine, sdkContext);
        EngineObserver observer = new EngineObserver();
        rtcEngine.setEventObserver(observer);
        player.rtmpEngine.setPlayerListener(observer);
    }

    public LPRTCPlayerImpl getPlayer() {
        return player;
    }

    private class EngineObserver extends BJYRtcEventObserver implements BLiveRtmpEngine.OnPlayerListener {

        @Override
        public void onRemotePublished(String uid, int sessionType) {
            player.notifyPublishResult(sessionType, uid);
        }

        @Override
        public void onRemoteUnpublished(String uid, int sessionType) {
            player.notifyMediaUnPublishResult(sessionType, uid);
        }

        @Override
        public void onSubscribeResult(String uid, int sessionType, String serverAddress) {
            player.onSubscribeResult(uid, sessionType, serverAddress);
        }

        @Override
        public void onUnsubscribeResult(String uid, int sessionType) {
            player.onUnsubscribeResult(uid, sessionType);
        }

        @Override
        public void onRemoteAudioAvailable(String uid, int sessionType) {
            player.onRemoteAudioAvailable(uid, sessionType);
        }

        @Override
        public void onRemoteVideoAvailable(String uid, int sessionType) {
            player.notifyRemoteVideoAvailable(uid, sessionType);
        }

        @Override
        public void onVideoSizeChanged(String uid, int width, int height, int sessionType) {
            player.notifyVideoSize(uid, width, height, sessionType);
        }

        /** From both engines: a remote stream's or an RTMP stream's first frame. */
        @Override
        public void onFirstFrameAvailable(String uid, int sessionType) {
            player.notifyFirstFrame(uid, sessionType);
        }

        @Override
        public void onStreamStateChanged(String uid, int sessionType, BJYRtcCommon.BJYStreamState state) {
            player.onStreamStateChanged(uid, sessionType, state);
        }

        @Override
        public void onMixStreamUpdate(String uid, MixSteamAddressBean mixStreamBean) {
            player.onMixStreamUpdate(uid, mixStreamBean);
        }

        @Override
        public void onMixStreamAddress(String uid, MixSteamAddressBean mixStreamBean) {
            player.onMixStreamAddress(uid, mixStreamBean);
        }

        @Override
        public void onPlayComplete(String mediaId, int sessionType) {
            player.notifyPlayComplete(mediaId, sessionType);
        }
    }
}
