package com.quaviro.sled.httpclient;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A WebChromeClient that hands progress and titles on to an inner client and gives pages' file
 * inputs to openFileChooser, which users override to pick the file. The three openFileChooser
 * forms are the ones older WebViews call; newer ones call onShowFileChooser, which is led into
 * openFileChooser here.
 */
public class MyWebChromeClient extends WebChromeClient {

	protected WebChromeClient innerClient;

	public MyWebChromeClient(WebChromeClient innerClient) {
		this.innerClient = innerClient;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		innerClient.onProgressChanged(view, newProgress);
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		innerClient.onReceivedTitle(view, title);
	}

	/**
	 * Without an override, the page gets no file.
	 */
	public void openFileChooser(ValueCallback<Uri> uploadMsg) {
		uploadMsg.onReceiveValue(null);
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
		openFileChooser(uploadMsg);
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		openFileChooser(uploadMsg);
	}

	@Override
	public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
			FileChooserParams fileChooserParams) {
		String[] acceptTypes = fileChooserParams.getAcceptTypes();
		String acceptType = acceptTypes != null && acceptTypes.length > 0 ? acceptTypes[0] : "";
		openFileChooser(new ValueCallback<Uri>() {
			@Override
			public void onReceiveValue(Uri value) {
				filePathCallback.onReceiveValue(value == null ? null : new Uri[] { value });
			}
		}, acceptType, "");
		return true;
	}
}
