// Stand-in for DBFlow 3.0 (maker's fork), written from the app's calls: the database the tables live in.
package com.raizlabs.android.dbflow.config;

import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public class DatabaseDefinition {
	private final DatabaseWrapper database;

	public DatabaseDefinition(DatabaseWrapper database) {
		this.database = database;
	}

	public DatabaseWrapper getWritableDatabase() {
		return database;
	}
}
