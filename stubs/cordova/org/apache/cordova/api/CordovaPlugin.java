/*
 * Stand-in for the Cordova 2.x plugin base class (org.apache.cordova.api.CordovaPlugin), written from
 * the app's plugins: PluginManager creates one per service name and web view, calls initialize once,
 * then execute for every call the page makes through the bridge.
 */
package org.apache.cordova.api;

import android.content.Intent;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {
	public CordovaWebView webView;
	public CordovaInterface cordova;

	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		this.cordova = cordova;
		this.webView = webView;
	}

	/**
	 * Entry point of the bridge: the page's arguments as it sent them (a JSON array text by default).
	 * Returns false for an action the plugin doesn't know.
	 */
	public boolean execute(String action, String rawArgs, CallbackContext callbackContext) throws JSONException {
		return execute(action, new JSONArray(rawArgs), callbackContext);
	}

	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		return false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	public void onNewIntent(Intent intent) {
	}

	/** Called when the web view that owns the plugin is destroyed. */
	public void onDestroy() {
	}
}
