package com.quaviro.sled.db.compat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLiteOpenHelper whose callbacks receive the shared SQLiteDatabaseCompat. The name may be a
 * plain database name or an absolute file path. The type names the engine; ANDROID, the only one,
 * is the platform's SQLite.
 */
public abstract class SQLiteOpenHelperCompat {
	protected final SQLiteOpenHelper helper;
	protected SQLiteDatabaseCompat database;

	public SQLiteOpenHelperCompat(Context context, String name, int version) {
		this(context, SQLiteDatabaseCompat.DEFAULT_TYPE, name, version);
	}

	public SQLiteOpenHelperCompat(Context context, SQLiteDatabaseType type, String name, int version) {
		this.helper = new SQLiteOpenHelper(context, name, null, version) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				SQLiteOpenHelperCompat.this.onCreate(wrap(db));
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				SQLiteOpenHelperCompat.this.onUpgrade(wrap(db), oldVersion, newVersion);
			}

			@Override
			public void onOpen(SQLiteDatabase db) {
				SQLiteOpenHelperCompat.this.onOpen(wrap(db));
			}
		};
	}

	/**
	 * Wraps each connection once, so every callback and getWritableDatabase share one object.
	 */
	protected synchronized SQLiteDatabaseCompat wrap(SQLiteDatabase db) {
		if (database == null || database.getSQLiteDatabase() != db) {
			database = new SQLiteDatabaseCompat(db);
			onDatabaseCompatCreated(database);
		}
		return database;
	}

	protected void onDatabaseCompatCreated(SQLiteDatabaseCompat db) {
	}

	public abstract void onCreate(SQLiteDatabaseCompat db);

	public abstract void onUpgrade(SQLiteDatabaseCompat db, int oldVersion, int newVersion);

	public void onOpen(SQLiteDatabaseCompat db) {
	}

	public SQLiteDatabaseCompat getWritableDatabase() {
		return wrap(helper.getWritableDatabase());
	}

	public synchronized void close() {
		helper.close();
		database = null;
	}
}
