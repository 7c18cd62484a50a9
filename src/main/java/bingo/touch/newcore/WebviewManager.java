/*
 * Builds each page's Cordova web view and holds the stack of open pages. createWebView makes a web
 * view subclass that reports a touch-down as a scroll change and, on destroy, strips static config
 * callbacks by reflection. It then attaches a view client and a chrome client that forward title
 * and progress changes to the Cordova interface's onMessage, and applies storage and cache
 * settings. Callers push the resulting pages onto pageStack themselves.
 */
package bingo.touch.newcore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.quaviro.sled.reflect.Reflector;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Stack;

import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.IceCreamCordovaWebViewClient;
import org.apache.cordova.api.CordovaInterface;

public class WebviewManager {
	private CordovaInterface activity;
	/**
	 * Public and shared: page loading pushes onto it, closing pops from it, and the top element is
	 * the page on screen.
	 */
	public Stack<PageInfo> pageStack = new Stack<PageInfo>();
	private Context context;
	public WebviewManager(CordovaInterface activity) {
		this.activity = activity;
		context = this.activity.getActivity();
	}
	@SuppressLint("SdCardPath") 
	public CordovaWebView createWebView() {
		// A one-slot array lets the anonymous web view reach the client that is only created after
		// it.
		final CordovaWebViewClient [] ooWebviewClient = new CordovaWebViewClient[1];
		
		final CordovaWebView webView = new CordovaWebView(activity.getActivity()) {
			@Override
			public boolean onTouchEvent(MotionEvent ev) {
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					// The old and new positions are equal, so a touch-down fires the
					// scroll-changed callback without any movement.
					this.onScrollChanged(this.getScrollX(), this.getScrollY(), this.getScrollX(), this.getScrollY());
				}
				return super.onTouchEvent(ev);
			}

			protected void removeCallbackProxy() {
				try {
	                CordovaWebViewClient webViewClient = ooWebviewClient[0];
	                // getDeclaredField sees only fields declared on the client's runtime class,
	                // not inherited ones. If the field is not found there, the exception is
	                // swallowed and nothing changes.
	                Field field = webViewClient.getClass().getDeclaredField("mCallbackProxy");
	                field.setAccessible(true);
	                field.set(webViewClient, null);
	            } catch (Exception e) {

	            }
			}

			protected void superDestroy() {
				// Any Throwable from the parent destroy is logged instead of thrown, so the
				// caller's close path carries on.
				try {
					super.destroy();
				}catch (Throwable e){
					e.printStackTrace();
				}
			}

			// It clears the callback proxy 10 s later on a background thread and removes
			// BrowserFrame.sConfigCallback from the static list in ViewRootImpl, then in ViewRoot.
			// Each attempt fails independently and only logs. Then super.destroy() runs, which ends
			// the page's plugins.
			@Override
			public void destroy() {
				new Thread(){
					public void run() {
						super.run();
						try {
							sleep(10000);
							removeCallbackProxy();
						} catch (Exception e) {
							e.printStackTrace();
						}
					};
				}.start();
				try {
					Object sConfigCallback = Reflector.Cache.getField(Class.forName("android.webkit.BrowserFrame"), "sConfigCallback").get(null);
					List sConfigCallbacks = (List) Reflector.Cache.getField(Class.forName("android.view.ViewRootImpl"), "sConfigCallbacks").get(null);
					sConfigCallbacks.remove(sConfigCallback);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				try {
					Object sConfigCallback = Reflector.Cache.getField(Class.forName("android.webkit.BrowserFrame"), "sConfigCallback").get(null);
					List sConfigCallbacks = (List) Reflector.Cache.getField(Class.forName("android.view.ViewRoot"), "sConfigCallbacks").get(null);
					sConfigCallbacks.remove(sConfigCallback);
				} catch (Exception e) {
					e.printStackTrace();
				}
				superDestroy();
			};
		};
		
		CordovaWebViewClient webViewClient;
		// API levels below 11 get the plain client, and 11 and up get
		// IceCreamCordovaWebViewClient.
		if (Build.VERSION.SDK_INT < 11) {   
			webViewClient = new CordovaWebViewClient(activity, webView);
		} else {
			webViewClient = new IceCreamCordovaWebViewClient(this.activity, webView);
		}
		ooWebviewClient[0] = webViewClient;
		
		CordovaChromeClient webChromeClient = new CordovaChromeClient(activity, webView){
			@Override
			public void onReceivedTitle(WebView view, String title) {
				CordovaWebviewMessageData data = new CordovaWebviewMessageData();
				data.setCordovaWebView(webView);
				data.setData(title);
				super.onReceivedTitle(view, title);
				// super runs first. The title then goes out as an "onReceivedTitle" message
				// carrying this web view, so the receiver can tell which page it came from.
				activity.onMessage("onReceivedTitle", data);
			}
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				CordovaWebviewMessageData data = new CordovaWebviewMessageData();
				data.setCordovaWebView(webView);
				data.setData(newProgress);
				// Progress values go out the same way, as one "onProgressChanged" message per
				// change.
				activity.onMessage("onProgressChanged", data);
			}
		};
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

		WebSettings webSettings = webView.getSettings();
	    webSettings.setDatabaseEnabled(true);
	    webSettings.setDomStorageEnabled(true);
		// 1024 * 1024 * 8 = 8,388,608 bytes, an 8 MB app cache limit, while LOAD_NO_CACHE below
		// makes page loads skip the HTTP cache.
		webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo( 
					context.getPackageName(), 0);
			// For package "p" the database path becomes "/data/data/p/app_database/". If the
			// package lookup fails, the path is left unset and the error is logged.
			webSettings.setDatabasePath("/data/data/" + packageInfo.packageName
					+ "/app_database/"); 
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        webViewClient.setWebView(webView);
        webChromeClient.setWebView(webView);
        // A weight of 1.0 lets the web view take the remaining height when it is placed in a
        // vertical LinearLayout.
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
		return webView;
	}

	public PageInfo getLastElement() {
		// Stack.lastElement comes from Vector and throws NoSuchElementException when no page is
		// open.
		return pageStack.lastElement();
	}

}
