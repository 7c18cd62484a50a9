package com.quaviro.sled.db.compat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * One open database shared by ActiveAndroid and DBFlow. It wraps the engine's connection so both
 * ORMs and the app's own SQL go through the same object, and so through the same transaction.
 */
public class SQLiteDatabaseCompat {
	public static final SQLiteDatabaseType DEFAULT_TYPE = SQLiteDatabaseType.ANDROID;

	/**
	 * The per-user database file name, e.g. "u1" with ANDROID gives "u1.db".
	 */
	public static String getDbNameByType(String userId, SQLiteDatabaseType type) {
		return userId + type.getFileSuffix();
	}

	protected final SQLiteDatabase db;

	public SQLiteDatabaseCompat(SQLiteDatabase db) {
		this.db = db;
	}

	public SQLiteDatabase getSQLiteDatabase() {
		return db;
	}

	public void execSQL(String sql) {
		db.execSQL(sql);
	}

	public void execSQL(String sql, Object[] bindArgs) {
		db.execSQL(sql, bindArgs);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return db.rawQuery(sql, selectionArgs);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	public boolean inTransaction() {
		return db.inTransaction();
	}

	/**
	 * A transaction that may be opened later, or never: ending one that was not begun does
	 * nothing, so an error before the data arrives can still end it safely.
	 */
	public TransactionTask createTransactionTask() {
		return new TransactionTask(this);
	}
}
