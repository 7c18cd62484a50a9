package com.quaviro.sled.db;

/**
 * Wraps a SELECT statement to derive other statements from it.
 */
public class SqliteWarpper {
	protected final String sql;

	public SqliteWarpper(String sql) {
		this.sql = sql;
	}

	/**
	 * The number of rows the statement returns, with its own LIMIT/OFFSET applied.
	 */
	public String getCountSql() {
		return "SELECT COUNT(*) FROM (" + sql + ")";
	}
}
