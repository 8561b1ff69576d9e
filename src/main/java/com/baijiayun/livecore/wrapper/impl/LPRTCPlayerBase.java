/*
 * Base class for players that pull remote audio and video for each media id. Live streams go
 * through a WebRTC engine, while the room's mixed stream (id "-1"), warm-up videos and
 * cloud-played videos (session type 4) go through an RTMP/FLV engine. Play, audio and close
 * requests become subscribe or unsubscribe calls chosen by each stream's LPRTCStreamModel status;
 * when the engine is mid-transition, the request is parked in the model's action queue and
 * replayed by handleNextAction from the publish, subscribe, unsubscribe and remote-availability
 * callbacks. Media ids join a user id and session type with an underscore, and toMediaId,
 * getStreamId and getSessionType convert between them and engine stream ids. The mixed-stream URL
 * comes from BLive resolution lists or CDN domains indexed by cdnIndex, and video-size events are
 * de-duplicated and applied to watermarks on the main thread.
 */
package com.baijiayun.livecore.wrapper.impl;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.baijiayun.bjyrtcengine.BJYRtcEngine;
import com.baijiayun.bjyrtcengine.Defines.BJYRtcCommon;
import com.baijiayun.blive.bean.MixSteamAddressBean;
import com.baijiayun.blive.bean.StreamCDNInfo;
import com.baijiayun.blive.bean.StreamResolution;
import com.baijiayun.blive.context.BLiveDef;
import com.baijiayun.blive.player.BLiveRtmpEngine;
import com.baijiayun.blive.player.MediaPlayer;
import com.baijiayun.blive.player.SurfaceRenderView;
import com.baijiayun.livecore.LiveSDK;
import com.baijiayun.livecore.alilog.AliYunLogHelper;
import com.baijiayun.livecore.context.LPConstants;
import com.baijiayun.livecore.context.LPSDKContext;
import com.baijiayun.livecore.models.LPLoginModel;
import com.baijiayun.livecore.models.LPMediaModel;
import com.baijiayun.livecore.models.LPVideoSizeModel;
import com.baijiayun.livecore.models.LPWarmingUpVideoModel;
import com.baijiayun.livecore.models.broadcast.LPPlayCloudVideoModel;
import com.baijiayun.livecore.utils.LPJsonUtils;
import com.baijiayun.livecore.utils.LPLogger;
import com.baijiayun.livecore.utils.LPMediaIdUtils;
import com.baijiayun.livecore.utils.LPRxUtils;
import com.baijiayun.livecore.wrapper.listener.LPPlayerListener;
import com.baijiayun.livecore.wrapper.listener.LPRTMPPlayerListener;
import com.baijiayun.livecore.wrapper.model.LPAVMediaModel;
import com.baijiayun.livecore.wrapper.model.LPRTCDownStreamStatus;
import com.baijiayun.livecore.wrapper.model.LPRTCStreamModel;
import com.baijiayun.livecore.wrapper.model.LPRTCUserAction;
import com.baijiayun.livecore.wrapper.model.LPRtmpStreamModel;

import io.reactivex.disposables.Disposable;
import io.reactivex.Flowable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

abstract class LPRTCPlayerBase extends LPPlayerBase {
    public static final int DEFAULT_RETRY_LIMIT = 5;
    public final String logTag = "LPRTCPlayerBase";
    /**
     * Replaced through setWebrtcEngine and set to null by release; the RTC paths check for null
     * before use, so calls made after release do nothing.
     */
    public BJYRtcEngine rtcEngine;
    public BLiveRtmpEngine rtmpEngine;
    /**
     * Fed by notifyVideoSize and consumed by subscribeVideoSizeChange; it is completed in release.
     */
    public final PublishSubject<LPVideoSizeModel> videoSizeSubject;
    public final Subject<Integer> cdnCountSubject;
    /**
     * Per media id download state: status, queued user actions, mute intent and availability
     * flags. Entries are created either by the first play request or by onPublishResult, whichever
     * comes first, and are cleared by leaveRoom.
     */
    public ConcurrentHashMap<String, LPRTCStreamModel> streamModels;
    /**
     * Rendering canvases created in callEnginePlayVideo. Each one is disposed when it is removed
     * by onUnsubscribeResult, onUnPublishResult, leaveRoom or a webRTCType 3 replacement.
     */
    public final ConcurrentHashMap<String, BJYRtcEngine.BJYVideoCanvas> videoCanvases;
    /**
     * Keyed by the raw uid given to onSubscribeResult, not by the media id, and holds the server
     * address of that subscription.
     */
    public final ConcurrentHashMap<String, LPAVMediaModel> avMediaModels;
    public final ConcurrentHashMap<String, Integer> videoDefinitions;
    /**
     * Set by getMixStreamUrl when BLive has no resolutions yet, so that onMixStreamUpdate knows to
     * start the mixed stream once addresses arrive; stopRtmpStream, closeRtmpStream and
     * resetStreamResolutions clear it.
     */
    public boolean mixStreamPending;
    /**
     * Last cloud-video status for each "<fromId>_4" media id. It is written by
     * onPlayCloudVideoStatus and read when such an id is played or its first frame arrives.
     */
    public final HashMap<String, LPRtmpStreamModel> rtmpStreamModels;
    /**
     * 当前cdn索引
     */
    public int cdnIndex = 0;
    /**
     * cdn接口返回的分辨率集合
     */
    public List<StreamResolution> streamResolutions = new ArrayList<>();
    /**
     * Container last used for RTMP playback or remembered by playMixStream. Retries, CDN switches
     * and warm-up advances reuse it together with mainViewAudioOnly.
     */
    public LPVideoView mainView;
    public boolean mainViewAudioOnly;
    /**
     * Empty for original quality, otherwise "_640x480" or "_640x360". It both selects the BLive
     * resolution entry and is appended to the CDN stream name.
     */
    public String cdnResolutionSuffix = "";
    /**
     * Created without a looper argument, so it posts to the looper of the thread that builds the
     * player; it is used for the delayed cloud-video pause.
     */
    public final Handler handler = new Handler();
    /**
     * True whenever playMixStream has started a "-1" playback, whether a warm-up video or the
     * mixed stream, and false after stopWarmUpVideo.
     */
    public boolean warmingUpActive;
    public Disposable videoSizeSubscription;

    public LPRTCPlayerBase(BJYRtcEngine rtcEngine, LPSDKContext context) {
        super(context);
        this.rtcEngine = rtcEngine;
        rtmpEngine = BLiveRtmpEngine.getInstance(context.getContext());
        streamModels = new ConcurrentHashMap<>();
        videoCanvases = new ConcurrentHashMap<>();
        avMediaModels = new ConcurrentHashMap<>();
        videoDefinitions = new ConcurrentHashMap<>();
        rtmpStreamModels = new HashMap<>();
        videoSizeSubject = PublishSubject.create();
        cdnCountSubject = PublishSubject.create();
        // Subscribing in the constructor means size events emitted before any view exists are
        // still captured into videoSizeModels.
        subscribeVideoSizeChange();
    }

    /**
     * Routes each distinct size event to the matching view's watermark on the main thread. The id
     * "-1" maps to mainView, other ids are built with toMediaId, and an id that already contains
     * an underscore falls back to getRealUserIdFromMediaId. When no view is found, the model is
     * cached in videoSizeModels under the last id tried, so updateWaterMark can apply it when the
     * view is attached later.
     */
    public final void subscribeVideoSizeChange() {
        videoSizeSubscription = getObservableOfVideoSizeChange().observeOn(AndroidSchedulers.mainThread())
                .subscribe(videoSizeModel -> {
                    String mediaId;
                    LPVideoView videoView;
                    if ("-1".equals(videoSizeModel.userId)) {
                        mediaId = "-1";
                        videoView = mainView;
                    } else {
                        mediaId = toMediaId(videoSizeModel.userId, videoSizeModel.sessionType);
                        videoView = videoViews.get(mediaId);
                    }
                    if (videoView == null && videoSizeModel.userId.contains("_")) {
                        mediaId = LPMediaIdUtils.getRealUserIdFromMediaId(videoSizeModel.userId);
                        videoView = videoViews.get(mediaId);
                    }
                    if (videoView == null) {
                        videoSizeModels.put(mediaId, videoSizeModel);
                        return;
                    }
                    // Height is passed before width, matching the order updateWaterMark uses for
                    // cached sizes.
                    videoView.resizeWaterMark(videoSizeModel.height, videoSizeModel.width);
                });
    }

    private void pauseRtmpMedia(String mediaId) {
        rtmpEngine.pause(mediaId);
    }

    @Override
    public Observable<LPVideoSizeModel> getObservableOfVideoSizeChange() {
        // distinct() drops any size model equal to one already emitted, so repeated reports of an
        // unchanged size do not resize the watermark again.
        return videoSizeSubject.distinct();
    }

    @Override
    public ConcurrentHashMap<String, LPAVMediaModel> getChmUserStream() {
        return avMediaModels;
    }

    /**
     * Watermarks apply only to main and external camera sources; every other source returns before
     * the view is touched. A cached size is applied first, then visibility is chosen: the mixed
     * stream "-1" is always visible, and any other view is visible only when the presenter
     * parameter equals either the media id or the id from getMediaIdFromFakeUserId cut at its
     * first underscore. All other cameras get an invisible watermark.
     */
    public final void updateWaterMark(String mediaId, LPVideoView displayView) {
        LPConstants.MediaSourceType mediaSourceType = LPMediaIdUtils.getMediaSourceType(mediaId);
        if (mediaSourceType != LPConstants.MediaSourceType.MainCamera
                && mediaSourceType != LPConstants.MediaSourceType.ExtCamera) {
            return;
        }
        //显示后台设置的水印
        displayView.setWaterMark(sdkContext.getPartnerConfig().waterMark);

        if (videoSizeModels.containsKey(mediaId)) {
            LPVideoSizeModel model = videoSizeModels.get(mediaId);
            if (model != null) {
                displayView.resizeWaterMark(model.height, model.width);
            }
        }
        if ("-1".equals(mediaId)) {
            displayView.setWaterMarkVisibility(View.VISIBLE);
            return;
        }
        String realUserId = LPMediaIdUtils.getMediaIdFromFakeUserId(mediaId);
        if (realUserId.contains("_")) {//去掉id的后缀
            realUserId = realUserId.substring(0, realUserId.indexOf("_"));
        }
        if (TextUtils.equals(sdkContext.getGlobalVM().getSubjectObjectOfPresenter().getParameter(), mediaId)
                ||
                TextUtils.equals(sdkContext.getGlobalVM().getSubjectObjectOfPresenter().getParameter(),
                        realUserId)) {
            //依据当前主画板id 选择显示不同的水印
            displayView.setWaterMarkVisibility(View.VISIBLE);
        } else {
            displayView.setWaterMarkVisibility(View.INVISIBLE);
        }
    }

    /**
     * 设置连麦视频像素
     *
     * @param videoDefinition 连麦视频像素
     */
    public void setVideoDefinition(String mediaId, int videoDefinition) {
        // Only stored here; getVideoDefinition converts the stored int back with
        // VideoDefinition.from and returns null for ids never set.
        videoDefinitions.put(mediaId, videoDefinition);
    }

    @Override
    public LPConstants.VideoDefinition getVideoDefinition(String mediaId) {
        Integer result = videoDefinitions.get(mediaId);
        return result == null ? null : LPConstants.VideoDefinition.from(result);
    }

    @Override
    public void changeVideoDefinition(String mediaId, LPConstants.VideoDefinition definition) {
    }

    /**
     * Publish callback from the engine. A model is created if none exists, for example when no
     * play request came first. An already subscribed stream is left alone so that a repeated
     * publish cannot reset it. Otherwise the stream becomes PUBLISHED and the head of its action
     * queue runs, which is how a PLAY_VIDEO queued before publication gets executed.
     */
    public void onPublishResult(String uid, int sessionType) {
        AliYunLogHelper.getInstance().addDebugLog(logTag, "onPublishResult......" + "uid=" + uid + "_" + sessionType);
        String mediaId = toMediaId(uid, sessionType);
        LPRTCStreamModel streamingModel = streamModels.get(mediaId);
        if (streamingModel == null) {
            streamingModel = new LPRTCStreamModel();
        }
        if (streamingModel.status == LPRTCDownStreamStatus.SUBSCRIBED) {
            LPLogger.d(logTag, "onPublishResult already subscribed uid=" + uid + "_" + sessionType);
            return;
        }
        streamingModel.status = LPRTCDownStreamStatus.PUBLISHED;
        streamModels.put(mediaId, streamingModel);
        handleNextAction(mediaId);
    }

    /**
     * Unsubscribes from the engine only when the stream was tracked, and uses the raw uid rather
     * than getStreamId. The model and any canvas are then removed, so a later play request starts
     * from a fresh model.
     */
    public void onUnPublishResult(String uid, int sessionType) {
        AliYunLogHelper.getInstance().addDebugLog(logTag, "onUnPublishResult......" + "uid=" + uid + "_" + sessionType);
        String mediaId = toMediaId(uid, sessionType);
        if (streamModels.containsKey(mediaId)) {
            rtcEngine.unsubscribe(uid, sessionType);
        }

        streamModels.remove(mediaId);
        BJYRtcEngine.BJYVideoCanvas bjyVideoCanvas = videoCanvases.remove(mediaId);
        if (bjyVideoCanvas != null) {
            bjyVideoCanvas.dispose();
        }
    }

    /**
     * Restarts a stream by closing it and playing it again. Video is chosen when it is currently
     * playing, when a PLAY_VIDEO is waiting at the head of the queue, or when the media model has
     * video on and a view is registered; audio is chosen in every other case. The mixed stream
     * "-1" is never replayed here.
     */
    @Override
    public void replay(String mediaId) {
        if (videoViews != null && TextUtils.isEmpty(mediaId)) {
            return;
        }
        if (mediaId.equals("-1")) {
            return;
        }

        if ((isVideoPlaying(mediaId)) ||
                (streamModels.containsKey(mediaId) && streamModels.get(mediaId).actionQueue.peek() == LPRTCUserAction.PLAY_VIDEO) ||
                (mediaModels.containsKey(mediaId) && mediaModels.get(mediaId).videoOn && videoViews.containsKey(mediaId))) {
            // The container is read before playAVClose, so the same view is reused for the new
            // video.
            LPVideoView videoContainer = videoViews.get(mediaId);
            playAVClose(mediaId);
            playVideo(mediaId, videoContainer);
        } else {
            playAVClose(mediaId);
            playAudio(mediaId);
        }
    }

    /**
     * Subscribe callback. The server address is recorded before the model check, so it is stored
     * even for streams that are no longer tracked.
     */
    public void onSubscribeResult(String uid, int sessionType, String serverAddress) {
        AliYunLogHelper.getInstance().addDebugLog(logTag, "onSubscribeResult......" + "uid=" + uid + "_" + sessionType + " serverAddress:" + serverAddress);

        //记录服务器地址
        LPAVMediaModel chatModel = new LPAVMediaModel();
        chatModel.tag = serverAddress;
        chatModel.userIpAddr = serverAddress;
        chatModel.playUrl = serverAddress;
        avMediaModels.put(uid, chatModel);

        String mediaId = toMediaId(uid, sessionType);
        LPRTCStreamModel streamingModel = streamModels.get(mediaId);
        if (streamingModel == null) return;
        streamingModel.status = LPRTCDownStreamStatus.SUBSCRIBED;
        // With webRTCType 1, playVideoStream subscribes with both audio and video on, so the
        // stored mute intent is applied now; playback then starts from onRemoteVideoAvailable.
        // Other types continue directly with the queued action.
        if (sdkContext.getRoomInfo().webRTCType == 1) {
            rtcEngine.muteRemoteAudio(getStreamId(mediaId), streamingModel.muteAudio, getSessionType(mediaId));
            rtcEngine.muteRemoteVideo(getStreamId(mediaId), streamingModel.muteVideo, getSessionType(mediaId));
        } else {
            handleNextAction(mediaId);
        }
    }

    /**
     * Unsubscribe callback. A stream that was UNSUBSCRIBING returns to PUBLISHED so it can be
     * subscribed again, its canvas is released, and any action queued during the transition, such
     * as PLAY_AUDIO from playAudio, runs now.
     */
    public void onUnsubscribeResult(String uid, int sessionType) {
        AliYunLogHelper.getInstance().addDebugLog(logTag, "onUnsubscribeResult......" + "uid=" + uid + "_" + sessionType);
        String mediaId = toMediaId(uid, sessionType);

        LPRTCStreamModel streamingModel = streamModels.get(mediaId);
        if (streamingModel == null) return;
        if (streamingModel.status == LPRTCDownStreamStatus.UNSUBSCRIBING) {
            streamingModel.status = LPRTCDownStreamStatus.PUBLISHED;
        }

        BJYRtcEngine.BJYVideoCanvas canvas = videoCanvases.remove(mediaId);
        if (canvas != null) {
            canvas.dispose();
        }
        handleNextAction(mediaId);
    }

    /**
     * Reports the first frame and, for cloud videos (session type 4), restores the stored playback
     * position. A paused video is paused two seconds later so its first frame stays on screen. A
     * playing one is moved to currentTime seconds, for example 90 becomes 90000 ms.
     */
    public void onFirstFrameAvailable(String uid, int sessionType) {
        if ("-1".equals(uid)) {
            dispatchFirstFrame("-1");
            return;
        }
        LPLogger.d(logTag, "onFirstFrameAvailable uid=" + uid + ", sessionType=" + sessionType);
        String mediaId = toMediaId(uid, sessionType);
        dispatchFirstFrame(mediaId);

        if (getSessionType(mediaId) == 4) {
            LPRtmpStreamModel streamModel = rtmpStreamModels.get(mediaId);
            if (streamModel != null) {
                //暂停状态：延迟2秒后暂停
                if (streamModel.status == 2) {
                    handler.postDelayed(() -> pauseRtmpMedia(mediaId), 2000L);
                }
                //播放状态：跳到当前进度
                if (streamModel.status == 1 && streamModel.currentTime > 0) {
                    rtmpEngine.seekTo(mediaId, streamModel.currentTime * 1000);
                }
            }
        }
    }

    /**
     * Publishes the on or off state of the cloud video "<fromId>_4" only when a media model exists
     * for it. Stop (status 0) turns audio and video off and removes the model, unless the message
     * was replayed from the broadcast cache; any other status turns both on.
     */
    public final void onPlayCloudVideoReceived(LPPlayCloudVideoModel model) {
        LPLogger.d(logTag, "notifyPlayCloudVideoReceived..." + model.toString());
        String id = model.fromId + "_4";
        LPMediaModel localMediaModel = mediaModels.get(id);
        if (localMediaModel != null) {
            if (model.status == 0) {
                if (model.isFromBroadcastCache) {
                    return;
                }
                localMediaModel.videoOn = false;
                localMediaModel.audioOn = false;
                mediaModels.remove(id);
            } else {
                localMediaModel.videoOn = true;
                localMediaModel.audioOn = true;
            }
            sdkContext.getMediaVM().getPlayCloudVideoPublishSubject().onNext(localMediaModel);
        }
    }

    @Override
    public void onPlayCloudVideoStatus(LPPlayCloudVideoModel model) {
        String mediaId = model.fromId + "_4";
        LPRtmpStreamModel lpRtmpStreamModel = rtmpStreamModels.get(mediaId);

        AliYunLogHelper.getInstance().addVerboseLog("云端插播..." + model);
        if (lpRtmpStreamModel != null) {
            switch (model.status) {
                case 0://停止
                    closeRtmpStream(mediaId);
                    onPlayCloudVideoReceived(model);
                    break;
                case 1://播放
                    if (lpRtmpStreamModel.status == 2) {//先暂停，再播放
                        if (!lpRtmpStreamModel.url.equals(model.getUrl())) {//地址变化，重新拉流
                            closeRtmpStream(mediaId);
                            onPlayCloudVideoReceived(model);
                        } else {
                            if (model.currentTime > 0) {
                                rtmpEngine.seekTo(mediaId, model.currentTime * 1000);
                            }
                            if (lpRtmpStreamModel.rate != model.playbackRate) {
                                setRateOfRtmpStream(mediaId, model.playbackRate);
                            }
                            resumeRtmpStream(mediaId);
                        }
                    } else if (lpRtmpStreamModel.status == 1) {//先播放，再播放
                        if (rtmpEngine.getState(mediaId) == MediaPlayer.PLAYER_STATE.UINT) {
                            onPlayCloudVideoReceived(model);
                        } else {
                            if (!lpRtmpStreamModel.url.equals(model.getUrl())) {//地址变化，重新拉流
                                closeRtmpStream(mediaId);
                                onPlayCloudVideoReceived(model);
                            } else {//检测当前播放进度，拉动到合适的地方
                                // Seeks only when the player drifts more than five seconds from
                                // the reported time; for example, position 62000 ms against
                                // currentTime 60 gives a 2000 ms gap, so no seek happens.
                                if (Math.abs(rtmpEngine.getCurrentPosition(mediaId) - model.currentTime * 1000L) > 5000L) {
                                    rtmpEngine.seekTo(mediaId, model.currentTime * 1000);
                                }
                                if (lpRtmpStreamModel.rate != model.playbackRate) {
                                    setRateOfRtmpStream(mediaId, model.playbackRate);
                                }
                            }
                        }
                    } else {
                        onPlayCloudVideoReceived(model);
                    }
                    break;
                case 2://暂停
                    if (rtmpEngine.getState(mediaId) == MediaPlayer.PLAYER_STATE.UINT) {
                        onPlayCloudVideoReceived(model);
                    } else {
                        pauseRtmpStream(mediaId);
                    }
                    break;
            }
        } else {
            //非停止状态下，拉流时
            if (model.status != 0) {
                onPlayCloudVideoReceived(model);
            }
        }
        // Runs for every status, including stop, so the map always ends holding the latest message
        // for this id.
        rtmpStreamModels.put(mediaId, new LPRtmpStreamModel(model));
    }

    /**
     * 流连接状态变化
     */
    public void onStreamStateChanged(String uid, int sessionType, BJYRtcCommon.BJYStreamState state) {
        // Only CONNECTED and FAILED are forwarded; every other engine state is ignored.
        String mediaId = toMediaId(uid, sessionType);
        if (state == BJYRtcCommon.BJYStreamState.CONNECTED) {
            onStreamConnectionChanged(mediaId, true);
        } else if (state == BJYRtcCommon.BJYStreamState.FAILED) {
            onStreamConnectionChanged(mediaId, false);
        }
    }

    public void onSubscriptionChanged(String uid, int sessionType) {
    }

    /**
     * The id "-1" is passed through unchanged because toMediaId would keep it anyway; other ids
     * are normalised before being sent to RTMP listeners.
     */
    public void onBufferingUpdate(String uid, int sessionType, int percent) {
        if (!"-1".equals(uid))
            uid = toMediaId(uid, sessionType);
        for (LPPlayerListener playerListener : playerListeners) {
            if (playerListener instanceof LPRTMPPlayerListener && rtmpEngine != null)
                ((LPRTMPPlayerListener) playerListener).onBufferingUpdate(uid, percent);
        }
    }

    /**
     * Marks the publisher's audio as present, notifies listeners, then runs the next queued action
     * for this stream.
     */
    public void onRemoteAudioAvailable(String uid, int sessionType) {
        AliYunLogHelper.getInstance().addDebugLog(logTag, "onRemoteAudioAvailable......" + "uid=" + uid + "_" + sessionType);
        String mediaId = toMediaId(uid, sessionType);
        LPRTCStreamModel streamingModel = streamModels.get(mediaId);
        if (streamingModel == null) return;
        streamingModel.publisherAudioAvailable = true;
        dispatchAudioAvailable(mediaId);
        handleNextAction(mediaId);
    }

    /**
     * When PLAY_VIDEO heads the queue, it is removed and the stream is played directly, because
     * the video this request waited for has now arrived; any other head action goes through
     * handleNextAction.
     */
    public void onRemoteVideoAvailable(String uid, int sessionType) {
        String mediaId = toMediaId(uid, sessionType);
        LPRTCStreamModel streamingModel = streamModels.get(mediaId);
        if (streamingModel == null) {
            AliYunLogHelper.getInstance().addDebugLog(logTag, "onRemoteVideoAvailable......" + "uid=" + uid + "_" + sessionType + ", 没有对应的streamingModel return了");
            return;
        }
        streamingModel.publisherVideoAvailable = true;

        LPRTCUserAction action = streamingModel.actionQueue.peek();
        LPLogger.d(logTag, "onRemoteVideoAvailable......" + "uid=" + uid + "_" + sessionType + ", action=" + action);
        if (action == LPRTCUserAction.PLAY_VIDEO) {
            streamingModel.actionQueue.poll();
            playVideoStream(mediaId, videoViews.get(mediaId));
        } else {
            handleNextAction(mediaId);
        }
    }

    /**
     * Appends the new resolutions to the existing list, whereas onMixStreamAddress replaces it. If
     * an earlier playMixStream found no address, it is retried with the remembered view and audio
     * mode.
     */
    public void onMixStreamUpdate(String uid, MixSteamAddressBean mixSteamBean) {
        LPLogger.d("url:" + LPJsonUtils.toString(mixSteamBean));
        if (mixSteamBean == null || mixSteamBean.getStreamResolutionList() == null)
            return;

        streamResolutions.addAll(mixSteamBean.getStreamResolutionList());
        cdnCountSubject.onNext(streamResolutions.size());
        //之前因无地址未能播放混流，现在重新播放
        if (mixStreamPending) {
            playMixStream(mainView, mainViewAudioOnly);
        }
    }

    /**
     * 更新混流CDN列表
     */
    public void onMixStreamAddress(String uid, MixSteamAddressBean mixSteamBean) {
        if (mixSteamBean == null || mixSteamBean.getStreamResolutionList() == null)
            return;

        streamResolutions.clear();
        streamResolutions.addAll(mixSteamBean.getStreamResolutionList());
        cdnCountSubject.onNext(streamResolutions.size());
        if (mixSteamBean.getPull() && mainView != null) {
            playMixStream(mainView, mainViewAudioOnly);
        }
    }

    @Override
    public Observable<Integer> getObservableOfCDNCountOfMixStream() {
        return cdnCountSubject;
    }

    @Override
    public boolean switchCDNOfMixStream(int cdnIndex) {
        if (mainView == null || sdkContext == null) {
            return false;
        }
        //不允许请求新混流地址,则返回false
        if (!sdkContext.getSpeakQueueVM().isSupportMixStreaming()) {
            return false;
        }
        this.cdnIndex = cdnIndex;
        //改变成功，进行推流切换，返回true
        stopWarmUpVideo();
        playMixStream(mainView, mainViewAudioOnly);
        return true;
    }

    @Override
    public int getCDNCountOfMixStream() {
        // Never returns less than 1, so callers can take a modulo without a zero divisor.
        if (sdkContext == null) {
            return 1;
        }
        if (sdkContext.enableBLive()) {
            return Math.max(streamResolutions.size(), 1);
        }
        return Math.max(sdkContext.getMasterInfo().cdnDomains.size(), 1);
    }

    @Override
    public int getCDNIndexOfMixStream() {
        // For example, after three retries cdnIndex is 3, and with two CDNs this returns 1.
        return cdnIndex % getCDNCountOfMixStream();
    }

    @Override
    public List<LPLoginModel.LPNetworkCDN> getCDNListOfMixStream() {
        if (sdkContext == null) {
            return new ArrayList<>();
        }
        if (sdkContext.enableBLive()) {
            List<LPLoginModel.LPNetworkCDN> networkCDNS = new ArrayList<>();
            if (streamResolutions.isEmpty()) {
                return networkCDNS;
            }
            List<StreamCDNInfo> lpStreamCDNS = streamResolutions.get(cdnIndex % streamResolutions.size()).getCdnList();
            for (StreamCDNInfo lpStreamCDN : lpStreamCDNS) {
                if (TextUtils.isEmpty(cdnResolutionSuffix)) {
                    if (BLiveDef.BLiveResolution.Raw == lpStreamCDN.getResolution()) {
                        LPLoginModel.LPNetworkCDN cdn = new LPLoginModel.LPNetworkCDN();
                        cdn.pull = lpStreamCDN.getRtmpUrl();
                        networkCDNS.add(cdn);
                    }
                } else {
                    if (isMcu4x3Ratio()) {
                        if (BLiveDef.BLiveResolution.High4x3 == lpStreamCDN.getResolution()) {
                            LPLoginModel.LPNetworkCDN cdn = new LPLoginModel.LPNetworkCDN();
                            cdn.pull = lpStreamCDN.getRtmpUrl();
                            networkCDNS.add(cdn);
                        }
                    } else {
                        if (BLiveDef.BLiveResolution.High16x9 == lpStreamCDN.getResolution()) {
                            LPLoginModel.LPNetworkCDN cdn = new LPLoginModel.LPNetworkCDN();
                            cdn.pull = lpStreamCDN.getRtmpUrl();
                            networkCDNS.add(cdn);
                        }
                    }
                }
            }
            return networkCDNS;
        } else {
            List<LPLoginModel.LPNetworkCDN> networkCDNS = new ArrayList<>();
            for (Map.Entry<Integer, LPLoginModel.LPNetworkCDN> entry : sdkContext.getMasterInfo().cdnDomains.entrySet()) {
                networkCDNS.add(entry.getValue());
            }
            return networkCDNS;
        }
    }

    public final boolean isMcu4x3Ratio() {
        return TextUtils.equals(sdkContext.getPartnerConfig().mcuVideoRatio, "4x3");
    }

    /**
     * Plays the "-1" stream. Before class starts with warm-up enabled, it plays warm-up item index
     * modulo list size and then increments index, so consecutive calls step through the list.
     * Otherwise it plays the mixed-stream URL; when there is none yet, it only remembers the
     * container and audio mode for a later retry.
     */
    public final void playMixStream(LPVideoView container, boolean audioOnly) {
        LPWarmingUpVideoModel lpWarmingUpVideoModel = sdkContext.getGlobalVM().getLPWarmingUpVideoModel();
        if (!sdkContext.getGlobalVM().isClassStarted() && sdkContext.getGlobalVM().enableWarmingUpVideo()) {
            //如果之前已经在播放，就先关闭原来的视频
            if (warmingUpActive) {
                stopWarmUpVideo();
            }

            List<LPWarmingUpVideoModel.ListBean> list = lpWarmingUpVideoModel.list;
            String videoUrl = list.get(lpWarmingUpVideoModel.index % list.size()).url;
            playRtmpUrl("-1", videoUrl, audioOnly, container);
            lpWarmingUpVideoModel.index++;
            lpWarmingUpVideoModel.isPlaying = true;
        } else {
            //没有url返回
            if (TextUtils.isEmpty(getMixStreamUrl())) {
                mainView = container;
                mainViewAudioOnly = audioOnly;
                return;
            }

            if (warmingUpActive) {
                stopWarmUpVideo();
            }

            if (lpWarmingUpVideoModel != null) {
                lpWarmingUpVideoModel.isPlaying = false;
            }

            playRtmpUrl("-1", getMixStreamUrl(), audioOnly, container);
        }
        if (container != null) {
            updateWaterMark("-1", container);
        }

        mainViewAudioOnly = audioOnly;
        warmingUpActive = true;
    }

    /**
     * Holds the class-level lock, so it is serialised across all player instances. In BLive mode
     * it returns the FLV URL chosen the same way as getCDNListOfMixStream; if no entry matches, it
     * falls through to the CDN domains. Room 100 with suffix "_640x360" gives a stream name ending
     * in "/mgclient/100-webrtc-mixstreams_640x360", and a broadcast uses the broadcast room id
     * instead.
     */
    public String getMixStreamUrl() {
        synchronized (LPRTCPlayerBase.class) {
            if (sdkContext == null || sdkContext.getMasterInfo() == null) {
                return "";
            }
            if (sdkContext.enableBLive()) {
                //如果正在请求地址或者未请求地址则立即返回空
                if (streamResolutions.isEmpty()) {
                    // Returning empty here makes playMixStream wait, and the flag lets
                    // onMixStreamUpdate start playback once addresses arrive.
                    mixStreamPending = true;
                    return "";
                }
                List<StreamCDNInfo> lpStreamCDNS = streamResolutions.get(cdnIndex % streamResolutions.size()).getCdnList();
                String url = "";
                for (StreamCDNInfo lpStreamCDN : lpStreamCDNS) {
                    if (TextUtils.isEmpty(cdnResolutionSuffix)) {
                        if (BLiveDef.BLiveResolution.Raw == lpStreamCDN.getResolution()) {
                            url = lpStreamCDN.getFlvUrl();
                            break;
                        }
                    } else {
                        if (isMcu4x3Ratio()) {
                            if (BLiveDef.BLiveResolution.High4x3 == lpStreamCDN.getResolution()) {
                                url = lpStreamCDN.getFlvUrl();
                                break;
                            }
                        } else {
                            if (BLiveDef.BLiveResolution.High16x9 == lpStreamCDN.getResolution()) {
                                url = lpStreamCDN.getFlvUrl();
                                break;
                            }
                        }
                    }

                }
                if (!TextUtils.isEmpty(url)) {
                    return url;
                }
            }
            List<LPLoginModel.LPNetworkCDN> networkCDNS = new ArrayList<>();
            for (Map.Entry<Integer, LPLoginModel.LPNetworkCDN> entry : sdkContext.getMasterInfo().cdnDomains.entrySet()) {
                networkCDNS.add(entry.getValue());
            }
            if (networkCDNS.isEmpty()) {
                return "";
            }
            return "rtmp://" +
                    networkCDNS.get((cdnIndex % networkCDNS.size())).pull +
                    "/mgclient/" +
                    (sdkContext.isBroadcasting() ? sdkContext.getBroadcastRoomId() : String.valueOf(sdkContext.getRoomInfo().roomId)) +
                    "-webrtc-mixstreams" + cdnResolutionSuffix;
        }
    }

    /**
     * Closes whatever runs on "-1", warm-up or mixed stream, and clears the warm-up flags.
     * warmingUpActive is cleared only when a context exists.
     */
    public final void stopWarmUpVideo() {
        closeRtmpStream("-1");
        if (sdkContext != null) {
            LPWarmingUpVideoModel lpWarmingUpVideoModel = sdkContext.getGlobalVM().getLPWarmingUpVideoModel();
            if (lpWarmingUpVideoModel != null) {
                lpWarmingUpVideoModel.isPlaying = false;
            }

            warmingUpActive = false;
        }
    }

    /**
     * 混流播放失败时：暖场视频重播当前一个，否则切换到下一个CDN
     */
    public void retryMixStream(String mediaId) {
        if (!"-1".equals(mediaId)) {
            return;
        }
        LPWarmingUpVideoModel lpWarmingUpVideoModel = sdkContext.getGlobalVM().getLPWarmingUpVideoModel();
        if (!sdkContext.getGlobalVM().isClassStarted() && sdkContext.getGlobalVM().enableWarmingUpVideo()
                && lpWarmingUpVideoModel.isPlaying && lpWarmingUpVideoModel.index > 0) {
            lpWarmingUpVideoModel.index--;
        } else {
            cdnIndex++;
        }
        stopWarmUpVideo();
        playMixStream(mainView, mainViewAudioOnly);
    }

    @Override
    public void onMediaUpdate(LPMediaModel mediaModel) {
        if (mediaModel.getMediaSourceType() == LPConstants.MediaSourceType.Media &&
                !warmingUpActive) {
            handleMediaSource(mediaModel);
        }

        if (shouldHandleMedia(mediaModel)) {
            if (mediaModel.videoOn || mediaModel.audioOn) {
                notifyMediaPublish(mediaModel.getMediaId());//通知播放
            } else {
                sdkContext.getMediaVM().getMediaPublishSubject().onNext(toPublishModel(mediaModel));//停止播放
            }
        }
    }

    /**
     * Subclass hooks used by onMediaUpdate and notifyMediaPublish: handling media-source updates,
     * filtering media, and converting a media model into the form published on the media subject.
     */
    public abstract void handleMediaSource(LPMediaModel mediaModel);

    public abstract boolean shouldHandleMedia(LPMediaModel mediaModel);

    public abstract LPMediaModel toPublishModel(LPMediaModel mediaModel);

    /**
     * Does nothing when no media model is stored for the id.
     */
    public void notifyMediaPublish(String mediaId) {
        LPLogger.d(logTag, "notifyMediaPublish " + mediaId);
        LPMediaModel lpMediaModel = mediaModels.get(mediaId);
        if (lpMediaModel != null) {
            sdkContext.getMediaVM().getMediaPublishSubject().onNext(toPublishModel(lpMediaModel));
        }
    }

    /**
     * Thin entry points for engine callbacks that forward to the on* handlers with the argument
     * order of the handlers.
     */
    public void notifyPublishResult(int sessionType, String uid) {
        onPublishResult(uid, sessionType);
    }

    public void notifyMediaUnPublishResult(int sessionType, String uid) {
        onUnPublishResult(uid, sessionType);
    }

    public void notifyRemoteVideoAvailable(String uid, int sessionType) {
        onRemoteVideoAvailable(uid, sessionType);
    }

    /**
     * Empty uids are dropped. Sizes are published rather than applied here so that
     * subscribeVideoSizeChange can handle them on the main thread.
     */
    public void notifyVideoSize(String uid, int width, int height, int sessionType) {
        if (TextUtils.isEmpty(uid)) return;
        //保存视频大小,设置水印使用
        LPVideoSizeModel videoSizeModel = new LPVideoSizeModel(uid, width, height, sessionType);
        videoSizeSubject.onNext(videoSizeModel);
    }

    public void notifyFirstFrame(String uid, int sessionType) {
        onFirstFrameAvailable(uid, sessionType);
    }

    @Override
    public void playVideo(String mediaId, LPVideoView container, LPConstants.VideoDefinition streamType) {
        playVideo(mediaId, container);
    }

    @Override
    public boolean setLinkTypeTcpWithCdn(String mediaId) {
        return false;
    }

    @Override
    public boolean setLinkType(LPConstants.LPLinkType type) {
        return false;
    }

    @Override
    @Deprecated
    public boolean switchUdpDownLinkServer() {
        return false;
    }

    @Override
    public LPConstants.LPLinkType getLinkType() {
        return LPConstants.LPLinkType.UDP;
    }

    @Override
    public Flowable<LPConstants.LPLinkType> getObservableOfLinkType() {
        return Flowable.empty();
    }

    @Override
    public Map<Object, Object> getStreamInfo(int index) {
        return new HashMap<>();
    }

    @Override
    public void setCDNResolution(LPConstants.LPCDNResolution resolution) {
        if (resolution == LPConstants.LPCDNResolution.ORIGINAL) {
            cdnResolutionSuffix = "";
        } else {
            cdnResolutionSuffix = "_" + (isMcu4x3Ratio() ? "640x480" : "640x360");
        }
    }

    @Override
    public void playVideo(String mediaId, LPVideoView container) {
        // "-1" always plays the mixed stream with video; other ids go through the per-stream path.
        if (mediaId.equals("-1")) {
            playMixStream(container, false);
        } else {
            playVideoStream(mediaId, container);
        }
    }

    @Override
    public void setRemoteVideoStreamType(String mediaId, BJYRtcCommon.DualStreamType streamType) {
        if (rtcEngine == null) return;
        int result = rtcEngine.setRemoteVideoStreamType(getStreamId(mediaId), getSessionType(mediaId), streamType);
        LPLogger.e(logTag, "setRemoteVideoStreamType mediaId=" + mediaId + ", streamType" +
                (streamType == BJYRtcCommon.DualStreamType.VIDEO_STREAM_HIGH ? "大流" : "小流") + ", result=" + result);
    }

    /**
     * Nothing is played when the current user has a replaceUserNumber or when no container is
     * given. A paused or playing cloud video with a stored URL is played over RTMP from its stored
     * position and rate. A main camera that an external camera user may replace keeps its audio,
     * while the external camera's video is shown in the container. Otherwise the view is
     * registered and the stream status decides between subscribing, playing now, or queueing
     * PLAY_VIDEO.
     */
    public void playVideoStream(String mediaId, LPVideoView container) {
        LPLogger.d(logTag, "doPlayVideo " + Log.getStackTraceString(new Exception("test")));
        if (!TextUtils.isEmpty(sdkContext.getCurrentUser().replaceUserNumber)) {
            return;
        }
        if (container == null) {
            return;
        }

        if (getSessionType(mediaId) == 4) {
            LPRtmpStreamModel streamModel = rtmpStreamModels.get(mediaId);
            if (streamModel != null && !TextUtils.isEmpty(streamModel.url)) {
                if (streamModel.status == 1 || streamModel.status == 2) {//如果是暂停状态，那么也将画面显示在界面上
                    playRtmpStream(mediaId, streamModel.url, false, streamModel.currentTime, streamModel.rate, container);
                    return;
                }
            }
        }

        if (rtcEngine == null) return;
        //使用外接设备，替换
        LPMediaModel model = mediaModels.get(mediaId);
        if (model != null && model.user != null && sdkContext.getSpeakQueueVM().hasAsCameraUser()
                && model.getMediaSourceType() == LPConstants.MediaSourceType.MainCamera
                && sdkContext.getSpeakQueueVM().getAsCameraModel().getUser().canReplaceOtherUser(model.user)) {
            playAVClose(mediaId);
            playAVClose(sdkContext.getSpeakQueueVM().getAsCameraModel().getMediaId());
            playAudio(mediaId);
            playVideo(sdkContext.getSpeakQueueVM().getAsCameraModel().getMediaId(), container);
            AliYunLogHelper.getInstance().addDebugLog("播放外接设备视频，开始......" + "外接设备uid=" + sdkContext.getSpeakQueueVM().getAsCameraModel().getMediaId());
            return;
        }

        updateWaterMark(mediaId, container);
        videoViews.put(mediaId, container);

        LPRTCStreamModel streamingModel = streamModels.get(mediaId);
        // With no model yet, PLAY_VIDEO is queued and onPublishResult runs it once the stream is
        // published.
        if (streamingModel == null) {
            LPLogger.d(logTag, "no streamingModel mediaId=" + mediaId);
            streamingModel = new LPRTCStreamModel();
            enqueueUserAction(streamingModel.actionQueue, LPRTCUserAction.PLAY_VIDEO);
            streamModels.put(mediaId, streamingModel);
            return;
        }
        AliYunLogHelper.getInstance().addDebugLog(logTag, "播放视频，开始......" + "uid=" + mediaId + ", muteAudio=" + streamingModel.muteAudio + ", muteVideo=" + streamingModel.muteVideo + ", stat=" + streamingModel.status.name());

        //根据不同的状态进行对应处理
        switch (streamingModel.status) {
            case PUBLISHED:
                // A stream muted for both audio and video is closed instead of subscribed.
                if (streamingModel.muteAudio && streamingModel.muteVideo) {
                    enqueueUserAction(streamingModel.actionQueue, LPRTCUserAction.PLAY_CLOSE);
                    break;
                }
                // webRTCType 1 always subscribes to audio and video and applies mutes after the
                // subscribe result; other types subscribe only once the publisher's video is
                // available, with the stored mute flags. The queued PLAY_VIDEO then renders the
                // video after subscription.
                if (sdkContext.getRoomInfo().webRTCType == 1) {
                    rtcEngine.subscribe(getStreamId(mediaId), true, true, getSessionType(mediaId));
                    streamingModel.status = LPRTCDownStreamStatus.SUBSCRIBING;
                } else if (streamingModel.publisherVideoAvailable && !streamingModel.isVideoPlaying) {
                    rtcEngine.subscribe(getStreamId(mediaId), !streamingModel.muteAudio, !streamingModel.muteVideo, getSessionType(mediaId));
                    streamingModel.status = LPRTCDownStreamStatus.SUBSCRIBING;
                }
                enqueueUserAction(streamingModel.actionQueue, LPRTCUserAction.PLAY_VIDEO);
                break;
            case SUBSCRIBED:
                // Video not yet available is left queued and picked up by onRemoteVideoAvailable.
                if (streamingModel.publisherVideoAvailable && !streamingModel.isVideoPlaying) {
                    callEnginePlayVideo(mediaId);
                } else {
                    enqueueUserAction(streamingModel.actionQueue, LPRTCUserAction.PLAY_VIDEO);
                }
                break;
            case SUBSCRIBING:
            case UNSUBSCRIBING:
            case UNPUBLISHED:
                // Older queued actions are discarded so that only this play request runs when the
                // transition ends.
                streamingModel.actionQueue.clear();
                enqueueUserAction(streamingModel.actionQueue, LPRTCUserAction.PLAY_VIDEO);
                break;
            case SUBSCRIBING_AUDIO:
                // The audio-only subscription must be closed first, so CLOSE and then VIDEO are
                // queued; the queue becomes [PLAY_CLOSE, PLAY_VIDEO].
                enqueueUserAction(streamingModel.actionQueue, LPRTCUserAction.PLAY_CLOSE);
                enqueueUserAction(streamingModel.actionQueue, LPRTCUserAction.PLAY_VIDEO);
                break;
        }
    }

    /**
     * Binds the stream to a canvas inside the registered view and starts engine playback; it
     * returns silently when no view is registered. Audio is flagged as playing only when it is not
     * muted. Session types 0 and 1 follow the view's Fit or Fill setting, while other types always
     * fit.
     */
    public final void callEnginePlayVideo(String mediaId) {
        LPVideoView videoView = videoViews.get(mediaId);
        if (videoView == null) {
            return;
        }
        AliYunLogHelper.getInstance().addDebugLog(logTag, "播放视频，成功......" + "uid=" + mediaId);
        int webRTCType = sdkContext.getRoomInfo().webRTCType;
        BJYRtcEngine.BJYVideoCanvas canvas;
        // webRTCType 3 creates a fresh canvas on every call and disposes the one it replaces. Other
        // types reuse the cached canvas until onUnsubscribeResult or onUnPublishResult disposes
        // it. Type 2 always asks for a surface view.
        if (webRTCType == 3) {
            canvas = rtcEngine.createVideoCanvas(getStreamId(mediaId),
                    videoView.getPreferredViewType() == LPConstants.LPVideoViewType.SURFACE_VIEW);
            BJYRtcEngine.BJYVideoCanvas previous = videoCanvases.put(mediaId, canvas);
            if (previous != null) {
                previous.dispose();
            }
        } else if (videoCanvases.containsKey(mediaId)) {
            canvas = videoCanvases.get(mediaId);
        } else {
            canvas = rtcEngine.createVideoCanvas(getStreamId(mediaId),
                    webRTCType == 2 || videoView.getPreferredViewType() == LPConstants.LPVideoViewType.SURFACE_VIEW);
            videoCanvases.put(mediaId, canvas);
        }
        if (canvas != null && canvas.getCanvas() != null) {
            AliYunLogHelper.getInstance().addDebugLog(logTag, "callEnginePlayVideo mediaId " + mediaId);
            videoView.setHolderView(canvas.getCanvas());
            rtcEngine.play(getStreamId(mediaId), canvas, getSessionType(mediaId));
            LPRTCStreamModel streamingModel = streamModels.get(mediaId);
            streamingModel.isVideoPlaying = true;
            streamingModel.isAudioPlaying = !streamingModel.muteAudio;
            //会话类型0、1按视图比例渲染，其他类型自适应
            if (getSessionType(mediaId) != 0 && getSessionType(mediaId) != 1) {
                canvas.setRenderMode(BJYRtcCommon.BJYRtcRenderMode.BJYRtcRenderModeFit);
            } else {
                canvas.setRenderMode(videoView.getAspectRatio() == LPConstants.LPAspectRatio.Fit
                        ? BJYRtcCommon.BJYRtcRenderMode.BJYRtcRenderModeFit
                        : BJYRtcCommon.BJYRtcRenderMode.BJYRtcRenderModeFill);
            }
            dispatchVideoPlaying(mediaId);
        }
    }

    @Override
    public void playVideoOfRtmpStream(String mediaId, LPVideoView container) {
        final String url = sdkContext.getMediaVM().getMediaCoursewareUrl(mediaId);
        if (!TextUtils.isEmpty(url)) {
            playRtmpUrl(mediaId, url, false, container);
        }
    }

    @Override
    public void setWebrtcEngine(BJYRtcEngine rtcEngine) {
        this.rtcEngine = rtcEngine;
        if (rtcEngine == null) {
            leaveRoom();
        }
    }

    /**
     * 停止rtmp流
     *
     * @param mediaId
     */
    @Override
    public void stopRtmpStream(String mediaId) {
        // Closes with session type 0 without checking player state and leaves rtmpStreamModels as
        // they are, unlike closeRtmpStream.
        rtmpEngine.playAVClose(mediaId, 0);
        if ("-1".equals(mediaId)) {
            mixStreamPending = false;
        }
    }

    @Override
    public void pauseRtmpStream(String mediaId) {
        rtmpEngine.pause(mediaId);
    }

    @Override
    public void resumeRtmpStream(String mediaId) {
        rtmpEngine.resume(mediaId);
    }

    @Override
    public int getCurrentPositionOfRtmpStream(String mediaId) {
        // The engine reports milliseconds; integer division gives whole seconds, for example 12999
        // ms reads as 12.
        return (int) (rtmpEngine.getCurrentPosition(mediaId) / 1000L);
    }

    @Override
    public int getDurationOfRtmpStream(String mediaId) {
        return (int) (rtmpEngine.getDuration(mediaId) / 1000L);
    }

    @Override
    public void seekRtmpStream(String mediaId, int seconds) {
        // Converts seconds to milliseconds for the engine, for example 75 becomes 75000.
        rtmpEngine.seekTo(mediaId, seconds * 1000);
    }

    @Override
    public void setRateOfRtmpStream(String mediaId, float rate) {
        rtmpEngine.setSpeed(mediaId, rate);
    }

    /**
     * Normalises an engine uid into a media id. Ids that already contain an underscore are
     * returned unchanged; others have a trailing "1" turned into "0" and the session type appended
     * unless it is 0. For example, "12341" with session 1 gives "12340_1", and "12340" with
     * session 0 stays "12340".
     */
    public String toMediaId(String userId, int sessionType) {
        if ("-1".equals(userId)) {
            return "-1";
        }
        if (TextUtils.isEmpty(userId)) {
            return "";
        }
        String mediaId = userId;
        if (!userId.contains("_")) {
            if (userId.endsWith("1")) {
                mediaId = mediaId.substring(0, mediaId.length() - 1).concat("0");
            }
            if (sessionType != 0) {
                mediaId = mediaId.concat("_").concat(String.valueOf(sessionType));
            }
        }
        return mediaId;
    }

    /**
     * Expects the text after the first underscore to be an integer; ids without an underscore are
     * session 0.
     */
    public int getSessionType(String mediaId) {
        int sessionType = 0;
        if (mediaId.contains("_")) {
            sessionType = Integer.parseInt(mediaId.substring(mediaId.indexOf("_") + 1));
        }
        return sessionType;
    }

    /**
     * Inverse of toMediaId for engine calls: the session suffix is removed, and for session types
     * 1, 3 and 5 the last character becomes "1". For example, "12340_1" gives "12341", while
     * "12340_2" gives "12340".
     */
    public String getStreamId(String mediaId) {
        int sessionType = getSessionType(mediaId);

        String result = mediaId;
        if (mediaId.contains("_")) {
            result = mediaId.substring(0, mediaId.indexOf("_"));
        }

        if (sessionType == 1 ||
                sessionType == 3 ||
                sessionType == 5) {
            result = result.substring(0, result.length() - 1).concat("1");
        }
        return result;
    }

    /**
     * A cloud video tracked in rtmpStreamModels is closed over RTMP when its player is active;
     * otherwise the RTC path runs. Closing a replaceable main camera also closes the external
     * camera shown in its place.
     */
    public final void closeAVStream(String mediaId) {
        LPLogger.d(logTag, "doPlayAVClose " + Log.getStackTraceString(new Exception("test")));
        if (getSessionType(mediaId) == 4 && rtmpStreamModels.get(mediaId) != null && closeRtmpStream(mediaId)) {
            return;
        }

        if (rtcEngine == null) return;

        LPMediaModel mediaModel = mediaModels.get(mediaId);
        if (mediaModel != null && mediaModel.user != null && sdkContext.getSpeakQueueVM().hasAsCameraUser()
                && mediaModel.getMediaSourceType() == LPConstants.MediaSourceType.MainCamera
                && sdkContext.getSpeakQueueVM().getAsCameraModel().getUser().canReplaceOtherUser(mediaModel.user)) {
            playAVClose(sdkContext.getSpeakQueueVM().getAsCameraModel().getMediaId());
        }

        LPRTCStreamModel streamingModel = streamModels.get(mediaId);
        if (streamingModel == null) return;
        AliYunLogHelper.getInstance().addDebugLog(logTag, "关闭视频..." + "uid=" + mediaId + " stat:" + streamingModel.status.name());
        switch (streamingModel.status) {
            // The subscribe result is still pending, so the close is queued and runs when
            // onSubscribeResult calls handleNextAction.
            case SUBSCRIBING:
            case SUBSCRIBING_AUDIO:
                enqueueUserAction(streamingModel.actionQueue, LPRTCUserAction.PLAY_CLOSE);
                break;
            case PUBLISHED:
                streamingModel.isVideoPlaying = false;
                streamingModel.isAudioPlaying = false;
                break;
            case SUBSCRIBED:
                // Mute intent is reset here, so a later play subscribes with audio and video on;
                // onUnsubscribeResult moves the status back to PUBLISHED.
                rtcEngine.unsubscribe(getStreamId(mediaId), getSessionType(mediaId));
                streamingModel.isVideoPlaying = false;
                streamingModel.isAudioPlaying = false;
                streamingModel.muteVideo = false;
                streamingModel.muteAudio = false;
                streamingModel.status = LPRTCDownStreamStatus.UNSUBSCRIBING;
                break;
        }
    }

    /**
     * 关闭指定媒体的音视频
     *
     * @param mediaId 用户id
     */
    @Override
    public void playAVClose(String mediaId) {
        // "-1" stops warm-up or mixed-stream playback instead of an RTC stream.
        if (mediaId.equals("-1")) {
            stopWarmUpVideo();
        } else {
            closeAVStream(mediaId);
        }
    }

    @Override
    public void playAudioOfRtmpStream(String mediaId) {
        // Plays the courseware URL for this media id as audio only; nothing happens when the URL
        // is empty.
        final String url = sdkContext.getMediaVM().getMediaCoursewareUrl(mediaId);
        if (!TextUtils.isEmpty(url)) {
            playRtmpUrl(mediaId, url, true, null);
        }
    }

    /**
     * 播放指定媒体的音频
     *
     * @param mediaId 用户id
     */
    @Override
    public void playAudio(String mediaId) {
        // The RTC engine is required even for the mixed-stream and cloud-video branches below, so
        // after release nothing plays.
        if (rtcEngine == null) return;
        if (mediaId.equals("-1")) {
            playMixStream(null, true);
            return;
        }
        if (getSessionType(mediaId) == 4) {
            LPRtmpStreamModel streamModel = rtmpStreamModels.get(mediaId);
            if (streamModel != null && !TextUtils.isEmpty(streamModel.url)) {
                if (streamModel.status == 1 || streamModel.status == 2) {
                    playRtmpStream(mediaId, streamModel.url, true, streamModel.currentTime, streamModel.rate, null);
                    return;
                }
            }
        }

        LPRTCStreamModel streamingModel = streamModels.get(mediaId);
        // With no model yet, PLAY_AUDIO is queued and onPublishResult runs it once the stream is
        // published.
        if (streamingModel == null) {
            streamingModel = new LPRTCStreamModel();
            enqueueUserAction(streamingModel.actionQueue, LPRTCUserAction.PLAY_AUDIO);
            streamModels.put(mediaId, streamingModel);
            return;
        }

        AliYunLogHelper.getInstance().addDebugLog(logTag, "播放音频，开始......" + "uid=" + mediaId + ", sta=" + streamingModel.status);

        //根据不同的状态进行对应处理
        switch (streamingModel.status) {
            case PUBLISHED:
                if (streamingModel.muteAudio) {
                    enqueueUserAction(streamingModel.actionQueue, LPRTCUserAction.PLAY_CLOSE);
                    break;
                }
                // Subscribes audio only. SUBSCRIBING_AUDIO lets a later playVideoStream know it
                // must close before subscribing with video.
                rtcEngine.subscribe(getStreamId(mediaId), true, false, getSessionType(mediaId));
                streamingModel.isAudioPlaying = true;
                streamingModel.status = LPRTCDownStreamStatus.SUBSCRIBING_AUDIO;
                break;
            case SUBSCRIBING:
            case SUBSCRIBING_AUDIO:
                // A subscription is already under way, so pending actions are dropped and that
                // subscription decides the result.
                streamingModel.actionQueue.clear();
                break;
            case UNSUBSCRIBING:
                // Runs after onUnsubscribeResult returns the stream to PUBLISHED.
                enqueueUserAction(streamingModel.actionQueue, LPRTCUserAction.PLAY_AUDIO);
                break;
        }
    }

    /**
     * Takes exactly one action from the head of the queue and replays it through the public play
     * or close methods. Those methods re-check the status and may queue again. The stream must
     * already have a model.
     */
    public void handleNextAction(String mediaId) {
        LPRTCUserAction nextAction = streamModels.get(mediaId).actionQueue.poll();
        if (nextAction == null) {
            LPLogger.d(logTag, "handleNextAction no action mediaId=" + mediaId);
            return;
        }
        switch (nextAction) {
            case PLAY_VIDEO:
                playVideo(mediaId, videoViews.get(mediaId));
                break;
            case PLAY_AUDIO:
                playAudio(mediaId);
                break;
            case PLAY_CLOSE:
                playAVClose(mediaId);
                break;
        }
    }

    /**
     * 动作入队：关闭会清空队列，播放视频会取代播放音频，重复的动作不再入队
     */
    public final synchronized void enqueueUserAction(Queue<LPRTCUserAction> actionQueue, LPRTCUserAction action) {
        if (action == null || actionQueue == null) {
            return;
        }
        if (action == LPRTCUserAction.PLAY_CLOSE) {
            actionQueue.clear();
            actionQueue.offer(action);
        } else if (action == LPRTCUserAction.PLAY_VIDEO) {
            actionQueue.remove(LPRTCUserAction.PLAY_AUDIO);
            if (!actionQueue.contains(action)) {
                actionQueue.offer(action);
            }
        } else if (!actionQueue.contains(action)) {
            actionQueue.offer(action);
        }
    }

    /**
     * 播放rtmp/flv地址
     *
     * @param mediaId
     * @param url
     * @param audioOnly
     * @param currentTime
     * @param rate
     * @param container
     */
    public final void playRtmpStream(String mediaId, String url, boolean audioOnly, int currentTime, float rate, LPVideoView container) {
        AliYunLogHelper.getInstance().addDebugLog(logTag, "播放rtmp流,地址链接：" + url + "," + "mediaId=" + mediaId + ", startTime=" + currentTime + ", audioOnly=" + audioOnly);
        //开始播放
        rtmpEngine.setBufferTcp(sdkContext.getBufferTime());
        if (container != null) {
            container.setHolderView(new SurfaceRenderView(sdkContext.getContext()));
            container.setZOrderMediaOverlay(false);
            int aspRatio = 0;
            if (container.getAspectRatio() == LPConstants.LPAspectRatio.Fill) {
                aspRatio = 1;
            }
            rtmpEngine.setDisplayMode(aspRatio);
        }

        if (audioOnly) {
            rtmpEngine.playAV(mediaId, url, true, false, null, getSessionType(mediaId));
        } else if (container != null && container.holderView instanceof SurfaceRenderView) {
            rtmpEngine.playAV(mediaId, url, true, true, (SurfaceRenderView) container.holderView, getSessionType(mediaId));
        }
        //设置播放倍数
        setRateOfRtmpStream(mediaId, rate);

        mainView = container;
        // Set here and cleared in closeRtmpStream; it is a static flag shared across the SDK.
        LiveSDK.USE_IJK_PULL_STREAM = true;
    }

    public final void playRtmpUrl(String mediaId, String url, boolean audioOnly, LPVideoView lpVideoView) {
        // Starts from position 0 at normal speed.
        playRtmpStream(mediaId, url, audioOnly, 0, 1.0F, lpVideoView);
    }

    /**
     * Closes only a player whose state lies strictly between UINT and STOPPING in enum order, that
     * is one that has started and is not yet stopping. It returns true when it closed, which
     * closeAVStream uses to skip the RTC path.
     */
    public final boolean closeRtmpStream(String mediaId) {
        //先判断是否播放中
        if (rtmpEngine.getState(mediaId).ordinal() > MediaPlayer.PLAYER_STATE.UINT.ordinal() && rtmpEngine.getState(mediaId).ordinal() < MediaPlayer.PLAYER_STATE.STOPPING.ordinal()) {
            LPLogger.d(logTag, "playCloseRtmpStream......" + "mediaId=" + mediaId);

            rtmpEngine.playAVClose(mediaId, getSessionType(mediaId));
            rtmpStreamModels.remove(mediaId);
            LiveSDK.USE_IJK_PULL_STREAM = false;
            mixStreamPending = false;
            return true;
        }
        return false;
    }

    @Override
    public void enableSpeakerPhone(boolean enable) {
        if (rtcEngine != null) {
            rtcEngine.enableSpeakerphone(enable);
        }
    }

    @Override
    public void muteAllRemoteAudio(boolean muteAudio) {
        if (rtcEngine != null) {
            rtcEngine.muteAllRemoteAudio(muteAudio);
            for (LPRTCStreamModel streamingModel : streamModels.values()) {
                streamingModel.isAudioPlaying = !muteAudio;
                streamingModel.muteAudio = muteAudio;
            }
        }
    }

    @Override
    public void muteAllRemoteVideo(boolean muteVideo) {
        if (rtcEngine != null) {
            rtcEngine.muteAllRemoteVideo(muteVideo);
            for (LPRTCStreamModel streamingModel : streamModels.values()) {
                streamingModel.isVideoPlaying = !muteVideo;
                streamingModel.muteVideo = muteVideo;
            }
        }
    }

    @Override
    public void muteRemoteAudio(String mediaId, boolean muteAudio) {
        LPRTCStreamModel streamingModel = streamModels.get(mediaId);
        if (streamingModel != null) {
            if (streamingModel.status == LPRTCDownStreamStatus.SUBSCRIBED) {
                rtcEngine.muteRemoteAudio(getStreamId(mediaId), muteAudio, getSessionType(mediaId));
                streamingModel.isAudioPlaying = !muteAudio;
            }
            streamingModel.muteAudio = muteAudio;
            LPLogger.d(logTag, "muteAudio user_id:" + mediaId + "--mute:" + muteAudio);
        }
    }

    @Override
    public void muteRemoteVideo(String mediaId, boolean muteVideo) {
        LPRTCStreamModel streamingModel = streamModels.get(mediaId);
        if (streamingModel != null) {
            if (streamingModel.status == LPRTCDownStreamStatus.SUBSCRIBED) {
                rtcEngine.muteRemoteVideo(getStreamId(mediaId), muteVideo, getSessionType(mediaId));
                streamingModel.isVideoPlaying = !muteVideo;
            }
            streamingModel.muteVideo = muteVideo;
            LPLogger.d(logTag, "muteVideo user_id:" + mediaId + "--mute:" + muteVideo);
        }
    }

    public void notifyPlayComplete(String uid, int sessionType) {
        // Forwards completion to RTMP listeners, and when the "-1" stream ends, advances the
        // warm-up playlist.
        uid = "-1".equals(uid) ? uid : toMediaId(uid, sessionType);

        for (LPPlayerListener playerListener : playerListeners) {
            if (playerListener instanceof LPRTMPPlayerListener && rtmpEngine != null)
                ((LPRTMPPlayerListener) playerListener).onPlayComplete(uid);
        }

        if ("-1".equals(uid)) {
            playWarmUpIfNeeded();
        }
    }

    /**
     * The next warm-up item plays when looping or when items remain. For example, with a list of 3
     * and index 3 after the third item, a non-looping playlist stops.
     */
    public void playWarmUpIfNeeded() {
        //暖场视频播放完毕后播放下一个
        if (sdkContext.getGlobalVM().enableWarmingUpVideo() && sdkContext.getGlobalVM().getLPWarmingUpVideoModel().isPlaying) {
            LPWarmingUpVideoModel lpWarmingUpVideoModel = sdkContext.getGlobalVM().getLPWarmingUpVideoModel();
            if (lpWarmingUpVideoModel.isLoop
                    || lpWarmingUpVideoModel.list.size() > lpWarmingUpVideoModel.index) {
                stopWarmUpVideo();
                playMixStream(mainView, mainViewAudioOnly);
            }
        }
    }

    /**
     * 释放资源
     */
    @Override
    public void release() {
        // leaveRoom runs before the subject completes, and the subscription is disposed
        // afterwards; rtcEngine becomes null last, so later RTC calls return early.
        super.release();
        leaveRoom();
        videoSizeSubject.onComplete();
        LPRxUtils.dispose(videoSizeSubscription);
        streamResolutions.clear();
        rtmpStreamModels.clear();
        rtcEngine = null;
        mainView = null;
    }

    @Override
    public void leaveRoom() {
        for (BJYRtcEngine.BJYVideoCanvas videoCanvas : videoCanvases.values()) {
            videoCanvas.dispose();
        }
        videoCanvases.clear();
        streamModels.clear();
        AliYunLogHelper.getInstance().addDebugLog(logTag, "leaveRoom");
    }

    @Override
    public boolean isVideoPlaying(String mediaId) {
        // These queries return false for streams that are not tracked.
        return streamModels.containsKey(mediaId) && streamModels.get(mediaId).isVideoPlaying;
    }

    @Override
    public boolean isRemoteVideoAvailable(String mediaId) {
        return streamModels.containsKey(mediaId) && streamModels.get(mediaId).publisherVideoAvailable;
    }

    @Override
    public boolean isRemoteAudioAvailable(String mediaId) {
        return streamModels.containsKey(mediaId) && streamModels.get(mediaId).publisherAudioAvailable;
    }

    @Override
    public boolean isAudioPlaying(String mediaId) {
        return streamModels.containsKey(mediaId) && streamModels.get(mediaId).isAudioPlaying;
    }

    /**
     * Clears the resolution list and the pending flag, so a later getMixStreamUrl waits for fresh
     * addresses again.
     */
    public void resetStreamResolutions(String uid) {
        streamResolutions.clear();
        mixStreamPending = false;
    }
}
