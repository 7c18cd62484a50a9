// Stand-in for DBFlow 3.0 (maker's fork), written from the app's calls: a name with an optional
// alias and table prefix, e.g. table A and column msgId give `A`.`msgId`.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.QueryBuilder;

public class NameAlias {
	private final String name;
	private final String tableName;

	public NameAlias(String name) {
		this(name, null);
	}

	NameAlias(String name, String tableName) {
		this.name = name;
		this.tableName = tableName;
	}

	public String name() {
		return name;
	}

	/** The name this alias stands for in a query, e.g. "A" for new NameAlias("A"). */
	public String getAliasName() {
		return name;
	}

	public NameAlias withTable(String tableName) {
		return new NameAlias(name, tableName);
	}

	public String getQuery() {
		String quoted = QueryBuilder.quoteIfNeeded(name);
		return tableName == null ? quoted : QueryBuilder.quoteIfNeeded(tableName) + "." + quoted;
	}

	@Override
	public String toString() {
		return getQuery();
	}
}
