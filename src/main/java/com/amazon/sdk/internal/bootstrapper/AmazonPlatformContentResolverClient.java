/*
 * Looks up library metadata from a content provider under a fixed authority. Callers normally go
 * through newInstance, which asks a ContentProviderVerifier whether that authority is trusted and
 * throws instead of returning a client if it is not. getLibrary then queries one URI per library
 * name and turns a non-empty cursor into AmazonLibraryMetadata.
 */
package com.amazon.sdk.internal.bootstrapper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.amazon.sdk.internal.bootstrapper.db.AmazonLibraryMetadata;
import com.amazon.sdk.internal.bootstrapper.security.AmazonSupportSecurityException;
import com.amazon.sdk.internal.bootstrapper.security.ContentProviderVerifier;

public class AmazonPlatformContentResolverClient
{
	private static final String LOGGER_TAG = "AmazonPlatformContentResolverClient";

	private final ContentResolver mContentResolver;
	private final String mContentProviderAuthority;
	private final ContentProviderVerifier mContentProviderVerifier;

	public static AmazonPlatformContentResolverClient newInstance(final Context context) throws AmazonSupportSecurityException {
		final AmazonPlatformContentResolverClient client = newInstanceWithoutProviderVerification(context);
		if(client.untrustedContentProvider()) {
			throw new AmazonSupportSecurityException("Content provider is not trusted.");
		}
		return client;
	}
	
	/**
	 * Skips the trust check but still builds the verifier, so the instance has all its fields set.
	 */
	public static AmazonPlatformContentResolverClient newInstanceWithoutProviderVerification(final Context context) {
		final ContentResolver contentResolver = context.getContentResolver();
		final ContentProviderVerifier contentProviderVerifier = ContentProviderVerifier.newInstance(context);
		return new AmazonPlatformContentResolverClient(contentResolver, AmazonPlatformConstants.CONTENT_PROVIDER_AUTHORITY, contentProviderVerifier);
	}
	
	AmazonPlatformContentResolverClient(final ContentResolver contentResolver, final String contentProviderAuthority, final ContentProviderVerifier contentProviderVerifier) {
		mContentResolver = contentResolver;
		mContentProviderAuthority = contentProviderAuthority;
		mContentProviderVerifier = contentProviderVerifier;
	}
	
	private Uri createLibraryUri(final String libName) {
		return new Uri.Builder().scheme("content").authority(mContentProviderAuthority).appendPath(libName).build();
	}

	/**
	 * Returns the negation so the caller can read it as a guard; the result is logged in both
	 * cases.
	 */
	private boolean untrustedContentProvider() {
		final boolean verified = mContentProviderVerifier.verifyContentProviderIsTrusted(mContentProviderAuthority);
		Log.i(LOGGER_TAG, "Content provider " + mContentProviderAuthority + " is "
				+ (verified ? "trusted" : "not trusted"));
		return !verified;
	}

	/**
	 * Returns metadata about a library or null if the library is not found by
	 * the content provider.
	 * 
	 * @param libName
	 * @return Metadata about the library.
	 * @throws AmazonSupportSecurityException
	 */
	public AmazonLibraryMetadata getLibrary(final String libName) throws AmazonSupportSecurityException {
		if (libName == null) {
			throw new IllegalArgumentException("libName may not be null");
		}

		final Uri libraryUri = createLibraryUri(libName);

		// Passes no projection, selection or sort order, which leaves the columns and rows
		// returned up to the provider.
		final Cursor cursor = mContentResolver.query(libraryUri, null, null, null, null);

		// A null cursor is reported as a missing library, the same as an empty one.
		if(cursor == null) {
			return null;
		}
		
		// The metadata is built while the cursor is still open, and the finally block closes the
		// cursor on every path, including when building the metadata throws.
		try {
			if(cursor.getCount() > 0) {
				return AmazonLibraryMetadata.newInstance(cursor);
			} else {
				return null;
			}
		} finally {
			cursor.close();
		}
	}
}
