package com.baijiayun.livecore.context;

/**
 * An SDK error: a negative code and a message for the user.
 */
public class LPError {
    private final int code;
    private final String message;

    public LPError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static LPError getNewError(int code) {
        return new LPError(code, "error " + code);
    }

    public static LPError getNewError(int code, String message) {
        return new LPError(code, message);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
