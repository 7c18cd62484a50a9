/*
 * Pairs a CordovaWebView with an untyped payload in a plain holder with getters and setters.
 */
package bingo.touch.newcore;

import org.apache.cordova.CordovaWebView;

public class CordovaWebviewMessageData {
	protected CordovaWebView cordovaWebView;
	protected Object data;

	public CordovaWebView getCordovaWebView() {
		return cordovaWebView;
	}

	public void setCordovaWebView(CordovaWebView cordovaWebView) {
		this.cordovaWebView = cordovaWebView;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
