/*
 * Stand-in for Unity's player (the Unity engine is not rebuilt here): UnitySendMessage shows each
 * message that reaches the game in Android's log under the tag "Unity".
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + " " + message);
	}
}
