/*
 * Stand-in for Cordova 2.x's web view client (org.apache.cordova.CordovaWebViewClient), written from the
 * app's calls: it tells the host (through CordovaWebView.postMessage) when a page has finished loading
 * ("onPageFinished", the URL) and when loading failed ("onReceivedError", {errorCode, description, url}).
 */
package org.apache.cordova;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.api.CordovaInterface;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaWebViewClient extends WebViewClient {
	protected CordovaInterface cordova;
	protected CordovaWebView appView;

	public CordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
		this.cordova = cordova;
		this.appView = view;
	}

	public void setWebView(CordovaWebView view) {
		this.appView = view;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		appView.postMessage("onPageFinished", url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		JSONObject data = new JSONObject();
		try {
			data.put("errorCode", errorCode);
			data.put("description", description);
			data.put("url", failingUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		appView.postMessage("onReceivedError", data);
	}
}
