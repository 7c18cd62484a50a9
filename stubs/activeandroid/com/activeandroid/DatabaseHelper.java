// Stand-in for ActiveAndroid (maker's fork), written from the app's calls: opens one database file
// (created from a bundled copy when the listener provides one) and reports its life cycle to the
// app's OnActiveAndroidListener.
package com.activeandroid;

import android.content.Context;
import android.os.Bundle;

import com.quaviro.sled.db.compat.SQLiteDatabaseCompat;
import com.quaviro.sled.db.compat.SQLiteDatabaseType;
import com.quaviro.sled.db.compat.SQLiteOpenHelperCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DatabaseHelper extends SQLiteOpenHelperCompat {
	private final ActiveAndroid.OnActiveAndroidListener listener;

	public DatabaseHelper(Context context, SQLiteDatabaseType type, String dbName) {
		this(context, type, dbName, null);
	}

	DatabaseHelper(Context context, SQLiteDatabaseType type, String dbName,
			ActiveAndroid.OnActiveAndroidListener listener) {
		super(context, type, dbName, getDbVersion(context));
		this.listener = listener;
		if (listener != null) {
			listener.onDbHelperConstruction(context.getDatabasePath(dbName).getPath());
		}
	}

	/** The schema version from the application's AA_DB_VERSION meta-data, 1 when absent. */
	public static int getDbVersion(Context context) {
		Bundle metaData = Cache.metaData(context);
		return metaData != null ? metaData.getInt("AA_DB_VERSION", 1) : 1;
	}

	/**
	 * Copies a bundled database to path unless a file is already there. The stream is closed in
	 * either case.
	 */
	public static void copyAttachedDatabase(Context context, InputStream in, String path) {
		File dbFile = new File(path);
		try {
			if (dbFile.exists()) {
				return;
			}
			dbFile.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(dbFile);
			try {
				byte[] buffer = new byte[8192];
				int length;
				while ((length = in.read(buffer)) > 0) {
					out.write(buffer, 0, length);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			dbFile.delete();
			throw new IllegalStateException("Cannot copy database to " + path, e);
		} finally {
			try {
				in.close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onDatabaseCompatCreated(SQLiteDatabaseCompat db) {
		if (listener != null) {
			listener.onDatabaseCompatCreated(db);
		}
	}

	@Override
	public void onCreate(SQLiteDatabaseCompat db) {
		if (listener != null) {
			listener.onCreate(db);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabaseCompat db, int oldVersion, int newVersion) {
		if (listener != null) {
			listener.onUpgrade(db, oldVersion, newVersion);
		}
	}

	@Override
	public void onOpen(SQLiteDatabaseCompat db) {
		if (listener != null) {
			listener.onOpen(db);
		}
	}
}
