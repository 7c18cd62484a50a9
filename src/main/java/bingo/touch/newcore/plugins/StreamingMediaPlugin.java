/*
 * Plays audio or video by starting SimpleAudioStream or SimpleVideoStream for a result, after
 * checking that the URL is reachable. execute saves the callback in a field, the URL is checked on
 * the calling thread, and play builds the intent on the UI thread, copying the options into
 * extras. onActivityResult turns the activity's result into success or error on the saved
 * callback. Only the latest callback is kept, so overlapping calls share one field.
 */
package bingo.touch.newcore.plugins;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import bingo.touch.newcore.ExCordovaPlugin;
import bingo.touch.newcore.utils.SimpleAudioStream;
import bingo.touch.newcore.utils.SimpleVideoStream;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamingMediaPlugin extends ExCordovaPlugin {

    public static final String ACTION_PLAY_AUDIO = "playAudio";
    public static final String ACTION_PLAY_VIDEO = "playVideo";
    private static final String TAG = "StreamingMediaPlugin";
    /**
     * Request code that links the player activity's result back to this plugin.
     */
    private static final int ACTIVITY_CODE_PLAY_MEDIA = 7;

    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;

        // Options at index 1 are optional; a missing or non-object value leaves them null. Index 0
        // is the URL and index 2 the orientation.
        JSONObject optionsObj = null;
        try {
            optionsObj = args.getJSONObject(1);
        } catch (JSONException e) {
        }

        if (ACTION_PLAY_AUDIO.equals(action)) {
            playAudio(args.getString(0), optionsObj, args.getInt(2));
            return true;
        } else if (ACTION_PLAY_VIDEO.equals(action)) {
            playVideo(args.getString(0), optionsObj, args.getInt(2));
            return true;
        } else {
            callbackContext.error("streamingMedia." + action + " is not a supported method.");
            return false;
        }
    }

    private void playAudio(String url, JSONObject options, int orientation) {
        // checkUrlIsValid does file or network I/O before the player starts.
        if (checkUrlIsValid(url)) {
            play(SimpleAudioStream.class, url, options, orientation);
        } else {
            callbackContext.error("音频文件地址有误");
        }
    }

    private void playVideo(String url, JSONObject options, int orientation) {
        if (checkUrlIsValid(url)) {
            play(SimpleVideoStream.class, url, options, orientation);
        } else {
            callbackContext.error("视频文件地址有误");
        }
    }

    private boolean checkUrlIsValid(String uri) {
        if (uri.startsWith("file://")) {
    		File fileCheck = new File(uri.substring("file://".length()));
        	if (fileCheck.exists()) {
        		return true;
        	} else {
        		return false;
        	}
        } else {
        	try{
			    // Only a 200 response counts as valid, so 204 or 206 fail; a malformed URL or a
			    // connection error ends in the IOException catch and returns false.
			    URL url= new URL(uri);
			    HttpURLConnection conn;
	            conn = (HttpURLConnection) url.openConnection();
	            try {
	            conn.connect();
	            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK){
	            	return true;
	            } else {
	            	return false;
	            }
	            } finally {
	            	// Disconnects whether the check passed or not.
	            	conn.disconnect();
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	            return false;
	        }
        }
    }

    /**
     * The boolean result is always true, and callers ignore it.
     */
    private boolean play(final Class activityClass, final String url, final JSONObject options, final int orientation) {
    	final CordovaInterface cordovaObj = cordova;

        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Intent streamIntent = new Intent(cordovaObj.getActivity().getApplicationContext(), activityClass);
                Bundle extras = new Bundle();
                extras.putString("mediaUrl", url);
                extras.putInt("orientation", orientation);
                if (options != null) {
                    Iterator<String> optKeys = options.keys();
                    while (optKeys.hasNext()) {
                        try {
                            String optKey = optKeys.next();
                            // Only String and Boolean option values become extras; numbers and
                            // nested objects are dropped.
                            if (options.get(optKey).getClass().equals(String.class)) {
                                extras.putString(optKey, (String) options.get(optKey));
                                Log.v(TAG, "Added option: " + optKey + " -> " + options.get(optKey));
                            } else if (options.get(optKey).getClass().equals(Boolean.class)) {
                                extras.putBoolean(optKey, (Boolean) options.get(optKey));
                                Log.v(TAG, "Added option: " + optKey + " -> " + options.get(optKey));
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "JSONException while trying to read options. Skipping option.");
                        }
                    }
                }
                streamIntent.putExtras(extras);
                // Registers this plugin so that onActivityResult receives the player's result.
                cordovaObj.setActivityResultCallback(StreamingMediaPlugin.this);
                cordovaObj.getActivity().startActivityForResult(streamIntent, ACTIVITY_CODE_PLAY_MEDIA);
            }
        });
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.v(TAG, "onActivityResult: " + requestCode + " " + resultCode);
        super.onActivityResult(requestCode, resultCode, intent);
        // RESULT_OK means success; RESULT_CANCELED means an error with the "message" extra, or
        // "Error" if there is none; any other result code leaves the callback unanswered.
        if (ACTIVITY_CODE_PLAY_MEDIA == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                callbackContext.success();
            } else if (Activity.RESULT_CANCELED == resultCode) {
                String errMsg = "Error";
                if (intent != null && intent.hasExtra("message")) {
                    errMsg = intent.getStringExtra("message");
                }
                callbackContext.error(errMsg);
            }
        }
    }
}
