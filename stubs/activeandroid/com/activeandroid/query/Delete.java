// Stand-in for ActiveAndroid, written from the app's calls: DELETE of the rows a From selects.
package com.activeandroid.query;

public final class Delete implements Sqlable {
	public From from(Class<?> table) {
		return new From(table, this);
	}

	@Override
	public String toSql() {
		return "DELETE ";
	}
}
