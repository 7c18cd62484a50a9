/*
 * Stand-in for Cordova 2.x's web view client for API 11 and later
 * (org.apache.cordova.IceCreamCordovaWebViewClient), written from the app's calls; it behaves as
 * CordovaWebViewClient.
 */
package org.apache.cordova;

import org.apache.cordova.api.CordovaInterface;

public class IceCreamCordovaWebViewClient extends CordovaWebViewClient {

	public IceCreamCordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
		super(cordova, view);
	}
}
