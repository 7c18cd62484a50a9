/*
 * Stores objects in private SharedPreferences as Base64 strings made by SerializeUtil, with one
 * preferences file per shareName and one key per objName. Reads reverse the conversion, and every
 * write is committed synchronously.
 */
package com.quaviro.sled.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class SharedPreferencesManager {

	public static void writeCompositeObject(Context context, String shareName, String objName, Object obj) {  
		try {  
			SharedPreferences shared = context.getSharedPreferences(shareName, Activity.MODE_PRIVATE);  
			String base64 = SerializeUtil.objectToBase64(obj);  
			Editor editor = shared.edit();  
			editor.putString(objName, base64);  
			editor.commit();  
		} catch (Exception e) {  
			// Errors are printed and dropped, so the caller can't tell whether the write happened.
			e.printStackTrace();  
		}  
	}  
	
	public static Object readCompositeObject(Context context, String shareName, String objName) {  
		Object returnObject = null;  
		SharedPreferences shared = null;
		try {  
			shared = context.getSharedPreferences(shareName, Activity.MODE_PRIVATE);
			
			// A missing key returns null without decoding.
			if (shared.contains(objName)) {
				String base64 = shared.getString(objName, "");  
				returnObject = SerializeUtil.objectFromBase64(base64);  
			}
		} catch (Exception e) {  
			e.printStackTrace();
			// An entry that fails to decode is removed, so the next read returns null instead of
			// failing again.
			shared.edit().remove(objName).commit();
		}
		
		return returnObject;  
	}  
	
	public static void deleteObject(Context context, String shareName, String objName) {
		SharedPreferences shared = context.getSharedPreferences(shareName, Activity.MODE_PRIVATE);  
		shared.edit().remove(objName).commit();
	}
}
