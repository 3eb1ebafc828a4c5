/*
 * Static entry point that the host game calls from its activity lifecycle; most of these calls
 * only log. initializeWithActivity stores the application context that bfgSettings,
 * bfgConnectivity and bfgUtils read, and starts the GDPR manager once per process. start posts
 * BFUDID_NOTIFICATION_UPDATED through the notification center, and the policy calls pass straight
 * to bfgGdprManager and bfgGdprPolicyHelper.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.telvator.bfglib.bfgGdpr.bfgGdprManager;
import com.telvator.bfglib.bfgGdpr.bfgGdprPolicyHelper;
import com.telvator.bfglib.bfgGdpr.bfgPolicyListener;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.List;

/**
 * The library's entry point: the game activity reports its lifecycle here, and policy state is
 * handed on to the GDPR classes.
 */
public class bfgManager {

    private static final String TAG = bfgManager.class.getSimpleName();
    private static bfgManager sInstance;
    /**
     * Null until initializeWithActivity runs, and code that reads it, such as bfgSettings, needs
     * that call first.
     */
    private static Context sBaseContext;
    private static boolean sGdprInitialized = false;

    public static synchronized bfgManager sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgManager();
        }
        return sInstance;
    }

    public static Context getBaseContext() {
        return sBaseContext;
    }

    public static void activityCreated(Activity activity) {
        bfgLog.d(TAG, "activityCreated " + activity.getLocalClassName());
    }

    public static void initializeWithActivity(Activity activity, Bundle savedInstanceState) {
        // The application context is kept rather than the activity, so the static field does not
        // hold on to a destroyed activity.
        sBaseContext = activity.getApplicationContext();
        // Later calls skip GDPR setup because of this flag, but the context above is still
        // refreshed on each call.
        if (!sGdprInitialized) {
            sGdprInitialized = true;
            bfgGdprManager.initialize(activity);
        }
        bfgLog.d(TAG, "initializeWithActivity " + activity.getLocalClassName());
    }

    /** A warm or cold start: the GDPR manager checks whether consent is required. */
    public static void start(Activity activity) {
        bfgLog.d(TAG, "start " + activity.getLocalClassName());
        // Only posts the notification. Its observers run on a later main-thread message, after
        // start has returned.
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFUDID_NOTIFICATION_UPDATED", null), 0);
    }

    public static void resume(Activity activity) {
        bfgLog.d(TAG, "resume " + activity.getLocalClassName());
    }

    public static void pause(Activity activity) {
        bfgLog.d(TAG, "pause " + activity.getLocalClassName());
    }

    public static void stop(Activity activity) {
        bfgLog.d(TAG, "stop " + activity.getLocalClassName());
    }

    public static void activityFinished(Activity activity) {
        bfgLog.d(TAG, "activityFinished " + activity.getLocalClassName());
    }

    public static void addPolicyListener(bfgPolicyListener listener) {
        bfgGdprManager.addPolicyListener(listener);
    }

    public static void removePolicyListener(bfgPolicyListener listener) {
        bfgGdprManager.removePolicyListener(listener);
    }

    /**
     * This is an instance method, unlike the static helpers here, so it is reached through
     * sharedInstance().
     */
    public boolean didAcceptPolicyControl(String policyControl) {
        return bfgGdprPolicyHelper.didAcceptPolicyControl(policyControl);
    }

    public static List<String> declinedPolicyControls() {
        return bfgGdprPolicyHelper.getDeclinedPolicyControls();
    }
}
