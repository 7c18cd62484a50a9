// Stand-in for ActiveAndroid, written from the app's calls: JOIN of a second table to a From.
package com.activeandroid.query;

import com.activeandroid.Cache;

public final class Join implements Sqlable {
	private final From from;
	private final Class<?> type;
	private String alias;
	private String on;

	Join(From from, Class<?> type) {
		this.from = from;
		this.type = type;
	}

	public Join as(String alias) {
		this.alias = alias;
		return this;
	}

	public From on(String on) {
		this.on = on;
		return from;
	}

	@Override
	public String toSql() {
		StringBuilder sql = new StringBuilder("JOIN ").append(Cache.getTableName(type)).append(' ');
		if (alias != null) {
			sql.append("AS ").append(alias).append(' ');
		}
		if (on != null) {
			sql.append("ON ").append(on).append(' ');
		}
		return sql.toString();
	}
}
