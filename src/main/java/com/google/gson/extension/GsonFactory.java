/*
 * Builds two lazily created, shared Gson instances from one builder setup that registers
 * DateAdapter for Date and OrgJsonAdapter for JSONObject and JSONArray. The expose variant adds
 * @Expose filtering on top of the same adapters. Callers that need further settings can take a
 * fresh builder from createGsonBuilder, e.g. for GsonFill.
 */
package com.google.gson.extension;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.quaviro.sled.util.Util;

import java.lang.reflect.Type;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's Gson set-up: dates travel as epoch milliseconds (text dates are read as Util.getDate
 * reads them).
 */
public class GsonFactory {

	private static Gson gson;
	private static Gson exposeGson;

	public static Gson getGson() {
		if (gson == null) {
			gson = createGsonBuilder().create();
		}
		return gson;
	}

	/**
	 * Only the fields marked @Expose are read and written.
	 */
	public static Gson getExposeGson() {
		if (exposeGson == null) {
			exposeGson = createGsonBuilderWithExpose().create();
		}
		return exposeGson;
	}

	public static GsonBuilder createGsonBuilder() {
		return new GsonBuilder().registerTypeAdapter(Date.class, new DateAdapter())
				.registerTypeAdapter(JSONObject.class, new OrgJsonAdapter())
				.registerTypeAdapter(JSONArray.class, new OrgJsonAdapter());
	}

	/** Model fields of org.json types (a user's extraData, an account's menu) travel as the JSON they hold. */
	static class OrgJsonAdapter implements JsonSerializer<Object>, JsonDeserializer<Object> {
		@Override
		public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
			// toString of an org.json value is its JSON text, which is parsed back into a Gson
			// tree.
			return new JsonParser().parse(src.toString());
		}

		@Override
		public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			if (json.isJsonNull()) {
				return null;
			}
			try {
				// a JSON text inside a string is read as the JSON it holds
				String text = json.isJsonPrimitive() ? json.getAsString() : json.toString();
				// Only the JSONArray registration gets an array; every other requested type gets a
				// JSONObject.
				return typeOfT == JSONArray.class ? new JSONArray(text) : new JSONObject(text);
			} catch (JSONException e) {
				throw new JsonParseException(e);
			}
		}
	}

	public static GsonBuilder createGsonBuilderWithExpose() {
		return createGsonBuilder().excludeFieldsWithoutExposeAnnotation();
	}

	static class DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
		@Override
		public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
			// Written as a bare number of milliseconds.
			return new JsonPrimitive(src.getTime());
		}

		@Override
		public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			if (json.isJsonNull()) {
				return null;
			}
			JsonPrimitive primitive = json.getAsJsonPrimitive();
			if (primitive.isNumber()) {
				// Numbers are read as milliseconds, the same form serialize writes.
				return new Date(primitive.getAsLong());
			}
			String text = primitive.getAsString();
			// An empty string reads as null rather than as an error.
			if (text.length() == 0) {
				return null;
			}
			Date date = Util.getDate(text);
			if (date == null) {
				// Unreadable date text fails the whole fromJson call.
				throw new JsonParseException("not a date: " + text);
			}
			return date;
		}
	}
}
