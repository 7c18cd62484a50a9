/*
 * The "setRotation" action locks the activity to landscape or portrait, or with "user" follows the
 * user's orientation setting. Other values leave orientation unchanged, and every action returns
 * true without touching the callback.
 */
package bingo.touch.newcore.plugins;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import bingo.touch.newcore.ExCordovaPlugin;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class RotationPlugin extends ExCordovaPlugin{

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		Activity activity = exCordova.getActivity();

		if(action.equals("setRotation")) {
			String rotation = args.getString(0);
			if(rotation.equals("landscape")){
			  activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if (rotation.equals("portrait")) {
			  activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (rotation.equals("user")) {
			  activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			}
		}		

		return true;
	}

}
