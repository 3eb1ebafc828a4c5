package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Logs the screen turning on or off and posts BFG_SCREEN_CHANGED_NOTIFICATION with whether it is
 * on.
 */
public class bfgScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
        bfgLog.d(bfgScreenReceiver.class.getSimpleName(), "Screen " + (screenOn ? "on" : "off"));
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFG_SCREEN_CHANGED_NOTIFICATION", screenOn), 0);
    }
}
