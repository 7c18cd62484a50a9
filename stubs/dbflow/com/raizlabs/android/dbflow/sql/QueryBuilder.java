// Stand-in for DBFlow 3.0 (maker's fork), written from the app's calls: builds SQL text. A builder made
// with parameterized() puts each value as a ? and keeps it in getArgs(); a plain builder writes the
// value into the text as a literal (the form getQuery() hands out).
package com.raizlabs.android.dbflow.sql;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryBuilder<QueryClass extends QueryBuilder> {
	protected final StringBuilder query = new StringBuilder();
	protected final List<String> args;

	public QueryBuilder() {
		this(null);
	}

	protected QueryBuilder(List<String> args) {
		this.args = args;
	}

	public static QueryBuilder parameterized() {
		return new QueryBuilder(new ArrayList<String>());
	}

	@SuppressWarnings("unchecked")
	private QueryClass castThis() {
		return (QueryClass) this;
	}

	public QueryClass append(Object object) {
		query.append(object);
		return castThis();
	}

	public QueryClass appendQuoted(String name) {
		query.append(quoteIfNeeded(name));
		return castThis();
	}

	/**
	 * A value as stored: booleans as 1/0, dates as milliseconds, JSON as its text. null is always
	 * written as NULL.
	 */
	public QueryClass appendValue(Object value) {
		Object v = toDbValue(value);
		if (v == null) {
			query.append("NULL");
		} else if (args != null) {
			query.append('?');
			args.add(v.toString());
		} else if (v instanceof Number) {
			query.append(v);
		} else {
			query.append('\'').append(v.toString().replace("'", "''")).append('\'');
		}
		return castThis();
	}

	public static Object toDbValue(Object value) {
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1 : 0;
		}
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		if (value instanceof JSONObject || value instanceof JSONArray || value instanceof Character) {
			return value.toString();
		}
		if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		}
		return value;
	}

	public String getQuery() {
		return query.toString();
	}

	public String[] getArgs() {
		return args == null ? null : args.toArray(new String[args.size()]);
	}

	@Override
	public String toString() {
		return getQuery();
	}

	/** Wraps a name in backticks unless it already is, e.g. name and `name` both give `name`. */
	public static String quoteIfNeeded(String name) {
		if (name == null || name.equals("*") || (name.startsWith("`") && name.endsWith("`") && name.length() > 1)) {
			return name;
		}
		return "`" + name.replace(".", "`.`") + "`";
	}
}
