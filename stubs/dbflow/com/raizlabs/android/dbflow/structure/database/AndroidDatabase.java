// Stand-in for DBFlow 3.0 (maker's fork), written from the app's calls: DatabaseWrapper over the platform's SQLiteDatabase.
package com.raizlabs.android.dbflow.structure.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class AndroidDatabase implements DatabaseWrapper {
	private final SQLiteDatabase database;

	public static AndroidDatabase from(SQLiteDatabase database) {
		return new AndroidDatabase(database);
	}

	AndroidDatabase(SQLiteDatabase database) {
		this.database = database;
	}

	@Override
	public void execSQL(String query) {
		database.execSQL(query);
	}

	@Override
	public void execSQL(String query, String[] bindArgs) {
		database.execSQL(query, bindArgs);
	}

	@Override
	public Cursor rawQuery(String query, String[] selectionArgs) {
		return database.rawQuery(query, selectionArgs);
	}

	@Override
	public DatabaseStatement compileStatement(String rawQuery) {
		final SQLiteStatement statement = database.compileStatement(rawQuery);
		// This stub's statement forwards only long, string and null binds plus insert and close to
		// the SQLiteStatement, while DBFlow's own statement wrapper also offers execute,
		// update-delete and simple-query calls.
		return new DatabaseStatement() {
			@Override
			public void bindLong(int index, long value) {
				statement.bindLong(index, value);
			}

			@Override
			public void bindString(int index, String value) {
				statement.bindString(index, value);
			}

			@Override
			public void bindNull(int index) {
				statement.bindNull(index);
			}

			@Override
			public long executeInsert() {
				return statement.executeInsert();
			}

			@Override
			public void close() {
				statement.close();
			}
		};
	}

	@Override
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return database.update(table, values, whereClause, whereArgs);
	}

	@Override
	public int delete(String table, String whereClause, String[] whereArgs) {
		return database.delete(table, whereClause, whereArgs);
	}
}
