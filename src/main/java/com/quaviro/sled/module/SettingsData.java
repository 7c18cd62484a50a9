/*
 * Builds the two blog message-notification flags into a JSON object and passes its string to the
 * contact API's initSettings for the given user. Both methods build the same payload from the same
 * arguments; each returns true after passing it on and false if building the JSON throws
 * JSONException.
 */
package com.quaviro.sled.module;

import com.quaviro.sled.model.DUserModel;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsData {
	public static boolean setCommentData(DUserModel userModel, int aPeople,int comments){
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("IsReceiveMentionMeBlogMsg", aPeople);
				jsonObject.put("IsReceiveCommentMeBlogMsg", comments);
				ModuleApiManager.getContactApi().initSettings(userModel, jsonObject.toString());
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
	}

	public static boolean setAPeopleData(DUserModel userModel, int aPeople,int comments) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("IsReceiveMentionMeBlogMsg", aPeople);
			jsonObject.put("IsReceiveCommentMeBlogMsg", comments);
			ModuleApiManager.getContactApi().initSettings(userModel, jsonObject.toString());
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
}
