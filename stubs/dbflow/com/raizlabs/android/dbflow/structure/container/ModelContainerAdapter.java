// Stand-in for DBFlow 3.0 (maker's fork), written from the app's calls: the generated mapping
// between a container's values and a model. What a generated container does not write itself goes
// through the model and the table's ModelAdapter.
package com.raizlabs.android.dbflow.structure.container;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.HashMap;
import java.util.Map;

public abstract class ModelContainerAdapter<TModel> {
	/** The field type of each column. */
	protected final Map<String, Class> columnMap = new HashMap<String, Class>();

	public abstract Class<TModel> getModelClass();

	public abstract String getTableName();

	public abstract TModel toModel(ModelContainer<TModel, ?> container);

	protected ModelAdapter<TModel> getModelAdapter() {
		return FlowManager.getModelAdapter(getModelClass());
	}

	public void bindToInsertValues(ContentValues values, ModelContainer<TModel, ?> container) {
		getModelAdapter().bindToInsertValues(values, toModel(container));
	}

	public void bindToContentValues(ContentValues values, ModelContainer<TModel, ?> container) {
		getModelAdapter().bindToContentValues(values, toModel(container));
	}

	public void bindToInsertStatement(DatabaseStatement statement, ModelContainer<TModel, ?> container, int start) {
		getModelAdapter().bindToInsertStatement(statement, toModel(container), start);
	}

	public void bindToStatement(DatabaseStatement statement, ModelContainer<TModel, ?> container) {
		getModelAdapter().bindToStatement(statement, toModel(container));
	}

	public void loadFromCursor(Cursor cursor, ModelContainer<TModel, ?> container) {
		ContentValues values = new ContentValues();
		getModelAdapter().bindToContentValues(values, getModelAdapter().loadFromCursor(cursor));
		for (String key : values.keySet()) {
			container.put(key, values.get(key));
		}
	}

	public boolean exists(ModelContainer<TModel, ?> container, DatabaseWrapper wrapper) {
		return getModelAdapter().exists(toModel(container), wrapper);
	}

	public ConditionGroup getPrimaryConditionClause(ModelContainer<TModel, ?> container) {
		return getModelAdapter().getPrimaryConditionClause(toModel(container));
	}

	/**
	 * Copies every column bindToContentValues writes into the container, whereas DBFlow's
	 * generated version puts only the primary key columns.
	 */
	public ForeignKeyContainer<TModel> toForeignKeyContainer(TModel model) {
		ContentValues values = new ContentValues();
		getModelAdapter().bindToContentValues(values, model);
		ForeignKeyContainer<TModel> container = new ForeignKeyContainer<TModel>(getModelClass());
		for (String key : values.keySet()) {
			container.put(key, values.get(key));
		}
		return container;
	}
}
