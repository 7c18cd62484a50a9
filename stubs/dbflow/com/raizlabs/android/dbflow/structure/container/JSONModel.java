// Stand-in for DBFlow 3.0, written from the app's calls: a model's values in a JSONObject keyed by
// column name.
package com.raizlabs.android.dbflow.structure.container;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONModel<TModel> extends BaseModelContainer<TModel, JSONObject> {
	public JSONModel(ModelContainer<TModel, ?> existingContainer) {
		this(existingContainer.getData() instanceof JSONObject ? (JSONObject) existingContainer.getData()
				: new JSONObject(), existingContainer.getTable());
	}

	public JSONModel(Class<TModel> table) {
		this(new JSONObject(), table);
	}

	public JSONModel(JSONObject data, Class<TModel> table) {
		super(table, data);
	}

	@Override
	public Object getValue(String key) {
		Object value = data == null ? null : data.opt(key);
		return value == JSONObject.NULL ? null : value;
	}

	@Override
	public void put(String key, Object value) {
		try {
			data.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
