package com.baijiayun.livecore.network;

import com.baijiayun.livecore.models.LPDocumentModel;
import com.baijiayun.livecore.models.roomresponse.LPResRoomMediaControlModel;
import com.baijiayun.livecore.utils.LPJsonUtils;
import com.baijiayun.livecore.utils.LPObservable;
import com.baijiayun.livecore.utils.LPWSResponseEmitter;
import com.google.gson.JsonObject;

import io.reactivex.Observable;

/**
 * The room server's requests and streams, over its WebSocket.
 */
public class LPRoomServer extends LPWSServer {
    public static final String MEDIA_REMOTE_CONTROL_KEY = "media_remote_control";
    public static final String MEDIA_REMOTE_CONTROL_DENY_KEY = "media_remote_control_deny";

    public void requestDocAdd(LPDocumentModel doc) {
        JsonObject request = new JsonObject();
        request.addProperty(MESSAGE_TYPE_KEY, "doc_add");
        request.add("doc", LPJsonUtils.toJsonObject(doc));
        sendRequest(request);
    }

    /** Asks that the user's microphone and camera be on or off; tells whether the request went out. */
    public boolean sendRemoteControl(String userId, boolean audioOn, boolean videoOn) {
        JsonObject request = new JsonObject();
        request.addProperty(MESSAGE_TYPE_KEY, MEDIA_REMOTE_CONTROL_KEY);
        request.addProperty("user_id", userId);
        request.addProperty("audio_on", audioOn);
        request.addProperty("video_on", videoOn);
        return sendRequest(request);
    }

    /** The room's requests that the current user turn the microphone and camera on or off. */
    public Observable<LPResRoomMediaControlModel> getObservableOfMediaRemoteControl() {
        return LPObservable.create(new LPWSResponseEmitter<>(this, LPResRoomMediaControlModel.class, MEDIA_REMOTE_CONTROL_KEY));
    }

    /** The room's refusals of the current user's requests to turn others' media on. */
    public Observable<LPResRoomMediaControlModel> getObservableOfMediaRemoteControlDeny() {
        return LPObservable.create(new LPWSResponseEmitter<>(this, LPResRoomMediaControlModel.class, MEDIA_REMOTE_CONTROL_DENY_KEY));
    }

    public void requestUserUpdate(String roomId, String userNumber, boolean screenSharing) {
        JsonObject request = new JsonObject();
        request.addProperty(MESSAGE_TYPE_KEY, "user_update");
        request.addProperty("room_id", roomId);
        request.addProperty("number", userNumber);
        request.addProperty("screen_sharing", screenSharing);
        sendRequest(request);
    }

    /** Tells the cloud recording the presenter's new video size. */
    public void requestCloudRecordChangeResolution(String userId, int width, int height) {
        JsonObject request = new JsonObject();
        request.addProperty(MESSAGE_TYPE_KEY, "cloud_record_change_resolution");
        request.addProperty("user_id", userId);
        request.addProperty("width", width);
        request.addProperty("height", height);
        sendRequest(request);
    }
}
