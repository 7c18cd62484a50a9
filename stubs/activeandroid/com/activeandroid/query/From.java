// Stand-in for ActiveAndroid (maker's fork), written from the app's calls: the FROM, JOIN, WHERE,
// ORDER BY, LIMIT and OFFSET parts of a SELECT or DELETE, run with their values as
// parameters.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.serializer.TypeSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class From implements Sqlable {
	private final Sqlable queryBase;
	private final Class<?> type;
	private String alias;
	private final List<Join> joins = new ArrayList<Join>();
	private final StringBuilder where = new StringBuilder();
	private String orderBy;
	private String limit;
	private String offset;
	private final List<Object> arguments = new ArrayList<Object>();

	From(Class<?> table, Sqlable queryBase) {
		this.type = table;
		this.queryBase = queryBase;
	}

	public From as(String alias) {
		this.alias = alias;
		return this;
	}

	public Join join(Class<?> table) {
		Join join = new Join(this, table);
		joins.add(join);
		return join;
	}

	/** Each clause is kept in parentheses and joined to the previous ones with AND. */
	public From where(String clause) {
		appendClause(where, " AND ", clause);
		return this;
	}

	public From where(String clause, Object... args) {
		where(clause);
		addArguments(args);
		return this;
	}

	public From and(String clause) {
		return where(clause);
	}

	public From and(String clause, Object... args) {
		return where(clause, args);
	}

	public From orderBy(String orderBy) {
		this.orderBy = orderBy;
		return this;
	}

	public From limit(int limit) {
		this.limit = String.valueOf(limit);
		return this;
	}

	public From offset(int offset) {
		this.offset = String.valueOf(offset);
		return this;
	}

	void addArguments(Object[] args) {
		addTo(arguments, args);
	}

	static void addTo(List<Object> list, Object[] args) {
		if (args != null) {
			Collections.addAll(list, args);
		}
	}

	static void appendClause(StringBuilder sql, String separator, String clause) {
		if (sql.length() > 0) {
			sql.append(separator);
		}
		sql.append('(').append(clause).append(')');
	}

	/** Values as bound: booleans as 1/0, serialized types (dates) in stored form, the rest as text. */
	static String[] toStrings(List<Object> args) {
		String[] strings = new String[args.size()];
		for (int i = 0; i < strings.length; i++) {
			Object arg = args.get(i);
			if (arg != null) {
				TypeSerializer serializer = Cache.getParserForType(arg.getClass());
				if (serializer != null) {
					arg = serializer.serialize(arg);
				}
			}
			if (arg instanceof Boolean) {
				arg = ((Boolean) arg) ? 1 : 0;
			}
			strings[i] = String.valueOf(arg);
		}
		return strings;
	}

	private void appendFrom(StringBuilder sql) {
		sql.append("FROM ").append(Cache.getTableName(type)).append(' ');
		if (alias != null) {
			sql.append("AS ").append(alias).append(' ');
		}
		for (Join join : joins) {
			sql.append(join.toSql());
		}
		if (where.length() > 0) {
			sql.append("WHERE ").append(where).append(' ');
		}
	}

	/** A SELECT of whole rows also reads each row's rowid, as the models' id. */
	@Override
	public String toSql() {
		StringBuilder sql = new StringBuilder(queryBase.toSql());
		if (queryBase instanceof Select && ((Select) queryBase).isSelectAll()) {
			sql.setLength(sql.length() - 1);
			sql.append(", ").append(alias != null ? alias : Cache.getTableName(type)).append(".rowid AS ")
					.append(TableInfo.ID_NAME).append(' ');
		}
		appendFrom(sql);
		if (orderBy != null) {
			sql.append("ORDER BY ").append(orderBy).append(' ');
		}
		if (limit != null) {
			sql.append("LIMIT ").append(limit).append(' ');
		}
		if (offset != null) {
			sql.append("OFFSET ").append(offset).append(' ');
		}
		return sql.toString().trim();
	}

	public String[] getArguments() {
		return toStrings(arguments);
	}

	/** Selected models, or for a DELETE runs it and returns null. */
	@SuppressWarnings("unchecked")
	public <T extends Model> List<T> execute() {
		if (queryBase instanceof Delete) {
			Cache.openDatabase().execSQL(toSql(), getArguments());
			ContentProvider.notifyChange(type, null);
			return null;
		}
		List<T> models = new ArrayList<T>();
		Cursor cursor = Cache.openDatabase().rawQuery(toSql(), getArguments());
		try {
			while (cursor.moveToNext()) {
				Model model = (Model) type.newInstance();
				model.loadFromCursor(cursor);
				models.add((T) model);
			}
		} catch (InstantiationException e) {
			throw new IllegalStateException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} finally {
			cursor.close();
		}
		return models;
	}

	public <T extends Model> T executeSingle() {
		if (queryBase instanceof Delete) {
			execute();
			return null;
		}
		limit(1);
		List<T> models = execute();
		return models.isEmpty() ? null : models.get(0);
	}

	/**
	 * The first column of the first row selected (Long, Double, String, byte[]), or null when there
	 * is none.
	 */
	public Object executeScalar() {
		Cursor cursor = Cache.openDatabase().rawQuery(toSql(), getArguments());
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			switch (cursor.getType(0)) {
				case Cursor.FIELD_TYPE_INTEGER:
					return cursor.getLong(0);
				case Cursor.FIELD_TYPE_FLOAT:
					return cursor.getDouble(0);
				case Cursor.FIELD_TYPE_STRING:
					return cursor.getString(0);
				case Cursor.FIELD_TYPE_BLOB:
					return cursor.getBlob(0);
				default:
					return null;
			}
		} finally {
			cursor.close();
		}
	}

	/** Number of rows selected, regardless of order, limit and offset. */
	public int count() {
		StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM (SELECT 1 ");
		appendFrom(sql);
		sql.append(')');
		Cursor cursor = Cache.openDatabase().rawQuery(sql.toString(), getArguments());
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}
}
