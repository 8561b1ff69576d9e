/*
 * Builds the player and the recorder around one shared RTC engine and forwards engine events to
 * them through a single observer. The constructor registers that observer on the RTC engine and on
 * the player's RTMP engine, then joins the room with the room id as text and the current user's
 * id. Callbacks about remote streams, mix streams and RTMP playback go to the player. Join,
 * publish, screen-share, error, volume, uplink stats and screenshot callbacks go to the recorder.
 */
package com.baijiayun.livecore.wrapper;

import com.baijiayun.bjyrtcengine.BJYRtcEngine;
import com.baijiayun.bjyrtcengine.BJYRtcEventObserver;
import com.baijiayun.bjyrtcengine.Defines.BJYRtcCommon;
import com.baijiayun.bjyrtcengine.Defines.BJYRtcErrors;
import com.baijiayun.blive.bean.MixSteamAddressBean;
import com.baijiayun.blive.player.BLiveRtmpEngine;
import com.baijiayun.livecore.context.LPConstants;
import com.baijiayun.livecore.context.LPSDKContext;
import com.baijiayun.livecore.models.LPVideoScreenshot;
import com.baijiayun.livecore.wrapper.impl.LPRTCPlayerImpl;
import com.baijiayun.livecore.wrapper.impl.LPRTCRecorderImpl;

import java.util.HashMap;

/**
 * Creates the RTC engine, the player and the recorder of the room, registers one observer on the
 * RTC engine and on the RTMP engine that hands each callback to the player's or the recorder's
 * method for it, and joins the engine to the room.
 */
public class LPAVManager {
    private final LPRTCPlayerImpl player;
    private final LPRTCRecorderImpl recorder;

    public LPAVManager(LPSDKContext sdkContext) {
        // One engine instance is passed to both the player and the recorder, so both work on the
        // same engine.
        BJYRtcEngine rtcEngine = new BJYRtcEngine(sdkContext.getContext());
        player = new LPRTCPlayerImpl(rtcEngine, sdkContext);
        recorder = new LPRTCRecorderImpl(rtcEngine, sdkContext);
        recorder.observeMirrorMode();
        // One instance serves the RTC engine and the RTMP engine. As an inner class it reads
        // player and recorder, which are already assigned at this point, so no callback finds them
        // null.
        EngineObserver observer = new EngineObserver();
        rtcEngine.setEventObserver(observer);
        player.rtmpEngine.setPlayerListener(observer);
        // Joins only after both observers are registered, so onJoinResult and the events that
        // follow the join have an observer to reach; roomId goes through String.valueOf, so 12345
        // becomes "12345".
        rtcEngine.joinRoom(String.valueOf(sdkContext.getRoomInfo().roomId), sdkContext.getCurrentUser().userId);
    }

    public LPRTCPlayerImpl getPlayer() {
        return player;
    }

    public LPRTCRecorderImpl getRecorder() {
        return recorder;
    }

    private class EngineObserver extends BJYRtcEventObserver implements BLiveRtmpEngine.OnPlayerListener {

        @Override
        public void onRemotePublished(String uid, int sessionType) {
            // notifyPublishResult takes the session type first and the uid second, the reverse of
            // this callback's order.
            player.notifyPublishResult(sessionType, uid);
        }

        @Override
        public void onRemoteUnpublished(String uid, int sessionType) {
            // The same swap of argument order as for publishing.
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

        @Override
        public void onJoinResult(int errorCode) {
            recorder.onJoinResult(errorCode);
        }

        @Override
        public void onPublishResult(int errorCode, String uid) {
            recorder.onPublishResult(errorCode, uid);
        }

        @Override
        public void onUnpublishResult(int errorCode, String uid) {
            recorder.onUnpublishResult(errorCode, uid);
        }

        @Override
        public void onPublishServer(String serverAddress) {
            recorder.updateUpLinkServer(serverAddress);
        }

        @Override
        public void onScreenShareStarted() {
            // The engine's screen-share start, pause and resume map to recorder methods that take
            // no arguments.
            recorder.startScreenShare();
        }

        @Override
        public void onScreenSharePaused() {
            recorder.pauseScreenShare();
        }

        @Override
        public void onScreenShareResumed() {
            recorder.resumeScreenShare();
        }

        @Override
        public void onScreenShareStopped(int errorCode) {
            recorder.onScreenShareStopped(errorCode);
        }

        @Override
        public void onScreenShareError(int errorCode) {
            // Unlike a stop, an error drops the code: the recorder only marks that screen sharing
            // failed.
            recorder.markScreenShareError();
        }

        @Override
        public void onOccurError(BJYRtcErrors error) {
            recorder.onOccurError(error);
        }

        @Override
        public void onStreamInfo(HashMap<String, String> info) {
            recorder.onStreamInfo(info);
        }

        @Override
        public void onLocalAudioVolume(int volume) {
            // The raw volume is mapped to a VolumeLevel before it is set on the recorder's volume
            // subject, so that subject holds levels, not numbers.
            recorder.getVolumeSubject().setParameter(LPConstants.VolumeLevel.from(volume));
        }

        @Override
        public void onLocalStreamStats(LocalStreamStats stats) {
            // Local stream stats are handed on whole, without conversion.
            recorder.getUpPacketLossSubject().setParameter(stats);
        }

        @Override
        public void onScreenshotSaved(String filePath) {
            // Wraps the saved file's path in an LPVideoScreenshot for the recorder's screenshot
            // subject.
            recorder.getScreenshotSubject().setParameter(new LPVideoScreenshot(filePath));
        }
    }
}
