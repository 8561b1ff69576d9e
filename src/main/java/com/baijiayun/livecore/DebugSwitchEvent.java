package com.baijiayun.livecore;

/**
 * A debug request to the recorder: switch the local audio and video, or the media server.
 */
public class DebugSwitchEvent {
    public enum Type {
        TYPE_DEBUG_AV_SWITCH, TYPE_DEBUG_LINK_SWITCH
    }

    public Type type;
    public boolean videoEnabled;
    public boolean audioEnabled;
    public String mediaServer;
}
