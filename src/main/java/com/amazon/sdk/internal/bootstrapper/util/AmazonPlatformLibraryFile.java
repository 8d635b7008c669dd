package com.amazon.sdk.internal.bootstrapper.util;

import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * A platform library archive.
 */
public class AmazonPlatformLibraryFile {
	private final String mPath;

	public AmazonPlatformLibraryFile(final String path) {
		mPath = path;
	}

	/** True when the archive holds dex code. */
	public boolean containsManagedCode() throws IOException {
		final ZipFile zipFile = new ZipFile(mPath);
		try {
			return zipFile.getEntry("classes.dex") != null;
		} finally {
			zipFile.close();
		}
	}
}
