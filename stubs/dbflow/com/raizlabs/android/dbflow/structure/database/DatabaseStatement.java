// Stand-in for DBFlow 3.0 (maker's fork), written from the app's calls: a compiled statement with bound values.
package com.raizlabs.android.dbflow.structure.database;

public interface DatabaseStatement {
	void bindLong(int index, long value);

	void bindString(int index, String value);

	void bindNull(int index);

	long executeInsert();

	void close();
}
