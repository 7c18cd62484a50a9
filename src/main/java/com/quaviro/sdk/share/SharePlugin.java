/*
 * Connects a Cordova action to Share. The JSON arguments become a ShareParam plus a channel name.
 * The action "uishare" shows the share UI, and "channel" returns the channel list for the given
 * type. Any other action is used as the content type and shared to the given channel. Each call
 * builds a new Share and keeps it in mShare, so activity events reach it.
 */
package com.quaviro.sdk.share;

import android.content.Intent;
import android.util.Log;

import java.util.Iterator;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharePlugin extends CordovaPlugin{
	private static final String SHARE_CHANNEL = "channel";
	private static final String UISHARE = "uishare";
	private static final String TAG = "SharePlugin";
	private Share mShare;
	private ShareUI mUIShare;

	@Override
	public boolean execute(final String action, String rawArgs, CallbackContext callbackContext)
			throws JSONException {
		Log.i(TAG, "#execute rawArgs = " + rawArgs);
		String channel = null;
		
		final CallbackContext cbc = callbackContext;
		boolean result = false;
		
		// With no arguments nothing is parsed and the action returns false.
		if (rawArgs == null) {
			result = false;
		} else {
			ShareParam param = new ShareParam();

			Log.i(TAG, "#execute 解析参数开始...");
			JSONObject json = new JSONObject(rawArgs);
			Log.i(TAG, "#execute json = " + json);
			Iterator<String> keys = json.keys();
			String key, value;
			if (keys != null) {
				while (keys.hasNext()) {
					key = keys.next();
					// Each value is read as a string. Unknown keys are ignored, and a later repeat
					// of a key overwrites the earlier value.
					value = json.getString(key);
					Log.i(TAG, "#execute key = " + key + " and value = " + value);
					if (SHARE_CHANNEL.equals(key)) {
						channel = value;
					} else if ("type".equals(key)) {
						param.setType(value);
					} else if ("title".equals(key)) {
						param.setTitle(value);
					} else if ("desc".equals(key)) {
						param.setDesc(value);
					} else if ("imageUrl".equals(key)) {
						param.setThumbUrl(value);
					} else if ("targetUrl".equals(key)) {
						param.setTargetUrl(value);
					} else if ("jumpUrl".equals(key)) {
						param.setJumpUrl(value);
					}
				}
			}
			Log.i(TAG, "#execute 解析参数完成。");

				// Turns share outcomes into Cordova replies: a cancel sends the error "user
				// cancel", a success sends an empty success, and a failure sends the message as an
				// error.
				final Share.Callback cb = new Share.Callback(){

					@Override
					public void onCancel() {
						if (cbc != null) {
							cbc.error("user cancel");
							Log.i(TAG, "user cancel");
						} else {
							Log.i(TAG, "callbackContext == null");							
						}
					}

					@Override
					public void onSuccess() {
						if (cbc != null) {
							cbc.success("");
						} else {
							Log.i(TAG, "callbackContext == null");							
						}
						Log.i(TAG, "success");
					}

					@Override
					public void onFail(String message) {
						if (cbc != null) {
							cbc.error(message);
						} else {
							Log.i(TAG, "callbackContext == null");							
						}						
						Log.i(TAG, "fail:" + message);
					}
				
				};

				Log.i(TAG, "#execute action = " + action);
				
				// A nonzero code from the share UI gives false.
				if (UISHARE.equals(action)) {
					mShare = new Share(cordova.getActivity());
					int shareResult = mShare.shareWithUI(param.getType(), param, cb);
					Log.i(TAG, "#execute UIShare.share = " + shareResult);
					if (shareResult != 0) {
						result = false;
					} else {
						result = true;
					}
				} else {
					mShare = new Share(cordova.getActivity());
					if ((SHARE_CHANNEL).equals(action)) {
						String[] channels = mShare.availableChannel(param.getType());
						LOG.i(TAG, "#execute channels = " + channels);
						// For a null channel list an error is sent, and the action still reports true.
						if (channels != null) {
							JSONArray jsonArrayChannels = new JSONArray();
							for (String str : channels) {
								jsonArrayChannels.put(str);
							}
							callbackContext.success(jsonArrayChannels);
						} else {
							callbackContext.error("no channel");
						}
						result = true;
					} else {
						// The action name becomes the type, overriding any "type" key. For
						// example, action "Text" with channel "QQ" runs shareText with title and
						// desc.
						param.setType(action);
						int shareResult = mShare.share(channel, action, param, cb);
						// A code from -1 to -4 from Share.share means false. The callback is not
						// called on that path.
						if (shareResult != 0) {
							result = false;
						} else {
							result = true;
						}
					}
				}
		}
		
		return result;
	}


    @Override 
    public void onNewIntent(Intent intent) { 
        super.onNewIntent(intent); 
        if (mShare != null) {
        	mShare.onNewIntent(intent);
        }
    } 
    
    @Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Events go only to the Share from the latest execute call.
        if (mShare != null) {
        	mShare.onActivityResult(requestCode, resultCode, data);
        }
    } 
}
