/*
 * Stand-in for Cordova 2.x's web view (org.apache.cordova.CordovaWebView), written from the app's calls:
 * a WebView whose context is the host (a CordovaInterface), with JavaScript on, a PluginManager and the
 * page bridge window._cordovaNative (ExposedJsApi). Messages go to the host's onMessage.
 */
package org.apache.cordova;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.LOG;

public class CordovaWebView extends WebView {
	private static final String TAG = "CordovaWebView";

	public PluginManager pluginManager;

	private CordovaInterface cordova;
	private CordovaChromeClient chromeClient;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	public CordovaWebView(Context context) {
		super(context);
		if (context instanceof CordovaInterface)
			cordova = (CordovaInterface) context;
		else
			LOG.d(TAG, "the context doesn't implement CordovaInterface: plugins get no host");
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		pluginManager = new PluginManager(this, cordova);
		addJavascriptInterface(new ExposedJsApi(pluginManager), "_cordovaNative");
	}

	@Override
	public void setWebChromeClient(WebChromeClient client) {
		chromeClient = client instanceof CordovaChromeClient ? (CordovaChromeClient) client : null;
		super.setWebChromeClient(client);
	}

	public CordovaChromeClient getWebChromeClient_2() {
		return chromeClient;
	}

	/** Runs a statement in the page (the page's URL stays), on the UI thread; callable from any thread. */
	public void sendJavascript(final String statement) {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				evaluateJavascript(statement, null);
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper())
			run.run();
		else
			uiHandler.post(run);
	}

	public void postMessage(String id, Object data) {
		if (cordova != null)
			cordova.onMessage(id, data);
	}

	public void handlePause(boolean keepRunning) {
		sendJavascript("cordova.fireDocumentEvent('pause');");
		if (!keepRunning)
			pauseTimers();
	}

	public void handleResume(boolean keepRunning, boolean activityResultKeepRunning) {
		sendJavascript("cordova.fireDocumentEvent('resume');");
		resumeTimers();
	}

	/** Loads local and white-listed pages here, anything else (or openExternal) in another app. */
	public void showWebPage(String url, boolean openExternal, boolean clearHistory, HashMap<String, Object> params) {
		if (clearHistory)
			clearHistory();
		if (!openExternal && (url.startsWith("file://") || Config.isUrlWhiteListed(url))) {
			loadUrl(url);
		} else {
			try {
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
				LOG.d(TAG, "no app opens " + url);
			}
		}
	}

	@Override
	public void destroy() {
		pluginManager.onDestroy();
		super.destroy();
	}
}
