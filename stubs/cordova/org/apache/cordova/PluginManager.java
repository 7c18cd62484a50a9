/*
 * Stand-in for Cordova 2.x's plugin registry (org.apache.cordova.PluginManager), written from the app's
 * calls. Each web view has one: the page's bridge calls exec, which finds the plugin registered for the
 * service name in the plugin settings (see Config), creates and initializes it on first use, and hands
 * it the action, the raw arguments and a CallbackContext that answers the page's callback.
 */
package org.apache.cordova;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.LOG;
import org.json.JSONException;

public class PluginManager {
	private static final String TAG = "PluginManager";

	private final CordovaWebView webView;
	private final CordovaInterface cordova;
	private final Map<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();

	public PluginManager(CordovaWebView webView, CordovaInterface cordova) {
		this.webView = webView;
		this.cordova = cordova;
	}

	/** The plugin for a service name, created on first use; null when none is registered or it fails. */
	public synchronized CordovaPlugin getPlugin(String service) {
		CordovaPlugin plugin = plugins.get(service);
		if (plugin == null) {
			String className = Config.getPluginClass(service);
			if (className == null)
				return null;
			try {
				plugin = (CordovaPlugin) Class.forName(className).newInstance();
			} catch (Exception e) {
				LOG.d(TAG, "can't create plugin " + className + ": " + e);
				return null;
			}
			plugin.initialize(cordova, webView);
			plugins.put(service, plugin);
		}
		return plugin;
	}

	/** One call from the page: rawArgs is the arguments' JSON text as the page sent it. */
	public void exec(String service, String action, String callbackId, String rawArgs) {
		CallbackContext callbackContext = new CallbackContext(callbackId, webView);
		CordovaPlugin plugin = getPlugin(service);
		if (plugin == null) {
			callbackContext.error("Class not found: " + service);
			return;
		}
		try {
			if (!plugin.execute(action, rawArgs == null ? "[]" : rawArgs, callbackContext))
				callbackContext.error("Invalid action: " + action);
		} catch (JSONException e) {
			e.printStackTrace();
			callbackContext.error("JSON error: " + e.getMessage());
		}
	}

	public void onDestroy() {
		for (CordovaPlugin plugin : new ArrayList<CordovaPlugin>(plugins.values()))
			plugin.onDestroy();
	}
}
