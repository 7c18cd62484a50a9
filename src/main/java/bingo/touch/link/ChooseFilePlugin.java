/*
 * Cordova plugin that, for the "choose" action, opens a local file chooser through the disk API.
 * It sends the chosen path, or an error, back through the saved callback context when the activity
 * result arrives.
 */
package bingo.touch.link;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.widget.Toast;

import bingo.touch.newcore.ExCordovaPlugin;

import com.quaviro.sled.module.ModuleApiManager;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class ChooseFilePlugin extends ExCordovaPlugin {
	public static final int REQUEST_CODE = 1212;
	CallbackContext callbackContext;

	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// Saved for onActivityResult, which runs later. A second call replaces the first context.
		this.callbackContext = callbackContext;
		if (action.equals("choose")) {
			try {
				this.cordova.setActivityResultCallback(this);
				ModuleApiManager.getDiskApi().goLocalChoice(cordova.getActivity(), cordova.getActivity(), 0,
						REQUEST_CODE);
			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.error(e.getMessage());
			}
		}
		// Returns true for every action, even unknown ones, which then never receive a reply.
		return true;
	}

	@Override
	@SuppressLint("NewApi")
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results with another request code, or a cancel, are ignored, so the callback gets no
		// reply.
		if (requestCode == REQUEST_CODE && resultCode == android.app.Activity.RESULT_OK) {
			String path = intent.getStringExtra("path");
			// A missing or empty "path" extra is reported as an error.
			if (path != null && !path.isEmpty()) {
				Toast.makeText(this.cordova.getActivity(), " path  " + path, Toast.LENGTH_SHORT).show();
				callbackContext.success(path);
			} else {
				Toast.makeText(this.cordova.getActivity(), "null", Toast.LENGTH_SHORT).show();
				callbackContext.error("抱歉,什么都没扫描到!");
			}
		}
	}
}
