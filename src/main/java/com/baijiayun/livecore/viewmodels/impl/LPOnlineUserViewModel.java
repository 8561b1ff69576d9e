/*
 * Holds the user ids named in the room server's latest active_user_update message and checks users
 * against it; each message replaces the whole set, so an id left out of the newest list stops
 * counting as active.
 */
package com.baijiayun.livecore.viewmodels.impl;

import com.baijiayun.livecore.context.LPSDKContext;
import com.baijiayun.livecore.models.LPUserModel;
import com.baijiayun.livecore.utils.LPObservable;
import com.baijiayun.livecore.utils.LPWSResponseEmitter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The room's users. The active ones, those on stage, are the ones the room server last named.
 */
public class LPOnlineUserViewModel extends LPBaseViewModel {
    public static final String ACTIVE_USER_KEY = "active_user_update";

    /**
     * Empty until the first update; volatile so a check on another thread sees the set the socket
     * thread last stored.
     */
    private volatile Set<String> activeUserIds = Collections.emptySet();

    public LPOnlineUserViewModel(LPSDKContext sdkContext) {
        super(sdkContext);
        compositeDisposable.add(LPObservable.create(new LPWSResponseEmitter<>(sdkContext.getRoomServer(), JsonObject.class, ACTIVE_USER_KEY))
                .subscribe(message -> {
                    // The ids go into a new set that is stored only once it is complete, so
                    // isActiveUser never reads a half-built set.
                    Set<String> userIds = new HashSet<>();
                    for (JsonElement userId : message.getAsJsonArray("user_ids")) {
                        userIds.add(userId.getAsString());
                    }
                    activeUserIds = userIds;
                }));
    }

    public boolean isActiveUser(LPUserModel user) {
        return activeUserIds.contains(user.userId);
    }
}
