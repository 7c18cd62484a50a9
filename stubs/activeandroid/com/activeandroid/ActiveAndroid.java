// Stand-in for ActiveAndroid (maker's fork), written from the app's calls: one per-user database at
// a time, opened by initialize and closed by dispose; transactions on that database.
package com.activeandroid;

import android.content.Context;

import com.quaviro.sled.db.compat.SQLiteDatabaseCompat;
import com.quaviro.sled.db.compat.SQLiteDatabaseType;

public final class ActiveAndroid {
	/** Life cycle of the database, reported while it is opened. */
	public interface OnActiveAndroidListener {
		/** Before the file is opened, with its full path. */
		void onDbHelperConstruction(String databaseFilePath);

		void onDatabaseCompatCreated(SQLiteDatabaseCompat db);

		void onCreate(SQLiteDatabaseCompat db);

		void onOpen(SQLiteDatabaseCompat db);

		void onUpgrade(SQLiteDatabaseCompat db, int oldVersion, int newVersion);
	}

	private ActiveAndroid() {
	}

	/**
	 * Opens dbName of the given type. cacheSize and loggingEnabled are accepted for the fork's
	 * signature; models are not cached and nothing is logged.
	 */
	public static synchronized void initialize(Context context, SQLiteDatabaseType type, String dbName,
			int cacheSize, boolean loggingEnabled, OnActiveAndroidListener listener) {
		if (isInitialized()) {
			return;
		}
		Cache.initialize(context, type, dbName, listener);
	}

	public static boolean isInitialized() {
		return Cache.isInitialized();
	}

	public static synchronized void dispose() {
		Cache.dispose();
	}

	public static SQLiteDatabaseCompat getDatabase() {
		return Cache.openDatabase();
	}

	public static void beginTransaction() {
		Cache.openDatabase().beginTransaction();
	}

	public static void setTransactionSuccessful() {
		Cache.openDatabase().setTransactionSuccessful();
	}

	public static void endTransaction() {
		Cache.openDatabase().endTransaction();
	}

	public static boolean inTransaction() {
		return Cache.openDatabase().inTransaction();
	}
}
