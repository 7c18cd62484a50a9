/*
 * Stacks a page's header, a progress bar and its Cordova web view vertically. initWithCordova
 * builds that stack and must run before the getters return anything but null.
 */
package bingo.touch.newcore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CordovaInterface;

public class WebViewWrapper extends LinearLayout {

	protected BTHeaderView headerView;
	protected WebViewProgressBar progressBar;
	protected CordovaWebView webView;

	
	
	public WebViewWrapper(Context context) {
		super(context);
		initialize();
	}
	
	public WebViewWrapper(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	protected void initialize() {
		setOrientation(LinearLayout.VERTICAL);
	}
	
	public void initWithCordova(CordovaWebView webView, CordovaInterface cordova) {
		this.webView = webView; 
		// Clearing first lets a repeated call replace the old header, bar and web view instead of
		// adding a second set.
		this.removeAllViews();
		
		//headerView
		headerView = new BTHeaderView(webView.getContext());
		addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		//progressBar
		progressBar = new WebViewProgressBar(getContext());
		// The bar gets exactly WebViewProgressBar.HEIGHT pixels, the same thickness it draws with.
		addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, WebViewProgressBar.HEIGHT));
		
		//webView
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		headerView.setCordovaInterface(cordova);
		headerView.setVisibility(View.GONE);
	}

	public BTHeaderView getHeaderView() {
		return headerView;
	}

	public WebViewProgressBar getProgressBar() {
		return progressBar;
	}

	public CordovaWebView getWebView() {
		return webView;
	}

	
}
