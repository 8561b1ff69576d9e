package com.baijiayun.livecore.viewmodels.impl;

import com.baijiayun.livecore.context.LPSDKContext;
import com.baijiayun.livecore.models.LPAdminAuthModel;
import com.baijiayun.livecore.models.roomresponse.LPResBroadcastModel;
import com.baijiayun.livecore.network.LPWSServer;
import com.baijiayun.livecore.utils.LPJsonUtils;
import com.baijiayun.livecore.utils.LPObservable;
import com.baijiayun.livecore.utils.LPWSResponseEmitter;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Room-wide state fed by the room server: broadcasts, the sell updates and the assistant's rights.
 */
public class LPGlobalViewModel extends LPBaseViewModel {
    public static final String BROADCAST_SEND_KEY = "broadcast_send";
    public static final String BROADCAST_RECEIVE_KEY = "broadcast_receive";
    public static final String BROADCAST_CACHE_REQ_KEY = "broadcast_cache_req";
    public static final String BROADCAST_CACHE_RES_KEY = "broadcast_cache_res";
    public static final String SELL_UPDATE_KEY = "live_sell_update";
    public static final String ADMIN_AUTH_KEY = "admin_auth";

    private final PublishSubject<LPResBroadcastModel> broadcastRevSubject = PublishSubject.create();
    private final PublishSubject<LPResBroadcastModel> broadcastCacheRevSubject = PublishSubject.create();
    private LPAdminAuthModel adminAuth;

    public LPGlobalViewModel(LPSDKContext sdkContext) {
        super(sdkContext);
        compositeDisposable.add(messages(LPResBroadcastModel.class, BROADCAST_RECEIVE_KEY).subscribe(broadcastRevSubject::onNext));
        compositeDisposable.add(messages(LPResBroadcastModel.class, BROADCAST_CACHE_RES_KEY).subscribe(broadcastCacheRevSubject::onNext));
        compositeDisposable.add(messages(LPAdminAuthModel.class, ADMIN_AUTH_KEY).subscribe(model -> adminAuth = model));
    }

    private <T> Observable<T> messages(Class<T> modelClass, String messageType) {
        return LPObservable.create(new LPWSResponseEmitter<>(getLPSDKContext().getRoomServer(), modelClass, messageType));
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
