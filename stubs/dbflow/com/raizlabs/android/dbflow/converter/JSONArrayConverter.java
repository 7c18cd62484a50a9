// Stand-in for DBFlow 3.0 (maker's fork), written from the app's calls (fork's converter): a JSONArray stored as its text; text that is not an array reads as null.
package com.raizlabs.android.dbflow.converter;

import org.json.JSONArray;
import org.json.JSONException;

public class JSONArrayConverter extends TypeConverter<String, JSONArray> {
	@Override
	public String getDBValue(JSONArray model) {
		return model == null ? null : model.toString();
	}

	@Override
	public JSONArray getModelValue(String data) {
		if (data == null) {
			return null;
		}
		try {
			return new JSONArray(data);
		} catch (JSONException e) {
			return null;
		}
	}
}
