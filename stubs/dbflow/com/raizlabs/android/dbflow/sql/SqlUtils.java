// Stand-in for DBFlow 3.0 (maker's fork), written from the app's calls.
package com.raizlabs.android.dbflow.sql;

import android.database.Cursor;

import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public final class SqlUtils {
	private SqlUtils() {
	}

	/** The first column of the first row as a long; 0 when there is no row or it is NULL. */
	public static long longForQuery(DatabaseWrapper database, String query) {
		return longForQuery(database, query, null);
	}

	public static long longForQuery(DatabaseWrapper database, String query, String[] args) {
		Cursor cursor = database.rawQuery(query, args);
		try {
			return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : 0;
		} finally {
			cursor.close();
		}
	}
}
