package com.baijiayun.livecore.context;

import android.content.Context;

import com.baijiayun.livecore.network.LPWebServer;

/**
 * The room's shared state, built by the caller with the Android context and the web server. It
 * holds the room data and creates the room server, the view models and the AV manager.
 */
public class LPSDKContext {
    private final Context context;
    private final LPWebServer webServer;

    public LPSDKContext(Context context, LPWebServer webServer) {
        this.context = context;
        this.webServer = webServer;
    }

    public Context getContext() {
        return context;
    }

    public LPWebServer getWebServer() {
        return webServer;
    }
}
