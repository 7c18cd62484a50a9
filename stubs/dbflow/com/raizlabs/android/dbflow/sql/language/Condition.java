// Stand-in for DBFlow 3.0 (maker's fork), written from the app's calls: column, operator and value.
// The value goes through QueryBuilder.appendValue (a parameter when the query runs); another
// property as value is written as its column name.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;

import java.util.Collection;

public class Condition implements SQLCondition {
	protected final NameAlias nameAlias;
	protected String operation = "";
	protected Object value;
	protected boolean hasValue = true;

	protected Condition(NameAlias nameAlias) {
		this.nameAlias = nameAlias;
	}

	public static Condition column(NameAlias nameAlias) {
		return new Condition(nameAlias);
	}

	private Condition op(String operation, Object value) {
		this.operation = operation;
		this.value = value;
		return this;
	}

	public Condition eq(Object value) {
		return op("=", value);
	}

	public Condition notEq(Object value) {
		return op("!=", value);
	}

	public Condition lessThan(Object value) {
		return op("<", value);
	}

	public Condition isNull() {
		operation = " IS NULL";
		hasValue = false;
		return this;
	}

	public Condition like(String value) {
		return op(" LIKE ", value);
	}

	/**
	 * This stub returns the same Condition with the collection as its value, written as a list in
	 * parentheses; DBFlow's own notIn returns a separate Condition.In object instead.
	 */
	public Condition notIn(Collection<?> values) {
		return op(" NOT IN ", values);
	}

	@Override
	public void appendConditionToQuery(QueryBuilder queryBuilder) {
		queryBuilder.append(nameAlias.getQuery()).append(operation);
		if (!hasValue) {
			return;
		}
		if (value instanceof IProperty) {
			queryBuilder.append(((IProperty) value).getQuery());
		} else if (value instanceof Collection) {
			queryBuilder.append("(");
			boolean first = true;
			for (Object item : (Collection<?>) value) {
				if (!first) {
					queryBuilder.append(",");
				}
				queryBuilder.appendValue(item);
				first = false;
			}
			queryBuilder.append(")");
		} else {
			queryBuilder.appendValue(value);
		}
	}
}
