/*
 * Resolves and holds the on-device paths the bootstrapper uses, along with shared name and key
 * constants. getInstance derives a support directory under the app's files directory, a library
 * directory beneath it, and the database path from the Context, then fixes them in a new instance;
 * the getters only return those stored strings.
 */
package com.amazon.sdk.internal.bootstrapper;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * This class contains constants for the Amazon Support component. Note
 * this class is immutable.
 * 
 */
public class AmazonPlatformConstants
{
	private static final String AMAZON_SUPPORT_DIRNAME = ".amazon";
	private static final String LIBRARY_DIRNAME = "lib";
	private static final String DATABASE_FILENAME = "amazon_library.db";
	private static final String LOGGER_TAG = "AmazonPlatformConstants";
	public static final String LIBRARY_FILE_EXTENSION = ".apk";

	public static final String LIBRARY_NAME_ADM = "com.amazon.device.messaging";
	public static final String LIBRARY_NAME_TEST = "com.amazon.testapi";
	public static final String LIBRARY_NAME_EFR = "com.amazon.sdk.internal.efr";

	public static final String CONTENT_PROVIDER_AUTHORITY = "com.amazon.sdk.internal.efr";
	public static final String DELIVERY_APK_PACKAGE_NAME = "com.amazon.sdk.delivery";

	/**
	 * The request and response codes are consecutive: the response is the request value plus one.
	 */
	static final int GET_EFR = 20480;
	static final int GET_EFR_RESPONSE = 20481;

	public static final String CALLBACK_ACTIVITY_KEY = "com.amazon.callback.activity";
	public static final String META_DATA_PLATFORM_DOWNLOAD_TITLE = "com.amazon.sdk.platform.download.title";
	public static final String META_DATA_PLATFORM_DOWNLOAD_MESSAGE = "com.amazon.sdk.platform.download.message";

	private final String mAmazonSupportDir;
	private final String mLibraryDir;
	private final String mDatabaseFilePath;

	public static AmazonPlatformConstants getInstance(final Context context) {
		final String amazonSupportDir = getAmazonLibraryDir(context);
		// The lib subdirectory is only named here, not created; ClasspathManager.newInstance
		// creates it when it is missing.
		final String libraryDir = amazonSupportDir + File.separator
				+ LIBRARY_DIRNAME;
		final String databaseFilePath = context.getDatabasePath(
				DATABASE_FILENAME).getAbsolutePath();
		return new AmazonPlatformConstants(amazonSupportDir, libraryDir,
				databaseFilePath);
	}

	private AmazonPlatformConstants(final String amazonSupportDir,
			final String libraryDir, final String databaseFilePath) {
		mAmazonSupportDir = amazonSupportDir;
		mLibraryDir = libraryDir;
		mDatabaseFilePath = databaseFilePath;
	}

	/**
	 * Uses mkdir, so only the last level is created. If creation fails, the error is logged with a
	 * new exception for its stack trace and the path is still returned, so callers fail later when
	 * they use it.
	 */
	private static String getAmazonLibraryDir(final Context context) {
		final File libDir = new File(context.getFilesDir(),
				AMAZON_SUPPORT_DIRNAME);
		if (!libDir.exists() && libDir.mkdir() == false) {
			final String errorMsg = "Unable to create required directory for amazon libraries.";
			final Exception e = new Exception();
			Log.e(LOGGER_TAG, errorMsg, e);
		}
		return libDir.getAbsolutePath();
	}

	public String getAmazonSupportDir() {
		return mAmazonSupportDir;
	}

	public String getLibraryDir() {
		return mLibraryDir;
	}

	public String getDatabaseFilePath() {
		return mDatabaseFilePath;
	}
}
