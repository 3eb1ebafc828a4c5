package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK (an ad service, not rebuilt here): writes what it is given to the
 * log.
 */
public class FacebookSdk {

    public static void setLimitEventAndDataUsage(Context context, boolean limitEventUsage) {
        Log.i("Facebook", "setLimitEventAndDataUsage " + limitEventUsage);
    }
}
