/*
 * Stand-in for Cordova 2.x's page-to-native bridge object, written for the app's plugins: each web view
 * exposes it to its page as window._cordovaNative, and the page calls
 *   _cordovaNative.exec(service, action, callbackId, JSON.stringify(args))
 * Results come back through cordova.callbackFromNative (see CallbackContext), so exec returns "".
 */
package org.apache.cordova;

import android.webkit.JavascriptInterface;

public class ExposedJsApi {
	private final PluginManager pluginManager;

	public ExposedJsApi(PluginManager pluginManager) {
		this.pluginManager = pluginManager;
	}

	@JavascriptInterface
	public String exec(String service, String action, String callbackId, String arguments) {
		pluginManager.exec(service, action, callbackId, arguments);
		return "";
	}
}
