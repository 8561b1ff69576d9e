/*
 * Declares the player's calls by media id: playing and closing video and audio, muting,
 * definitions and dual streams, the mix stream's CDNs, link type and RTMP playback. Events go the
 * other way: the room's engine observer hands callbacks to the player implementation, and
 * LPPlayerBase passes first-frame, audio-available, video-playing and connection events to its
 * listeners.
 */
package com.baijiayun.livecore.wrapper;

import com.baijiayun.bjyrtcengine.BJYRtcEngine;
import com.baijiayun.bjyrtcengine.Defines.BJYRtcCommon;
import com.baijiayun.livecore.context.LPConstants;
import com.baijiayun.livecore.models.LPLoginModel;
import com.baijiayun.livecore.models.LPVideoSizeModel;
import com.baijiayun.livecore.wrapper.impl.LPVideoView;
import com.baijiayun.livecore.wrapper.model.LPAVMediaModel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Flowable;
import io.reactivex.Observable;

/**
 * Plays the room's streams by media id: remote users' audio and video, the mix stream "-1" and
 * RTMP media.
 */
public interface LPPlayer {
    void playVideo(String mediaId, LPVideoView container);

    void playVideo(String mediaId, LPVideoView container, LPConstants.VideoDefinition streamType);

    void playAudio(String mediaId);

    void playAVClose(String mediaId);

    void replay(String mediaId);

    boolean isVideoPlaying(String mediaId);

    boolean isAudioPlaying(String mediaId);

    boolean isRemoteVideoAvailable(String mediaId);

    boolean isRemoteAudioAvailable(String mediaId);

    void muteRemoteAudio(String mediaId, boolean muteAudio);

    void muteRemoteVideo(String mediaId, boolean muteVideo);

    void muteAllRemoteAudio(boolean muteAudio);

    void muteAllRemoteVideo(boolean muteVideo);

    void enableSpeakerPhone(boolean enable);

    void setRemoteVideoStreamType(String mediaId, BJYRtcCommon.DualStreamType streamType);

    LPConstants.VideoDefinition getVideoDefinition(String mediaId);

    void changeVideoDefinition(String mediaId, LPConstants.VideoDefinition definition);

    Observable<LPVideoSizeModel> getObservableOfVideoSizeChange();

    /**
     * Typed as ConcurrentHashMap, not Map, so callers can use its atomic methods directly.
     */
    ConcurrentHashMap<String, LPAVMediaModel> getChmUserStream();

    Observable<Integer> getObservableOfCDNCountOfMixStream();

    boolean switchCDNOfMixStream(int cdnIndex);

    int getCDNCountOfMixStream();

    int getCDNIndexOfMixStream();

    List<LPLoginModel.LPNetworkCDN> getCDNListOfMixStream();

    void setCDNResolution(LPConstants.LPCDNResolution resolution);

    boolean setLinkTypeTcpWithCdn(String mediaId);

    boolean setLinkType(LPConstants.LPLinkType type);

    /**
     * Marked deprecated, so uses of it compile with a warning; the interface also declares
     * setLinkType.
     */
    @Deprecated
    boolean switchUdpDownLinkServer();

    LPConstants.LPLinkType getLinkType();

    Flowable<LPConstants.LPLinkType> getObservableOfLinkType();

    Map<Object, Object> getStreamInfo(int index);

    void playVideoOfRtmpStream(String mediaId, LPVideoView container);

    void playAudioOfRtmpStream(String mediaId);

    void stopRtmpStream(String mediaId);

    void pauseRtmpStream(String mediaId);

    void resumeRtmpStream(String mediaId);

    int getCurrentPositionOfRtmpStream(String mediaId);

    int getDurationOfRtmpStream(String mediaId);

    void seekRtmpStream(String mediaId, int seconds);

    void setRateOfRtmpStream(String mediaId, float rate);

    /**
     * LPAVManager gives the engine to the player implementation at construction; this setter takes
     * another.
     */
    void setWebrtcEngine(BJYRtcEngine rtcEngine);

    void leaveRoom();

    /**
     * LPPlayerBase's release clears its listeners and its view, size and media maps and sets the
     * context to null, so a released player holds no context.
     */
    void release();
}
