/*
 * Declares the local stream's calls: camera preview and switching, publishing, microphone and
 * camera attach and detach, capture and maximum definitions, mirror modes, beauty settings, link
 * type, screen capture and screenshots. Several states come both as a getter and as a stream, such
 * as getVideoDefinition with getObservableOfVideoDefinition and getLinkType with
 * getObservableOfLinkType. Most streams are Flowable, while screen-share state and audio data come
 * as Observable.
 */
package com.baijiayun.livecore.wrapper;

import android.view.View;

import com.baijia.baijiashilian.liveplayer.LivePlayerInfo;
import com.baijiayun.bjyrtcengine.BJYRtcEngine;
import com.baijiayun.bjyrtcengine.BJYRtcEventObserver;
import com.baijiayun.bjyrtcengine.Defines.BJYRtcCommon;
import com.baijiayun.livecore.context.LPConstants;
import com.baijiayun.livecore.context.LPError;
import com.baijiayun.livecore.models.LPIpAddress;
import com.baijiayun.livecore.models.LPMediaResolutionModel;
import com.baijiayun.livecore.models.LPVideoScreenshot;
import com.baijiayun.livecore.models.roomresponse.LPResRoomMediaControlModel;
import com.baijiayun.livecore.wrapper.impl.LPCameraView;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * The local stream: camera preview, publishing, microphone and camera, capture definition and
 * screen sharing.
 */
public interface LPRecorder {
    int getPublishIndex();

    int getStreamId();

    String getPublishSession();

    void setEncVideoMirrorMode(BJYRtcCommon.VideoMirrorMode mode);

    /**
     * The room's media view model sends the recorder's definition width and height in each
     * media_resolution_change message.
     */
    LPConstants.LPResolutionType getVideoDefinition();

    void setMaxVideoDefinition(LPConstants.LPResolutionType type);

    LPMediaResolutionModel getResolution();

    Flowable<LPConstants.LPResolutionType> getObservableOfVideoDefinition();

    /**
     * The media view model puts the recorder's audio flag, with isVideoAttached and
     * isScreenSharing, into each media_publish message.
     */
    boolean isAudioAttached();

    boolean isVideoAttached();

    Flowable<Boolean> getObservableOfMicOn();

    Flowable<Boolean> getObservableOfCameraOn();

    Flowable<LPConstants.VolumeLevel> getObservableOfVolume();

    Flowable<BJYRtcEventObserver.LocalStreamStats> getObservableOfUpPacketLossRate();

    Flowable<LPVideoScreenshot> getObservableOfVideoScreenshot();

    Observable<LPConstants.LPScreenShareState> getObservableOfScreenShareState();

    boolean isPublishing();

    boolean isMusicModeOn();

    void stopPublishing();

    void publish();

    void attachAVideo();

    void detachAVideo();

    void attachAudio();

    void detachAudio();

    void attachVideo();

    void detachVideo();

    void changeMusicModeOn(boolean changeOn);

    void setAudioPcmEnable(boolean enable);

    LPConstants.LPLinkType getLinkType();

    boolean setLinkType(LPConstants.LPLinkType type);

    Flowable<LPConstants.LPLinkType> getObservableOfLinkType();

    float getBeautyLevel();

    void setBeautyLevel(float beautyLevel);

    float getWhitenessLevel();

    void setWhitenessLevel(float whitenessLevel);

    void enableDualStreamMode(boolean enable);

    <T extends View> T getPreview();

    LPCameraView getCameraView();

    boolean getCameraOrientation();

    void setPreview(LPCameraView cameraView);

    void setPreview(boolean defaultFrontCamera, LPCameraView cameraView);

    /**
     * LPAVManager passes one engine to the recorder's constructor and to the player's; this
     * setter, declared by both interfaces, takes another.
     */
    void setWebrtcEngine(BJYRtcEngine rtcEngine);

    void switchCamera();

    int getCameraCount();

    /**
     * Two mirror modes are set apart: setLocalVideoMirrorMode pairs with getLocalVideoMirrorMode,
     * and setEncVideoMirrorMode with getEncodeVideoMirrorMode.
     */
    BJYRtcCommon.VideoMirrorMode getLocalVideoMirrorMode();

    void setLocalVideoMirrorMode(BJYRtcCommon.VideoMirrorMode mode);

    BJYRtcCommon.VideoMirrorMode getEncodeVideoMirrorMode();

    /**
     * Returns an LPError, not void, so a caller has a result to check for the requested
     * definition.
     */
    LPError setCaptureVideoDefinition(LPConstants.LPResolutionType definition);

    LPConstants.LPResolutionType getMaxVideoDefinition();

    boolean startScreenCapture(View view);

    void stopScreenCapture();

    void pauseScreenCapture();

    void resumeScreenCapture();

    boolean isScreenSharing();

    void takeVideoScreenshot(String filePath);

    LPIpAddress getUpLinkServer();

    void leaveRoom();

    /**
     * LPPlayer declares leaveRoom and release as well, so the player and the recorder are left and
     * released separately.
     */
    void release();

    Observable<byte[]> getObservableOfAudioData();

    Flowable<Boolean> getObservableOfBeautyFilterChange();

    boolean isBeautyFilterOn();

    void openBeautyFilter();

    void closeBeautyFilter();

    void openFlashLight();

    void closeFlashLight();

    /**
     * The only member that returns a PublishSubject, which callers can also push into.
     */
    PublishSubject<LPResRoomMediaControlModel> getMediaControlModelPublishSubject();

    LivePlayerInfo getUpStreamInfo(int streamId);

    String getStreamName();

    boolean setTcpWithCdn(String url);

    void switchUDPLink(String hostIp, int hostPort);

    void invalidVideo();
}
