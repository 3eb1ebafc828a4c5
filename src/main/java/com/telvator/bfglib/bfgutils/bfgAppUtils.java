/*
 * Decides on its first call in a process whether this is the install's first launch. It reads the
 * stored flag and then sets it, so later calls return the cached answer and the next process sees
 * false.
 */
package com.telvator.bfglib.bfgutils;

import com.telvator.bfglib.bfgSettings;

public class bfgAppUtils {

    private static final String HAS_LAUNCHED_BEFORE = "hasLaunchedBefore";
    private static Boolean sFirstLaunchSession;

    /** True throughout the process of the install's first launch. */
    public static synchronized boolean isFirstLaunchSession() {
        if (sFirstLaunchSession == null) {
            sFirstLaunchSession = !bfgSettings.getBoolean(HAS_LAUNCHED_BEFORE, false);
            bfgSettings.set(HAS_LAUNCHED_BEFORE, true);
        }
        return sFirstLaunchSession;
    }
}
