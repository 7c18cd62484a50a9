// Stand-in for DBFlow 3.0, written from the app's calls: UPDATE of one model's table.
package com.raizlabs.android.dbflow.sql.language;

public class Update<TModel> {
	private final Class<TModel> table;

	public Update(Class<TModel> table) {
		this.table = table;
	}

	public Set<TModel> set(SQLCondition... conditions) {
		return new Set<TModel>(table, conditions);
	}
}
