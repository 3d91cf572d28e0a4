package com.elnono.rapidoreachsdk;

import android.util.Log;

/**
 * Internal logging utility for the ElnoNo SDK.
 * Debug logging is suppressed unless debug mode is enabled.
 */
final class ElnoNoLogger {

    /**
     * One tag is shared by every SDK log line.
     */
    private static final String TAG = "ElnoNo";
    private static boolean debug = false;

    private ElnoNoLogger() { }

    /**
     * Enables or disables debug logging.
     */
    static void setDebug(boolean enabled) {
        debug = enabled;
    }

    /**
     * Dropped unless setDebug(true) was called; info, warning and error always log.
     */
    static void d(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
    }

    static void i(String message) {
        Log.i(TAG, message);
    }

    static void w(String message) {
        Log.w(TAG, message);
    }

    static void e(String message, Throwable tr) {
        Log.e(TAG, message, tr);
    }
}
