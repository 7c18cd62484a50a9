// Stand-in for DBFlow 3.0, written from the app's calls: a column of a model's table.
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.language.NameAlias;

public abstract class BaseProperty implements IProperty {
	protected final Class<?> table;
	protected final NameAlias nameAlias;

	protected BaseProperty(Class<?> table, NameAlias nameAlias) {
		this.table = table;
		this.nameAlias = nameAlias;
	}

	public Class<?> getTable() {
		return table;
	}

	public NameAlias getNameAlias() {
		return nameAlias;
	}

	@Override
	public String getCursorKey() {
		return nameAlias.name();
	}

	@Override
	public String getQuery() {
		return nameAlias.getQuery();
	}

	@Override
	public String toString() {
		return getQuery();
	}
}
