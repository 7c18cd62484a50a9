/*
 * JSON-backed model container whose boolean reads go through JsonUtil.getBoolean on the wrapped
 * JSONObject.
 */
package com.raizlabs.android.dbflow.structure.container;

import android.support.annotation.NonNull;

import com.quaviro.sled.util.JsonUtil;

import org.json.JSONObject;

/**
 * @category 兼容JSONObject(根据key只能获取String,或没有)及soap原对象数据库
 */
public class CompatJSONModel<TModel> extends JSONModel<TModel> {
	public CompatJSONModel(JSONObject data, Class table) {
		super(data, table);
	}

	public CompatJSONModel(Class table) {
		super(table);
	}

	public CompatJSONModel(@NonNull ModelContainer existingContainer) {
		super(existingContainer);
	}

	@Override
	public Boolean getBooleanValue(@NonNull String key) {
		// A model with no data yields null rather than failing, and getBoolValue then reads that
		// null as false.
		JSONObject model = getData();
		return getData() == null ? null : JsonUtil.getBoolean(model, key);
	}

	@Override
	public boolean getBoolValue(@NonNull String key) {
		// Unboxes the result of getBooleanValue, treating a missing value as false.
		Boolean value = getBooleanValue(key);
		return value != null && value;
	}
}
