/*
 * Implements the recorder interface on top of a BJYRtcEngine, driving local camera, microphone,
 * preview and screen capture, and exposing their state through KVO and Rx subjects. Requests that
 * arrive before the room is joined or before the engine reports a publish are stored in flags:
 * publishStarted, previewPending, shouldAttachVideo, shouldAttachAudio, cameraSwitchPending and
 * screenSharePending. The engine callbacks onJoinResult and onPublishResult later replay them in a
 * fixed order. Join handling and delayed publish retries run on the main thread through
 * mainHandler, and remote-control, debug and preview-trigger streams are observed on the main
 * thread as well. release disposes the subscriptions and clears the handler, canvas, engine and
 * context.
 */
package com.baijiayun.livecore.wrapper.impl;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.baijia.baijiashilian.liveplayer.LivePlayerInfo;
import com.baijiayun.bjyrtcengine.BJYRtcEngine;
import com.baijiayun.bjyrtcengine.BJYRtcEventObserver;
import com.baijiayun.bjyrtcengine.Defines.BJYRtcCommon;
import com.baijiayun.bjyrtcengine.Defines.BJYRtcErrors;
import com.baijiayun.livecore.DebugSwitchEvent;
import com.baijiayun.livecore.LiveSDK;
import com.baijiayun.livecore.alilog.AliYunLogHelper;
import com.baijiayun.livecore.context.LPConstants;
import com.baijiayun.livecore.context.LPError;
import com.baijiayun.livecore.context.LPSDKContext;
import com.baijiayun.livecore.models.LPIpAddress;
import com.baijiayun.livecore.models.LPMediaResolutionModel;
import com.baijiayun.livecore.models.LPVideoScreenshot;
import com.baijiayun.livecore.models.imodels.IMediaModel;
import com.baijiayun.livecore.models.roomresponse.LPResRoomMediaControlModel;
import com.baijiayun.livecore.utils.LPKVOSubject;
import com.baijiayun.livecore.utils.LPLogger;
import com.baijiayun.livecore.utils.LPRxUtils;
import com.baijiayun.livecore.viewmodels.debug.IDebugLink;
import com.baijiayun.livecore.wrapper.LPRecorder;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Also serves as the debug link target; getPublishIndex, getStreamId, the link-type methods and
 * the beauty-filter and flash methods return fixed values or do nothing.
 */
public class LPRTCRecorderImpl implements LPRecorder, IDebugLink {

    public final String tag = "LPRTCRecorderImpl";
    /**
     * Replaced through setWebrtcEngine and set to null by release; while it is null, query methods
     * such as isPublishing, isAudioAttached and getResolution return false or zero values.
     */
    public BJYRtcEngine rtcEngine;
    public LPSDKContext sdkContext;
    /**
     * Bound to the main looper so the join handling and the delayed publish retries run on the UI
     * thread; release removes its pending callbacks and clears it.
     */
    public Handler mainHandler;
    public PublishSubject<DebugSwitchEvent> debugPublishSubject;
    public PublishSubject<LPResRoomMediaControlModel> mediaControlSubject;
    public PublishSubject<LPResRoomMediaControlModel> mediaControlDenySubject;
    public Disposable debugDisposable;
    public Disposable remoteControlDisposable;
    public Disposable remoteControlDenyDisposable;

    /**
     * Created by doSetPreview and disposed before a new preview is set up and again on release.
     */
    public BJYRtcEngine.BJYVideoCanvas videoCanvas;
    /**
     * Initial facing is decided in the constructor; it is later refreshed from the engine when
     * video is attached or the camera is switched, and it is read by getCameraOrientation to
     * choose mirror modes.
     */
    public boolean frontCamera;
    /**
     * Current capture definition; applyResolution stores it only after passing it through
     * resolveDefinition.
     */
    public LPConstants.LPResolutionType videoDefinition = LPConstants.LPResolutionType.LOW;
    /**
     * Set to true by onJoinRoomSuccess after a debug link switch; its subscriber, onPreviewReady,
     * rebuilds the preview.
     */
    public LPKVOSubject<Boolean> previewTriggerSubject;
    public Disposable previewDisposable;
    public LPKVOSubject<Boolean> micOnSubject;
    public LPKVOSubject<Boolean> cameraOnSubject;
    public LPKVOSubject<LPConstants.VolumeLevel> volumeSubject;
    public LPKVOSubject<BJYRtcEventObserver.LocalStreamStats> upPacketLossSubject;
    public LPKVOSubject<LPVideoScreenshot> screenshotSubject;
    public boolean debugLinkSwitched;
    public LPKVOSubject<Boolean> debugStateSubject;
    public LPCameraView cameraView;
    /**
     * Filled by updateUpLinkServer, which writes one address into tag, ipAddr and url.
     */
    public LPIpAddress upLinkServer;
    /**
     * Holds a video attach request that could not run because the engine had not published;
     * onPublishResult replays it.
     */
    public boolean shouldAttachVideo;
    /**
     * Holds an audio attach request that could not run because the engine had not published;
     * onPublishResult replays it.
     */
    public boolean shouldAttachAudio;
    /**
     * Set when switchCamera is called before the engine has published; onPublishResult calls
     * switchCamera again.
     */
    public boolean cameraSwitchPending;
    /**
     * Set when screen capture is requested before publishing; onPublishResult then starts capture
     * into screenShareView.
     */
    public boolean screenSharePending;
    /**
     * Keeps publish and onJoinRoomSuccess from issuing a second engine publish; stopPublishing
     * clears it, and publish and republish set it.
     */
    public boolean publishRequested;
    /**
     * Upper bound on capture height. It defaults to the 720 height, the constructor may lower or
     * raise it, and setCaptureVideoDefinition further caps it at the 1080 height.
     */
    public int maxResolutionHeight = LPConstants.LPResolutionType._720.getResolutionHeight();
    public BehaviorSubject<LPConstants.LPScreenShareState> screenShareStateSubject;
    public boolean dualStreamEnabled;
    public View screenShareView;
    /**
     * Static, so the level outlives a single recorder; attachVideoInternal reapplies it when it is
     * above zero.
     */
    public static float beautyLevel;
    public static float whitenessLevel;
    /**
     * Incremented by each retryPublish; once it reaches 3, onOccurError stops scheduling retries.
     */
    public int publishRetryCount; //重试次数
    public BJYRtcCommon.VideoMirrorMode localMirrorMode = BJYRtcCommon.VideoMirrorMode.AUTO_MIRROR;
    public BJYRtcCommon.VideoMirrorMode encodeMirrorMode = BJYRtcCommon.VideoMirrorMode.AUTO_MIRROR;
    /**
     * Set when a preview is asked for before the room is joined, or when screen sharing starts
     * before publishing; onPublishResult builds the preview and clears it.
     */
    public boolean previewPending;
    /**
     * Set on the main thread by onJoinRoomSuccess and cleared by leaveRoom and by
     * setWebrtcEngine(null); publish and setPreview defer their work while it is false.
     */
    public boolean roomJoined;
    /**
     * Set by publish even before the room is joined, so isPublishing reports true early and
     * onJoinRoomSuccess knows to issue the deferred engine publish.
     */
    public boolean publishStarted;
    /**
     * Sticky audio intent used by republish: once set it survives republishes and is cleared only
     * by detachAudioInternal.
     */
    public boolean audioPublishFlag;
    /**
     * Sticky video intent used by republish: once set it survives republishes and is cleared only
     * by detachVideoInternal.
     */
    public boolean videoPublishFlag;

    /**
     * Creates the state subjects and chooses the initial camera facing, maximum height and
     * definition from the user type and partner config; initSubscriptions runs last because it
     * subscribes to the room server held by sdkContext.
     */
    public LPRTCRecorderImpl(BJYRtcEngine rtcEngine, LPSDKContext sdkContext) {
        this.rtcEngine = rtcEngine;
        this.sdkContext = sdkContext;
        micOnSubject = new LPKVOSubject<>(false);
        cameraOnSubject = new LPKVOSubject<>(false);
        volumeSubject = new LPKVOSubject<>();
        upPacketLossSubject = new LPKVOSubject<>();
        screenshotSubject = new LPKVOSubject<>();
        debugStateSubject = new LPKVOSubject<>(true);
        mainHandler = new Handler(Looper.getMainLooper());
        upLinkServer = new LPIpAddress();
        screenShareStateSubject = BehaviorSubject.create();
        // Teachers and users with a replace number start on the front camera unless the partner
        // allows switching to the back camera; every other user starts on the front camera. For
        // example, a teacher with enableTeacherSwitchBackCamera true starts with frontCamera
        // false.
        frontCamera = sdkContext.getCurrentUser().type == LPConstants.LPUserType.Teacher ||
                !TextUtils.isEmpty(sdkContext.getCurrentUser().getReplaceNumber()) ?
                !sdkContext.getPartnerConfig().enableTeacherSwitchBackCamera : true;
        // In NewSmallGroup rooms the cap comes from smallCourseResolution. When back-camera
        // switching is allowed, the definition becomes the cap if it is below 720, otherwise 720,
        // and resolveDefinition returns its input unchanged in this room type. In all other cases
        // videoDefinition stays LOW.
        if (sdkContext.getRoomInfo().roomType == LPConstants.LPRoomType.NewSmallGroup) {
            if (sdkContext.getPartnerConfig().smallCourseResolution != null) {
                maxResolutionHeight = sdkContext.getPartnerConfig().smallCourseResolution.height;
                if (sdkContext.getPartnerConfig().enableTeacherSwitchBackCamera) {
                    if (getMaxVideoDefinition().getResolutionHeight()
                            < LPConstants.LPResolutionType._720.getResolutionHeight()) {
                        videoDefinition = getMaxVideoDefinition();
                    } else {
                        videoDefinition = resolveDefinition(LPConstants.LPResolutionType._720);
                    }
                }
            }
        } else {
            // Outside NewSmallGroup, 1080 is allowed only with partner 1080p support and a
            // teacher, assistant or replace-number user; the default definition is then asked for
            // with a flag that is true only for plain students.
            if (sdkContext.getPartnerConfig().support1080p && (sdkContext.isTeacherOrAssistant()
                    || !TextUtils.isEmpty(sdkContext.getCurrentUser().getReplaceNumber()))) {
                maxResolutionHeight = LPConstants.LPResolutionType._1080.getResolutionHeight();
            }
            videoDefinition = resolveDefinition(sdkContext.getPartnerConfig().getDefaultDefinition(TextUtils.isEmpty(sdkContext.getCurrentUser().getReplaceNumber())
                    && sdkContext.getCurrentUser().getType() == LPConstants.LPUserType.Student));
        }
        LPLogger.d(tag, "maxResolutionHeight:" + maxResolutionHeight);
        initSubscriptions();
    }

    @Override
    public int getPublishIndex() {
        return 0;
    }

    @Override
    public int getStreamId() {
        return 0;
    }

    @Override
    public String getPublishSession() {
        return null;
    }

    /**
     * Does nothing without an engine. The stored encode mode is held at AUTO_MIRROR in
     * dual-teacher rooms with webRTCType 1, and the requested mode is passed to the engine.
     */
    @Override
    public void setEncVideoMirrorMode(BJYRtcCommon.VideoMirrorMode mode) {
        if (rtcEngine != null) {
            encodeMirrorMode = mode;
            if (sdkContext.isDualTeacher() && sdkContext.getRoomInfo().webRTCType == 1) {
                encodeMirrorMode = BJYRtcCommon.VideoMirrorMode.AUTO_MIRROR;
            }
            rtcEngine.setEncVideoMirrorMode(mode);
        }
    }

    @Override
    public LPConstants.LPResolutionType getVideoDefinition() {
        return videoDefinition;
    }

    /**
     * Only the height is kept; the current definition is not changed, and getMaxVideoDefinition
     * maps the height back to a type.
     */
    @Override
    public void setMaxVideoDefinition(LPConstants.LPResolutionType type) {
        maxResolutionHeight = type.getResolutionHeight();
    }

    /**
     * Reports 0x0 when there is no engine or the engine has no resolution.
     */
    @Override
    public LPMediaResolutionModel getResolution() {
        if (rtcEngine == null) {
            return new LPMediaResolutionModel(0, 0);
        }
        BJYRtcEngine.BJYVideoResolution resolution = rtcEngine.getVideoResolution();
        if (resolution == null) {
            return new LPMediaResolutionModel(0, 0);
        } else {
            return new LPMediaResolutionModel(resolution.width, resolution.height);
        }
    }

    @Override
    public Flowable<LPConstants.LPResolutionType> getObservableOfVideoDefinition() {
        return Flowable.empty();
    }

    @Override
    public boolean isAudioAttached() {
        if (rtcEngine == null) {
            return false;
        }
        return rtcEngine.isAudioAttached();
    }

    /**
     * For a replaced user the answer comes from the speak queue's camera model rather than from
     * the local engine.
     */
    @Override
    public boolean isVideoAttached() {
        if (rtcEngine == null) {
            return false;
        }
        if (sdkContext == null || !sdkContext.getSpeakQueueVM().isReplacedUser()) {
            return rtcEngine.isVideoAttached();
        } else {
            return sdkContext.getSpeakQueueVM().getAsCameraModel().isVideoOn();
        }
    }

    @Override
    public Flowable<Boolean> getObservableOfMicOn() {
        return micOnSubject.newObservableOfParameterChanged();
    }

    @Override
    public Flowable<Boolean> getObservableOfCameraOn() {
        return cameraOnSubject.newObservableOfParameterChanged();
    }

    @Override
    public Flowable<LPConstants.VolumeLevel> getObservableOfVolume() {
        return volumeSubject.newObservableOfParameterChanged();
    }

    @Override
    public Flowable<BJYRtcEventObserver.LocalStreamStats> getObservableOfUpPacketLossRate() {
        return upPacketLossSubject.newObservableOfParameterChanged();
    }

    @Override
    public Flowable<LPVideoScreenshot> getObservableOfVideoScreenshot() {
        return screenshotSubject.newObservableOfParameterChanged();
    }

    @Override
    public Observable<LPConstants.LPScreenShareState> getObservableOfScreenShareState() {
        return screenShareStateSubject;
    }

    /**
     * True as soon as publish has set publishStarted, even before the engine confirms or the room
     * is joined.
     */
    @Override
    public boolean isPublishing() {
        if (rtcEngine == null) {
            return false;
        }
        return rtcEngine.isPublished() || publishStarted;
    }

    @Override
    public boolean isMusicModeOn() {
        return rtcEngine.isMusicModeOn();
    }

    /**
     * Clears the attach intents first so a late onPublishResult does not re-attach anything. It
     * then turns the mic and camera subjects off, unpublishes before stopping the preview,
     * notifies the media layer, resets the deferred flags, turns dual stream off in the context,
     * and emits STOP if a share is running.
     */
    @Override
    public void stopPublishing() {
        if (!isPublishing()) {
            return;
        }
        publishRequested = false;
        shouldAttachVideo = false;
        shouldAttachAudio = false;
        if (rtcEngine == null) {
            return;
        }
        if (micOnSubject.getParameter()) {
            micOnSubject.setParameter(false);
        }
        if (cameraOnSubject.getParameter()) {
            cameraOnSubject.setParameter(false);
        }
        rtcEngine.unpublish();
        rtcEngine.stopPreview();
        sendMediaPublish(true);
        publishStarted = false;
        previewPending = false;
        sdkContext.getSpeakQueueVM().stopPublish();
        sdkContext.setDualStreamModeEnabled(false);
        if (isScreenSharing()) {
            screenShareStateSubject.onNext(LPConstants.LPScreenShareState.STOP);
        }
        AliYunLogHelper.getInstance().addDebugLog(tag, "stop publishing");
    }

    /**
     * Refuses with error -53 before class starts. It switches the speak queue out of mix mode or
     * into WebRTC mode, then marks publishStarted. The engine publish with both tracks off is sent
     * only when the room is joined and no publish is already requested; otherwise
     * onJoinRoomSuccess sends it later. Tracks are attached afterwards by the attach methods.
     */
    @Override
    public void publish() {
        if (isPublishing()) {
            return;
        }
        AliYunLogHelper.getInstance().addDebugLog("invoke publish()");
        if (sdkContext == null) {
            AliYunLogHelper.getInstance().addErrorLog("LPRTCRecorderImpl.publish() sdkContext == null");
            return;
        }
        if (!sdkContext.getGlobalVM().isClassStarted()) {
            sdkContext.getRoomErrorListener().onError(LPError.getNewError(-53, "上课状态才能开始推流"));
            return;
        }
        if (sdkContext.getSpeakQueueVM().isSupportMixStreaming()) {
            sdkContext.getSpeakQueueVM().setMixModeOn(false);
        } else {
            sdkContext.getSpeakQueueVM().setWebrtcMode(true);
        }

        publishStarted = true;
        if (!rtcEngine.isPublished() && roomJoined && !publishRequested) {
            publishRequested = true;
            enableDualStreamMode(sdkContext.isDualStreamModelEnabled());
            rtcEngine.publish(false, false);
            AliYunLogHelper.getInstance().addDebugLog("开始推流");
        }
    }


    /**
     * Attaches both tracks without separate notifications and sends one media publish if either
     * attach succeeded.
     */
    @Override
    public void attachAVideo() {
        boolean videoAttachResult = attachVideoInternal(false);
        boolean audioAttachResult = attachAudioInternal(false);
        if (videoAttachResult || audioAttachResult) {
            sendMediaPublish(true);
        }
    }

    @Override
    public void detachAVideo() {
        boolean videoDetachResult = detachVideoInternal(false);
        boolean audioDetachResult = detachAudioInternal(false);
        if (videoDetachResult || audioDetachResult) {
            sendMediaPublish(true);
        }
    }

    @Override
    public void attachAudio() {
        if (!isAudioAttached()) {
            attachAudioInternal(true);
        }
    }

    /**
     * Unlike attachAudio, this does not check the current state and always notifies.
     */
    @Override
    public void detachAudio() {
        detachAudioInternal(true);
    }

    @Override
    public void attachVideo() {
        if (!isVideoAttached()) {
            attachVideoInternal(true);
        }
    }

    @Override
    public void detachVideo() {
        detachVideoInternal(true);
    }

    /**
     * For an active user or the presenter the stream is republished after the mode changes.
     */
    @Override
    public void changeMusicModeOn(boolean changeOn) {
        rtcEngine.changeMusicMode(changeOn);
        if (sdkContext.getOnlineUserVM().isActiveUser(sdkContext.getCurrentUser()) || sdkContext.isPresenter()) {
            republish();
        }
    }

    @Override
    public void setAudioPcmEnable(boolean enable) {

    }

    @Override
    public LPConstants.LPLinkType getLinkType() {
        return LPConstants.LPLinkType.UDP;
    }

    @Override
    public boolean setLinkType(LPConstants.LPLinkType type) {
        return false;
    }

    @Override
    public Flowable<LPConstants.LPLinkType> getObservableOfLinkType() {
        return Flowable.empty();
    }

    @Override
    public float getBeautyLevel() {
        return beautyLevel;
    }

    /**
     * Also stored statically so attachVideoInternal can reapply it when it is above zero.
     */
    @Override
    public void setBeautyLevel(float beautyLevel) {
        LPRTCRecorderImpl.beautyLevel = beautyLevel;
        rtcEngine.setBeautyLevel(beautyLevel);
    }

    @Override
    public float getWhitenessLevel() {
        return whitenessLevel;
    }

    @Override
    public void setWhitenessLevel(float whitenessLevel) {
        LPRTCRecorderImpl.whitenessLevel = whitenessLevel;
        rtcEngine.setWhitenessLevel(whitenessLevel);
    }

    /**
     * The request is remembered even when the current definition is too low. Dual stream is
     * switched on only while the definition height is above videoStreamLowHeight, so a later
     * applyDefinitionChange to a taller definition turns it on from the stored dualStreamEnabled
     * value.
     */
    @Override
    public void enableDualStreamMode(boolean enable) {
        if (!sdkContext.getPartnerConfig().shouldUseDualStream()) {
            return;
        }
        dualStreamEnabled = enable;
        // 高清模式下才会开启双流
        setDualStreamMode(enable && videoDefinition.getResolutionHeight() > sdkContext.getPartnerConfig().videoStreamLowHeight, false);
    }

    /**
     * Unchecked cast: the caller's expected type must match the holder view that doSetPreview
     * installed.
     */
    @Override
    public <T extends View> T getPreview() {
        if (cameraView != null) {
            return (T) cameraView.getHolderView();
        }
        return null;
    }

    @Override
    public LPCameraView getCameraView() {
        return cameraView;
    }

    @Override
    public boolean getCameraOrientation() {
        return frontCamera;
    }

    @Override
    public void setPreview(LPCameraView cameraView) {
        this.setPreview(frontCamera, cameraView);
    }

    /**
     * Refuses with error -53 before class starts. For the back camera in webRTCType 1 rooms it
     * calls switchCamera, which only marks the switch pending until the engine has published. The
     * old canvas is disposed, and before the room is joined the preview is deferred to
     * onPublishResult through previewPending.
     */
    @Override
    public void setPreview(boolean defaultFrontCamera, LPCameraView cameraView) {
        if (!sdkContext.getGlobalVM().isClassStarted()) {
            sdkContext.getRoomErrorListener().onError(LPError.getNewError(-53, "上课状态才能开始推流"));
            return;
        }
        this.cameraView = cameraView;
        frontCamera = defaultFrontCamera;

        if (!frontCamera && sdkContext.getRoomInfo().webRTCType == 1) {
            //后置摄像头
            switchCamera();
        }

        if (videoCanvas != null) {
            videoCanvas.dispose();
        }

        if (rtcEngine == null || cameraView == null) {
            return;
        }

        if (!roomJoined) {
            previewPending = true;
            return;
        }

        doSetPreview(defaultFrontCamera);
    }


    @Override
    public void setWebrtcEngine(BJYRtcEngine rtcEngine) {
        this.rtcEngine = rtcEngine;
        if (rtcEngine == null) {
            roomJoined = false;
        }
    }

    /**
     * Before publishing, the switch is only recorded for onPublishResult; during a screen share it
     * is ignored. The facing is read from the engine and then inverted, because the engine call
     * flips it. The front camera gets the adjusted local mirror mode, and the encode mirror and
     * rotation are applied again.
     */
    @Override
    public void switchCamera() {
        if (rtcEngine == null || !rtcEngine.isPublished()) {
            cameraSwitchPending = true;
            return;
        }

        if (isScreenSharing()) {
            return;
        }

        cameraSwitchPending = false;
        frontCamera = rtcEngine.isFrontCamera();
        rtcEngine.switchCamera();
        // 切换后摄像头朝向与切换前相反
        frontCamera = !frontCamera;
        if (frontCamera) {
            rtcEngine.setLocalVideoMirror(adjustMirrorMode(localMirrorMode));
        } else {
            rtcEngine.setLocalVideoMirror(localMirrorMode);
        }
        rtcEngine.setEncVideoMirrorMode(encodeMirrorMode);
        applyVideoRotation();
    }

    @Override
    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    @Override
    public BJYRtcCommon.VideoMirrorMode getLocalVideoMirrorMode() {
        return localMirrorMode;
    }

    @Override
    public void setLocalVideoMirrorMode(BJYRtcCommon.VideoMirrorMode mode) {
        if (rtcEngine == null) {
            return;
        }

        localMirrorMode = mode;
        if (sdkContext.isDualTeacher() && sdkContext.getRoomInfo().webRTCType == 1) {
            localMirrorMode = BJYRtcCommon.VideoMirrorMode.AUTO_MIRROR;
        }
        rtcEngine.setLocalVideoMirror(mode);
    }

    @Override
    public BJYRtcCommon.VideoMirrorMode getEncodeVideoMirrorMode() {
        return encodeMirrorMode;
    }

    /**
     * Clamps to the range between the LOW height and the smaller of maxResolutionHeight and the
     * 1080 height. For example, with a 720 cap a 1080 request applies 720 and returns -38, a
     * request below LOW applies LOW and returns -37, and an in-range request applies as asked and
     * returns null. It is rejected with -68 while sharing.
     */
    @Override
    public LPError setCaptureVideoDefinition(LPConstants.LPResolutionType definition) {
        if (isScreenSharing()) {
            return LPError.getNewError(-68, "正在屏幕分享，不能切换分辨率");
        }

        int heightLimit = Math.min(maxResolutionHeight, LPConstants.LPResolutionType._1080.getResolutionHeight());
        if (definition.getResolutionHeight() > heightLimit) {
            applyDefinitionChange(LPConstants.LPResolutionType.from(LPConstants.LPResolutionType.getTypeValue(heightLimit)));
            return LPError.getNewError(-38, "超出可设置分辨率范围，已设置最高分辨率");
        } else if (definition.getResolutionHeight() < LPConstants.LPResolutionType.LOW.getResolutionHeight()) {
            applyDefinitionChange(LPConstants.LPResolutionType.LOW);
            return LPError.getNewError(-37, "超出可设置分辨率范围，已设置最低分辨率");
        } else {
            applyDefinitionChange(definition);
            return null;
        }
    }

    /**
     * Converts the stored height back to a type and applies the same role limits as
     * resolveDefinition.
     */
    @Override
    public LPConstants.LPResolutionType getMaxVideoDefinition() {
        return resolveDefinition(LPConstants.LPResolutionType.from(LPConstants.LPResolutionType.getTypeValue(maxResolutionHeight)));
    }

    /**
     * Returns false for webRTCType 1 rooms, for replaced users, and for users who are not active
     * in NewSmallGroup rooms. If the engine has published, it makes sure video is attached and
     * starts capture at once. Otherwise it marks video, preview and screen share pending and calls
     * publish, and onPublishResult starts the capture later.
     */
    @Override
    public boolean startScreenCapture(View view) {
        if (sdkContext.getRoomInfo().webRTCType == 1) {
            return false;
        }
        if (sdkContext.getSpeakQueueVM().isReplacedUser()) {
            return false;
        }
        if (sdkContext.getRoomInfo().roomType == LPConstants.LPRoomType.NewSmallGroup
                && !sdkContext.getOnlineUserVM().isActiveUser(sdkContext.getCurrentUser())) {
            return false;
        }

        screenShareView = view;

        if (rtcEngine != null && rtcEngine.isPublished()) {
            screenSharePending = false;
            if (!isVideoAttached()) {
                attachVideoInternal(false);
            }

            rtcEngine.startScreenCapture(0, sdkContext.getPartnerConfig().getScreenShareDefinition(), view);
        } else {
            shouldAttachVideo = true;
            previewPending = true;
            screenSharePending = true;
            publish();
        }
        return true;
    }

    /**
     * Clearing screenSharePending keeps a later onPublishResult from restarting the capture.
     */
    @Override
    public void stopScreenCapture() {
        if (rtcEngine == null
                || sdkContext.getRoomInfo().webRTCType == 1) {
            return;
        }
        screenSharePending = false;
        rtcEngine.stopScreenCapture();
    }

    @Override
    public void pauseScreenCapture() {
        if (rtcEngine == null
                || sdkContext.getRoomInfo().webRTCType == 1) {
            return;
        }
        rtcEngine.pauseScreenCapture();
    }

    @Override
    public void resumeScreenCapture() {
        if (rtcEngine == null
                || sdkContext.getRoomInfo().webRTCType == 1) {
            return;
        }
        rtcEngine.resumeScreenCapture();
    }

    /**
     * START, PAUSE and RESUME count as sharing; when no state has been emitted yet, the state is
     * treated as INIT.
     */
    @Override
    public boolean isScreenSharing() {
        return getScreenShareState() != LPConstants.LPScreenShareState.STOP
                && getScreenShareState() != LPConstants.LPScreenShareState.ERROR
                && getScreenShareState() != LPConstants.LPScreenShareState.INIT;
    }

    @Override
    public void takeVideoScreenshot(String filePath) {
        if (rtcEngine != null) {
            rtcEngine.saveScreenshot(filePath, 0);
        }
    }

    @Override
    public LPIpAddress getUpLinkServer() {
        return upLinkServer;
    }

    /**
     * Only clears the join flag; publish and setPreview defer again until the next join succeeds.
     */
    @Override
    public void leaveRoom() {
        roomJoined = false;
    }

    /**
     * Subscriptions are disposed first, then queued handler callbacks are removed so a pending
     * join handler or publish retry cannot run on a released recorder.
     */
    @Override
    public void release() {
        disposeSubscriptions();
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler = null;
        }
        if (videoCanvas != null) {
            videoCanvas.dispose();
            videoCanvas = null;
        }
        if (rtcEngine != null) {
            rtcEngine = null;
        }
        sdkContext = null;
        cameraView = null;
    }

    @Override
    public Observable<byte[]> getObservableOfAudioData() {
        return Observable.empty();
    }

    @Override
    public Flowable<Boolean> getObservableOfBeautyFilterChange() {
        return Flowable.empty();
    }

    @Override
    public boolean isBeautyFilterOn() {
        return false;
    }

    @Override
    public void openBeautyFilter() {

    }

    @Override
    public void closeBeautyFilter() {

    }

    @Override
    public void openFlashLight() {

    }

    @Override
    public void closeFlashLight() {

    }

    @Override
    public PublishSubject<DebugSwitchEvent> getDebugPublishSubject() {
        return debugPublishSubject;
    }

    @Override
    public PublishSubject<LPResRoomMediaControlModel> getMediaControlModelPublishSubject() {
        return mediaControlSubject;
    }

    /**
     * Returns a new, unfilled info object for any stream id.
     */
    @Override
    public LivePlayerInfo getUpStreamInfo(int streamId) {
        return new LivePlayerInfo();
    }

    @Override
    public Flowable<Boolean> getObservableDebugStateUI() {
        return debugStateSubject.newObservableOfParameterChanged();
    }

    @Override
    public String getStreamName() {
        return "";
    }

    @Override
    public boolean setTcpWithCdn(String url) {
        return false;
    }

    @Override
    public void switchUDPLink(String hostIp, int hostPort) {

    }

    @Override
    public void invalidVideo() {

    }

    /**
     * Reports the requested audio and video state for the current user to the room server, then
     * forwards the model to subscribers of the media control subject; no track is changed here.
     */
    private void handleRemoteMediaControl(LPResRoomMediaControlModel mediaControlModel) throws Exception {
        sdkContext.getRoomServer().sendRemoteControl(sdkContext.getCurrentUser().getUserId(), mediaControlModel.isAudioOn(), mediaControlModel.isVideoOn());
        mediaControlSubject.onNext(mediaControlModel);
    }

    private void handleMediaControlDeny(LPResRoomMediaControlModel model) throws Exception {
        mediaControlDenySubject.onNext(model);
    }

    /**
     * Engine callback; the join handling is moved onto the main thread through mainHandler.
     */
    public void onJoinResult(int errorCode) {
        mainHandler.post(this::onJoinRoomSuccess);
    }

    /**
     * Replays deferred work in order: the preview first so a canvas exists, then the track
     * attaches, then a pending camera switch that can now take effect, then a pending screen
     * capture, and finally the stored encode mirror mode.
     */
    public void onPublishResult(int errorCode, String uid) {
        if (previewPending) {
            doSetPreview(frontCamera);
            previewPending = false;
        }

        AliYunLogHelper.getInstance().addDebugLog("LPRTCRecorderImpl onPublishResult uid=" + uid
                + ", shouldAttachVideo=" + shouldAttachVideo + ", shouldAttachAudio=" + shouldAttachAudio);
        // When both tracks are wanted, attachAVideo sends a single media publish instead of two.
        if (shouldAttachAudio && shouldAttachVideo) {
            attachAVideo();
        } else if (shouldAttachVideo) {
            attachVideo();
        } else if (shouldAttachAudio) {
            attachAudio();
        }

        if (cameraSwitchPending) {
            switchCamera();
        }

        if (rtcEngine != null && screenSharePending) {
            screenSharePending = false;
            if (!isVideoAttached()) {
                attachVideoInternal(false);
            }

            rtcEngine.startScreenCapture(0, sdkContext.getPartnerConfig().getScreenShareDefinition(), screenShareView);
        }
        setEncVideoMirrorMode(encodeMirrorMode);
    }

    public void onUnpublishResult(int errorCode, String uid) {
        AliYunLogHelper.getInstance().addDebugLog("unpublish result......uid=" + uid);
    }

    /**
     * Ignores the callback when the state is already STOP; otherwise it reports the share as off
     * to the media layer and the room server before emitting STOP.
     */
    public void onScreenShareStopped(int errorCode) {
        if (getScreenShareState() == LPConstants.LPScreenShareState.STOP) {
            return;
        }
        sdkContext.getMediaVM().updateScreenShareMedia(isVideoAttached(), false);
        sdkContext.getRoomServer().requestUserUpdate(String.valueOf(sdkContext.getRoomInfo().roomId), sdkContext.getCurrentUser().getNumber(), false);
        screenShareStateSubject.onNext(LPConstants.LPScreenShareState.STOP);
    }

    /**
     * For error code 20004, retryPublish is scheduled 2000 ms later on the main handler. The count
     * rises only inside retryPublish, so with counts 0, 1 and 2 a retry is scheduled, and at 3 the
     * error is only logged.
     */
    public void onOccurError(BJYRtcErrors error) {
        LPLogger.e(tag, "onOccurError: " + error.toString());
        if (error.getErrCode() == 20004) {
            //发布流出错
            if (publishRetryCount < 3) { //重试3次
                mainHandler.postDelayed(this::retryPublish, 2000);
            } else {
                LPLogger.e(tag, "publish again three times,camera may be used.....");
            }
        }
    }

    public void updateUpLinkServer(String address) {
        upLinkServer.tag = address;
        upLinkServer.ipAddr = address;
        upLinkServer.url = address;
    }

    public void onStreamInfo(HashMap<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            LPLogger.d(tag, "onStreamInfo: " + entry.getKey() + " = " + entry.getValue());
        }
    }

    /**
     * Applies the stored definition to the engine now that it has joined. Dual stream is forced so
     * the engine state is set even when the context already reports the same value. If publish was
     * called before the join and no engine publish was sent, the publish is sent here.
     */
    private void onJoinRoomSuccess() {
        AliYunLogHelper.getInstance().addDebugLog(tag, "onJoinRoomSuccess");
        roomJoined = true;
        applyResolution(videoDefinition);

        setDualStreamMode(dualStreamEnabled && videoDefinition.getResolutionHeight() > sdkContext.getPartnerConfig().videoStreamLowHeight, true);

        if (!rtcEngine.isPublished() && publishStarted && !publishRequested) {
            rtcEngine.publish(false, false);
            LPLogger.d(tag, "rtcEngine publishing...");

            // After a debug media-server switch, the trigger subject makes onPreviewReady rebuild
            // the preview on the existing camera view.
            if (debugLinkSwitched && cameraView != null) {
                previewTriggerSubject.setParameter(true);
            }
        }
    }

    /**
     * Goes through republish so the tracks that were wanted are published again.
     */
    private void retryPublish() {
        republish();
        publishRetryCount++;
        LPLogger.d(tag, "onOccurError: publish failed,try again count=" + publishRetryCount);
    }

    /**
     * Remote media-control events are delayed 100 ms, and every stream here is observed on the
     * main thread so handlers can touch the engine and views.
     */
    public final void initSubscriptions() {
        mediaControlSubject = PublishSubject.create();
        remoteControlDisposable = sdkContext.getRoomServer().getObservableOfMediaRemoteControl()
                .delay(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(this::handleRemoteMediaControl);

        mediaControlDenySubject = PublishSubject.create();
        remoteControlDenyDisposable = sdkContext.getRoomServer().getObservableOfMediaRemoteControlDeny()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(this::handleMediaControlDeny);

        debugPublishSubject = PublishSubject.create();
        debugDisposable = debugPublishSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(this::onDebugEvent);

        previewTriggerSubject = new LPKVOSubject<>(false);
        previewDisposable = previewTriggerSubject.newObservableOfParameterChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPreviewReady);
    }

    /**
     * Completes the subjects this class emits on so observers get onComplete, then disposes every
     * subscription, including the one made by observeMirrorMode.
     */
    public final void disposeSubscriptions() {
        mediaControlSubject.onComplete();
        mediaControlDenySubject.onComplete();
        LPRxUtils.dispose(remoteControlDisposable);
        LPRxUtils.dispose(remoteControlDenyDisposable);

        debugPublishSubject.onComplete();
        screenShareStateSubject.onComplete();
        LPRxUtils.dispose(debugDisposable);
        LPRxUtils.dispose(previewDisposable);
        LPRxUtils.dispose(mirrorDisposable);
    }

    private void onPreviewReady(Boolean ready) throws Exception {
        if (ready && cameraView != null) {
            setPreview(cameraView);
        }
    }

    public LPKVOSubject<BJYRtcEventObserver.LocalStreamStats> getUpPacketLossSubject() {
        return upPacketLossSubject;
    }

    public LPKVOSubject<LPConstants.VolumeLevel> getVolumeSubject() {
        return volumeSubject;
    }

    public LPKVOSubject<LPVideoScreenshot> getScreenshotSubject() {
        return screenshotSubject;
    }

    /**
     * A BehaviorSubject with no value yet is reported as INIT.
     */
    public final LPConstants.LPScreenShareState getScreenShareState() {
        LPConstants.LPScreenShareState state = screenShareStateSubject.getValue();
        return state == null ? LPConstants.LPScreenShareState.INIT : state;
    }

    /**
     * For a replaced user it closes the remote camera playback and asks that user to turn video
     * off, returning false if that request fails. Otherwise it mutes and stops the local camera.
     * An active screen capture is stopped as well.
     */
    public boolean detachVideoInternal(boolean sendPublish) {
        if (rtcEngine == null) {
            return false;
        }

        LPLogger.d(tag, "detachVideoInternal");
        shouldAttachVideo = false;
        videoPublishFlag = false;
        cameraOnSubject.setParameter(false);
        if (sdkContext.getSpeakQueueVM().isReplacedUser()) {
            IMediaModel model = sdkContext.getSpeakQueueVM().getAsCameraModel();
            sdkContext.getAVManager().getPlayer().playAVClose(model.getMediaId());
            if (model.isVideoOn()) {
                if (!sdkContext.getSpeakQueueVM().controlRemoteUser(model.getUser().getUserId(), false, false)) {
                    return false;
                }

            }
        } else {
            rtcEngine.muteLocalCamera(true);
            rtcEngine.stopPreview();
        }
        if (isScreenSharing()) {
            stopScreenCapture();
        }
        AliYunLogHelper.getInstance().addDebugLog("关闭视频成功");

        // The argument is true only when audio is also off, meaning both tracks are now off.
        if (sendPublish && !sdkContext.getSpeakQueueVM().isReplacedUser()) {
            sendMediaPublish(!isAudioAttached());
        }

        return true;
    }

    /**
     * Refuses with error -53 before class starts. For a replaced user it plays the remote camera
     * into cameraView and asks that user to turn video on. For a local camera that is already
     * attached it does nothing and returns true. Before the engine has published it records
     * shouldAttachVideo and returns false, so onPublishResult can retry.
     */
    public final boolean attachVideoInternal(boolean sendPublish) {
        if (!sdkContext.getGlobalVM().isClassStarted()) {
            sdkContext.getRoomErrorListener().onError(LPError.getNewError(-53, "上课状态才能开始推流"));
            return false;
        }
        if (sdkContext.getSpeakQueueVM().isReplacedUser()) {
            IMediaModel model = sdkContext.getSpeakQueueVM().getAsCameraModel();
            sdkContext.getAVManager().getPlayer().playVideo(model.getMediaId(), cameraView);
            if (!model.isVideoOn()) {
                if (!sdkContext.getSpeakQueueVM().controlRemoteUser(model.getUser().getUserId(), true, false)) {
                    return false;
                }
            }
        } else if (!isVideoAttached()) {
            if (!rtcEngine.isPublished()) {
                shouldAttachVideo = true;
                AliYunLogHelper.getInstance().addDebugLog("打开视频 isPublished=false");
                return false;
            }

            shouldAttachVideo = true;
            LPLogger.d(tag, "attachVideoInternal isVideoAttached()" + isVideoAttached());
            rtcEngine.muteLocalCamera(false);

            // The facing is refreshed from the engine so the mirror choice below matches the
            // camera actually in use.
            frontCamera = rtcEngine.isFrontCamera();
            AliYunLogHelper.getInstance().addDebugLog("打开视频成功");
            BJYRtcCommon.VideoMirrorMode mode = getCameraOrientation()
                    ? adjustMirrorMode(localMirrorMode) : localMirrorMode;
            applyLocalMirror(mode);
            // Dual-teacher rooms of webRTCType 3 or 4 get a 270 local rotation first;
            // applyVideoRotation then replaces it if LiveSDK sets a non-zero local rotation.
            if (sdkContext.isDualTeacher() &&
                    (sdkContext.getRoomInfo().webRTCType == 3 || sdkContext.getRoomInfo().webRTCType == 4)) {
                rtcEngine.setLocalViewRotation(BJYRtcCommon.VideoRotation.Rotation_270);
            }

            applyVideoRotation();
            if (beautyLevel > 0) {
                rtcEngine.setBeautyLevel(beautyLevel);
            }
            if (whitenessLevel > 0) {
                rtcEngine.setWhitenessLevel(whitenessLevel);
            }
            cameraOnSubject.setParameter(true);
            if (sendPublish && !sdkContext.getSpeakQueueVM().isReplacedUser()) {
                sendMediaPublish(true);
            }
        }
        return true;
    }

    /**
     * The current attach state is not checked here; attachAudio does that check before calling in.
     */
    public final boolean attachAudioInternal(boolean sendPublish) {
        // 未上课时不能推流
        if (!sdkContext.getGlobalVM().isClassStarted()) {
            sdkContext.getRoomErrorListener().onError(LPError.getNewError(-53, "上课状态才能开始推流"));
            return false;
        }

        // Before the engine has published, the request is kept in shouldAttachAudio for
        // onPublishResult, and false tells attachAVideo that nothing changed yet.
        if (!rtcEngine.isPublished()) {
            AliYunLogHelper.getInstance().addDebugLog("打开音频 isPublished=false");
            shouldAttachAudio = true;
            return false;
        }

        shouldAttachAudio = false;
        micOnSubject.setParameter(true);
        rtcEngine.muteLocalMic(false);

        AliYunLogHelper.getInstance().addDebugLog("打开音频成功");
        if (sendPublish) {
            sendMediaPublish(true);
        }
        return true;
    }

    /**
     * Returns false only when there is no engine; the notification's argument is true only when
     * video is also off.
     */
    public boolean detachAudioInternal(boolean sendPublish) {
        if (rtcEngine == null) {
            return false;
        }

        shouldAttachAudio = false;
        audioPublishFlag = false;
        micOnSubject.setParameter(false);
        rtcEngine.muteLocalMic(true);

        AliYunLogHelper.getInstance().addDebugLog("关闭音频成功");
        if (sendPublish) {
            sendMediaPublish(!isVideoAttached());
        }
        return true;
    }

    /**
     * Only emits PAUSE; the engine call is made separately through pauseScreenCapture.
     */
    public void pauseScreenShare() {
        screenShareStateSubject.onNext(LPConstants.LPScreenShareState.PAUSE);
    }

    public void resumeScreenShare() {
        screenShareStateSubject.onNext(LPConstants.LPScreenShareState.RESUME);
    }

    /**
     * Reports the share to the media layer and the room server before emitting START, so observers
     * of the state see it after both updates.
     */
    public void startScreenShare() {
        sdkContext.getMediaVM().updateScreenShareMedia(true, true);
        sdkContext.getRoomServer().requestUserUpdate(String.valueOf(sdkContext.getRoomInfo().roomId), sdkContext.getCurrentUser().getNumber(), true);
        screenShareStateSubject.onNext(LPConstants.LPScreenShareState.START);
    }

    /**
     * STOP and ERROR are final here, so a repeated error or an error after a stop emits nothing.
     */
    public void markScreenShareError() {
        if (getScreenShareState() == LPConstants.LPScreenShareState.STOP
                || getScreenShareState() == LPConstants.LPScreenShareState.ERROR) {

            return;
        }
        sdkContext.getMediaVM().updateScreenShareMedia(isVideoAttached(), false);
        sdkContext.getRoomServer().requestUserUpdate(String.valueOf(sdkContext.getRoomInfo().roomId), sdkContext.getCurrentUser().getNumber(), false);
        screenShareStateSubject.onNext(LPConstants.LPScreenShareState.ERROR);
    }

    /**
     * The preview is stopped and the stream unpublished before setPreview rebuilds the view.
     * setPreview defers through previewPending if the room is not joined. The engine then
     * publishes with the sticky track flags, and publishRequested blocks the publish path in
     * onJoinRoomSuccess from sending a duplicate.
     */
    public final void republish() {
        if (rtcEngine == null) {
            return;
        }

        // Each flag is OR-ed with its previous value, so a track requested before the last
        // republish stays requested even if the engine reports it detached right now, until the
        // user detaches it. The shouldAttach flags mirror these for onPublishResult.
        videoPublishFlag = rtcEngine.isVideoAttached() || videoPublishFlag;
        shouldAttachVideo = videoPublishFlag;

        audioPublishFlag = rtcEngine.isAudioAttached() || audioPublishFlag;
        shouldAttachAudio = audioPublishFlag;
        rtcEngine.stopPreview();
        rtcEngine.unpublish();
        setPreview(cameraView);
        rtcEngine.publish(audioPublishFlag, videoPublishFlag);
        publishRequested = true;
    }

    /**
     * Must be called on its own, since initSubscriptions does not call it; the subscription is
     * disposed through mirrorDisposable in disposeSubscriptions.
     */
    public void observeMirrorMode() {
        mirrorDisposable = sdkContext.getSpeakQueueVM().getObservableOfMySelfMirrorMode()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setMirrorMode);
    }

    /**
     * Sets both stored modes to the incoming value. The encode mode goes through
     * setEncVideoMirrorMode, and the local mode is adjusted first when the front camera is in use.
     */
    private void setMirrorMode(BJYRtcCommon.VideoMirrorMode mode) throws Exception {
        encodeMirrorMode = mode;
        localMirrorMode = mode;
        setEncVideoMirrorMode(mode);

        BJYRtcCommon.VideoMirrorMode localMode = getCameraOrientation() ? adjustMirrorMode(mode) : mode;
        applyLocalMirror(localMode);
    }

    /**
     * Dual-teacher rooms keep the mode unchanged. Otherwise AUTO_MIRROR becomes HORIZONTAL_MIRROR
     * and VERTICAL_MIRROR becomes HORIZONTAL_VERTICAL_MIRROR, and any other mode is returned
     * unchanged.
     */
    public final BJYRtcCommon.VideoMirrorMode adjustMirrorMode(BJYRtcCommon.VideoMirrorMode mode) {
        if (sdkContext.isDualTeacher()) {
            return mode;
        }

        if (mode == BJYRtcCommon.VideoMirrorMode.AUTO_MIRROR) {
            mode = BJYRtcCommon.VideoMirrorMode.HORIZONTAL_MIRROR;
        } else if (mode == BJYRtcCommon.VideoMirrorMode.VERTICAL_MIRROR) {
            mode = BJYRtcCommon.VideoMirrorMode.HORIZONTAL_VERTICAL_MIRROR;
        }
        return mode;
    }

    public Disposable mirrorDisposable;

    /**
     * NewSmallGroup rooms pass through. Elsewhere, students and visitors asking for 1080 get 720.
     * Teachers and assistants without partner 720p support have 720 lowered to HIGH, but a 1080
     * request from them is returned as 1080, since only 720 is checked.
     */
    public final LPConstants.LPResolutionType resolveDefinition(LPConstants.LPResolutionType definition) {
        if (sdkContext.getRoomInfo().roomType == LPConstants.LPRoomType.NewSmallGroup) {
            return definition;
        }
        if (definition == LPConstants.LPResolutionType._1080 &&
                (sdkContext.getCurrentUser().getUser().getType() == LPConstants.LPUserType.Student
                        || sdkContext.getCurrentUser().getUser().getType() == LPConstants.LPUserType.Visitor)) {
            return LPConstants.LPResolutionType._720;
        }

        boolean strictMode = !sdkContext.getPartnerConfig().support720p
                && sdkContext.isTeacherOrAssistant();
        if (strictMode && definition == LPConstants.LPResolutionType._720) {
            definition = LPConstants.LPResolutionType.HIGH;
        }
        return definition;
    }

    /**
     * The caller must ensure the engine is set. The canvas is keyed by the current user id, and a
     * surface view is used only when the camera view prefers one. Fit or fill follows the view's
     * aspect ratio, and the canvas is installed in the view before the engine preview starts.
     */
    public final void doSetPreview(boolean frontCamera) {
        if (cameraView == null) {
            return;
        }
        videoCanvas = rtcEngine.createVideoCanvas
                (sdkContext.getCurrentUser().getUserId(),
                        cameraView.getPreferredViewType() == LPConstants.LPVideoViewType.SURFACE_VIEW);

        if (videoCanvas == null) {
            return;
        }

        LPLogger.d(tag, "doSetPreView");
        videoCanvas.setRenderMode(cameraView.getAspectRatio() == LPConstants.LPAspectRatio.Fit
                ? BJYRtcCommon.BJYRtcRenderMode.BJYRtcRenderModeFit
                : BJYRtcCommon.BJYRtcRenderMode.BJYRtcRenderModeFill);
        cameraView.setHolderView(videoCanvas.getCanvas());
        rtcEngine.startPreview(frontCamera, videoCanvas);
    }

    public void sendMediaPublish(boolean muteOld) {
        sdkContext.getMediaVM().sendMediaPublish(muteOld);
    }

    /**
     * An AV switch event only toggles the debug UI state for video, but really attaches or
     * detaches audio. A link switch event records debugLinkSwitched so the next join rebuilds the
     * preview, then moves the engine to the given media server.
     */
    private void onDebugEvent(DebugSwitchEvent event) throws Exception {
        if (event.type == DebugSwitchEvent.Type.TYPE_DEBUG_AV_SWITCH) {
            if (event.videoEnabled) {
                if (!isVideoAttached()) {
                    debugStateSubject.setParameter(true);
                }
            } else {
                if (isVideoAttached()) {
                    debugStateSubject.setParameter(false);
                }
            }
            if (event.audioEnabled) {
                if (!isAudioAttached()) {
                    attachAudio();
                }
            } else {
                if (isAudioAttached()) {
                    detachAudio();
                }
            }
        } else if (event.type == DebugSwitchEvent.Type.TYPE_DEBUG_LINK_SWITCH) {
            debugLinkSwitched = true;
            if (rtcEngine != null) {
                LPLogger.d(tag, "mediaServers : " + rtcEngine.getMediaServers());
                rtcEngine.switchMediaServer(event.mediaServer);
            }
        }
    }

    /**
     * Applies only in webRTCType 3 or 4 rooms, and only for LiveSDK rotations other than zero, so
     * a zero setting leaves the engine's current rotation in place.
     */
    public final void applyVideoRotation() {
        if (sdkContext.getRoomInfo().webRTCType == 3 || sdkContext.getRoomInfo().webRTCType == 4) {
            if (LiveSDK.localVideoRotation != BJYRtcCommon.VideoRotation.Rotation_0) {
                rtcEngine.setLocalViewRotation(LiveSDK.localVideoRotation);
            }

            if (LiveSDK.remoteVideoRotation != BJYRtcCommon.VideoRotation.Rotation_0) {
                rtcEngine.setVideoEncoderRotation(LiveSDK.remoteVideoRotation);
            }
        }
    }

    /**
     * Applies the definition, then re-evaluates dual stream against the new height. In rooms other
     * than NewSmallGroup, when the current user is the presenter and class has started, cloud
     * recording is asked to use the type's width and height. The media layer is notified only
     * while publishing in class.
     */
    public final void applyDefinitionChange(LPConstants.LPResolutionType type) {
        applyResolution(type);
        setDualStreamMode(dualStreamEnabled && videoDefinition.getResolutionHeight() > sdkContext.getPartnerConfig().videoStreamLowHeight, false);
        if (sdkContext.getRoomInfo().roomType != LPConstants.LPRoomType.NewSmallGroup &&
                sdkContext.getCurrentUser().equals(sdkContext.getPresenterUser())
                && sdkContext.getGlobalVM().isClassStarted()) {

            sdkContext.getRoomServer().requestCloudRecordChangeResolution(sdkContext.getCurrentUser().userId,
                    type.getResolutionWidth(), type.getResolutionHeight());
        }
        if (sdkContext.getGlobalVM().isClassStarted() && isPublishing()) {
            sdkContext.getMediaVM().notifyResolutionChanged();
        }
    }

    /**
     * Passes the mode to the engine when one is set; in dual-teacher webRTCType 1 rooms the stored
     * local mode is reset to AUTO_MIRROR.
     */
    public final void applyLocalMirror(BJYRtcCommon.VideoMirrorMode mode) {
        if (rtcEngine != null) {
            if (sdkContext.isDualTeacher() && sdkContext.getRoomInfo().webRTCType == 1) {
                localMirrorMode = BJYRtcCommon.VideoMirrorMode.AUTO_MIRROR;
            }
            rtcEngine.setLocalVideoMirror(mode);
        }
    }

    public final void applyResolution(LPConstants.LPResolutionType type) {
        videoDefinition = resolveDefinition(type);
        rtcEngine.setVideoResolution(toResolutionCode(videoDefinition));
    }

    /**
     * Maps to the engine's resolution codes 0 to 4; any type without a case falls back to 0, the
     * same code as LOW.
     */
    public final int toResolutionCode(LPConstants.LPResolutionType type) {
        switch (type) {
            case LOW:
                return 0;
            case HIGH:
                return 1;
            case _720:
                return 2;
            case _1080:
                return 3;
            case _360:
                return 4;
        }
        return 0;
    }

    /**
     * Returns early when the partner does not use dual stream, or when the value already matches
     * the context and force is false. A negative engine result leaves the context flag unchanged.
     * A published stream is republished so the change takes effect, and the context flag is
     * updated last.
     */
    public final void setDualStreamMode(boolean enable, boolean force) {
        if (!sdkContext.getPartnerConfig().shouldUseDualStream() || enable == sdkContext.isDualStreamModelEnabled() && !force) {
            return;
        }

        if (rtcEngine.enableDualStreamMode(enable) < 0) {
            return;
        }

        if (rtcEngine.isPublished()) {
            republish();
        }
        sdkContext.setDualStreamModeEnabled(enable);
    }

}
