/*
 * Reads values out of org.json objects and arrays without throwing for missing keys. Each typed
 * getter goes through get, which treats an absent key, a null json and JSONObject.NULL alike and
 * returns the caller's default instead. The result is then cast or converted, with Util handling
 * boolean, integer and date conversion. Other helpers write values with null mapped to
 * JSONObject.NULL, expose an object's entries as a map, or find a key regardless of case.
 */
package com.quaviro.sled.util;

import com.quaviro.sled.reflect.Reflector;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	public static Object get(JSONObject json, String key){
		return get(json, key, null);
	}
	
	public static Object get(JSONObject json, String key, Object defaultValue){
		// has and opt together mean an absent key and an explicit JSON null both yield
		// defaultValue; for example {"a":null} with key a returns the default.
		if(json != null && json.has(key)){
			Object obj = json.opt(key);
			if(obj != null && obj != JSONObject.NULL) 
				return obj;
		}
		return defaultValue;
	}
	
	public static String getString(JSONObject json, String key){
		return getString(json, key, null);
	}
	
	public static String getString(JSONObject json, String key, String defaultValue){
		// A plain cast: a non-String value such as a number throws ClassCastException rather than
		// being converted.
		return (String)get(json, key, defaultValue);
	}
	
	public static String getString(JSONArray json, int index){
		return (String)get(json, index, null);
	}
	
	public static String getString(JSONArray json,   int index, String defaultValue){
			return (String)get(json, index, defaultValue);
	}
	
	public static Boolean getBoolean(JSONObject json, String key){
		return getBoolean(json, key, false);
	}
	public static Boolean getBoolean(JSONObject json,String key, Boolean defaultValue){
		// The default is passed both to get and to Util, so it is used when the key is absent and
		// is also handed to Util's conversion.
		return Util.getBoolean(get(json, key, defaultValue), defaultValue);
	}
	
	public static Integer getInteger(JSONObject json,String key){
		return getInteger(json, key, 0);
	}
	
	public static Integer getInteger(JSONObject json,String key, Integer defaultValue){
		return Util.getInteger(get(json, key, defaultValue), defaultValue);
	}
	
	public static Long getLong(JSONObject json,String key){
		return getLong(json, key, 0);
	}
	
	public static Long getLong(JSONObject json, String key, Integer defaultValue){
		Object obj = get(json, key, defaultValue);
		// Any Number is narrowed with longValue, so 2.9 becomes 2 and Integer 5 becomes 5L. The
		// Integer default takes this same path.
		return obj instanceof Number ? Long.valueOf(((Number)obj).longValue()) : (Long)obj;
	}
	
	public static Double getDouble(JSONObject json,String key){
		return getDouble(json, key, 0);
	}
	
	public static Double getDouble(JSONObject json, String key,Integer defaultValue){
		Object obj = get(json, key, defaultValue);
		return obj instanceof Number ? Double.valueOf(((Number)obj).doubleValue()) : (Double)obj;
	}
	
	public static Date getDate(JSONObject json, String key){
		return getDate(json, key, null);
	}
	
	public static Date getDate(JSONObject json, String key, Date defaultValue){
		return Util.getDate(get(json, key, defaultValue), defaultValue);
	}
	
	public static JSONObject getJSONObject(JSONObject json, String key){
		return getJSONObject(json,key,null);
	}
	
	public static JSONObject getJSONObject(JSONObject json,String key,JSONArray defaultValue){
		JSONObject obj = null;
		Object o = get(json, key, defaultValue);
		
		// A string value holding JSON text is also parsed into an object. Text that fails to parse
		// yields null after the stack trace is printed.
		if(o instanceof JSONObject){
			obj = (JSONObject) o;
		}else if(o instanceof String){
			String s = (String) o;
			try {
				obj = new JSONObject(s);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return obj;
	}
	
	public static JSONArray getJSONArray(JSONObject json, String key){
		return getJSONArray(json, key, null);
	}
	
	public static JSONArray getJSONArray(JSONObject json, String key,JSONArray defaultValue){
		return (JSONArray) get(json, key, defaultValue);
	}
	
	public static JSONObject getJSONObject(JSONArray json, int index){
		return (JSONObject) get(json, index, null);
	}
	
	public static JSONObject getJSONObject(JSONArray json, int index, JSONObject defaultValue){
		return (JSONObject) get(json, index, defaultValue);
	}
	
	public static Object get(JSONArray json, int index, Object defaultValue){
			// opt returns null for an index out of range, so such an index yields defaultValue.
			// The array itself must be non-null.
			Object obj = json.opt(index);
			if(obj == null || obj == JSONObject.NULL) 
				obj = defaultValue;
		return obj;
	}
	
	public static void putIfNull(JSONObject json, String key, Object defaultValue) throws JSONException{
		// Always writes the key, replacing any current value. null is stored as JSONObject.NULL
		// because org.json's put with a null value removes the key instead.
		if(defaultValue == null)
			json.put(key, JSONObject.NULL);
		else
			json.put(key, defaultValue);
	}
	
	public static HashMap<String, Object> toMap(JSONObject json){
		// Reads the field named nameValuePairs by reflection, so the result depends on the
		// JSONObject class having a HashMap field with that name.
		HashMap<String, Object> nameValuePairs = (HashMap<String, Object>)Reflector.get(json, "nameValuePairs");
		return nameValuePairs;
	}
	
	public static Object checkNull(Object object){
		// Maps Java null to JSONObject.NULL for values about to be put into JSON.
		return object == null ? JSONObject.NULL : object;
	}
	
	public static boolean isNull(Object obj){
		return obj == null || obj == JSONObject.NULL;
	}

	/**
	 * 获取不区分大小写的key对应的属性
	 * @param json
	 * @param key
	 * @return
	 * @throws JSONException
	 */
	public static Object getNoCasePascalKey(JSONObject json, String key) throws JSONException {
		Object o = null;
		Iterator<String> keys = json.keys();
		while(keys.hasNext()) {
			String tKey = keys.next();
			// Returns the value of the first key, in iteration order, that equals key ignoring
			// case; for example "userId" matches "UserID". Returns null when nothing matches,
			// while a matched JSON null comes back as JSONObject.NULL.
			if(key.toLowerCase().equals(tKey.toLowerCase())) {
				o = json.get(tKey);
				break;
			}
		}
		return o;
	}
}
