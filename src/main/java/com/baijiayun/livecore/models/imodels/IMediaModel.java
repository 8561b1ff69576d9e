/*
 * Contract for a media stream: its id, video state and owning user.
 */
package com.baijiayun.livecore.models.imodels;

import com.baijiayun.livecore.models.LPUserModel;

public interface IMediaModel {
    String getMediaId();

    boolean isVideoOn();

    LPUserModel getUser();
}
