package com.baijiayun.livecore.viewmodels.impl;

import android.text.TextUtils;

import com.baijiayun.bjyrtcengine.Defines.BJYRtcCommon;
import com.baijiayun.livecore.context.LPSDKContext;
import com.baijiayun.livecore.models.LPMediaModel;
import com.baijiayun.livecore.utils.LPObservable;
import com.baijiayun.livecore.utils.LPWSResponseEmitter;
import com.google.gson.JsonObject;

import io.reactivex.Observable;

/**
 * The room's speakers, read from the room's settings and from the media they publish.
 */
public class LPSpeakQueueViewModel extends LPBaseViewModel {
    public static final String MIRROR_MODE_KEY = "video_mirror_mode";

    /** While the current user publishes, remote streams play over RTC rather than the mix stream. */
    private boolean mixModeOn = true;
    private boolean webrtcMode;

    public LPSpeakQueueViewModel(LPSDKContext sdkContext) {
        super(sdkContext);
    }

    public boolean isSupportMixStreaming() {
        return getLPSDKContext().getRoomInfo().supportMixStreaming;
    }

    public boolean hasAsCameraUser() {
        return getAsCameraModel() != null;
    }

    /** The media of a user whose device stands in as another user's camera, or null. */
    public LPMediaModel getAsCameraModel() {
        for (LPMediaModel media : getLPSDKContext().getMediaVM().getMediaModels()) {
            if (!TextUtils.isEmpty(media.user.replaceUserNumber)) {
                return media;
            }
        }
        return null;
    }

    /** True when another user's device stands in as the current user's camera. */
    public boolean isReplacedUser() {
        LPMediaModel asCamera = getAsCameraModel();
        return asCamera != null && asCamera.getUser().canReplaceOtherUser(getLPSDKContext().getCurrentUser());
    }

    /** Asks the user's device to turn its camera and microphone on or off; false if the request could not go out. */
    public boolean controlRemoteUser(String userId, boolean videoOn, boolean audioOn) {
        return getLPSDKContext().getRoomServer().sendRemoteControl(userId, audioOn, videoOn);
    }

    public void setMixModeOn(boolean mixModeOn) {
        this.mixModeOn = mixModeOn;
    }

    public void setWebrtcMode(boolean webrtcMode) {
        this.webrtcMode = webrtcMode;
    }

    /** The current user has stopped publishing: remote streams play as before. */
    public void stopPublish() {
        mixModeOn = true;
        webrtcMode = false;
    }

    /** The mirror mode the room sets for the current user's camera. */
    public Observable<BJYRtcCommon.VideoMirrorMode> getObservableOfMySelfMirrorMode() {
        return LPObservable.create(new LPWSResponseEmitter<>(getLPSDKContext().getRoomServer(), JsonObject.class, MIRROR_MODE_KEY))
                .filter(message -> TextUtils.equals(message.get("user_id").getAsString(), getLPSDKContext().getCurrentUser().userId))
                .map(message -> BJYRtcCommon.VideoMirrorMode.valueOf(message.get("mirror_mode").getAsString()));
    }
}
