// Stand-in for DBFlow 3.0, written from the app's calls: one ORDER BY term, or a whole ORDER BY
// text given as is.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

public class OrderBy {
	private final String query;

	private OrderBy(String query) {
		this.query = query;
	}

	public OrderBy(IProperty property, boolean ascending) {
		this(property.getQuery() + (ascending ? " ASC" : " DESC"));
	}

	public static OrderBy fromString(String orderByString) {
		return new OrderBy(orderByString);
	}

	public String getQuery() {
		return query;
	}
}
