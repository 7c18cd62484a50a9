/*
 * Hosts Cordova for a fragment-based stack of web views by owning a BTFragment and tracking which
 * WebViewWrapper is current. Activity results, lifecycle calls, the back key and named messages
 * from the pages are all routed to that current wrapper. When a new page finishes loading,
 * switchWebview slides in the top of the page stack. onKeyUp pops the stack, slides back, then
 * destroys the popped web view. currWebViewWrapper is shared by all of these and is reassigned
 * only when an incoming animation ends. onCreate must run before onActivityResult for a saved
 * plugin class name to be used, and the first onResume only marks the activity running.
 */
package bingo.touch.newcore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.widget.EditText;
import android.widget.Toast;

import com.quaviro.sled.util.ArrayUtil;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.view.ViewUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CordovaInterface by delegating getActivity to the wrapped instance while keeping its
 * own thread pool, activity-result callback and multitasking flags.
 */
public class ImplCordova implements CordovaInterface {

	private String TAG = "ImplCordova";

	/**
	 * Wrapped host; every getActivity call, and so every dialog, toast and activity start here,
	 * goes through it.
	 */
	private CordovaInterface cordova;

	/**
	 * Cached pool handed to plugins through getThreadPool; threads are created on demand and
	 * reused when idle.
	 */
	private final ExecutorService threadPool = Executors.newCachedThreadPool();
	/**
	 * Values for activityState: STARTING makes the first onResume only mark the activity running,
	 * and EXITING makes onPause return early.
	 */
	private static int ACTIVITY_STARTING = 0;
	private static int ACTIVITY_RUNNING = 1;
	private static int ACTIVITY_EXITING = 2;
	private int activityState = 0;
	
	/**
	 * Plugin class name restored in onCreate; onActivityResult uses it only when no callback
	 * object is set.
	 */
	private String initCallbackClass;

	/**
	 * Copy of keepRunning taken when a plugin starts an activity for result; onResume restores
	 * keepRunning from it once and then clears it.
	 */
	protected boolean activityResultKeepRunning;
	protected CordovaPlugin activityResultCallback = null;
	protected boolean keepRunning = true;

	/**
	 * Built in the constructor; its initial webViewWrapper becomes the first current wrapper.
	 */
	public BTFragment fragment;
	/**
	 * Wrapper whose web view receives lifecycle calls, JavaScript and reloads; it is reassigned
	 * only when a slide animation ends, so during a transition it still points at the outgoing
	 * page.
	 */
	public WebViewWrapper currWebViewWrapper;
	
	/**
	 * isRefresh makes the next onPageFinished keep the current page and is reset there;
	 * isFirstWebView or isInputUrl make it show the current wrapper instead of animating.
	 */
	public boolean isRefresh = false;
	public boolean isFirstWebView = true;
	public boolean isInputUrl = false;
    
	public Map<String, Object> runtimeVariable = new HashMap<String, Object>();
	
	/**
	 * Kept in a field so the button listeners, created before the dialog exists, can dismiss it.
	 */
	AlertDialog debugDialog = null;
	
	public ImplCordova(CordovaInterface activity, BTFragmentListener listener) {
		this.cordova = activity;
		this.fragment = new BTFragment(cordova, listener, this);
		this.currWebViewWrapper = fragment.webViewWrapper;
	}
	
	public ImplCordova getImplCordova(){
		return this;
	}

	public BTFragment getBtFragment() {
		return fragment;
	}

	/**
	 * Only restores the plugin class name; a null bundle leaves it null.
	 */
	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			initCallbackClass = savedInstanceState.getString("callbackClass");
		}
	}

	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent,
			int requestCode) {
		// The plugin is remembered so onActivityResult can route the result, and the multitasking
		// flag is saved before it is turned off so onResume can restore it.
		this.activityResultCallback = command;
		this.activityResultKeepRunning = this.keepRunning;

		// If multitasking turned on, then disable it for activities that return results
		if (command != null) {
			this.keepRunning = false;
		}

		// Start activity
		getActivity().startActivityForResult(intent, requestCode);
	}

	/**
	 * Runs the JavaScript function named by clickAction with clickActionParams pasted in verbatim,
	 * e.g. action onPush and params 1,'a' load javascript:onPush(1,'a'); a missing or empty action
	 * does nothing, and missing params become the text null.
	 */
	public void onNewIntent(Intent intent) {
		String clickAction = intent.getStringExtra("clickAction");
		String clickActionParams = intent.getStringExtra("clickActionParams");
		if(clickAction!=null && !clickAction.equals(""))
			currWebViewWrapper.getWebView().loadUrl("javascript:"+clickAction+"("+clickActionParams+")");
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		LOG.d(TAG, "Request code = " + requestCode);
        
		// The file chooser callback is read from the current page's chrome client before the
		// request code is checked.
		ValueCallback<Uri> mUploadMessage = currWebViewWrapper.getWebView()
				.getWebChromeClient_2().getValueCallback();
		// A file chooser result goes to the pending upload callback, with null for a cancelled or
		// failed pick; control then still reaches the plugin routing below.
		if (requestCode == CordovaChromeClient.FILECHOOSER_RESULTCODE) {
			if (null == mUploadMessage) {
				return;
			}
			Uri result = intent == null || resultCode != Activity.RESULT_OK ? null
					: intent.getData();
            LOG.d(TAG, "result = " + result);
			mUploadMessage.onReceiveValue(result);
		}
		
		// With no live callback, the plugin is looked up by the class name from onCreate and
		// cached in activityResultCallback; if neither exists the result is dropped.
		CordovaPlugin callback = activityResultCallback;
		if (callback == null) {
			if(initCallbackClass != null) {
				activityResultCallback = currWebViewWrapper.getWebView().pluginManager.getPlugin(initCallbackClass);
				callback = activityResultCallback;
				LOG.d(TAG, "We have a callback to send this result to");
				callback.onActivityResult(requestCode, resultCode, intent);
			}	
		} else {
			LOG.d(TAG, "We have a callback to send this result to");
			callback.onActivityResult(requestCode, resultCode, intent);
		}
	}

	public void setActivityResultCallback(CordovaPlugin plugin) {
		this.activityResultCallback = plugin;
	}

	public Activity getActivity(){
		return this.cordova.getActivity();
	}
	
	/**
	 * Does nothing when no wrapper is current; otherwise posts through the current web view.
	 */
	public void postMessage(String id, Object data){
		if(currWebViewWrapper != null){
			currWebViewWrapper.getWebView().postMessage(id, data);
		}
	}
	
	/**
	 * data is cast according to id, so each sender must pass the matching type (Boolean,
	 * JSONObject, String, Integer inside CordovaWebviewMessageData, or InvokeJsData); unknown ids
	 * are ignored and the result is always null.
	 */
	@Override
	public Object onMessage(String id, Object data) {
		if (id.equals("onPageFinished")) {
			// Posted 200 ms later on the root view, so it runs on the UI thread and receives
			// whichever wrapper is current at that moment.
			fragment.root.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					fragment.btFragmentListener.onAppStarted(currWebViewWrapper.getWebView());
				}
			}, 200);
			
			// A reload consumes the flag and keeps the current page; the first page or a typed URL
			// is simply made visible; any other finished load slides in the top page of the stack.
			if(isRefresh){
				isRefresh = false ;
			}else{
					if(isFirstWebView || isInputUrl){
						currWebViewWrapper.setVisibility(View.VISIBLE); 
					}else {
						switchWebview(data.toString());
					}
			}
		} else if("isRefresh".equals(id)){
			isRefresh = (Boolean)data ;
		} else if("isInputUrl".equals(id)) {
			isInputUrl = (Boolean)data ;
			LOG.d(TAG, "isInputUrl:" + data.toString());
		} else if("onReceivedError".equals(id)){
			JSONObject d = (JSONObject)data;
			try {
				// A missing key throws JSONException, which is only printed, so no error page is
				// loaded.
				onReceivedError(d.getInt("errorCode"), d.getString("description"), d.getString("url"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if("backFromHead".equals(id)){
			if(currWebViewWrapper == null){
				this.finishActivity();
			}else{
				// Simulate a back key press off the UI thread
				new Thread() {
				    public void run() {
				        super.run();
				        new Instrumentation().sendKeyDownUpSync(4);
				      }
				    }.start();
			}
		} else if("exit".equals(id)){
			this.finishActivity();
		} else if("navigationMoreItems".equals(id)) {
			// The message carries the sending web view; its enclosing wrapper is found by walking
			// up the parents, so the update reaches that page's header even when it is not
			// current.
			CordovaWebviewMessageData messageData = (CordovaWebviewMessageData)data;
			WebViewWrapper targetWebViewWrapper = findWebviewWrapper(messageData.getCordovaWebView());
			if(targetWebViewWrapper!=null)
				targetWebViewWrapper.getHeaderView().setMoreItems((String)messageData.getData());
		} else if("refresh".equals(id)){
			// Posts isRefresh = true before the reload; the isRefresh branch above sets the flag
			// that onPageFinished checks.
			fragment.webViewWrapper.getWebView().postMessage("isRefresh", true);
			currWebViewWrapper.getWebView().reload();
		} else if("invokeJS".equals(id)) {
			InvokeJsData invokeJsData = (InvokeJsData)data ;
			// Params are joined with commas and inserted unquoted, e.g. method f with params 1 and
			// 'x' runs javascript:f(1,'x'), so string arguments must arrive already quoted.
			String paramsString = ArrayUtil.join(invokeJsData.getParams(), ",");
			currWebViewWrapper.getWebView().loadUrl(String.format("javascript:%s(%s)", invokeJsData.getMethodName(), paramsString));
		}else if("pasteUrl".equals(id)){
			// Only http and https pages are copied; any other scheme gets a refusal toast instead.
			String uri = currWebViewWrapper.getWebView().getUrl();
			if(uri.startsWith("http://") || uri.startsWith("https://")){
				ClipData clipData = ClipData.newPlainText("text", uri);
				ClipboardManager clipboardManager = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				clipboardManager.setPrimaryClip(clipData);

				Toast.makeText(getActivity(), "已经复制到剪贴板", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), "内置应用不允许复制到剪贴板", Toast.LENGTH_SHORT).show();
			}
		} else if("openBrowser".equals(id)){
			// Hands the page to an external ACTION_VIEW handler under the same scheme rule as
			// pasteUrl.
			String uri = currWebViewWrapper.getWebView().getUrl();
			if(uri.startsWith("http://") || uri.startsWith("https://")){
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri content_url = Uri.parse(uri);
				intent.setData(content_url);
				getActivity().startActivity(intent);
			} else {
				Toast.makeText(getActivity(), "内置应用无法用第三方浏览器打开", Toast.LENGTH_SHORT).show();
			}
		}else if("showDebugDialog".equals(id)){
			this.showDebugDialog();
		} else if("onReceivedTitle".equals(id)){
			CordovaWebviewMessageData messageData = (CordovaWebviewMessageData)data;
			WebViewWrapper targetWebViewWrapper = findWebviewWrapper(messageData.getCordovaWebView());
			if(targetWebViewWrapper!=null) {
				String title = (String)messageData.getData();
				// Empty titles are ignored, so the header keeps its previous title.
				if(!TextUtils.isEmpty(title))
					targetWebViewWrapper.getHeaderView().setTitle(title);
			}
		} else if("onProgressChanged".equals(id)){
			CordovaWebviewMessageData messageData = (CordovaWebviewMessageData)data;
			WebViewWrapper targetWebViewWrapper = findWebviewWrapper(messageData.getCordovaWebView());
			if(targetWebViewWrapper!=null) {
				// The bar is hidden once progress reaches 100; nothing here shows it again for a
				// later load.
				int progress = (Integer)messageData.getData();
				targetWebViewWrapper.getProgressBar().setProgress(progress);
				if(progress == 100)
					targetWebViewWrapper.getProgressBar().setVisibility(View.GONE);
			}
		} else if("setHeaderColor".equals(id)){
			CordovaWebviewMessageData messageData = (CordovaWebviewMessageData)data;
			WebViewWrapper targetWebViewWrapper = findWebviewWrapper(messageData.getCordovaWebView());
			if(targetWebViewWrapper!=null) {
				targetWebViewWrapper.getHeaderView().setHeaderColor((Integer)messageData.getData());
			}
		} else if("fireDocumentEvent".equals(id)) {
			String type = (String)data;
			fireDocumentEvent(type);
		}
		return null;
	}
	
	public void fireDocumentEvent(String type) {
		// The type is wrapped in single quotes, e.g. resume becomes
		// cordova.fireDocumentEvent('resume').
		currWebViewWrapper.getWebView().sendJavascript("javascript:" + "cordova.fireDocumentEvent('" + type + "')");
	}

	/**
	 * Callers treat a null result as no enclosing wrapper and skip the update.
	 */
	protected WebViewWrapper findWebviewWrapper(CordovaWebView cordovaWebView){
		return ViewUtil.findParent(cordovaWebView, WebViewWrapper.class);
	}
	
	public void showDebugDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("请输入调试地址");
		
		final EditText urlEditText = new EditText(getActivity());
		urlEditText.setText("http://");
		final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CORDOVA_DEBUG_INFO", Activity.MODE_PRIVATE);
		String lastDebugUrl = sharedPreferences.getString("url", null);
		if(!TextUtils.isEmpty(lastDebugUrl))
			urlEditText.setText(lastDebugUrl);
		
		builder.setView(urlEditText);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String url = urlEditText.getText().toString();
				// Input without an http or https prefix only shows a toast; nothing is saved, and
				// the dialog still closes below.
				if(!url.startsWith("http://") && !url.startsWith("https://")){
					Toast.makeText(getActivity(), "请输入合法的网址", Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONArray args = new JSONArray();
						JSONObject obj = new JSONObject();
						obj.put("url", url);
						args.put(obj);
						// Passes a one-element array holding {url} to the Page plugin's loadUrl
						// action with no callback context; any exception, including a missing
						// plugin, is printed and the URL is still saved.
						currWebViewWrapper.getWebView().pluginManager.getPlugin("Page").execute("loadUrl", args, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// commit writes synchronously, so the URL is stored before the dialog is
					// dismissed.
					sharedPreferences.edit().putString("url", url).commit();
				}
				debugDialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				debugDialog.dismiss();
			}
		});
		
		debugDialog = builder.create();
		// The soft keyboard is requested once the dialog is visible; focus is requested on the
		// field right after show.
		debugDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				InputMethodManager imm =  (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);  
                imm.showSoftInput(urlEditText, InputMethodManager.SHOW_IMPLICIT); 
			}
		});
		debugDialog.show();
		urlEditText.requestFocusFromTouch();
	}

	

	@Override
	public ExecutorService getThreadPool() {
		return threadPool;
	}

	/**
	 * With one page left its web view is destroyed and the activity finishes, yet false is
	 * returned; with more pages the top slides out, the previous slides in and true marks the key
	 * consumed; an empty stack or any other key returns false.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Stack<PageInfo> stack = fragment.webviewManager.pageStack;
			if(stack.size() ==1){
				final PageInfo currentPageInfo = stack.pop();
				final CordovaWebView currentWebView = currentPageInfo.getWebViewWrapper().getWebView();
				currentWebView.destroy();
				this.getActivity().finish();
			}else if(stack.size() > 1){
				// The pop happens at once, so the stack already shows the previous page on top
				// while the animation runs.
				final PageInfo currentPageInfo = stack.pop();
				final View currentPageView = currentPageInfo.getWebViewWrapper();
				final CordovaWebView currentWebView = currentPageInfo.getWebViewWrapper().getWebView();
				final PageInfo prevPageInfo = stack.lastElement();
				final WebViewWrapper prevWebViewWrapper = prevPageInfo.getWebViewWrapper();
				final CordovaWebView prevWebView = prevWebViewWrapper.getWebView();
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						String slideType = currentPageInfo.getSlideType();
						// The popped page's slide type passes through getOptSlideType and must
						// then name an AnimationType constant, or valueOf throws.
						slideType = AnimationManager.getOptSlideType(slideType);
						PairAnimation pairAnimation = AnimationManager.getPairAnimation(getActivity(), AnimationType.valueOf(slideType), true);
						Animation inAnimation = pairAnimation.getInAnimation();
						Animation outAnimation = pairAnimation.getOutAnimation();
						
						inAnimation.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationStart(Animation arg0) {
							}

							public void onAnimationRepeat(Animation arg0) {
							}

							// Only when the incoming animation ends does currWebViewWrapper move
							// to the previous page.
							public void onAnimationEnd(Animation arg0) {
								currWebViewWrapper.setVisibility(View.GONE);
								prevWebViewWrapper.setVisibility(View.VISIBLE);
								prevWebView.setFocusable(true);
								prevWebView.requestFocus();
								
								currWebViewWrapper = prevWebViewWrapper;
								currWebViewWrapper.getWebView().requestFocus();
							}
						});
						prevWebViewWrapper.startAnimation(inAnimation);
						
						outAnimation.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationStart(Animation arg0) {
							}

							public void onAnimationRepeat(Animation arg0) {
							}

							// The popped view is removed and its web view destroyed only after it
							// has finished sliding out.
							public void onAnimationEnd(Animation arg0) {
								fragment.root.removeView(currentPageView);
								currentWebView.destroy();
							}
						});
						// currWebViewWrapper still refers to the popped page here, since it is
						// reassigned only in the in-animation listener.
						currWebViewWrapper.startAnimation(outAnimation);
					}
				});
				
				return true;
			}
		}
		return false;
	}

	/**
	 * Slides in the last page held by webviewManager over the current wrapper; the url argument is
	 * not read.
	 */
	protected void switchWebview(String url) {
		final PageInfo inPageInfo = fragment.webviewManager.getLastElement();
		final CordovaWebView inWebView = inPageInfo.getWebViewWrapper().getWebView();
			
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				String slideType = inPageInfo.getSlideType();
				// A null or blank slide type defaults to left; any other value must be an
				// AnimationType name.
				if(StringUtil.isNullOrWhiteSpace(slideType)){
					slideType = "left";
				}
				
				PairAnimation pairAnimation = AnimationManager.getPairAnimation(getActivity(), AnimationType.valueOf(slideType), true);
				Animation inAnimation = pairAnimation.getInAnimation();
				Animation outAnimation = pairAnimation.getOutAnimation();
				inAnimation.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation arg0) {
						LOG.d(TAG, "开始In动画:" + System.currentTimeMillis());
					}

					public void onAnimationEnd(Animation arg0) {
						LOG.d(TAG, "结束In动画:" + System.currentTimeMillis());
						currWebViewWrapper.setVisibility(View.GONE);
						inWebView.setVisibility(View.VISIBLE);
						inWebView.setFocusable(true);
						inWebView.requestFocus();
						
						// The incoming wrapper becomes current only after its animation ends; the
						// outgoing wrapper is hidden, not removed.
						currWebViewWrapper = inPageInfo.getWebViewWrapper();
						
					}

					public void onAnimationRepeat(Animation arg0) {
					}
				});
				// Any animation still running on either view is cleared before the new one starts.
				inWebView.clearAnimation();
				inWebView.startAnimation(inAnimation);
				
				outAnimation.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation arg0) {
						LOG.d(TAG, "开始Out动画:" + System.currentTimeMillis());
					}

					public void onAnimationRepeat(Animation arg0) {
					}

					public void onAnimationEnd(Animation arg0) {
						LOG.d(TAG, "结束Out动画:" + System.currentTimeMillis());
					}
				});
				currWebViewWrapper.clearAnimation();
				currWebViewWrapper.startAnimation(outAnimation);
			}
		});
	}

	/**
	 * Loads the configured errorUrl only when it is a file URL or whitelisted and differs from the
	 * URL that just failed, so a failing error page does not reload itself; errorCode and
	 * description are not read.
	 */
	public void onReceivedError(final int errorCode, final String description, final String failingUrl) {
		final String errorUrl = fragment.propertyHelper.getStringProperty("errorUrl", null);
		
		// If errorUrl specified, then load it
		if ((errorUrl != null) && (errorUrl.startsWith("file://") || Config.isUrlWhiteListed(errorUrl)) && (!failingUrl.equals(errorUrl))) {
			
			// Load URL on UI thread
			
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					currWebViewWrapper.getWebView().showWebPage(errorUrl, false, true, null);
				}
			});
		}
	}

	/**
	 * Builds a dialog that cannot be cancelled and whose single button dismisses it; exceptions
	 * while building it are printed.
	 */
	public void displayError(final String title, final String message, final String button, final boolean exit) {
		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					AlertDialog.Builder dlg = new AlertDialog.Builder(cordova.getActivity());
					dlg.setMessage(message);
					dlg.setTitle(title);
					dlg.setCancelable(false);
					dlg.setPositiveButton(button,
							new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									if (exit) {
									}
								}
							});
					dlg.create();
					dlg.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Setting EXITING first makes any later onPause return without sending a pause event.
	 */
	public void finishActivity(){
		activityState = ACTIVITY_EXITING;
		getActivity().finish();
	}
	
	/**
	 * A key stored with a null value returns null, not the default, because presence is checked
	 * with containsKey.
	 */
	public Object getRuntimeVariable(String key, Object defaultValue) {
		if(runtimeVariable.containsKey(key)){
			return runtimeVariable.get(key);
		}else{
			return defaultValue;
		}
	}

	public void setRuntimeVariable(String key, Object value) {
		runtimeVariable.put(key, value);
	}

	public void onPause() {
		LOG.d(TAG, "Paused the application!");

		// Don't process pause if shutting down
		if (this.activityState == ACTIVITY_EXITING) {
			return;
		}
		
		if(currWebViewWrapper==null)
			return;
		
		// Send pause event to JavaScript
		this.currWebViewWrapper.getWebView().handlePause(keepRunning);
	}
	
	public void onResume() {
		LOG.d(TAG, "Resuming the App");

		// The first resume after construction only moves to RUNNING, so no resume event fires at
		// start-up.
		if (this.activityState == ACTIVITY_STARTING) {
			this.activityState = ACTIVITY_RUNNING;
			return;
		}
		
		if(currWebViewWrapper==null)
			return;

		// Send resume event to JavaScript
		currWebViewWrapper.getWebView().handleResume(this.keepRunning, this.activityResultKeepRunning);

		// If app doesn't want to run in background
		if (!this.keepRunning || this.activityResultKeepRunning) {

		    // Restore multitasking state
		    if (this.activityResultKeepRunning) {
		        this.keepRunning = this.activityResultKeepRunning;
		        this.activityResultKeepRunning = false;
		    }
		}
	}

	public void onDestroy() {
		// Finishes the activity only when no wrapper is current.
		if (null == currWebViewWrapper) {
			finishActivity();
		}
	}

	/**
	 * Stored under SSO_ACCESSTOKEN among the runtime variables.
	 */
	public void setSSOToken(String SSOToken) {
		setRuntimeVariable("SSO_ACCESSTOKEN", SSOToken);
	}
	
	public void setFragmentListener(BTFragmentListener listener) {
		fragment.btFragmentListener = listener;
	}

}
