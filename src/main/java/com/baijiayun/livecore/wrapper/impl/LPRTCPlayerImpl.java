package com.baijiayun.livecore.wrapper.impl;

import android.text.TextUtils;

import com.baijiayun.bjyrtcengine.BJYRtcEngine;
import com.baijiayun.livecore.context.LPSDKContext;
import com.baijiayun.livecore.models.LPMediaModel;
import com.baijiayun.livecore.viewmodels.impl.LPMediaViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

/**
 * The room's RTC player. It takes, on the main thread, the media updates and cloud-video statuses
 * that the room sends, keeps each media model by media id, and tells apps of other users' media.
 */
public class LPRTCPlayerImpl extends LPRTCPlayerBase {
    private final CompositeDisposable disposables = new CompositeDisposable();

    public LPRTCPlayerImpl(BJYRtcEngine rtcEngine, LPSDKContext context) {
        super(rtcEngine, context);
        LPMediaViewModel mediaVM = context.getMediaVM();
        disposables.add(mediaVM.getObservableOfMedia().observeOn(AndroidSchedulers.mainThread()).subscribe(mediaModel -> {
            mediaModels.put(mediaModel.getMediaId(), mediaModel);
            onMediaUpdate(mediaModel);
        }));
        disposables.add(mediaVM.getObservableOfPlayCloudVideo().observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPlayCloudVideoStatus));
        context.getGlobalVM().requestBroadcastCache(LPMediaViewModel.PLAY_CLOUD_VIDEO_KEY);
        context.getGlobalVM().requestWarmingUpVideos();
    }

    /** A media source turned off stops playing here. */
    @Override
    public void handleMediaSource(LPMediaModel mediaModel) {
        if (!mediaModel.videoOn && !mediaModel.audioOn) {
            closeRtmpStream(mediaModel.getMediaId());
        }
    }

    /** The current user's own media is not played back. */
    @Override
    public boolean shouldHandleMedia(LPMediaModel mediaModel) {
        return !TextUtils.equals(mediaModel.user.userId, sdkContext.getCurrentUser().userId);
    }

    @Override
    public LPMediaModel toPublishModel(LPMediaModel mediaModel) {
        return mediaModel;
    }

    @Override
    public void release() {
        disposables.clear();
        super.release();
    }
}
