package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's player: a message for a game object is written to the log
 * instead of reaching a running game.
 */
public class UnityPlayer {

    public static void UnitySendMessage(String go, String method, String param) {
        Log.i("Unity", "UnitySendMessage " + go + "." + method + "(" + param + ")");
    }
}
