package bingo.touch.newcore;

import org.apache.cordova.CordovaWebView;

/**
 * Host callbacks. onAppStart fires at the start of every loadUrl.
 */
public interface BTFragmentListener {
	public void onAppStart();
	public void onAppStarted(CordovaWebView webView);
}
