package com.baijiayun.livecore.context;

/**
 * Hears the errors of the room's view models.
 */
public interface OnRoomErrorListener {
    void onError(LPError error);
}
