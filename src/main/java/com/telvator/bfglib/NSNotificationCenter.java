/*
 * Keeps a locked list of observer entries (target, method name, notification name, optional object
 * filter) and delivers posted notifications by reflection on the main looper. Posting only
 * schedules the work. At delivery the matching entries are copied under the lock and invoked
 * outside it, so an observer may add or remove entries while it is being called. A failure for one
 * observer is logged and does not stop delivery to the others.
 */
package com.telvator.bfglib;

import android.os.Handler;
import android.os.Looper;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;

/**
 * Delivers notifications on the main thread by calling each observer's public method that takes an
 * NSNotification. An observer added with an object only hears notifications carrying that object.
 */
public class NSNotificationCenter {

    private static final String TAG = NSNotificationCenter.class.getSimpleName();
    /**
     * Process-wide instance returned by defaultCenter; every poster and observer in the library
     * shares it.
     */
    private static final NSNotificationCenter sDefaultCenter = new NSNotificationCenter();

    private final ArrayList<Observer> mObservers = new ArrayList<>();

    public static NSNotificationCenter defaultCenter() {
        return sDefaultCenter;
    }

    /**
     * A call that repeats an existing entry exactly is ignored, comparing observer and object by
     * identity, so registering twice still gives one call per post.
     */
    public synchronized void addObserver(Object observer, String methodName, String name, Object object) {
        for (Observer existing : mObservers) {
            if (existing.observer == observer && existing.methodName.equals(methodName) && existing.name.equals(name) && existing.object == object) {
                return;
            }
        }
        mObservers.add(new Observer(observer, methodName, name, object));
    }

    /** A null name or object removes the observer's entries for any name or object. */
    public synchronized void removeObserver(Object observer, String name, Object object) {
        for (int i = mObservers.size() - 1; i >= 0; i--) {
            Observer entry = mObservers.get(i);
            if (entry.observer == observer && (name == null || name.equals(entry.name)) && (object == null || object == entry.object)) {
                mObservers.remove(i);
            }
        }
    }

    /**
     * Returns at once, and delivery runs on the main thread after delayMs even when called from
     * it. A delay of 0 still waits until the current main-thread message has finished.
     */
    public void postNotification(final NSNotification notification, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                deliver(notification);
            }
        }, delayMs);
    }

    private void deliver(NSNotification notification) {
        ArrayList<Observer> receivers = new ArrayList<>();
        synchronized (this) {
            for (Observer entry : mObservers) {
                // The object filter compares by identity, not equals, so an equal but distinct
                // payload does not match.
                if (entry.name.equals(notification.getName()) && (entry.object == null || entry.object == notification.getObject())) {
                    receivers.add(entry);
                }
            }
        }
        for (Observer entry : receivers) {
            try {
                // The method is looked up on every delivery with getMethod, so it must be public
                // and take exactly one NSNotification. A missing, non-public or throwing method
                // ends in the catch below and is only logged.
                entry.observer.getClass().getMethod(entry.methodName, NSNotification.class).invoke(entry.observer, notification);
            } catch (Exception ex) {
                bfgLog.e(TAG, "Unable to deliver " + notification.getName() + " to " + entry.methodName, ex);
            }
        }
    }

    private static class Observer {
        final Object observer;
        final String methodName;
        final String name;
        final Object object;

        Observer(Object observer, String methodName, String name, Object object) {
            this.observer = observer;
            this.methodName = methodName;
            this.name = name;
            this.object = object;
        }
    }
}
