package com.quaviro.sled.db.compat;

/**
 * A transaction on one database that is begun on demand. setTransactionSuccessful and
 * endTransaction act only while it is open, so a task can always be ended, begun or not.
 */
public class TransactionTask {
	protected final SQLiteDatabaseCompat db;
	protected boolean isBegun;

	public TransactionTask(SQLiteDatabaseCompat db) {
		this.db = db;
	}

	public void beginTransaction() {
		if (!isBegun) {
			db.beginTransaction();
			isBegun = true;
		}
	}

	public void setTransactionSuccessful() {
		if (isBegun) {
			db.setTransactionSuccessful();
		}
	}

	public void endTransaction() {
		if (isBegun) {
			isBegun = false;
			db.endTransaction();
		}
	}
}
