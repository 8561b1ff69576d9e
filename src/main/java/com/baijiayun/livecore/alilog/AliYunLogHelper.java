package com.baijiayun.livecore.alilog;

import com.baijiayun.livecore.utils.LPLogger;

/**
 * The SDK's log helper: error lines go to LPLogger.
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
}
