/*
 * Base plugin that caches the host's fragment and WebviewManager in initialize for its subclasses.
 */
package bingo.touch.newcore;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;

public class ExCordovaPlugin extends CordovaPlugin {
	public ExCordovaInterface exCordova;
	public BTFragment fragment;
	public WebviewManager webviewManager;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// The host must implement ExCordovaInterface, or this cast throws ClassCastException; its
		// fragment must also be non-null.
		exCordova = (ExCordovaInterface)cordova;
		fragment = exCordova.getBTFragment();
		webviewManager = fragment.webviewManager;
	}
}
