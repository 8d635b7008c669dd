/*
 * Finds which apps can act as the home screen and whether one is in front. homePackageNames asks
 * the package manager for activities that handle ACTION_MAIN with CATEGORY_HOME. hasThatHome and
 * hasSupportedHome load that list into a static cache on first use and never refresh it.
 * isHomeRunning compares the package of the top activity in the most recent task against a list,
 * and areWeRunning passes this class's Java package name.
 */
package com.misatix.android.lovenotes;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that is used to detect if home screen is displayed.
 */
public class DetectHomeScreen {

	private static List<String>	homePackageNamesCache;

	public static List<String> homePackageNames() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		Context context = App.getContext();
		List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);

		List<String> result = new ArrayList<String>(resInfo.size());
		for (int i = 0; i < resInfo.size(); i++) {
			Log.d("DetectHomeScreen", "homescreenApp++ = " + resInfo.get(i).activityInfo.packageName);
			result.add(resInfo.get(i).activityInfo.packageName);
		}
		return result;
	}

	public static boolean hasThatHome (String homescreenApp) {
		// The cache is filled once per process, so launchers installed later are not seen.
		if (homePackageNamesCache == null) homePackageNamesCache = homePackageNames();
		return homePackageNamesCache.contains(homescreenApp);
	}

	public static boolean hasSupportedHome() {
		if (homePackageNamesCache == null) homePackageNamesCache = homePackageNames();
		return (    homePackageNamesCache.contains("com.sec.android.app.twlauncher")
				||  homePackageNamesCache.contains("com.sec.android.app.launcher")
				||  homePackageNamesCache.contains("com.android.launcher")
				||  homePackageNamesCache.contains("com.motorola.blur.home")
				) && ! homePackageNamesCache.contains("com.amazon.kindle.otter");
	}

	public static boolean areWeRunning() {
		List<String> homePackage = new ArrayList<String>(1);
		homePackage.add(DetectHomeScreen.class.getPackage().getName());
		return isHomeRunning(homePackage);
	}

	public static boolean isHomeRunning(List<String> homePackages) {
		try {
			ActivityManager am = ( ActivityManager ) App.getContext().getSystemService(Context.ACTIVITY_SERVICE);
			// Any failure, such as an empty task list or a refused call, reads as not running.
			ComponentName componentInfo = am.getRunningTasks(1).get(0).topActivity;
			return homePackages.contains(componentInfo.getPackageName());
		} catch (Exception e) {
		}
		return false;
	}
}
