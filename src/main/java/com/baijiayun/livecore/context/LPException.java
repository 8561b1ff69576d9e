package com.baijiayun.livecore.context;

/**
 * A request that the server answered with an error code; the message is the server's.
 */
public class LPException extends RuntimeException {
    public LPException(int errNo, String message) {
        super(message);
    }
}
