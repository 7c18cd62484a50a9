/*
 * Cordova plugin that forwards local broadcasts to JavaScript. JavaScript calls execute, whose
 * action is passed to Reflector.tryGet as a method name with a JSONArray and CallbackContext.
 * registerReceiver, removeReceiver and cleanReceiver manage a list of keys. A broadcast whose
 * "key" extra is in that list is handed to Reflector.tryGet with the key and the Intent, and the
 * link_ handlers report through callback, which calls nativeCallback in the web view. The key list
 * is shared by the receiver and the execute calls, so every access locks it.
 */
package bingo.touch.link;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.reflect.ClassesMatcher;
import com.quaviro.sled.reflect.Reflector;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeBroadCastPlugin extends CordovaPlugin {

	/**
	 * Kept so onDestroy unregisters the same instance that initialize registered.
	 */
	protected BroadcastReceiver receiver;
	protected List<String> registedKeyList = new ArrayList<String>();
	private CordovaWebView webView;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		this.webView = webView;
		IntentFilter intentFilter = new IntentFilter(
				CommonStatic.ACTION_BT_BROADCAST);
		CMBaseApplication.Instance.registerLocalBroadcastReceiver(
				receiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						try {
							String key = intent.getStringExtra("key");
							// The lock is held during dispatch, so register and remove calls wait
							// until the handler returns.
							synchronized (registedKeyList) {
								// Keys not in the list are ignored. A handler's exception is only
								// printed and never reaches JavaScript.
								if (registedKeyList.contains(key)) {
									Reflector.tryGet(NativeBroadCastPlugin.this,
											key + "({0},{1})", new Object[] {
													key, intent },
											new Class<?>[] { String.class,
													Intent.class });
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, intentFilter);
	}

	@Override
	public void onDestroy() {
		CMBaseApplication.Instance.unregisterLocalBroadcastReceiver(receiver);
		super.onDestroy();
	}

	protected void link_unreadMessageChanged(String key, Intent intent)
			throws JSONException {
		int talkWithType = intent.getIntExtra("talkWithType", -1);
		String talkWithId = intent.getStringExtra("talkWithId");
		JSONObject param = null;
		// The parameter is sent only when both extras are present, and null otherwise.
		if (talkWithType != -1 && !TextUtils.isEmpty(talkWithId)) {
			param = new JSONObject();
			param.put("accountType", talkWithType);
			param.put("accountInstanceId", talkWithId);
		}
		callback(key, param);
	}

	protected void link_receiveMessage(String key, Intent intent) {
		callback(key, null);
	}

	protected void link_videoStateChanged(String key, Intent intent)
			throws JSONException {
		// Missing extras fall back to false and -1.
		boolean playWhenReady = intent.getBooleanExtra("playWhenReady", false);
		int playbackState = intent.getIntExtra("playbackState", -1);
		JSONObject param = new JSONObject();
		param.put("playWhenReady", playWhenReady);
		param.put("playbackState", playbackState);
		callback(key, param);
	}

	/**
	 * The key is quoted as a JSON string. param is serialized and then quoted again, so JavaScript
	 * receives it as a string, not an object. A null param gives
	 * javascript:nativeCallback("link_receiveMessage",null);.
	 */
	protected void callback(String key, JSONObject param) {
		webView.loadUrl(String.format("javascript:nativeCallback(%s,%s);",
				JSONObject.quote(key),
				param == null ? "null" : JSONObject.quote(param.toString())));
	}

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// Any failure, including an unknown action, goes back to JavaScript through wrapException.
		try {
			Reflector.tryGet(NativeBroadCastPlugin.this, action + "({0},{1})",
					new Object[] { args, callbackContext }, new Class<?>[] {
							JSONArray.class, CallbackContext.class });
		} catch (Exception e) {
			e.printStackTrace();
			callbackContext.error(wrapException(e));
		}
		return true;
	}

	/**
	 * Before accepting a key, checks that getClass has a method with that name taking String and
	 * Intent, so subclass handlers qualify. A failed lookup counts as missing. Adding a duplicate
	 * does nothing.
	 */
	protected void registerReceiver(JSONArray args,
			CallbackContext callbackContext) throws Exception {
		String key = args.getString(0);
		Method method = null;
		try {
			method = Reflector.Cache
					.getMethod(
							getClass(),
							key,
							new ClassesMatcher(new Class<?>[] { String.class,
									Intent.class }));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (method == null) {
			throw new Exception("the key is not exists!");
		}
		synchronized (registedKeyList) {
			if (!registedKeyList.contains(key)) {
				registedKeyList.add(key);
			}
		}
		callbackContext.success();
	}

	protected void removeReceiver(JSONArray args,
			CallbackContext callbackContext) throws Exception {
		// Removing a key that was never registered still reports success.
		String key = args.getString(0);
		synchronized (registedKeyList) {
			if (registedKeyList.contains(key)) {
				registedKeyList.remove(key);
			}
		}
		callbackContext.success();
	}

	protected void cleanReceiver(JSONArray args,
			CallbackContext callbackContext) throws Exception {
		synchronized (registedKeyList) {
			registedKeyList.clear();
		}
		callbackContext.success();
	}

	/**
	 * An IOException with message "x" becomes "java.io.IOException:x". A null message leaves only
	 * the class name.
	 */
	protected String wrapException(Exception e) {
		String msg = e.getClass().getName();
		if (e.getMessage() != null) {
			msg += ":" + e.getMessage();
		}
		return msg;
	}
}
