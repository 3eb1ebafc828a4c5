/*
 * Static helpers for threads, resources and strings. The resource and package helpers read
 * bfgManager's base context, so initializeWithActivity must have run first.
 */
package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telvator.bfglib.bfgManager;

public class bfgUtils {

    public static void runTaskOnBackgroundThread(Runnable task) {
        // Starts a new thread for each call, with no pooling.
        new Thread(task).start();
    }

    public static void runOnUiThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** The string resource of that name, or null when the app has none. */
    public static String getStringFromRes(String name) {
        Context context = bfgManager.getBaseContext();
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 when the app has no string of that name, and that maps to null
        // here.
        return id == 0 ? null : context.getString(id);
    }

    public static String replaceString(String source, String target, String replacement) {
        return source.replace(target, replacement);
    }

    public static String getAppIdentifier() {
        return bfgManager.getBaseContext().getPackageName();
    }
}
