/*
 * Stand-in for Unity's player activity (the Unity engine is not rebuilt here): a plain Activity
 * with no game view, so that MainActivity runs as an ordinary Android activity.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
