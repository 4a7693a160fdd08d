/*
 * Hands an APK file path to Android through an ACTION_VIEW intent. It starts the intent from the
 * Unity activity so the system package installer can open it.
 */
package com.allatra.appupdater;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class ApplicationUpdater {
	public static void installApplicationUpdate(String newName)
	{  
	    Log.wtf("UNITY", "NewName = " + newName);
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    File file = new File(newName);
	    Uri uri = Uri.fromFile(file);
	    Log.wtf("UNITY", "Uri = " + uri);
	    intent.setDataAndType(uri, "application/vnd.android.package-archive");
	    // NEW_TASK replaces any existing flags and runs the installer in its own task.
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    Log.wtf("UNITY", "Start Activity 0");
	    UnityPlayer.currentActivity.startActivity(intent);
	    Log.wtf("UNITY", "Start Activity 1");
	}
}
