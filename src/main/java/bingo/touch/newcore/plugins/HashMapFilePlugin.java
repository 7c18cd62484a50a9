/*
 * Gives JavaScript key-value storage backed by SharedPreferences: the first argument of every
 * action names a private preferences file, and later arguments carry keys and values. "set",
 * "remove" and "clear" change the file through an editor and commit synchronously without sending
 * a callback result, while the read actions answer with an array or object of strings.
 */
package bingo.touch.newcore.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import bingo.touch.newcore.ExCordovaPlugin;

import java.util.Iterator;
import java.util.Set;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HashMapFilePlugin extends ExCordovaPlugin{

	SharedPreferences sp;
	SharedPreferences.Editor editor;
	String TAG = "HashMapFilePlugin";
	Context cx;
	
	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) throws JSONException {
		this.cx = cordova.getActivity();
		// The preferences name is read for every action; when it is missing, JSONException leaves
		// execute.
		String key2 = data.getString(0);
		sp = cx.getSharedPreferences(key2, Context.MODE_PRIVATE);
		
		if(action.equals("set")){
			String key = data.getString(1);
			String value = data.getString(2);
			editor = sp.edit();
			editor.putString(key, value);
			editor.commit();
			Log.i(TAG, "key:" + key);
		}else if(action.equals("get")){
			JSONArray keyList = data.getJSONArray(1);
			JSONArray valueList = new JSONArray();
			for(int ii = 0;ii < keyList.length();ii++){
				String key = keyList.getString(ii);
				if(sp.contains(key)){
					String temp = sp.getString(key, "");
					valueList.put(temp);
				}else{
					// Absent keys become JSON null at the same index, so the result lines up with
					// keyList, e.g. ["a","x"] gives ["1", null].
					valueList.put(JSONObject.NULL);
				}
			}
			callbackContext.success(valueList);
		}else if(action.equals("remove")){
			JSONArray keyList = data.getJSONArray(1);
			editor = sp.edit();
			for(int ii = 0;ii < keyList.length();ii++){
				String key = keyList.getString(ii);
				if(sp.contains(key)){
					// Absent keys are skipped, and the single commit below applies all removals
					// together.
					editor.remove(key);
				}
			}
			editor.commit();
		}else if(action.equals("clear")){
			editor = sp.edit();
			editor.clear();
			editor.commit();
		}else if(action.equals("readKeys")){
			// Keys come in the order of getAll's map, which SharedPreferences does not specify.
			Set<String> keySet = sp.getAll().keySet();
			Iterator<String> iterator = keySet.iterator();
			JSONArray keyList = new JSONArray();
			while(iterator.hasNext()){
				keyList.put(iterator.next());
			}
			callbackContext.success(keyList);
		}else if(action.equals("readValues")){
			Set<String> keySet = sp.getAll().keySet();
			Iterator<String> iterator = keySet.iterator();
			JSONArray valueList = new JSONArray();
			while(iterator.hasNext()){
				String key = iterator.next();
				// getString throws ClassCastException if a non-string value is stored under the
				// key.
				String temp = sp.getString(key, "");
				valueList.put(temp);
			}
			callbackContext.success(valueList);
		}else if(action.equals("readAll")){
			Set<String> keySet = sp.getAll().keySet();
			Iterator<String> iterator = keySet.iterator();
			JSONObject valueList = new JSONObject();
			while(iterator.hasNext()){
				String key = iterator.next();
				String temp = sp.getString(key, "");
				valueList.put(key, temp);
			}
			callbackContext.success(valueList);
		}
		// Returns true for every action, including unrecognised ones.
		return true;
	}

}
