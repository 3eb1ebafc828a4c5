package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's native activity: the engine is not rebuilt here, so the game
 * wrapper runs on a plain Activity.
 */
public class UnityPlayerNativeActivity extends Activity {
}
