// Stand-in for Unity's player, which no registry serves: only the two members the plug-ins use.
// The host sets currentActivity; messages for the game's scripts are handed on through the log.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	/** The game's activity, set by the host. */
	public static Activity currentActivity;

	/** Hands a message to a method of a game object; here it goes to the log under the tag "Unity". */
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		// Only logs; in Unity this calls the method on the game object.
		Log.i("Unity", "UnitySendMessage(" + gameObject + ", " + methodName + ", " + message + ")");
	}
}
