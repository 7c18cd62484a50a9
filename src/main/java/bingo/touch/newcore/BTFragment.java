/*
 * Hosts a Cordova web view inside a support-library Fragment, along with splash and progress
 * dialogs. Construction with a CordovaInterface builds config, intent-extra properties, the
 * WebviewManager and a root layout holding a WebViewWrapper. loadUrl records the start URL and
 * parameters. onCreateView hands back the prebuilt root, and onViewCreated loads the recorded URL
 * or, if none was set, the configured start URL. The dialog methods run their work on the
 * activity's UI thread.
 */
package bingo.touch.newcore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Map;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.LOG;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class BTFragment extends Fragment
{

	private String TAG = "BTFragment";

	/**
	 * Empty means loadUrl gave no URL, and onViewCreated then falls back to Config.getStartUrl.
	 */
	private String startUrl = "";
	private JSONObject startParams = null;


	public CordovaInterface cordova = null;
	
	public PropertyHelper propertyHelper = null;
	
	public BTFragmentListener btFragmentListener = null;
	
	public int screenHeight,screenWidth;

	public WebviewManager webviewManager = null;
	
	public ImplCordova implCordova = null;
	
	public RelativeLayout root = null;

	public ProgressDialog spinnerDialog = null;

	protected Dialog splashDialog = null;

	public WebViewWrapper webViewWrapper = null;
	
	/**
	 * Fragments need a public no-argument constructor. This one skips initApp, so every field
	 * stays null or empty.
	 */
	public BTFragment(){
	}
	/**
	 * Builds the view tree at once, so cordova must already have its activity. On this path
	 * implCordova stays null and is passed to the root layout as null.
	 */
	public BTFragment(CordovaInterface cordova,BTFragmentListener listener) {
		this.btFragmentListener = listener;
		this.cordova = cordova;
		initApp();
	}
	
	public BTFragment(CordovaInterface cordova,BTFragmentListener listener,ImplCordova implCordova) {
		this.btFragmentListener = listener;
		this.cordova = cordova;
		this.implCordova = implCordova;
		initApp();
	}


	/**
	 * Order matters: Config.init runs first, and initLayout reads both propertyHelper and
	 * webviewManager, so they are created before it.
	 */
	public void initApp(){
		Config.init(cordova.getActivity());
		propertyHelper = new PropertyHelper(cordova.getActivity().getIntent().getExtras());
		webviewManager = new WebviewManager(cordova);
		initLayout();
	}

	private void initLayout(){
		DisplayMetrics dm = new DisplayMetrics();
		cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenHeight = dm.heightPixels;
		screenWidth = dm.widthPixels;
		
		root = new RelativeLayoutSoftKeyboardDetect(cordova.getActivity(),implCordova,screenWidth,screenHeight);
		root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// True only on the first layout pass; a later initApp call keeps the existing wrapper and
		// its web view.
		if (webViewWrapper == null) {
			CordovaWebView appView = webviewManager.createWebView();
			webViewWrapper = new WebViewWrapper(cordova.getActivity());
			webViewWrapper.initWithCordova(appView, cordova);
		}

		if (propertyHelper.getBooleanProperty("disallowOverscroll", false)) {
			// setOverScrollMode needs API level 9, so older devices skip the call.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				webViewWrapper.getWebView().setOverScrollMode(View.OVER_SCROLL_NEVER);
			}
		}

		root.addView(webViewWrapper);
	}
	
	/**
	 * Only records the URL and parameters. The page itself loads in onViewCreated. Repeated calls
	 * merge params into the same startParams, so later values win for equal keys. Each call also
	 * pushes another PageInfo and sets the header bar from the params (BTHeaderConfig's keys).
	 */
	public void loadUrl(String startUrl,Map<String,String> params){
		if(startParams == null)
			startParams = new JSONObject();
		
		btFragmentListener.onAppStart();
		if(params != null){
			if(startParams == null)
				startParams = new JSONObject();
			try {
				for(String key :  params.keySet()){
					startParams.put(key, params.get(key));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		this.startUrl = startUrl;
		webviewManager.pageStack.add(new PageInfo(webViewWrapper,this.startUrl,startParams,null,null,0));
		// The merged params are never null here, so the header is always built through the JSON
		// path of initWithJsonParams.
		webViewWrapper.getHeaderView().initWithJsonParams(startParams);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// Returns the layout built in the constructor instead of inflating one.
		return root;
	}

	@Override
	public void onViewCreated(View view,Bundle savedInstanceState){
		String url = Config.getStartUrl();
		// loadUrl must be called before this callback for its URL to be used.
		if(!"".equals(startUrl)){
			url = startUrl;
		}
		webViewWrapper.getWebView().loadUrl(url);

		super.onViewCreated(view, savedInstanceState);
	}

	public void showSplashScreen(final int resId,final int time) {
		final Activity that = cordova.getActivity();
		that.runOnUiThread(new Runnable() {
			public void run() {
				LinearLayout root = new LinearLayout(that);
				root.setMinimumHeight(screenHeight);
				root.setMinimumWidth(screenWidth);
				root.setOrientation(LinearLayout.VERTICAL);
				root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT, 0.0F));
				root.setBackgroundResource(resId);
				splashDialog = new Dialog(that, android.R.style.Theme_Translucent_NoTitleBar);
				// Copies the activity's fullscreen flag so the splash does not bring back the
				// status bar.
				if ((that.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
					splashDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
				splashDialog.setContentView(root);
				// The dialog cannot be cancelled, so only removeSplashScreen ends it, after time
				// milliseconds.
				splashDialog.setCancelable(false);
				splashDialog.show();

				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						removeSplashScreen();
					}
				}, time);
			}
		});
	}

	public void removeSplashScreen() {
		if(splashDialog != null && splashDialog.isShowing()){
			splashDialog.dismiss();
			splashDialog = null;
		}
	}

	public void showProgress(final String title,final String message,final Boolean isCancelAble){
		// This dismissal happens on the caller's thread, before the new dialog is posted to the UI
		// thread.
		if(spinnerDialog != null){
			spinnerDialog.dismiss();
			spinnerDialog = null;
		}
		final Activity that = cordova.getActivity();
		that.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	// Shows an indeterminate spinner. If isCancelAble is true, a back press cancels it
            	// and the listener clears the field.
            	spinnerDialog = ProgressDialog.show(that,title, message, true, isCancelAble, new DialogInterface.OnCancelListener()
        		{
        			@Override
        			public void onCancel(DialogInterface dialog)
        			{
        				spinnerDialog = null;
        			}
        		});
            }
        });
	}

	public void removeProgress(){
		// Does nothing when no spinner is set or it has already closed.
		if(spinnerDialog != null && spinnerDialog.isShowing()){
			spinnerDialog.dismiss();
			spinnerDialog = null;
		}
	}

	@Override
	public void onPause(){
		LOG.d(TAG, "Fragment onPaused");
		super.onPause();
	}

	@Override
	public void onDestroy(){
		LOG.d(TAG, "Fragment onDestory");
		super.onDestroy();
	}

	@Override
	public void onResume(){
		LOG.d(TAG, "Fragment onResume");
		super.onResume();
	}
}
