/*
 * Forwards the SDK's log lines to LPLogger through one shared instance, under the fixed tag unless
 * a debug caller passes its own.
 */
package com.baijiayun.livecore.alilog;

import com.baijiayun.livecore.utils.LPLogger;

/**
 * The SDK's log helper: every line goes to LPLogger, errors as errors.
 */
public class AliYunLogHelper {
    private static final String TAG = "AliYunLogHelper";
    private static final AliYunLogHelper INSTANCE = new AliYunLogHelper();

    public static AliYunLogHelper getInstance() {
        return INSTANCE;
    }

    public void addErrorLog(String msg) {
        LPLogger.e(TAG, msg);
    }

    public void addDebugLog(String tag, String msg) {
        LPLogger.d(tag, msg);
    }

    public void addDebugLog(String msg) {
        LPLogger.d(TAG, msg);
    }

    /**
     * Verbose lines have no level of their own here: they log at debug level, like addDebugLog.
     */
    public void addVerboseLog(String msg) {
        LPLogger.d(TAG, msg);
    }
}
