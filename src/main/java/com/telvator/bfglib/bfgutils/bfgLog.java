/*
 * Static wrappers over android.util.Log. d and debug both log at debug level, and the
 * three-argument e also logs the throwable's stack trace.
 */
package com.telvator.bfglib.bfgutils;

import android.util.Log;

/**
 * The library's logging, over android.util.Log.
 */
public class bfgLog {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
