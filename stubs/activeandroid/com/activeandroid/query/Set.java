// Stand-in for ActiveAndroid, written from the app's calls: the SET and WHERE parts of an UPDATE,
// run with their values as parameters.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.content.ContentProvider;

import java.util.ArrayList;
import java.util.List;

public final class Set implements Sqlable {
	private final Update update;
	private final String set;
	private final StringBuilder where = new StringBuilder();
	private final List<Object> setArguments = new ArrayList<Object>();
	private final List<Object> whereArguments = new ArrayList<Object>();
	private boolean isWhere;

	Set(Update update, String set) {
		this.update = update;
		this.set = set;
	}

	void addArguments(Object[] args) {
		From.addTo(isWhere ? whereArguments : setArguments, args);
	}

	/**
	 * In this stub each where call is ANDed onto earlier clauses, keeping their arguments;
	 * ActiveAndroid's where replaces the clause instead.
	 */
	public Set where(String clause) {
		isWhere = true;
		From.appendClause(where, " AND ", clause);
		return this;
	}

	public Set where(String clause, Object... args) {
		where(clause);
		addArguments(args);
		return this;
	}

	@Override
	public String toSql() {
		StringBuilder sql = new StringBuilder("UPDATE ").append(Cache.getTableName(update.type))
				.append(" SET ").append(set);
		if (where.length() > 0) {
			sql.append(" WHERE ").append(where);
		}
		return sql.toString();
	}

	public String[] getArguments() {
		List<Object> all = new ArrayList<Object>(setArguments);
		all.addAll(whereArguments);
		return From.toStrings(all);
	}

	public void execute() {
		Cache.openDatabase().execSQL(toSql(), getArguments());
		ContentProvider.notifyChange(update.type, null);
	}
}
