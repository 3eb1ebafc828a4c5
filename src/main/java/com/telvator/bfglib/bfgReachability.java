package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Posts BFG_CONNECTIVITY_CHANGED_NOTIFICATION on each connectivity change.
 */
public class bfgReachability extends BroadcastReceiver {

    /** Registers a new receiver with the context, which must unregister it. */
    public static bfgReachability startMonitoringConnectivity(Context context) {
        bfgReachability receiver = new bfgReachability();
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null), 0);
    }
}
