package com.baijiayun.livecore.utils;

import com.baijiayun.livecore.network.LPWSServer;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

/**
 * Emits each room-server message of one message type, parsed into the model class, for as long
 * as the subscription lasts.
 */
public class LPWSResponseEmitter<T> implements ObservableOnSubscribe<T> {
    private final LPWSServer server;
    private final Class<T> modelClass;
    private final String messageType;

    public LPWSResponseEmitter(LPWSServer server, Class<T> modelClass, String messageType) {
        this.server = server;
        this.modelClass = modelClass;
        this.messageType = messageType;
    }

    @Override
    public void subscribe(ObservableEmitter<T> emitter) {
        LPWSServer.OnMessageListener listener = message -> emitter.onNext(LPJsonUtils.parseJsonObject(message, modelClass));
        server.addMessageListener(messageType, listener);
        emitter.setCancellable(() -> server.removeMessageListener(messageType, listener));
    }
}
