/*
 * The same level wrappers as DebugLog but unconditional: they write at debug, info, warn, error or
 * verbose level whatever LogConfig.enabled says, so these lines appear even when debug logging is
 * switched off.
 */
package com.my.util.log;

import android.util.Log;

/**
 * Static logging front end over android.util.Log; a null message is logged as "null".
 */
public class Logger {

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }
}
