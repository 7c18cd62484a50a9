/*
 * Stand-in for the Cordova 2.x callback handle (org.apache.cordova.api.CallbackContext), written from the
 * app's calls. Each result goes back to the page that made the call as
 *   cordova.callbackFromNative('<callbackId>', <success>, <status>, [<message>], false);
 * (status 1 = OK, 9 = ERROR), run in that page's web view. A call is answered once: later results for it are
 * dropped. The field webView keeps its name: ConfigPlugin reads it by reflection.
 */
package org.apache.cordova.api;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

public class CallbackContext {
	private static final int STATUS_OK = 1;
	private static final int STATUS_ERROR = 9;

	private String callbackId;
	private CordovaWebView webView;
	private boolean finished;

	public CallbackContext(String callbackId, CordovaWebView webView) {
		this.callbackId = callbackId;
		this.webView = webView;
	}

	public String getCallbackId() {
		return callbackId;
	}

	public void success() {
		sendResult(true, null);
	}

	public void success(int message) {
		sendResult(true, String.valueOf(message));
	}

	public void success(String message) {
		sendResult(true, message == null ? null : JSONObject.quote(message));
	}

	public void success(JSONArray message) {
		sendResult(true, message == null ? null : message.toString());
	}

	public void success(JSONObject message) {
		sendResult(true, message == null ? null : message.toString());
	}

	public void error(String message) {
		sendResult(false, message == null ? null : JSONObject.quote(message));
	}

	public void error(JSONObject message) {
		sendResult(false, message == null ? null : message.toString());
	}

	/** jsonMessage is the message already written as a JavaScript value, or null for none. */
	protected synchronized void sendResult(boolean success, String jsonMessage) {
		if (finished) {
			LOG.d("CallbackContext", "already answered: " + callbackId);
			return;
		}
		finished = true;
		String js = "cordova.callbackFromNative(" + JSONObject.quote(callbackId) + "," + success + ","
				+ (success ? STATUS_OK : STATUS_ERROR) + ",[" + (jsonMessage == null ? "" : jsonMessage) + "],false);";
		webView.sendJavascript(js);
	}
}
