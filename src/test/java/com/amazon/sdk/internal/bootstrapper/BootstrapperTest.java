/*
 * Checks the SDK's version gates, its release-string parsing, and that the resource scanner lists
 * the app's own APK.
 */
package com.amazon.sdk.internal.bootstrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BootstrapperTest {

	@Test
	public void versionGatesPassOnThisSdk() {
		VersionManager versionManager = VersionManager.getInstance();
		assertTrue(versionManager.isGreaterThanOrEqualToVersion422());
		assertTrue(versionManager.isGreaterThanOrEqualToVersion43());
	}

	@Test
	public void releaseStringsParseAndCompare() {
		// compareTo answers -1, 0 or 1: "4.3" equals 4.3.0, "4.2.1" is below 4.2.2, and a one-part
		// "10" is above 4.3.0.
		assertEquals(0, VersionManager.getVersionRelease("4.3").compareTo(new VersionManager.VersionNumber(4, 3, 0)));
		assertEquals(-1, VersionManager.getVersionRelease("4.2.1").compareTo(new VersionManager.VersionNumber(4, 2, 2)));
		assertEquals(1, VersionManager.getVersionRelease("10").compareTo(new VersionManager.VersionNumber(4, 3, 0)));
	}

	@Test
	public void scannerFindsTheAppsResourcePackage() {
		Context context = RuntimeEnvironment.getApplication();
		List<String> packages = ResourceScanner.newInstance(context).scanResourcePackages();
		// The app's installed source directory must be among the scanned packages; the list is
		// printed if the check fails.
		assertTrue(packages.toString(), packages.contains(context.getApplicationInfo().sourceDir));
	}
}
