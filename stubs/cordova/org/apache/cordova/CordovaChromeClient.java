/*
 * Stand-in for Cordova 2.x's chrome client (org.apache.cordova.CordovaChromeClient), written from the
 * app's calls: a page's file input opens a picker with request code 5173; the host's onActivityResult
 * hands the picked Uri to getValueCallback().
 */
package org.apache.cordova;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.apache.cordova.api.CordovaInterface;

public class CordovaChromeClient extends WebChromeClient {
	public static final int FILECHOOSER_RESULTCODE = 5173;

	protected CordovaInterface cordova;
	protected CordovaWebView appView;
	private ValueCallback<Uri> uploadMessage;

	public CordovaChromeClient(CordovaInterface cordova, CordovaWebView view) {
		this.cordova = cordova;
		this.appView = view;
	}

	public void setWebView(CordovaWebView view) {
		this.appView = view;
	}

	/** The pending file input's callback, or null when no file is being picked. */
	public ValueCallback<Uri> getValueCallback() {
		return uploadMessage;
	}

	@Override
	public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
			FileChooserParams fileChooserParams) {
		uploadMessage = new ValueCallback<Uri>() {
			@Override
			public void onReceiveValue(Uri value) {
				uploadMessage = null;
				filePathCallback.onReceiveValue(value == null ? null : new Uri[] { value });
			}
		};
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		cordova.getActivity().startActivityForResult(Intent.createChooser(intent, "选择文件"), FILECHOOSER_RESULTCODE);
		return true;
	}
}
