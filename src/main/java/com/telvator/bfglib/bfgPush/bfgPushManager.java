package com.telvator.bfglib.bfgPush;

import android.content.Context;
import android.os.Bundle;

import com.telvator.bfglib.bfgreporting.bfgReporting;

import java.util.HashMap;

public class bfgPushManager {

    /** Reports a push-opened event with the intent's extras; without extras nothing is reported. */
    public static void reportPush(Context context, Bundle extras) {
        if (extras != null && !extras.isEmpty()) {
            HashMap<String, String> values = new HashMap<>();
            for (String key : extras.keySet()) {
                values.put(key, String.valueOf(extras.get(key)));
            }
            bfgReporting.sharedInstance().logEvent("pushOpened", values);
        }
    }
}
