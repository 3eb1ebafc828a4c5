package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgutils.bfgLog;

import org.json.JSONObject;

import java.util.Map;

/**
 * Event reporting. The reporting server is not rebuilt: each event goes to the log as one JSON
 * line.
 */
public class bfgReporting {

    private static final String TAG = bfgReporting.class.getSimpleName();
    private static bfgReporting sInstance;

    public static synchronized bfgReporting sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgReporting();
        }
        return sInstance;
    }

    public void logGenericError(String name, Map<String, ?> values) {
        logEvent(name, values);
    }

    public void logEvent(String name, Map<String, ?> values) {
        bfgLog.d(TAG, "{\"event\":" + JSONObject.quote(name) + ",\"values\":" + new JSONObject(values) + "}");
    }
}
