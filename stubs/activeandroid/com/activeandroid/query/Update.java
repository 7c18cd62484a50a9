// Stand-in for ActiveAndroid, written from the app's calls: UPDATE of one model's table.
package com.activeandroid.query;

public final class Update {
	final Class<?> type;

	public Update(Class<?> table) {
		this.type = table;
	}

	public Set set(String set) {
		return new Set(this, set);
	}

	public Set set(String set, Object... args) {
		Set s = new Set(this, set);
		s.addArguments(args);
		return s;
	}
}
