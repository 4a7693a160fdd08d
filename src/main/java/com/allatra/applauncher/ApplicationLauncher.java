/*
 * Static helpers that let Unity code look up and start other installed apps through the current
 * Unity activity's application context. isApplicationInstalled scans the package manager's
 * installed list. The two version getters call it first and only then query package info, so an
 * absent package or a failed lookup yields 0 or an empty string. openApplicationWithIntent starts
 * an activity by intent action with a fixed set of extras.
 */
package com.allatra.applauncher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class ApplicationLauncher {
	private static Context getContext()
	{
		return UnityPlayer.currentActivity.getApplicationContext();
	}
	
	public static boolean isApplicationInstalled(String packageName)
	{
		PackageManager pm = getContext().getPackageManager();
		// Scans every installed application and stops at the first one whose name matches; a null
		// packageName throws at equals.
		List<ApplicationInfo> packages = pm.getInstalledApplications(0);
		boolean appInstalled = false;
		for (int i=0; i<packages.size(); i++)
		{
		    ApplicationInfo packageInfo = packages.get(i);
		    if (packageName.equals(packageInfo.packageName))
		    {
		    	appInstalled = true;
		    	break;
		    }
		}
		return appInstalled;
	}
	
	public static int getApplicationVersionCode(String packageName)
	{
		// Stays 0 when the package is missing or any step throws, including the null-name case,
		// which is caught here.
		int versionCode = 0;
		try {
		    if (isApplicationInstalled(packageName)){
		        PackageManager pm = getContext().getPackageManager();
		        PackageInfo info = pm.getPackageInfo(packageName, 0);
		        versionCode = info.versionCode;
		    }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return versionCode;
	}
	
	public static String getApplicationVersionName(String packageName)
	{
		// Stays empty when the package is missing or the lookup throws.
		String versionName = "";
		try {
		    if (isApplicationInstalled(packageName)){
		        PackageManager pm = getContext().getPackageManager();
		        PackageInfo info = pm.getPackageInfo(packageName, 0);
		        versionName = info.versionName;
		    }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return versionName;
	}
	
	public static void openApplicationWithIntent(String packageName, String param)
	{
		try {
			// The package name is used as the intent action string, so any activity declaring that
			// action receives the intent.
			Intent intent = new Intent(packageName);
			intent.putExtra("Focusable", true);
			intent.putExtra("FullScreen", true);
			intent.putExtra("ForceLandscape", false);
			intent.putExtra("HideActionBar", true);
			intent.putExtra("urlParams", param);
			intent.putExtra("LocalURL", "file:///android_asset/cloudapp/plugins/qtw2.0/index.html");
			intent.putExtra("WebViewProgressLimit", 100);
			intent.putExtra("WebViewDisplaySplash", true);
			intent.putExtra("WebViewProgressHideManagedByJS", false);
			
		    // Request code 1 routes the result to the Unity activity; a failure such as no
		    // matching activity is printed and swallowed.
		    UnityPlayer.currentActivity.startActivityForResult(intent, 1);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
}
