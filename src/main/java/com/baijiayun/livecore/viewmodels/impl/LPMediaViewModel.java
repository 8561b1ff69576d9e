package com.baijiayun.livecore.viewmodels.impl;

import com.baijiayun.livecore.context.LPConstants;
import com.baijiayun.livecore.context.LPSDKContext;
import com.baijiayun.livecore.models.LPMediaModel;
import com.baijiayun.livecore.models.broadcast.LPPlayCloudVideoModel;
import com.baijiayun.livecore.models.roomresponse.LPResBroadcastModel;
import com.baijiayun.livecore.network.LPWSServer;
import com.baijiayun.livecore.utils.LPJsonUtils;
import com.baijiayun.livecore.utils.LPObservable;
import com.baijiayun.livecore.utils.LPWSResponseEmitter;
import com.baijiayun.livecore.wrapper.impl.LPRTCRecorderImpl;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * The room's media: what each user publishes, as the room server sends it, and the cloud-video
 * statuses broadcast in the room. The player tells apps on the two subjects which media to play or
 * stop.
 */
public class LPMediaViewModel extends LPBaseViewModel {
    public static final String MEDIA_PUBLISH_KEY = "media_publish";
    public static final String PLAY_CLOUD_VIDEO_KEY = "play_cloud_video";
    public static final String MEDIA_RESOLUTION_CHANGE_KEY = "media_resolution_change";

    private final PublishSubject<LPMediaModel> mediaSubject = PublishSubject.create();
    private final PublishSubject<LPMediaModel> mediaPublishSubject = PublishSubject.create();
    private final PublishSubject<LPMediaModel> playCloudVideoPublishSubject = PublishSubject.create();
    private final Map<String, LPMediaModel> mediaModels = new ConcurrentHashMap<>();

    public LPMediaViewModel(LPSDKContext sdkContext) {
        super(sdkContext);
        compositeDisposable.add(LPObservable.create(new LPWSResponseEmitter<>(sdkContext.getRoomServer(), LPMediaModel.class, MEDIA_PUBLISH_KEY))
                .subscribe(media -> {
                    mediaModels.put(media.getMediaId(), media);
                    mediaSubject.onNext(media);
                }));
    }

    /** Each media update the room server sends, on the socket's thread. */
    public Observable<LPMediaModel> getObservableOfMedia() {
        return mediaSubject;
    }

    /** The latest media of each media id. */
    public Collection<LPMediaModel> getMediaModels() {
        return mediaModels.values();
    }

    /** The url that a media source plays, or null. */
    public String getMediaCoursewareUrl(String mediaId) {
        LPMediaModel media = mediaModels.get(mediaId);
        return media == null ? null : media.mediaUrl;
    }

    /** Cloud-video statuses, broadcast or read back from the broadcast cache. */
    public Observable<LPPlayCloudVideoModel> getObservableOfPlayCloudVideo() {
        LPGlobalViewModel globalVM = getLPSDKContext().getGlobalVM();
        return globalVM.getPublishSubjectForBroadcastRev()
                .filter(broadcast -> PLAY_CLOUD_VIDEO_KEY.equals(broadcast.key))
                .map(broadcast -> toPlayCloudVideo(broadcast, false))
                .mergeWith(globalVM.getPublishSubjectForBroadcastCacheRev()
                        .filter(broadcast -> PLAY_CLOUD_VIDEO_KEY.equals(broadcast.key))
                        .map(broadcast -> toPlayCloudVideo(broadcast, true)));
    }

    /** The value is a JSON object, or a JSON string that holds one. */
    private static LPPlayCloudVideoModel toPlayCloudVideo(LPResBroadcastModel broadcast, boolean fromCache) {
        LPPlayCloudVideoModel model = broadcast.value.isJsonPrimitive()
                ? LPJsonUtils.parseString(broadcast.value.getAsString(), LPPlayCloudVideoModel.class)
                : LPJsonUtils.gson.fromJson(broadcast.value, LPPlayCloudVideoModel.class);
        model.isFromBroadcastCache = fromCache;
        return model;
    }

    public PublishSubject<LPMediaModel> getMediaPublishSubject() {
        return mediaPublishSubject;
    }

    public PublishSubject<LPMediaModel> getPlayCloudVideoPublishSubject() {
        return playCloudVideoPublishSubject;
    }

    /** Tells the room what the current user's microphone and camera now send. */
    public void sendMediaPublish(boolean muteOld) {
        LPRTCRecorderImpl recorder = getLPSDKContext().getAVManager().getRecorder();
        publishOwnMedia(recorder.isVideoAttached(), recorder.isScreenSharing(), muteOld);
    }

    /** Tells the room that the current user's camera now shows the screen, or no longer does. */
    public void updateScreenShareMedia(boolean videoOn, boolean screenSharing) {
        publishOwnMedia(videoOn, screenSharing, false);
    }

    private void publishOwnMedia(boolean videoOn, boolean screenSharing, boolean muteOld) {
        LPMediaModel media = new LPMediaModel();
        media.user = getLPSDKContext().getCurrentUser();
        media.audioOn = getLPSDKContext().getAVManager().getRecorder().isAudioAttached();
        media.videoOn = videoOn;
        JsonObject request = LPJsonUtils.toJsonObject(media);
        request.addProperty(LPWSServer.MESSAGE_TYPE_KEY, MEDIA_PUBLISH_KEY);
        request.addProperty("screen_sharing", screenSharing);
        request.addProperty("mute_old", muteOld);
        getLPSDKContext().getRoomServer().sendRequest(request);
    }

    /** Tells the room the current user's new capture definition. */
    public void notifyResolutionChanged() {
        LPConstants.LPResolutionType definition = getLPSDKContext().getAVManager().getRecorder().getVideoDefinition();
        JsonObject request = new JsonObject();
        request.addProperty(LPWSServer.MESSAGE_TYPE_KEY, MEDIA_RESOLUTION_CHANGE_KEY);
        request.addProperty("user_id", getLPSDKContext().getCurrentUser().userId);
        request.addProperty("width", definition.getResolutionWidth());
        request.addProperty("height", definition.getResolutionHeight());
        getLPSDKContext().getRoomServer().sendRequest(request);
    }
}
