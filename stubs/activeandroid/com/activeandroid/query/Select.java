// Stand-in for ActiveAndroid, written from the app's calls: SELECT of all or the given columns.
package com.activeandroid.query;

public final class Select implements Sqlable {
	private final String[] columns;

	public Select() {
		this.columns = null;
	}

	public Select(String... columns) {
		this.columns = columns;
	}

	public From from(Class<?> table) {
		return new From(table, this);
	}

	boolean isSelectAll() {
		return columns == null || columns.length == 0;
	}

	@Override
	public String toSql() {
		if (columns == null || columns.length == 0) {
			return "SELECT * ";
		}
		StringBuilder sql = new StringBuilder("SELECT ");
		for (int i = 0; i < columns.length; i++) {
			sql.append(i > 0 ? ", " : "").append(columns[i]);
		}
		return sql.append(' ').toString();
	}
}
