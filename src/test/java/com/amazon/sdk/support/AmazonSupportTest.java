/*
 * Runs the platform gate and its content-resolver client against a provider package registered in
 * the test's package manager. Without that package, the gate shows a dialog. With the expected
 * delivery package, it forwards to NewFeatureActivity and records "enabledAt" in the "efr"
 * preferences. A provider in any other package is refused and nothing is recorded, and library
 * lookups return null for unknown names.
 */
package com.amazon.sdk.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;

import com.amazon.sdk.internal.bootstrapper.AmazonPlatformConstants;
import com.amazon.sdk.internal.bootstrapper.AmazonPlatformContentResolverClient;
import com.amazon.sdk.internal.bootstrapper.security.AmazonSupportSecurityException;
import com.amazon.sdk.internal.efr.LibraryProvider;
import com.misatix.android.lovenotes.NewFeatureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AmazonSupportTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Installs a package whose provider, the platform stand-in, answers under the library authority. */
	private void installPlatform(String providerPackage) {
		ProviderInfo provider = new ProviderInfo();
		// The provider answers under the authority the client queries, in whichever package the
		// test passes, so the tests differ only in the package.
		provider.authority = AmazonPlatformConstants.CONTENT_PROVIDER_AUTHORITY;
		provider.packageName = providerPackage;
		provider.name = LibraryProvider.class.getName();
		PackageInfo platform = new PackageInfo();
		platform.packageName = providerPackage;
		platform.providers = new ProviderInfo[] {provider};
		shadowOf(app.getPackageManager()).installPackage(platform);
		shadowOf(app.getPackageManager()).addOrUpdateProvider(provider);
		// Creates the provider instance so queries to it can be answered.
		Robolectric.buildContentProvider(LibraryProvider.class).create(provider);
	}

	@Test
	public void gateShowsTheMissingPackageDialogWithoutThePlatform() {
		Robolectric.buildActivity(AmazonSupportActivityPrototype.class).setup();
		// No platform package is installed here, so the latest dialog must be the one the gate
		// opened.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
	}

	@Test
	public void gateRunsTheBootstrapAndForwardsToTheCallbackActivity() {
		installPlatform(AmazonPlatformConstants.DELIVERY_APK_PACKAGE_NAME);
		AmazonSupportActivityPrototype gate = Robolectric.buildActivity(AmazonSupportActivityPrototype.class).setup().get();
		Intent next = shadowOf(gate).getNextStartedActivity();
		assertEquals(NewFeatureActivity.class.getName(), next.getComponent().getClassName());
		// The gate finishes itself after forwarding.
		assertTrue(gate.isFinishing());
		// the class-path step fails on this host's class loader, the entry still ran
		assertTrue(app.getSharedPreferences("efr", 0).getLong("enabledAt", 0) > 0);
	}

	@Test
	public void aProviderOutsideThePlatformIsNotTrusted() {
		installPlatform("com.example.other");
		try {
			// Building the client must throw for a provider outside the delivery package; reaching
			// the next line fails the test.
			AmazonPlatformContentResolverClient.newInstance(app);
			throw new AssertionError("untrusted provider accepted");
		} catch (AmazonSupportSecurityException expected) {
		}
		AmazonSupport.run(app);
		// run still returns normally, but it writes no enabledAt key.
		assertFalse(app.getSharedPreferences("efr", 0).contains("enabledAt"));
	}

	@Test
	public void anUnknownLibraryIsNotFound() throws Exception {
		installPlatform(AmazonPlatformConstants.DELIVERY_APK_PACKAGE_NAME);
		// An unknown name gives null, while the library registered under LIBRARY_NAME_EFR resolves
		// with a path.
		assertNull(AmazonPlatformContentResolverClient.newInstance(app).getLibrary("no.such.library"));
		assertNotNull(AmazonPlatformContentResolverClient.newInstance(app).getLibrary(AmazonPlatformConstants.LIBRARY_NAME_EFR).getPath());
	}
}
