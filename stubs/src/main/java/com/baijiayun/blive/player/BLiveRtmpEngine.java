// Stand-in for the RTMP/FLV player engine: keeps each stream's url, state, position and speed, and answers a video play with a first frame through its listener, posted on the main Looper.
package com.baijiayun.blive.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BLiveRtmpEngine {
    private static BLiveRtmpEngine instance;
    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Stream> streams = new ConcurrentHashMap<>();
    private OnPlayerListener listener;
    private int bufferTime;
    private int displayMode;

    public interface OnPlayerListener {
        void onFirstFrameAvailable(String mediaId, int sessionType);

        void onPlayComplete(String mediaId, int sessionType);
    }

    /** A stream being played, by media id. Nothing is decoded here, so the position moves only by seeks. */
    public static class Stream {
        public final String url;
        public final int sessionType;
        public final SurfaceRenderView view;
        public MediaPlayer.PLAYER_STATE state = MediaPlayer.PLAYER_STATE.PLAYING;
        public long position;
        public float speed = 1F;

        Stream(String url, int sessionType, SurfaceRenderView view) {
            this.url = url;
            this.sessionType = sessionType;
            this.view = view;
        }
    }

    private BLiveRtmpEngine(Context appContext) {
        this.appContext = appContext;
    }

    /** One engine for the application. */
    public static synchronized BLiveRtmpEngine getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new BLiveRtmpEngine(context.getApplicationContext());
        }
        return instance;
    }

    public void setPlayerListener(OnPlayerListener listener) {
        this.listener = listener;
    }

    public Stream getStream(String mediaId) {
        return streams.get(mediaId);
    }

    public void playAV(String mediaId, String url, boolean audio, boolean video, SurfaceRenderView view, int sessionType) {
        streams.put(mediaId, new Stream(url, sessionType, view));
        if (video) {
            // A video play gets its first-frame callback at once, with nothing decoded or drawn on
            // the view, while a real player reports it only after a frame is shown; the audio flag
            // is ignored.
            mainHandler.post(() -> listener.onFirstFrameAvailable(mediaId, sessionType));
        }
    }

    /** The stream's side: it has played to its end. Answered by the play-complete callback. */
    public void endOfStream(String mediaId) {
        Stream stream = streams.get(mediaId);
        stream.state = MediaPlayer.PLAYER_STATE.COMPLETED;
        mainHandler.post(() -> listener.onPlayComplete(mediaId, stream.sessionType));
    }

    public void playAVClose(String mediaId, int sessionType) {
        streams.remove(mediaId);
    }

    public MediaPlayer.PLAYER_STATE getState(String mediaId) {
        Stream stream = streams.get(mediaId);
        return stream == null ? MediaPlayer.PLAYER_STATE.UINT : stream.state;
    }

    public void pause(String mediaId) {
        Stream stream = streams.get(mediaId);
        if (stream != null) stream.state = MediaPlayer.PLAYER_STATE.PAUSED;
    }

    public void resume(String mediaId) {
        Stream stream = streams.get(mediaId);
        if (stream != null) stream.state = MediaPlayer.PLAYER_STATE.PLAYING;
    }

    public void seekTo(String mediaId, long positionMs) {
        Stream stream = streams.get(mediaId);
        if (stream != null) stream.position = positionMs;
    }

    public long getCurrentPosition(String mediaId) {
        Stream stream = streams.get(mediaId);
        return stream == null ? 0L : stream.position;
    }

    /** Unknown here, since nothing is decoded. */
    public long getDuration(String mediaId) {
        return 0L;
    }

    public void setSpeed(String mediaId, float speed) {
        Stream stream = streams.get(mediaId);
        if (stream != null) stream.speed = speed;
    }

    public void setBufferTcp(int bufferTime) {
        // Only stored here; nothing in this stub buffers or reads it, unlike a real player.
        this.bufferTime = bufferTime;
    }

    public void setDisplayMode(int displayMode) {
        // Only stored here; the view is never drawn, so the mode changes nothing.
        this.displayMode = displayMode;
    }
}
