package com.amazon.sdk.internal.bootstrapper.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.amazon.sdk.internal.bootstrapper.AmazonPlatformConstants;

/**
 * Trusts a content provider only when the platform's delivery package holds it.
 */
public class ContentProviderVerifier {
	private final PackageManager mPackageManager;

	public static ContentProviderVerifier newInstance(final Context context) {
		return new ContentProviderVerifier(context.getPackageManager());
	}

	private ContentProviderVerifier(final PackageManager packageManager) {
		mPackageManager = packageManager;
	}

	public boolean verifyContentProviderIsTrusted(final String authority) {
		final ProviderInfo provider = mPackageManager.resolveContentProvider(authority, 0);
		return provider != null && AmazonPlatformConstants.DELIVERY_APK_PACKAGE_NAME.equals(provider.packageName);
	}
}
