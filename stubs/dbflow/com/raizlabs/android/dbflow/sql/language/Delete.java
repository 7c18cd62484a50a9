// Stand-in for DBFlow 3.0, written from the app's calls: DELETE of the rows a From/Where selects.
package com.raizlabs.android.dbflow.sql.language;

public class Delete {
	public <TModel> From<TModel> from(Class<TModel> table) {
		return new From<TModel>(this, table);
	}
}
