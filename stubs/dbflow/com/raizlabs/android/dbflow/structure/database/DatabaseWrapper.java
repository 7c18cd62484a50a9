// Stand-in for DBFlow 3.0 (maker's fork), written from the app's calls: the open database the queries run on.
package com.raizlabs.android.dbflow.structure.database;

import android.content.ContentValues;
import android.database.Cursor;

public interface DatabaseWrapper {
	void execSQL(String query);

	void execSQL(String query, String[] bindArgs);

	Cursor rawQuery(String query, String[] selectionArgs);

	DatabaseStatement compileStatement(String rawQuery);

	int update(String table, ContentValues values, String whereClause, String[] whereArgs);

	int delete(String table, String whereClause, String[] whereArgs);
}
