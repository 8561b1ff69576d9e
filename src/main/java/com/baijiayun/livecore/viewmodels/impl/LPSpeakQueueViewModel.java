package com.baijiayun.livecore.viewmodels.impl;

import android.text.TextUtils;

import com.baijiayun.livecore.context.LPSDKContext;
import com.baijiayun.livecore.models.LPMediaModel;

/**
 * The room's speakers, read from the room's settings and from the media they publish.
 */
public class LPSpeakQueueViewModel extends LPBaseViewModel {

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
}
