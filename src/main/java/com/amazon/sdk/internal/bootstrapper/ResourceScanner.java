/*
 * Finds the installed source paths of the resource packages that the app's Resources can resolve,
 * by probing identifiers. scanResourcePackages tries each package byte from 0 to 255,
 * scanResourceType tries type values 0 to 6 for that byte, and scanResourceEntry walks entry
 * values from 0, asks Resources for the owning package name and passes it to PackageManager to get
 * sourceDir. Debug mode, off unless setDebugMode is called, replaces the early returns with full
 * scans that log each identifier but keep the first location found.
 */
package com.amazon.sdk.internal.bootstrapper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import java.math.BigInteger;
import java.util.LinkedList;
import java.util.List;

/**
 * This class finds the locations of the packages whose resources are visible
 * through the application's resources.
 */
public class ResourceScanner {
	private static final String LOGGER_TAG = "ResourceScanner";
	private final Resources mResources;

	private final PackageManager mPackageManager;

	private boolean mDebugMode;

	/**
	 * Creates an instance of the ResourceScanner class.
	 * @param context
	 * @return Instance of ResourceScanner
	 */
	public static ResourceScanner newInstance(final Context context) {
		final Resources resources = context.getResources();
		final PackageManager packageManager = context.getPackageManager();

		return new ResourceScanner(resources, packageManager, false);
	}

	private ResourceScanner(final Resources resources,
			final PackageManager packageManager, final boolean debugMode) {
		mResources = resources;
		mPackageManager = packageManager;
		mDebugMode = debugMode;
	}

	/**
	 * Returns the source paths of the resource packages found.
	 * @return List of pathnames
	 */
	public List<String> scanResourcePackages() {
		final List<String> packageList = new LinkedList<String>();

		// At most one path is added per package byte, and nothing removes repeats, so a package
		// name resolved under several bytes appears more than once.
		for (int packageId = 0; packageId <= 0xFF; packageId++) {
			final String packageLocation = scanResourceType(packageId);
			if (packageLocation != null) {
				packageList.add(packageLocation);
			}
		}
		return packageList;
	}

	private String scanResourceType(final int packageId) {
		String debugPackageLocation = null;
		for (int typeId = 0; typeId < 7; typeId++) {
			final String packageLocation = scanResourceEntry(packageId, typeId);
			if (packageLocation != null) {
				if (!mDebugMode) {
					Log.v(LOGGER_TAG, "resource package found: " + packageLocation);
					return packageLocation;
				}

				if (debugPackageLocation == null) {
					debugPackageLocation = packageLocation;
				}
			}
		}
		return debugPackageLocation;
	}

	private String scanResourceEntry(final int packageId, final int typeId) {
		String debugPackageLocation = null;
		int entryId = 0;
		// Without debug mode the first probe decides the result: entry 0 either returns a location
		// or throws and breaks the loop, so a package is found only when some type has an entry 0.
		// In debug mode the loop continues until the first missing entry.
		while (entryId <= 0xFFFF) {
			try {
				final int resourceId = getResourceId(packageId, typeId, entryId);

				final String packageName  = mResources.getResourcePackageName(resourceId);
				if (!mDebugMode) {
					return getPackageLocation(packageName);
				} else {
					Log.v(LOGGER_TAG, "resID: 0x" + BigInteger.valueOf(resourceId).toString(16)
							+ ", resourceName: " + mResources.getResourceName(resourceId));

					if(debugPackageLocation == null) {
						debugPackageLocation = getPackageLocation(packageName);
					}
				}
			} catch (final Resources.NotFoundException e) {
				break;
			} catch (final PackageManager.NameNotFoundException e) {
				Log.e(LOGGER_TAG, "Resource found with a packageName that doesn't exist.");
				break;
			}
			entryId++;
		}

		return debugPackageLocation;
	}

	public void setDebugMode(final boolean debugMode) {
		mDebugMode = debugMode;
	}

	private String getPackageLocation(final String packageName)
	throws PackageManager.NameNotFoundException {
		final ApplicationInfo packageApplicationInfo = mPackageManager.getApplicationInfo(packageName, 0);
		return packageApplicationInfo.sourceDir;
	}

	private int getResourceId(final int packageId, final int typeId, final int entryId) {
		// For example, package 0x7f, type 1 and entry 0 give 0x7f010000. Package bytes of 0x80 and
		// above make the int negative but keep the same bits.
		return (packageId << 24) + (typeId << 16) + entryId;
	}
}
