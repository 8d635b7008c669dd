package com.amazon.sdk.support;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.amazon.sdk.internal.bootstrapper.AmazonPlatformConstants;
import com.amazon.sdk.internal.bootstrapper.AmazonPlatformContentResolverClient;
import com.amazon.sdk.internal.bootstrapper.ClasspathManager;
import com.amazon.sdk.internal.bootstrapper.db.AmazonLibraryMetadata;

import java.util.Collections;

/**
 * Bootstraps the platform library: asks the platform package's provider for the library, adds it
 * to the class path and runs its entry point. Failures are logged, since callers have no try.
 */
public class AmazonSupport {
	private static final String LOGGER_TAG = "AmazonSupport";

	public static void run(final Context context) {
		try {
			final AmazonLibraryMetadata library = AmazonPlatformContentResolverClient.newInstance(context)
					.getLibrary(AmazonPlatformConstants.LIBRARY_NAME_EFR);
			if (library == null) {
				Log.e(LOGGER_TAG, "Platform library not found");
				return;
			}
			try {
				ClasspathManager.newInstance(context).addPathListToClasspath(Collections.singletonList(library));
			} catch (final Exception e) {
				Log.e(LOGGER_TAG, "Unable to add the platform library to the class path", e);
			}
			HiddenEnableFeatureRuntime.newInstance(context).run();
		} catch (final Exception e) {
			Log.e(LOGGER_TAG, "Platform bootstrap failed", e);
		}
	}

	public static boolean isAmazonDevice() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean isDeliveryAPKInstalled(final Context context) {
		try {
			context.getPackageManager().getPackageInfo(AmazonPlatformConstants.DELIVERY_APK_PACKAGE_NAME, 0);
			return true;
		} catch (final PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
