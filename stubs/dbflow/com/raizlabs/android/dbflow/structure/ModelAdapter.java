// Stand-in for DBFlow 3.0 (maker's fork), written from the app's calls: the generated mapping of a
// model to its table, and the save/insert/update/delete built on it. Rows are found by the
// adapter's primary condition clause, run with its values as parameters.
package com.raizlabs.android.dbflow.structure;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

/**
 * Unlike DBFlow, whose save, insert, update and delete also send a model change notification after
 * writing, these methods only write the row and notify no observer.
 */
public abstract class ModelAdapter<TModel> {
	public abstract Class<TModel> getModelClass();

	/** The table name, backtick-quoted. */
	public abstract String getTableName();

	public abstract TModel newInstance();

	public abstract IProperty[] getAllColumnProperties();

	public abstract BaseProperty getProperty(String columnName);

	public abstract String getCreationQuery();

	public abstract String getInsertStatementQuery();

	public abstract String getCompiledStatementQuery();

	public abstract void bindToInsertValues(ContentValues values, TModel model);

	public abstract void bindToContentValues(ContentValues values, TModel model);

	public abstract void bindToInsertStatement(DatabaseStatement statement, TModel model, int start);

	public abstract void bindToStatement(DatabaseStatement statement, TModel model);

	public abstract void loadFromCursor(Cursor cursor, TModel model);

	public abstract boolean exists(TModel model, DatabaseWrapper wrapper);

	public abstract ConditionGroup getPrimaryConditionClause(TModel model);

	public TModel loadFromCursor(Cursor cursor) {
		TModel model = newInstance();
		loadFromCursor(cursor, model);
		return model;
	}

	protected DatabaseWrapper getDatabase() {
		return FlowManager.getDatabaseForTable(getModelClass()).getWritableDatabase();
	}

	public boolean exists(TModel model) {
		return exists(model, getDatabase());
	}

	/** Updates the stored row with the same primary key, or inserts one. */
	public void save(TModel model) {
		if (exists(model)) {
			update(model);
		} else {
			insert(model);
		}
	}

	public void insert(TModel model) {
		DatabaseStatement statement = getDatabase().compileStatement(getInsertStatementQuery());
		try {
			bindToInsertStatement(statement, model, 0);
			// The row id that executeInsert returns is dropped, so an autoincrement key is not
			// written back into the model as DBFlow does after an insert.
			statement.executeInsert();
		} finally {
			statement.close();
		}
	}

	public void update(TModel model) {
		ContentValues values = new ContentValues();
		bindToContentValues(values, model);
		QueryBuilder where = QueryBuilder.parameterized();
		getPrimaryConditionClause(model).appendConditionToQuery(where);
		getDatabase().update(getTableName(), values, where.getQuery(), where.getArgs());
	}

	public void delete(TModel model) {
		QueryBuilder where = QueryBuilder.parameterized();
		getPrimaryConditionClause(model).appendConditionToQuery(where);
		getDatabase().delete(getTableName(), where.getQuery(), where.getArgs());
	}
}
