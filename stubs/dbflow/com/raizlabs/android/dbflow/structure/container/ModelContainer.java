// Stand-in for DBFlow 3.0, written from the app's calls: a model's values held by column name in
// some data object (a JSONObject, a map).
package com.raizlabs.android.dbflow.structure.container;

public interface ModelContainer<TModel, DataClass> {
	Object getValue(String key);

	void put(String key, Object value);

	/** Removes the key, so the model gets the field's default. */
	void putDefault(String key);

	String getStringValue(String key);

	int getIntValue(String key);

	long getLongValue(String key);

	boolean getBoolValue(String key);

	Boolean getBooleanValue(String key);

	DataClass getData();

	Class<TModel> getTable();

	/** The model built from these values by the table's container adapter. */
	TModel toModel();
}
