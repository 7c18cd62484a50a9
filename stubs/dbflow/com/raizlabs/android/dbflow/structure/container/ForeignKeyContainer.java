// Stand-in for DBFlow 3.0, written from the app's calls: the key columns of a model, by column name.
package com.raizlabs.android.dbflow.structure.container;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

import java.util.LinkedHashMap;
import java.util.Map;

public class ForeignKeyContainer<TModel> extends BaseModelContainer<TModel, Map<String, Object>> {
	public ForeignKeyContainer(Class<TModel> table) {
		super(table, new LinkedHashMap<String, Object>());
	}

	@Override
	public Object getValue(String key) {
		return data.get(key);
	}

	@Override
	public void put(String key, Object value) {
		if (value == null) {
			data.remove(key);
		} else {
			data.put(key, value);
		}
	}

	public void put(IProperty property, Object value) {
		put(property.getCursorKey(), value);
	}
}
