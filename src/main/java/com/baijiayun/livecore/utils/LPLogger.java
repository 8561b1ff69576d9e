/*
 * Thin wrapper over android.util.Log that writes nothing until the static enable flag is set to
 * true.
 */
package com.baijiayun.livecore.utils;

import android.util.Log;

public class LPLogger {
    public static boolean enable = false;

    public static void d(String tag, String msg) {
        if (enable) Log.d(tag, msg);
    }

    public static void d(String msg) {
        d("LPLogger", msg);
    }

    public static void e(String tag, String msg) {
        if (enable) Log.e(tag, msg);
    }
}
