// Stand-in for DBFlow 3.0, written from the app's calls: SELECT of all columns or of the given
// properties and methods.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;

public class Select {
	private final IProperty[] properties;

	public Select(IProperty... properties) {
		this.properties = properties;
	}

	public <TModel> From<TModel> from(Class<TModel> table) {
		return new From<TModel>(this, table);
	}

	boolean isSelectAll() {
		return properties == null || properties.length == 0;
	}

	void appendQuery(QueryBuilder queryBuilder) {
		queryBuilder.append("SELECT ");
		if (isSelectAll()) {
			queryBuilder.append("*");
		}
		for (int i = 0; !isSelectAll() && i < properties.length; i++) {
			queryBuilder.append(i > 0 ? "," : "").append(properties[i].getQuery());
		}
		queryBuilder.append(" ");
	}
}
