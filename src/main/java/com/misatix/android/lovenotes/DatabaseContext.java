/*
 * Wraps a context so that databases opened through it live under the DataAdapter's data path
 * instead of the default location. getDatabasePath builds the file there and creates any missing
 * parent directories. openOrCreateDatabase opens that file, ignores the mode, cursor factory and
 * error handler, and logs any failure before returning null.
 */
package com.misatix.android.lovenotes;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

class DatabaseContext extends ContextWrapper {

	private DataAdapter dataAdapter;

	public DatabaseContext(Context base, DataAdapter db) {
		super(base);
		this.dataAdapter = db;
	}

	@Override
	public File getDatabasePath(String name) {
		File result = new File(dataAdapter.getDataPath() + File.separator + name);
		if (!result.getParentFile().exists()) {
			result.getParentFile().mkdirs();
		}
		return result;
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
		SQLiteDatabase result = null;
		try {
			result = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
		} catch (Exception e) {
			Log.d("DatabaseContext", "openOrCreateDatabase(" + name + "): " + e);
		}
		return result;
	}

}
