/*
 * Activates Facebook app event logging once, when the application process starts.
 */
package com.jalnotor.game;

import android.app.Application;

import com.facebook.appevents.AppEventsLogger;

public class BFGameWrapperNativeApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppEventsLogger.activateApp(this);
    }
}
