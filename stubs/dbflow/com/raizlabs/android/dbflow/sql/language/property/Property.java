// Stand-in for DBFlow 3.0, written from the app's calls: a typed column that builds conditions.
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.language.Condition;
import com.raizlabs.android.dbflow.sql.language.NameAlias;

import java.util.Collection;

public class Property<T> extends BaseProperty {
	public Property(Class<?> table, String columnName) {
		this(table, new NameAlias(columnName));
	}

	public Property(Class<?> table, NameAlias nameAlias) {
		super(table, nameAlias);
	}

	protected Condition condition() {
		return Condition.column(nameAlias);
	}

	public Condition eq(T value) {
		return condition().eq(value);
	}

	public Condition eq(BaseProperty property) {
		return condition().eq(property);
	}

	public Condition notEq(T value) {
		return condition().notEq(value);
	}

	public Condition lessThan(T value) {
		return condition().lessThan(value);
	}

	public Condition isNull() {
		return condition().isNull();
	}

	public Condition like(String value) {
		return condition().like(value);
	}

	public Condition notIn(Collection<T> values) {
		return condition().notIn(values);
	}

	/** The same column qualified by a table alias, e.g. `A`.`msgId`. */
	public Property<T> withTable(NameAlias tableAlias) {
		return new Property<T>(table, nameAlias.withTable(tableAlias.getAliasName()));
	}
}
