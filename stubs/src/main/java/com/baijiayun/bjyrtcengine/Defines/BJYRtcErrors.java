// Stand-in for the RTC engine's error report: a code and its message.
package com.baijiayun.bjyrtcengine.Defines;

public class BJYRtcErrors {
    private final int errCode;
    private final String errMsg;

    public BJYRtcErrors(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public int getErrCode() {
        return errCode;
    }

    @Override
    public String toString() {
        return errCode + " " + errMsg;
    }
}
