package com.google.gson.extension;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;

import java.lang.reflect.Type;

/**
 * Reads JSON into an object that already exists: the fields the JSON names are set, the others
 * keep their values.
 */
public class GsonFill {

	public static void fill(GsonBuilder builder, String json, final Object target) {
		builder.registerTypeAdapter(target.getClass(), new InstanceCreator<Object>() {
			@Override
			public Object createInstance(Type type) {
				return target;
			}
		});
		builder.create().fromJson(json, target.getClass());
	}
}
