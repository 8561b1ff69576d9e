// Stand-in for the RTC engine: keeps the remote streams, subscriptions and canvases it is given, and the local stream's state, and answers each request through its BJYRtcEventObserver, always posted on the main Looper.
package com.baijiayun.bjyrtcengine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.baijiayun.bjyrtcengine.Defines.BJYRtcCommon;
import com.baijiayun.bjyrtcengine.Defines.BJYRtcErrors;
import com.baijiayun.blive.bean.MixSteamAddressBean;
import com.baijiayun.blive.bean.StreamCDNInfo;
import com.baijiayun.blive.bean.StreamResolution;
import com.baijiayun.blive.context.BLiveDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * No camera, microphone, screen or network is used here: each call only stores what it is given
 * and posts the matching callbacks, so nothing is captured, sent, played or saved, unlike the real
 * engine, which carries the audio and video.
 */
public class BJYRtcEngine {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, RemoteStream> remoteStreams = new ConcurrentHashMap<>();
    private BJYRtcEventObserver observer = new BJYRtcEventObserver();
    private boolean speakerphoneOn = true;
    private static final int[][] RESOLUTIONS = {{320, 240}, {640, 480}, {1280, 720}, {1920, 1080}, {640, 360}};
    private final List<String> mediaServers = Arrays.asList("media-server-a", "media-server-b");
    private String mediaServer = mediaServers.get(0);
    private String roomId;
    private String uid;
    private boolean published;
    private boolean audioAttached;
    private boolean videoAttached;
    private int publishError;
    private boolean frontCamera = true;
    private BJYVideoCanvas previewCanvas;
    private BJYVideoResolution videoResolution;
    private boolean dualStreamMode;
    private boolean musicModeOn;
    private float beautyLevel;
    private float whitenessLevel;
    private BJYRtcCommon.VideoMirrorMode localVideoMirror = BJYRtcCommon.VideoMirrorMode.AUTO_MIRROR;
    private BJYRtcCommon.VideoMirrorMode encVideoMirror = BJYRtcCommon.VideoMirrorMode.AUTO_MIRROR;
    private BJYRtcCommon.VideoRotation localViewRotation = BJYRtcCommon.VideoRotation.Rotation_0;
    private BJYRtcCommon.VideoRotation encoderRotation = BJYRtcCommon.VideoRotation.Rotation_0;
    private boolean screenCapturing;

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

    public static class BJYVideoResolution {
        public final int width;
        public final int height;

        BJYVideoResolution(int width, int height) {
            this.width = width;
            this.height = height;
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

    /**
     * The media server's side: a remote user stops publishing. Answered by the unpublish, after
     * which the stream is gone.
     */
    public void unpublishRemoteStream(String uid, int sessionType) {
        mainHandler.post(() -> {
            observer.onRemoteUnpublished(uid, sessionType);
            remoteStreams.remove(key(uid, sessionType));
        });
    }

    /**
     * The media server's side: the room's mix stream is served from these CDN hosts, each in
     * every resolution at an RTMP and an FLV url. Announced as the addresses to pull now.
     */
    public void announceMixStream(String... cdnHosts) {
        List<StreamResolution> cdns = new ArrayList<>();
        for (String host : cdnHosts) {
            List<StreamCDNInfo> urls = new ArrayList<>();
            for (BLiveDef.BLiveResolution resolution : BLiveDef.BLiveResolution.values()) {
                String path = host + "/mix/" + roomId + "_" + resolution;
                urls.add(new StreamCDNInfo(resolution, "rtmp://" + path, "http://" + path + ".flv"));
            }
            cdns.add(new StreamResolution(urls));
        }
        MixSteamAddressBean bean = new MixSteamAddressBean(cdns, true);
        mainHandler.post(() -> observer.onMixStreamAddress(uid, bean));
    }

    public RemoteStream getRemoteStream(String uid, int sessionType) {
        return remoteStreams.get(key(uid, sessionType));
    }

    /** Answered by the subscribe result from the media server it is on and the connection, then, while video is still subscribed, by its size and first frame. */
    public void subscribe(String uid, boolean audio, boolean video, int sessionType) {
        RemoteStream stream = getRemoteStream(uid, sessionType);
        stream.subscribed = true;
        stream.audioSubscribed = audio;
        stream.videoSubscribed = video;
        mainHandler.post(() -> {
            observer.onSubscribeResult(uid, sessionType, mediaServer);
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

    /** Answered by the join result. */
    public void joinRoom(String roomId, String uid) {
        this.roomId = roomId;
        this.uid = uid;
        mainHandler.post(() -> observer.onJoinResult(0));
    }

    /**
     * The device's side, for tests: while the code is not 0, each publish fails with it, as when
     * another app holds the camera.
     */
    public void setPublishError(int errorCode) {
        publishError = errorCode;
    }

    /** Answered by the publish result and the media server published to, or by the error while publishes fail. */
    public void publish(boolean audio, boolean video) {
        if (publishError != 0) {
            BJYRtcErrors error = new BJYRtcErrors(publishError, "publish failed");
            mainHandler.post(() -> observer.onOccurError(error));
            return;
        }
        published = true;
        audioAttached = audio;
        videoAttached = video;
        String server = mediaServer;
        mainHandler.post(() -> {
            observer.onPublishResult(0, uid);
            observer.onPublishServer(server);
        });
    }

    public void unpublish() {
        published = false;
        audioAttached = false;
        videoAttached = false;
        mainHandler.post(() -> observer.onUnpublishResult(0, uid));
    }

    public boolean isPublished() {
        return published;
    }

    public boolean isAudioAttached() {
        return audioAttached;
    }

    public boolean isVideoAttached() {
        return videoAttached;
    }

    public void muteLocalMic(boolean mute) {
        audioAttached = published && !mute;
    }

    public void muteLocalCamera(boolean mute) {
        videoAttached = published && !mute;
    }

    public void startPreview(boolean frontCamera, BJYVideoCanvas canvas) {
        this.frontCamera = frontCamera;
        previewCanvas = canvas;
    }

    public void stopPreview() {
        previewCanvas = null;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    public void switchCamera() {
        frontCamera = !frontCamera;
    }

    public void setLocalVideoMirror(BJYRtcCommon.VideoMirrorMode mode) {
        localVideoMirror = mode;
    }

    public void setEncVideoMirrorMode(BJYRtcCommon.VideoMirrorMode mode) {
        encVideoMirror = mode;
    }

    public void setLocalViewRotation(BJYRtcCommon.VideoRotation rotation) {
        localViewRotation = rotation;
    }

    public void setVideoEncoderRotation(BJYRtcCommon.VideoRotation rotation) {
        encoderRotation = rotation;
    }

    /** Codes 0 to 4: 320x240, 640x480, 1280x720, 1920x1080, 640x360. */
    public void setVideoResolution(int code) {
        videoResolution = new BJYVideoResolution(RESOLUTIONS[code][0], RESOLUTIONS[code][1]);
    }

    /** Null until a resolution is set. */
    public BJYVideoResolution getVideoResolution() {
        return videoResolution;
    }

    public int enableDualStreamMode(boolean enable) {
        dualStreamMode = enable;
        return 0;
    }

    public boolean isMusicModeOn() {
        return musicModeOn;
    }

    public void changeMusicMode(boolean on) {
        musicModeOn = on;
    }

    public void setBeautyLevel(float level) {
        beautyLevel = level;
    }

    public void setWhitenessLevel(float level) {
        whitenessLevel = level;
    }

    /** Answered by the share's start; the definition is a resolution code. */
    public void startScreenCapture(int sessionType, int definition, View view) {
        screenCapturing = true;
        mainHandler.post(() -> observer.onScreenShareStarted());
    }

    public void pauseScreenCapture() {
        mainHandler.post(() -> observer.onScreenSharePaused());
    }

    public void resumeScreenCapture() {
        mainHandler.post(() -> observer.onScreenShareResumed());
    }

    public void stopScreenCapture() {
        screenCapturing = false;
        mainHandler.post(() -> observer.onScreenShareStopped(0));
    }

    /** Answered by the saved file's path. */
    public void saveScreenshot(String filePath, int sessionType) {
        mainHandler.post(() -> observer.onScreenshotSaved(filePath));
    }

    public List<String> getMediaServers() {
        return mediaServers;
    }

    public void switchMediaServer(String server) {
        mediaServer = server;
    }
}
