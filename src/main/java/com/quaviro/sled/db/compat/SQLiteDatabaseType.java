package com.quaviro.sled.db.compat;

/**
 * The kind of SQLite engine behind a database file. Each kind keeps its own file per user, told
 * apart by the suffix of the file name.
 */
public enum SQLiteDatabaseType {
	/** The platform's own SQLite (android.database.sqlite). */
	ANDROID(".db");

	private final String fileSuffix;

	SQLiteDatabaseType(String fileSuffix) {
		this.fileSuffix = fileSuffix;
	}

	public String getFileSuffix() {
		return fileSuffix;
	}
}
