/*
 * Implements BTFragmentListener with callbacks that do nothing, for callers needing no start
 * handling.
 */
package bingo.touch.link;

import bingo.touch.newcore.BTFragmentListener;

import org.apache.cordova.CordovaWebView;

public class EmptyBTFragmentListener implements BTFragmentListener {
	@Override
	public void onAppStart() {
	}

	@Override
	public void onAppStarted(CordovaWebView webView) {
	}
}
