/*
 * Stand-in for the platform package's library provider (authority com.amazon.sdk.internal.efr), a
 * host program these machines lack. It keeps one library archive, holding a classes.dex entry, in
 * its files folder and answers a query for that library's name with the archive's path and its
 * optimized path; other names find nothing.
 */
package com.amazon.sdk.internal.efr;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LibraryProvider extends ContentProvider {
	public static final String LIBRARY_NAME = "com.amazon.sdk.internal.efr";

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] {"path", "optimized_path"});
		if (!LIBRARY_NAME.equals(uri.getLastPathSegment()))
			return cursor;
		File dir = new File(getContext().getFilesDir(), "efr");
		File library = new File(dir, LIBRARY_NAME + ".apk");
		try {
			if (!library.exists()) {
				dir.mkdirs();
				ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(library));
				zip.putNextEntry(new ZipEntry("classes.dex"));
				zip.closeEntry();
				zip.close();
			}
		} catch (Exception e) {
			return cursor;
		}
		cursor.addRow(new Object[] {library.getAbsolutePath(), new File(dir, LIBRARY_NAME + ".dex").getAbsolutePath()});
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
