// Stand-in for the RTC engine: keeps the remote streams, subscriptions and canvases it is given, and answers each request through its BJYRtcEventObserver, always posted on the main Looper.
package com.baijiayun.bjyrtcengine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.baijiayun.bjyrtcengine.Defines.BJYRtcCommon;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BJYRtcEngine {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, RemoteStream> remoteStreams = new ConcurrentHashMap<>();
    private BJYRtcEventObserver observer = new BJYRtcEventObserver();
    private boolean speakerphoneOn = true;

    /** A remote user's stream as the media server announced it, and what this side asked of it. */
    public static class RemoteStream {
        public final int width;
        public final int height;
        public boolean subscribed;
        public boolean audioSubscribed;
        public boolean videoSubscribed;
        public boolean audioMuted;
        public boolean videoMuted;
        public BJYRtcCommon.DualStreamType streamType = BJYRtcCommon.DualStreamType.VIDEO_STREAM_HIGH;
        public BJYVideoCanvas canvas;

        RemoteStream(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class BJYVideoCanvas {
        private View canvas;
        private BJYRtcCommon.BJYRtcRenderMode renderMode = BJYRtcCommon.BJYRtcRenderMode.BJYRtcRenderModeFit;

        BJYVideoCanvas(View canvas) {
            this.canvas = canvas;
        }

        public View getCanvas() {
            return canvas;
        }

        public void setRenderMode(BJYRtcCommon.BJYRtcRenderMode renderMode) {
            this.renderMode = renderMode;
        }

        public void dispose() {
            canvas = null;
        }
    }

    public BJYRtcEngine(Context context) {
        this.context = context;
    }

    public void setEventObserver(BJYRtcEventObserver observer) {
        this.observer = observer;
    }

    /**
     * The media server's side: a remote user publishes audio and video of this size. Answered by
     * the publish and by both tracks becoming available.
     */
    public void publishRemoteStream(String uid, int sessionType, int width, int height) {
        remoteStreams.put(key(uid, sessionType), new RemoteStream(width, height));
        mainHandler.post(() -> {
            observer.onRemotePublished(uid, sessionType);
            observer.onRemoteAudioAvailable(uid, sessionType);
            observer.onRemoteVideoAvailable(uid, sessionType);
        });
    }

    public RemoteStream getRemoteStream(String uid, int sessionType) {
        return remoteStreams.get(key(uid, sessionType));
    }

    /** Answered by the subscribe result and the connection, then, while video is still subscribed, by its size and first frame. */
    public void subscribe(String uid, boolean audio, boolean video, int sessionType) {
        RemoteStream stream = getRemoteStream(uid, sessionType);
        stream.subscribed = true;
        stream.audioSubscribed = audio;
        stream.videoSubscribed = video;
        mainHandler.post(() -> {
            observer.onSubscribeResult(uid, sessionType, null);
            observer.onStreamStateChanged(uid, sessionType, BJYRtcCommon.BJYStreamState.CONNECTED);
        });
        mainHandler.post(() -> {
            if (stream.subscribed && stream.videoSubscribed) {
                observer.onVideoSizeChanged(uid, stream.width, stream.height, sessionType);
                observer.onFirstFrameAvailable(uid, sessionType);
            }
        });
    }

    public void unsubscribe(String uid, int sessionType) {
        RemoteStream stream = getRemoteStream(uid, sessionType);
        stream.subscribed = false;
        stream.canvas = null;
        mainHandler.post(() -> observer.onUnsubscribeResult(uid, sessionType));
    }

    public BJYVideoCanvas createVideoCanvas(String uid, boolean surfaceView) {
        return new BJYVideoCanvas(surfaceView ? new SurfaceView(context) : new TextureView(context));
    }

    public void play(String uid, BJYVideoCanvas canvas, int sessionType) {
        getRemoteStream(uid, sessionType).canvas = canvas;
    }

    public void muteRemoteAudio(String uid, boolean mute, int sessionType) {
        getRemoteStream(uid, sessionType).audioMuted = mute;
    }

    public void muteRemoteVideo(String uid, boolean mute, int sessionType) {
        getRemoteStream(uid, sessionType).videoMuted = mute;
    }

    public void muteAllRemoteAudio(boolean mute) {
        for (RemoteStream stream : remoteStreams.values()) {
            stream.audioMuted = mute;
        }
    }

    public void muteAllRemoteVideo(boolean mute) {
        for (RemoteStream stream : remoteStreams.values()) {
            stream.videoMuted = mute;
        }
    }

    public int setRemoteVideoStreamType(String uid, int sessionType, BJYRtcCommon.DualStreamType streamType) {
        getRemoteStream(uid, sessionType).streamType = streamType;
        return 0;
    }

    public void enableSpeakerphone(boolean enable) {
        speakerphoneOn = enable;
    }

    private static String key(String uid, int sessionType) {
        return uid + "_" + sessionType;
    }
}
