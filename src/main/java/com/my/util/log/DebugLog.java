/*
 * Level-named wrappers over android.util.Log that check LogConfig.enabled on every call, so
 * clearing the flag silences them at once. Messages go through String.valueOf, so a null message
 * logs as "null".
 */
package com.my.util.log;

import android.util.Log;

/**
 * Debug logging, written only while LogConfig.enabled is set.
 */
public class DebugLog {

    public static void debug(String tag, String msg) {
        if (LogConfig.enabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void info(String tag, String msg) {
        if (LogConfig.enabled) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void log(String tag, String msg) {
        if (LogConfig.enabled) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void error(String tag, String msg, Throwable e) {
        if (LogConfig.enabled) {
            Log.e(tag, String.valueOf(msg), e);
        }
    }
}
