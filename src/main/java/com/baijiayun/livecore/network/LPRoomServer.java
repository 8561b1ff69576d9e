package com.baijiayun.livecore.network;

import com.baijiayun.livecore.models.LPDocumentModel;
import com.baijiayun.livecore.utils.LPJsonUtils;
import com.google.gson.JsonObject;

/**
 * The room server's requests and streams, over its WebSocket.
 */
public class LPRoomServer extends LPWSServer {

    public void requestDocAdd(LPDocumentModel doc) {
        JsonObject request = new JsonObject();
        request.addProperty(MESSAGE_TYPE_KEY, "doc_add");
        request.add("doc", LPJsonUtils.toJsonObject(doc));
        sendRequest(request);
    }
}
