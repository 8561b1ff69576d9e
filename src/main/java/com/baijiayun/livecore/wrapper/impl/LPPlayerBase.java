package com.baijiayun.livecore.wrapper.impl;

import com.baijiayun.livecore.context.LPSDKContext;
import com.baijiayun.livecore.models.LPMediaModel;
import com.baijiayun.livecore.models.LPVideoSizeModel;
import com.baijiayun.livecore.models.broadcast.LPPlayCloudVideoModel;
import com.baijiayun.livecore.wrapper.LPPlayer;
import com.baijiayun.livecore.wrapper.listener.LPPlayerListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What every player keeps: the views, picture sizes and room media models by media id, and the
 * app's listeners, which hear each event through its dispatch method. release drops them all and
 * the context.
 */
public abstract class LPPlayerBase implements LPPlayer {
    public LPSDKContext sdkContext;
    public final Map<String, LPVideoView> videoViews = new ConcurrentHashMap<>();
    public final Map<String, LPVideoSizeModel> videoSizeModels = new ConcurrentHashMap<>();
    public final Map<String, LPMediaModel> mediaModels = new ConcurrentHashMap<>();
    public final List<LPPlayerListener> playerListeners = new CopyOnWriteArrayList<>();

    LPPlayerBase(LPSDKContext sdkContext) {
        this.sdkContext = sdkContext;
    }

    public void addPlayerListener(LPPlayerListener listener) {
        playerListeners.add(listener);
    }

    /** A media update that the room sent. */
    public abstract void onMediaUpdate(LPMediaModel mediaModel);

    /** A cloud video's status that the room broadcast. */
    public abstract void onPlayCloudVideoStatus(LPPlayCloudVideoModel model);

    public void dispatchFirstFrame(String mediaId) {
        for (LPPlayerListener listener : playerListeners) {
            listener.onFirstFrame(mediaId);
        }
    }

    public void dispatchAudioAvailable(String mediaId) {
        for (LPPlayerListener listener : playerListeners) {
            listener.onAudioAvailable(mediaId);
        }
    }

    public void dispatchVideoPlaying(String mediaId) {
        for (LPPlayerListener listener : playerListeners) {
            listener.onVideoPlaying(mediaId);
        }
    }

    public void onStreamConnectionChanged(String mediaId, boolean connected) {
        for (LPPlayerListener listener : playerListeners) {
            listener.onStreamConnectionChanged(mediaId, connected);
        }
    }

    @Override
    public void release() {
        playerListeners.clear();
        videoViews.clear();
        videoSizeModels.clear();
        mediaModels.clear();
        sdkContext = null;
    }
}
