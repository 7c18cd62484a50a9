/*
 * Handles the page navigation a Cordova page asks for: opening a new page as a fresh web view
 * pushed onto the shared page stack, closing the top page with a paired slide animation,
 * reloading, and reporting the current URL or the top page's parameters. execute routes each
 * action to a private method. Loading and closing first pass a one-second click filter, then do
 * their view work on the UI thread. The page stack belongs to the web view manager and is also
 * read by the activity's back-key handling, so a push or pop here changes what that key does.
 */
package bingo.touch.newcore;

import android.view.View;
import android.view.animation.Animation;

import java.util.UUID;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagePlugin extends ExCordovaPlugin {
	
	private String TAG = "PagePlugin";	

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}
	
	 @Override
	 public boolean execute(String action, String rawArgs, CallbackContext callbackContext) throws JSONException{		 
		 return super.execute(action, rawArgs, callbackContext);
	 }

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// All five actions handled here answer true, even when loadUrl reports an error, so only
		// unknown actions take the parent class's result.
		boolean re = true;
		if (action.equals("loadUrl")) {
			JSONObject loadJson = args.optJSONObject(0);
			// optJSONObject gives null for a missing or non-object first argument, so both cases
			// end in the error callback. loadPage itself sends no success callback.
			if (loadJson == null || !loadJson.has("url")) {
				callbackContext.error("loadUrl requires an object with a url");
			} else {
				loadPage(args);
			}
		} else if (action.equals("getPageParams")) {
			getPageParams(callbackContext);
		} else if (action.equals("back")) {
			loadBack(args, callbackContext);
		} else if (action.equals("refresh")) {
			refreshPage();
		} else if (action.equals("getCurrentUri")) {
			getUri(callbackContext);
		} else {
			re = super.execute(action, args, callbackContext);
		}
		return re;
	}
	
	private int backFlag=0;
	private static long lastClickTime;
    /**
     * lastClickTime is static, so one window covers both loadPage and loadBack across every
     * instance. A rejected call leaves the time unchanged: after an accepted call at 5000 ms, one
     * at 5600 is dropped and one at 6200 passes. A zero or negative gap is accepted.
     */
    public static boolean isFastDoubleClick() {
    	  long time = System.currentTimeMillis();
    	  long timeD = time - lastClickTime;
    	  if ( 0 < timeD && timeD < 1000) {
    	      return true;
    	  }
    	  lastClickTime = time;
    	  return false;
    	}
	

	/**
	 * 加载新的页面
	 */
	private void loadPage(JSONArray args) {
		//prevent multiple clicks
		if( isFastDoubleClick() ) {
			return;
		}
		
		try {
			JSONObject json = args.getJSONObject(0);
			String url = json.getString("url");
			final JSONObject data = json.optJSONObject("params");
			// A fresh UUID goes into the query so each opened page has a distinct URL, e.g.
			// "a.html?x=1" becomes "a.html?x=1&randomId=<uuid>" and "a.html" becomes
			// "a.html?randomId=<uuid>".
			final String randomId = UUID.randomUUID().toString();
			if (url.indexOf("?") > 0) {
				url = url + "&randomId=" +  randomId;
			} else {
				url = url + "?randomId=" +  randomId; 
			}
			final String realUrl = url;
			
			String slideType = json.optString("slideType");
			// optString gives an empty string when slideType is absent. valueOf then throws, as it
			// does for any name that is not an AnimationType constant, and the page falls back to
			// "left".
			try{
				AnimationType.valueOf(slideType);
			}catch(Exception e){
				slideType = "left";
			}
			final String realSlideType = slideType;
			
			exCordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final CordovaWebView webView = webviewManager.createWebView();
					webView.loadUrl(realUrl);
					
					// Read before the push, so the new page records its own stack index: with two
					// pages open it is given 2.
					int webviewCount = webviewManager.pageStack.size();
					WebViewWrapper webViewWrapper = new WebViewWrapper(cordova.getActivity());
					webViewWrapper.initWithCordova(webView, cordova);
					webViewWrapper.getHeaderView().initWithJsonParams(data);
					
					PageInfo pageInfo = new PageInfo(webViewWrapper, realUrl, data, randomId, realSlideType, webviewCount);
					
					webviewManager.pageStack.add(pageInfo);
					fragment.root.addView(pageInfo.getWebViewWrapper());
					exCordova.getImplCordova().isFirstWebView = false;
				} 
			});
		} catch (JSONException e) {
			// A malformed argument is only logged; no page opens and the caller gets no callback.
			e.printStackTrace();
		}
	}
	
	private void loadBack(final JSONArray args, final CallbackContext cc) {
		//prevent multiple clicks
		if( isFastDoubleClick() ) {
			return;
		}
		
		if( exCordova.getActivity().isFinishing() ) return;
		
		// With one page or none, closing ends the activity, after popping and destroying the last
		// web view if there is one.
		if (webviewManager.pageStack.size() <= 1) {
				
			if( webviewManager.pageStack.size() == 1 )
			{
				//移除
				PageInfo currentPageInfo = webviewManager.pageStack.pop(); 
    			CordovaWebView currWebView = currentPageInfo.getWebViewWrapper().getWebView();
    			currWebView.destroy();
			}
			exCordova.getActivity().finish();
			
		} else {
			// Popped here, before any animation, so the stack already shows the previous page as
			// top while the transition runs.
			final PageInfo currentPageInfo = webviewManager.pageStack.pop();
			final WebViewWrapper currentWebViewWrapper = currentPageInfo.getWebViewWrapper();
			final CordovaWebView currentWebView = currentWebViewWrapper.getWebView();
			final PageInfo  prevPageInfo = webviewManager.pageStack.lastElement();
			final WebViewWrapper prevWebViewWrapper = prevPageInfo.getWebViewWrapper();
			final CordovaWebView prevWebView = prevWebViewWrapper.getWebView();
			
			
			exCordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The animation comes from the closing page's own slide type, so a page leaves
					// by the pair matching how it was opened.
					String slideType = currentPageInfo.getSlideType();
					//获得 可选中的动画
					slideType = AnimationManager.getOptSlideType(slideType);
					//获得动画组件
					PairAnimation pairAnimation = AnimationManager.getPairAnimation(cordova.getActivity(), AnimationType.valueOf(slideType), true);
					final Animation inAnimation = pairAnimation.getInAnimation();
					final Animation outAnimation = pairAnimation.getOutAnimation();
					
					inAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation arg0) { }
						@Override
						public void onAnimationRepeat(Animation arg0) { }
						@Override
						public void onAnimationEnd(Animation arg0) {
							// currWebViewWrapper still points at the closing page until this runs,
							// which is why the out animation below is started on it.
							exCordova.getImplCordova().currWebViewWrapper.setVisibility(View.GONE);
							prevWebViewWrapper.setVisibility(View.VISIBLE);
							prevWebView.setFocusable(true);
							prevWebView.requestFocus();
							exCordova.getImplCordova().currWebViewWrapper = prevPageInfo.getWebViewWrapper();
							try
							{
								// The first argument is optional JavaScript for the page returned
								// to. Blank text skips both it and the wake-up value, and a
								// missing argument is only logged.
								String script = args.getString(0);
								if( script.trim().length() > 0 ) {
									LOG.d(TAG, "excute:" + script);
									exCordova.getImplCordova().currWebViewWrapper.getWebView().sendJavascript(script);
									//控制 js wakeup 执行 刷新方法
									exCordova.getImplCordova().currWebViewWrapper.getWebView().sendJavascript("window.callbackWakeUp=" + Math.random());
								}
							} catch (JSONException e) { 
								e.printStackTrace();
							}
						}
					});						
					prevWebView.startAnimation(inAnimation);
					
					outAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation arg0) { }
						@Override
						public void onAnimationRepeat(Animation arg0) { }
						@Override
						public void onAnimationEnd(Animation arg0) {
							// Removal and destroy wait for the out animation to end, so the
							// closing page stays visible while it slides away.
							fragment.root.removeView(currentWebViewWrapper);
							currentWebView.destroy();
						}
					});
					 
					exCordova.getImplCordova().currWebViewWrapper.startAnimation(outAnimation);
				}
			});
		}
	}
	
	private void getPageParams(CallbackContext cc) {
		PageInfo currentPage = webviewManager.pageStack.lastElement();
		// Answers with the top page's params, or the text "{}" when it was opened without any. An
		// empty stack makes lastElement throw.
		if(currentPage.getParams() != null) {
			cc.success( currentPage.getParams());
		} else {
			cc.success( "{}");
		}
	}
	
	private void refreshPage() {
		fragment.webViewWrapper.getWebView().postMessage("isRefresh", true);
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				exCordova.getImplCordova().currWebViewWrapper.getWebView().reload();
			}
		});
	}
	
	private void getUri(final CallbackContext cc) {
		// WebView calls such as getUrl belong on the UI thread, so the answer is sent from there.
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cc.success(exCordova.getImplCordova().currWebViewWrapper.getWebView().getUrl());
			} 
		});
	}
	  
	
}
