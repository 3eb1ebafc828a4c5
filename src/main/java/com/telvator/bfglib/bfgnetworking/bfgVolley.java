/*
 * Creates one Volley queue from the application context on the first getInstance call. Later calls
 * ignore their context argument and return the same instance, so requests added from anywhere
 * share that queue.
 */
package com.telvator.bfglib.bfgnetworking;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley request queue of the app.
 */
public class bfgVolley {

    private static bfgVolley sInstance;
    private final RequestQueue mRequestQueue;

    private bfgVolley(Context context) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized bfgVolley getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new bfgVolley(context);
        }
        return sInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}
