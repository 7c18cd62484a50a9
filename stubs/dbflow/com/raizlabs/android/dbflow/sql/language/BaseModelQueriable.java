// Stand-in for DBFlow 3.0, written from the app's calls: a SELECT whose rows load into models.
package com.raizlabs.android.dbflow.sql.language;

import android.database.Cursor;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseModelQueriable<TModel> extends BaseQueriable<TModel> {
	protected BaseModelQueriable(Class<TModel> table) {
		super(table);
	}

	public List<TModel> queryList() {
		ModelAdapter<TModel> adapter = FlowManager.getModelAdapter(getTable());
		List<TModel> list = new ArrayList<TModel>();
		Cursor cursor = query();
		try {
			while (cursor.moveToNext()) {
				list.add(adapter.loadFromCursor(cursor));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/** The first row, or null. */
	public TModel querySingle() {
		ModelAdapter<TModel> adapter = FlowManager.getModelAdapter(getTable());
		Cursor cursor = query();
		try {
			return cursor.moveToFirst() ? adapter.loadFromCursor(cursor) : null;
		} finally {
			cursor.close();
		}
	}
}
