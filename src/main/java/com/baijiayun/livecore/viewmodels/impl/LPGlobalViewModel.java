package com.baijiayun.livecore.viewmodels.impl;

import com.baijiayun.livecore.context.LPSDKContext;
import com.baijiayun.livecore.models.LPAdminAuthModel;
import com.baijiayun.livecore.models.LPPartnerConfig;
import com.baijiayun.livecore.models.LPWarmingUpVideoModel;
import com.baijiayun.livecore.models.roomresponse.LPResBroadcastModel;
import com.baijiayun.livecore.network.LPWSServer;
import com.baijiayun.livecore.utils.LPJsonUtils;
import com.baijiayun.livecore.utils.LPKVOSubject;
import com.baijiayun.livecore.utils.LPLogger;
import com.baijiayun.livecore.utils.LPObservable;
import com.baijiayun.livecore.utils.LPWSResponseEmitter;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Room-wide state fed by the room server: broadcasts, the sell updates, the assistant's rights,
 * the presenter and whether class has started; and the warm-up videos, fetched once when the
 * partner enables them.
 */
public class LPGlobalViewModel extends LPBaseViewModel {
    private static final String TAG = "LPGlobalViewModel";
    public static final String BROADCAST_SEND_KEY = "broadcast_send";
    public static final String BROADCAST_RECEIVE_KEY = "broadcast_receive";
    public static final String BROADCAST_CACHE_REQ_KEY = "broadcast_cache_req";
    public static final String BROADCAST_CACHE_RES_KEY = "broadcast_cache_res";
    public static final String SELL_UPDATE_KEY = "live_sell_update";
    public static final String ADMIN_AUTH_KEY = "admin_auth";
    public static final String PRESENTER_CHANGE_KEY = "presenter_change";
    public static final String CLASS_START_KEY = "class_start";
    public static final String CLASS_END_KEY = "class_end";

    private final PublishSubject<LPResBroadcastModel> broadcastRevSubject = PublishSubject.create();
    private final PublishSubject<LPResBroadcastModel> broadcastCacheRevSubject = PublishSubject.create();
    private final LPKVOSubject<String> presenterSubject = new LPKVOSubject<>();
    private LPAdminAuthModel adminAuth;
    private boolean classStarted;
    private LPWarmingUpVideoModel warmingUpVideoModel;

    public LPGlobalViewModel(LPSDKContext sdkContext) {
        super(sdkContext);
        compositeDisposable.add(messages(LPResBroadcastModel.class, BROADCAST_RECEIVE_KEY).subscribe(broadcastRevSubject::onNext));
        compositeDisposable.add(messages(LPResBroadcastModel.class, BROADCAST_CACHE_RES_KEY).subscribe(broadcastCacheRevSubject::onNext));
        compositeDisposable.add(messages(LPAdminAuthModel.class, ADMIN_AUTH_KEY).subscribe(model -> adminAuth = model));
        compositeDisposable.add(messages(JsonObject.class, PRESENTER_CHANGE_KEY)
                .subscribe(message -> presenterSubject.setParameter(message.get("presenter_id").getAsString())));
        compositeDisposable.add(messages(JsonObject.class, CLASS_START_KEY).subscribe(message -> classStarted = true));
        compositeDisposable.add(messages(JsonObject.class, CLASS_END_KEY).subscribe(message -> classStarted = false));
    }

    /** Fetches the warm-up videos, when the partner enables them; the player asks once it starts. */
    public void requestWarmingUpVideos() {
        LPSDKContext sdkContext = getLPSDKContext();
        LPPartnerConfig partnerConfig = sdkContext.getPartnerConfig();
        if (partnerConfig != null && partnerConfig.enableWarmingUpVideo) {
            compositeDisposable.add(sdkContext.getWebServer()
                    .getWarmingUpVideos(String.valueOf(sdkContext.getRoomInfo().roomId), sdkContext.getRoomToken())
                    .subscribe(model -> warmingUpVideoModel = model, error -> LPLogger.e(TAG, "warming-up videos: " + error.getMessage())));
        }
    }

    private <T> Observable<T> messages(Class<T> modelClass, String messageType) {
        return LPObservable.create(new LPWSResponseEmitter<>(getLPSDKContext().getRoomServer(), modelClass, messageType));
    }

    /** The presenter's user id; null until the room server names one. */
    public LPKVOSubject<String> getSubjectObjectOfPresenter() {
        return presenterSubject;
    }

    public boolean isClassStarted() {
        return classStarted;
    }

    /** Null until the warm-up videos have been fetched. */
    public LPWarmingUpVideoModel getLPWarmingUpVideoModel() {
        return warmingUpVideoModel;
    }

    /** True once there are warm-up videos to play. */
    public boolean enableWarmingUpVideo() {
        return warmingUpVideoModel != null && warmingUpVideoModel.list != null && !warmingUpVideoModel.list.isEmpty();
    }

    /** Null until the room server has sent the rights. */
    public LPAdminAuthModel getAdminAuth() {
        return adminAuth;
    }

    /** With cache, the server keeps the value, and a later requestBroadcastCache gets it back. */
    public void sendBroadCast(String key, Object value, boolean cache) {
        JsonObject request = new JsonObject();
        request.addProperty(LPWSServer.MESSAGE_TYPE_KEY, BROADCAST_SEND_KEY);
        request.addProperty("key", key);
        request.add("value", LPJsonUtils.gson.toJsonTree(value));
        request.addProperty("cache", cache);
        getLPSDKContext().getRoomServer().sendRequest(request);
    }

    public void requestBroadcastCache(String key) {
        JsonObject request = new JsonObject();
        request.addProperty(LPWSServer.MESSAGE_TYPE_KEY, BROADCAST_CACHE_REQ_KEY);
        request.addProperty("key", key);
        getLPSDKContext().getRoomServer().sendRequest(request);
    }

    public PublishSubject<LPResBroadcastModel> getPublishSubjectForBroadcastRev() {
        return broadcastRevSubject;
    }

    public PublishSubject<LPResBroadcastModel> getPublishSubjectForBroadcastCacheRev() {
        return broadcastCacheRevSubject;
    }

    /** Emits whether the product area shows, each time the room's sell settings change. */
    public Observable<Boolean> getObservableOfSellUpdate() {
        return messages(JsonObject.class, SELL_UPDATE_KEY).map(message -> message.get("enable").getAsBoolean());
    }
}
