/*
 * Holds the global debug-log switch that DebugLog reads, and hands out loggers that write a
 * throwable at error level under a fixed tag.
 */
package com.my.util.log;

import android.util.Log;

/**
 * Logging switch and named loggers (CrashHandler logs uncaught exceptions through "exception").
 */
public class LogConfig {

    public static boolean enabled = true;

    public static NamedLogger getLogger(String name) {
        return new NamedLogger(name);
    }

    public static class NamedLogger {
        private final String name;

        NamedLogger(String name) {
            this.name = name;
        }

        public void log(Throwable e) {
            // e must not be null; a null message is logged as "null".
            Log.e(name, String.valueOf(e.getMessage()), e);
        }
    }
}
