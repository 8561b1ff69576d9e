/*
 * Holds one room's shared state. The Android context and web server are passed in, and a room
 * server and global view model are built with the object. The media, speak-queue and online-user
 * view models and the AV manager are created on first request and then reused. Callers fill the
 * user, room, partner, entry and login data, the broadcast room id, the token and the partner id
 * through setters. Derived checks such as isTeacherOrAssistant, isDualTeacher, enableBLive and
 * getBufferTime read those fields directly, so the matching setter must run first.
 */
package com.baijiayun.livecore.context;

import android.content.Context;

import android.text.TextUtils;

import com.baijiayun.livecore.models.LPEnterRoomConfig;
import com.baijiayun.livecore.models.LPLoginModel;
import com.baijiayun.livecore.models.LPPartnerConfig;
import com.baijiayun.livecore.models.LPRoomInfo;
import com.baijiayun.livecore.models.LPUserModel;
import com.baijiayun.livecore.network.LPRoomServer;
import com.baijiayun.livecore.network.LPWebServer;
import com.baijiayun.livecore.viewmodels.impl.LPGlobalViewModel;
import com.baijiayun.livecore.viewmodels.impl.LPMediaViewModel;
import com.baijiayun.livecore.viewmodels.impl.LPOnlineUserViewModel;
import com.baijiayun.livecore.viewmodels.impl.LPSpeakQueueViewModel;
import com.baijiayun.livecore.wrapper.LPAVManager;

/**
 * The room's shared state, built by the caller with the Android context and the web server. It
 * holds the room data and creates the room server, the view models and the AV manager.
 */
public class LPSDKContext {
    private final Context context;
    private final LPWebServer webServer;
    /**
     * Built with the object and never replaced, so every caller of getRoomServer shares one
     * instance.
     */
    private final LPRoomServer roomServer = new LPRoomServer();
    /**
     * Field initializers run before the constructor body, so this view model receives the object
     * while context and webServer are still unset; its constructor must not read them.
     */
    private final LPGlobalViewModel globalVM = new LPGlobalViewModel(this);
    private LPMediaViewModel mediaVM;
    private LPSpeakQueueViewModel speakQueueVM;
    private LPOnlineUserViewModel onlineUserVM;
    private LPAVManager avManager;
    private LPUserModel currentUser;
    private LPRoomInfo roomInfo;
    private LPEnterRoomConfig enterRoomConfig;
    private LPPartnerConfig partnerConfig;
    private LPLoginModel masterInfo;
    private String broadcastRoomId;
    private String roomToken;
    private String partnerId;
    private OnRoomErrorListener roomErrorListener;
    /**
     * Starts false until setDualStreamModeEnabled runs.
     */
    private boolean dualStreamModeEnabled;

    public LPSDKContext(Context context, LPWebServer webServer) {
        this.context = context;
        this.webServer = webServer;
    }

    public Context getContext() {
        return context;
    }

    public LPWebServer getWebServer() {
        return webServer;
    }

    public LPRoomServer getRoomServer() {
        return roomServer;
    }

    public LPGlobalViewModel getGlobalVM() {
        return globalVM;
    }

    /**
     * Created on the first call and reused afterwards, and the other lazy getters below follow the
     * same pattern. Nothing resets these fields, so one context keeps one instance of each.
     */
    public LPMediaViewModel getMediaVM() {
        if (mediaVM == null) {
            mediaVM = new LPMediaViewModel(this);
        }
        return mediaVM;
    }

    public LPSpeakQueueViewModel getSpeakQueueVM() {
        if (speakQueueVM == null) {
            speakQueueVM = new LPSpeakQueueViewModel(this);
        }
        return speakQueueVM;
    }

    public LPOnlineUserViewModel getOnlineUserVM() {
        if (onlineUserVM == null) {
            onlineUserVM = new LPOnlineUserViewModel(this);
        }
        return onlineUserVM;
    }

    public LPAVManager getAVManager() {
        if (avManager == null) {
            avManager = new LPAVManager(this);
        }
        return avManager;
    }

    public LPUserModel getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(LPUserModel currentUser) {
        this.currentUser = currentUser;
    }

    /**
     * Reads currentUser's type directly, so setCurrentUser must have run first; a null user here
     * throws NullPointerException.
     */
    public boolean isTeacherOrAssistant() {
        return currentUser.type == LPConstants.LPUserType.Teacher || currentUser.type == LPConstants.LPUserType.Assistant;
    }

    public boolean isPresenter() {
        // TextUtils.equals treats two nulls as equal, so a current user with a null id counts as
        // presenter while the server names none.
        return TextUtils.equals(currentUser.userId, globalVM.getSubjectObjectOfPresenter().getParameter());
    }

    /** The presenter, as the user with the id the room server named; null until it names one. */
    public LPUserModel getPresenterUser() {
        String presenterId = globalVM.getSubjectObjectOfPresenter().getParameter();
        if (presenterId == null) {
            return null;
        }
        // Only userId is filled and every other field keeps its default, so callers should compare
        // ids rather than read other user data from this model.
        LPUserModel presenter = new LPUserModel();
        presenter.userId = presenterId;
        return presenter;
    }

    public boolean isDualTeacher() {
        // Needs setRoomInfo first; a null roomInfo throws here.
        return roomInfo.roomType == LPConstants.LPRoomType.DoubleTeachers;
    }

    /** Whether the local stream is sent in a high and a low quality. */
    public boolean isDualStreamModelEnabled() {
        return dualStreamModeEnabled;
    }

    public void setDualStreamModeEnabled(boolean dualStreamModeEnabled) {
        this.dualStreamModeEnabled = dualStreamModeEnabled;
    }

    public LPRoomInfo getRoomInfo() {
        return roomInfo;
    }

    public void setRoomInfo(LPRoomInfo roomInfo) {
        this.roomInfo = roomInfo;
    }

    public LPEnterRoomConfig getEnterRoomConfig() {
        return enterRoomConfig;
    }

    public void setEnterRoomConfig(LPEnterRoomConfig enterRoomConfig) {
        this.enterRoomConfig = enterRoomConfig;
    }

    public LPPartnerConfig getPartnerConfig() {
        return partnerConfig;
    }

    public void setPartnerConfig(LPPartnerConfig partnerConfig) {
        this.partnerConfig = partnerConfig;
    }

    public boolean enableBLive() {
        // This method and getBufferTime read partnerConfig directly and need setPartnerConfig
        // first.
        return partnerConfig.enableBLive;
    }

    public int getBufferTime() {
        return partnerConfig.bufferTime;
    }

    /** The master server's answer to the login, with the mix stream's CDNs; null before it. */
    public LPLoginModel getMasterInfo() {
        return masterInfo;
    }

    public void setMasterInfo(LPLoginModel masterInfo) {
        this.masterInfo = masterInfo;
    }

    /** While the room relays another room's broadcast, the mix stream is that room's. */
    public boolean isBroadcasting() {
        // TextUtils.isEmpty covers both null and the empty string, so either value passed to
        // setBroadcastRoomId makes this false.
        return !TextUtils.isEmpty(broadcastRoomId);
    }

    public String getBroadcastRoomId() {
        return broadcastRoomId;
    }

    public void setBroadcastRoomId(String broadcastRoomId) {
        this.broadcastRoomId = broadcastRoomId;
    }

    public String getRoomToken() {
        return roomToken;
    }

    public void setRoomToken(String roomToken) {
        this.roomToken = roomToken;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public OnRoomErrorListener getRoomErrorListener() {
        return roomErrorListener;
    }

    public void setRoomErrorListener(OnRoomErrorListener roomErrorListener) {
        this.roomErrorListener = roomErrorListener;
    }
}
