package com.amazon.sdk.internal.bootstrapper.db;

import android.database.Cursor;

/**
 * Where a platform library and its optimized form lie, as the library provider reports them.
 */
public class AmazonLibraryMetadata {
	public static final String COLUMN_PATH = "path";
	public static final String COLUMN_OPTIMIZED_PATH = "optimized_path";

	private final String mPath;
	private final String mOptimizedPath;

	/** Reads the cursor's first row. */
	public static AmazonLibraryMetadata newInstance(final Cursor cursor) {
		if (!cursor.moveToFirst()) {
			return null;
		}
		return new AmazonLibraryMetadata(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PATH)),
				cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_OPTIMIZED_PATH)));
	}

	private AmazonLibraryMetadata(final String path, final String optimizedPath) {
		mPath = path;
		mOptimizedPath = optimizedPath;
	}

	public String getPath() {
		return mPath;
	}

	public String getOptimizedPath() {
		return mOptimizedPath;
	}
}
