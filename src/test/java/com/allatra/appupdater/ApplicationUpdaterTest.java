/*
 * Checks that installApplicationUpdate starts, from UnityPlayer.currentActivity, a view intent for
 * the given APK path as a file URI with the package-archive MIME type.
 */
package com.allatra.appupdater;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationUpdaterTest {
	@Test
	public void installsTheDownloadedApk() {
		Activity game = Robolectric.buildActivity(Activity.class).create().get();
		UnityPlayer.currentActivity = game;

		ApplicationUpdater.installApplicationUpdate("/sdcard/Download/update.apk");

		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("file:///sdcard/Download/update.apk", started.getData().toString());
		assertEquals("application/vnd.android.package-archive", started.getType());
		// Comparing the whole flag set means the new-task flag must be the only one set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
	}
}
