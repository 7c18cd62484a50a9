// Stand-in for DBFlow 3.0 (maker's fork), written from the app's calls (fork's converter): a JSONObject stored as its text; text that is not an object reads as null.
package com.raizlabs.android.dbflow.converter;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectConverter extends TypeConverter<String, JSONObject> {
	@Override
	public String getDBValue(JSONObject model) {
		return model == null ? null : model.toString();
	}

	@Override
	public JSONObject getModelValue(String data) {
		if (data == null) {
			return null;
		}
		try {
			return new JSONObject(data);
		} catch (JSONException e) {
			return null;
		}
	}
}
