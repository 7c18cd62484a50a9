// Stand-in for DBFlow 3.0, written from the app's calls: an SQL function over columns, e.g.
// COUNT(*) or MAX(`lastUpdatedDate`).
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

public class Method implements IProperty {
	private final String name;
	private final IProperty[] properties;

	private Method(String name, IProperty... properties) {
		this.name = name;
		this.properties = properties;
	}

	public static Method count(IProperty... properties) {
		return new Method("COUNT", properties);
	}

	public static Method max(IProperty... properties) {
		return new Method("MAX", properties);
	}

	@Override
	public String getQuery() {
		StringBuilder query = new StringBuilder(name).append('(');
		if (properties == null || properties.length == 0) {
			query.append('*');
		}
		for (int i = 0; properties != null && i < properties.length; i++) {
			query.append(i > 0 ? "," : "").append(properties[i].getQuery());
		}
		return query.append(')').toString();
	}

	@Override
	public String getCursorKey() {
		return getQuery();
	}
}
