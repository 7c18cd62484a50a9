// Stand-in for DBFlow 3.0, written from the app's calls: a statement on one model's table. It runs
// with its values as parameters; getQuery() gives the same statement as self-contained text.
package com.raizlabs.android.dbflow.sql.language;

import android.database.Cursor;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.SqlUtils;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public abstract class BaseQueriable<TModel> {
	private final Class<TModel> table;

	protected BaseQueriable(Class<TModel> table) {
		this.table = table;
	}

	public Class<TModel> getTable() {
		return table;
	}

	abstract void appendQuery(QueryBuilder queryBuilder);

	/** A SELECT of the rows themselves (not of COUNT/MAX...): count() then counts those rows. */
	boolean isSelectAll() {
		return false;
	}

	boolean isSelect() {
		return false;
	}

	public String getQuery() {
		QueryBuilder queryBuilder = new QueryBuilder();
		appendQuery(queryBuilder);
		return queryBuilder.getQuery().trim();
	}

	DatabaseWrapper database() {
		return FlowManager.getDatabaseForTable(table).getWritableDatabase();
	}

	public Cursor query() {
		return query(database());
	}

	public Cursor query(DatabaseWrapper database) {
		QueryBuilder queryBuilder = QueryBuilder.parameterized();
		appendQuery(queryBuilder);
		return database.rawQuery(queryBuilder.getQuery().trim(), queryBuilder.getArgs());
	}

	/** The number of rows selected, or the value of a selected COUNT/MAX. */
	public long count() {
		return count(database());
	}

	public long count(DatabaseWrapper database) {
		QueryBuilder queryBuilder = QueryBuilder.parameterized();
		appendQuery(queryBuilder);
		String sql = queryBuilder.getQuery().trim();
		if (isSelectAll()) {
			sql = "SELECT COUNT(*) FROM (" + sql + ")";
		}
		return SqlUtils.longForQuery(database, sql, queryBuilder.getArgs());
	}

	public void execute() {
		execute(database());
	}

	public void execute(DatabaseWrapper database) {
		if (isSelect()) {
			query(database).close();
			return;
		}
		QueryBuilder queryBuilder = QueryBuilder.parameterized();
		appendQuery(queryBuilder);
		database.execSQL(queryBuilder.getQuery().trim(), queryBuilder.getArgs());
	}
}
