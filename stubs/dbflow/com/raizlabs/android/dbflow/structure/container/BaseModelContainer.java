// Stand-in for DBFlow 3.0, written from the app's calls: typed reads over getValue. Numbers,
// booleans and text convert into each other; a missing value reads as null, 0 or false.
package com.raizlabs.android.dbflow.structure.container;

import com.raizlabs.android.dbflow.config.FlowManager;

public abstract class BaseModelContainer<TModel, DataClass> implements ModelContainer<TModel, DataClass> {
	protected final Class<TModel> table;
	protected DataClass data;

	protected BaseModelContainer(Class<TModel> table, DataClass data) {
		this.table = table;
		this.data = data;
	}

	@Override
	public void putDefault(String key) {
		put(key, null);
	}

	@Override
	public String getStringValue(String key) {
		Object value = getValue(key);
		return value == null ? null : value.toString();
	}

	private Number getNumber(String key) {
		Object value = getValue(key);
		if (value instanceof Number) {
			return (Number) value;
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1 : 0;
		}
		if (value != null) {
			try {
				return Double.valueOf(value.toString());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	@Override
	public int getIntValue(String key) {
		return getNumber(key).intValue();
	}

	@Override
	public long getLongValue(String key) {
		return getNumber(key).longValue();
	}

	@Override
	public Boolean getBooleanValue(String key) {
		Object value = getValue(key);
		if (value == null || value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue() == 1;
		}
		return "true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString());
	}

	@Override
	public boolean getBoolValue(String key) {
		Boolean value = getBooleanValue(key);
		return value != null && value;
	}

	@Override
	public DataClass getData() {
		return data;
	}

	@Override
	public Class<TModel> getTable() {
		return table;
	}

	@Override
	public TModel toModel() {
		return FlowManager.getContainerAdapter(table).toModel(this);
	}
}
