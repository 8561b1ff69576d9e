package com.baijiayun.livecore.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The WebSocket client of the room server. Requests go out as JSON text; each JSON message
 * received goes, on the socket's thread, to those who listen for its message_type.
 */
public class LPWSServer {
    public static final String MESSAGE_TYPE_KEY = "message_type";

    public interface OnMessageListener {
        void onMessage(JsonObject message);
    }

    private final OkHttpClient client = new OkHttpClient();
    private final Map<String, List<OnMessageListener>> listeners = new ConcurrentHashMap<>();
    private WebSocket webSocket;

    public void connect(String url) {
        webSocket = client.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                JsonObject message = JsonParser.parseString(text).getAsJsonObject();
                List<OnMessageListener> typeListeners = listeners.get(message.get(MESSAGE_TYPE_KEY).getAsString());
                if (typeListeners != null) {
                    for (OnMessageListener listener : typeListeners) {
                        listener.onMessage(message);
                    }
                }
            }
        });
    }

    /** Sends the request, and tells whether it went out; before connect there is no socket and it is dropped. */
    public boolean sendRequest(JsonObject request) {
        return webSocket != null && webSocket.send(request.toString());
    }

    public void addMessageListener(String messageType, OnMessageListener listener) {
        listeners.computeIfAbsent(messageType, type -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void removeMessageListener(String messageType, OnMessageListener listener) {
        List<OnMessageListener> typeListeners = listeners.get(messageType);
        if (typeListeners != null) {
            typeListeners.remove(listener);
        }
    }
}
