/*
 * Checks ApplicationLauncher's static helpers against Robolectric's package manager and activity
 * shadow. It covers installed-package queries with version code and name, including the results
 * for a missing package, and the intent that opens another app. The plug-in reaches Android only
 * through UnityPlayer.currentActivity, which setUp sets before each test.
 */
package com.allatra.applauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ApplicationLauncherTest {
	private Activity game;

	@Before
	public void setUp() {
		game = Robolectric.buildActivity(Activity.class).create().get();
		UnityPlayer.currentActivity = game;
	}

	@Test
	public void tellsWhetherAnAppIsInstalledWithItsVersion() {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		other.versionCode = 42;
		other.versionName = "4.2";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		shadowOf(game.getPackageManager()).installPackage(other);

		assertTrue(ApplicationLauncher.isApplicationInstalled("com.example.other"));
		assertEquals(42, ApplicationLauncher.getApplicationVersionCode("com.example.other"));
		assertEquals("4.2", ApplicationLauncher.getApplicationVersionName("com.example.other"));

		assertFalse(ApplicationLauncher.isApplicationInstalled("com.example.missing"));
		// A missing package yields 0 and the empty string rather than an exception.
		assertEquals(0, ApplicationLauncher.getApplicationVersionCode("com.example.missing"));
		assertEquals("", ApplicationLauncher.getApplicationVersionName("com.example.missing"));
	}

	@Test
	public void opensAnAppWithUrlParameters() {
		// The first argument becomes the intent's action, not a package name, and the second
		// passes through untouched as the urlParams extra.
		ApplicationLauncher.openApplicationWithIntent("com.example.other.OPEN", "a=1&b=2");

		// getNextStartedActivityForResult shows the launch went through startActivityForResult,
		// here with request code 1.
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		assertEquals("com.example.other.OPEN", started.intent.getAction());
		Bundle extras = started.intent.getExtras();
		assertEquals("a=1&b=2", extras.getString("urlParams"));
		assertTrue(extras.getBoolean("Focusable"));
		assertTrue(extras.getBoolean("FullScreen"));
		// A default of true makes this assertion fail when the extra is absent, so it proves false
		// was actually put, not merely left out.
		assertFalse(extras.getBoolean("ForceLandscape", true));
		assertTrue(extras.getBoolean("HideActionBar"));
		assertEquals("file:///android_asset/cloudapp/plugins/qtw2.0/index.html", extras.getString("LocalURL"));
		assertEquals(100, extras.getInt("WebViewProgressLimit"));
		assertTrue(extras.getBoolean("WebViewDisplaySplash"));
		assertFalse(extras.getBoolean("WebViewProgressHideManagedByJS", true));
	}
}
