/*
 * Full-screen host for one web page in a Cordova fragment. onCreate pops an optional finish
 * callback and inflates a layout with a slide view over a screenshot. It then adds a
 * BingoTouchLinkFragment whose onViewCreatedAction captures its implCordova and loads the startUrl
 * intent extra. A progress dialog stays up until the page reports onAppStarted. Then the slide
 * view moves to item 1, animated only when a screenshot is shown. The ExCordovaInterface methods
 * forward to the captured implCordova.
 */
package bingo.touch.link;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import bingo.touch.link.dev.LinkImplCordova;
import bingo.touch.newcore.BTFragment;
import bingo.touch.newcore.BTFragmentListener;
import bingo.touch.newcore.ExCordovaInterface;
import bingo.touch.newcore.ImplCordova;

import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.common.R;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.sled.view.SlideView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Stack;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CordovaPlugin;

public class BingoTouchLinkActivity extends CMBaseActivity implements ExCordovaInterface {

	/**
	 * Static and shared by every instance; whatever bitmap the caller left here is shown behind
	 * the slide view when initViews runs.
	 */
	public static Bitmap startImage;//用于滑动动画

	/**
	 * Pairs a pushed callback with the next activity created: each onCreate pops at most one.
	 * Pushing twice before launching gives the second push to the first launch.
	 */
	public static Stack<Method.Action1<Activity>> onFinishListenerStack = new Stack<Method.Action1<Activity>>();//用于堆栈onFinish操作
	protected Method.Action1<Activity> onFinishListener;

	protected LinkImplCordova implCordova;
	
	protected FrameLayout contentLayout;
	protected SlideView slideView;
	protected ImageView screenShotView;
	protected ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(onFinishListenerStack.size() > 0)
			onFinishListener = onFinishListenerStack.pop();

		// Called with null again in onDestroy, so the static WebView config object does not keep
		// this window manager.
		setConfigCallback((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        setContentView(R.layout.bingotouch_link_activity);
        
        initFragment();
	}

	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish(), passing this activity. Nothing happens when no listener was
		// popped.
		if(onFinishListener != null)
			onFinishListener.invoke(this);
	}

	/**
	 * Walks WebView internals by reflection, from mWebViewCore to mBrowserFrame to the static
	 * sConfigCallback, and sets its mWindowManager. Where these fields are absent, the catch makes
	 * the call a no-op.
	 */
	public void setConfigCallback(WindowManager windowManager)
    {
        Field field;
        try
        {
            field = WebView.class.getDeclaredField("mWebViewCore");
            field = field.getType().getDeclaredField("mBrowserFrame");
            field = field.getType().getDeclaredField("sConfigCallback");
            field.setAccessible(true);
            Object configCallback = field.get(null);

            if(null != configCallback)
            {
                field = field.getType().getDeclaredField("mWindowManager");
                field.setAccessible(true);
                field.set(configCallback, windowManager);
            }
        }
        catch(Exception e)
        {

        }
    }
	
	@Override
	protected void initViews() {
		super.initViews();
		slideView = (SlideView) findViewById(R.id.slide_view);
		screenShotView = (ImageView) findViewById(R.id.screen_shot_view);
		contentLayout = (FrameLayout) findViewById(R.id.content_layout);
		// Starts locked on the screenshot page. The move to item 1 happens in onAppStarted rather
		// than by user drag.
		slideView.setCanDrag(false);
		
		if(startImage != null)
			screenShotView.setImageBitmap(startImage);
		
		// The dialog is created once and shown in initViews. It is dismissed in onAppStarted, or
		// in onDestroy if the page never started.
		if(progressDialog == null)
		{
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("正在加载中..");
		}
		
		progressDialog.show();
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
	}

	@Override
	protected void onDestroy() {
		if(progressDialog != null)
			progressDialog.dismiss();
		super.onDestroy();		
		setConfigCallback(null);
	}

	protected void initFragment() {
		Intent intent = getIntent();
		
		final String startUrl = intent.getStringExtra("startUrl");
		// Unchecked cast; both extras are null when the intent omits them.
		final HashMap<String, String> extraParams = (HashMap<String, String>)intent.getSerializableExtra("extraParams");
		// The support library adds only public static fragment classes, so the page is started
		// through the fragment's onViewCreatedAction rather than an anonymous subclass.
		final BingoTouchLinkFragment btLinkFragment = new BingoTouchLinkFragment();
		btLinkFragment.onViewCreatedAction = new Method.Action()
		{
			@Override
			public void invoke() {
				// implCordova stays null until the fragment's view is created. onMessage checks
				// for that; the other forwarding methods require it set.
				BingoTouchLinkActivity.this.implCordova = btLinkFragment.implCordova;				
				btLinkFragment.btFragment.loadUrl(startUrl, extraParams);

				btLinkFragment.implCordova.setFragmentListener(new BTFragmentListener()
				{
					@Override
					public void onAppStart() {

					}

					@Override
					public void onAppStarted(CordovaWebView webview) {
						// Scrolls one pixel and redraws before the delayed setCurrentItem. The
						// item change animates over 500 ms if a screenshot drawable is present,
						// and 0 otherwise.
						BingoTouchLinkActivity.this.slideView.scrollBy(1, 0);
						
						BingoTouchLinkActivity.this.slideView.postInvalidate();
						BingoTouchLinkActivity.this.slideView.postDelayed(new Runnable() {							
							@Override
							public void run() {
								BingoTouchLinkActivity.this.slideView.setCurrentItem(1, 
										BingoTouchLinkActivity.this.screenShotView.getDrawable() != null ? 500 : 0);
							}
						}, 1);
						
						BingoTouchLinkActivity.this.progressDialog.dismiss();
					}});
			}
		};
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.content_layout, btLinkFragment);
		// Allows a commit after state save; the fragment's view, and the action above, come later.
		ft.commitAllowingStateLoss();
	}
	
	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent,
			int requestCode) {
		// Plugin requests and results are handled entirely by implCordova.
		implCordova.startActivityForResult(command, intent, requestCode);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
		implCordova.setActivityResultCallback(plugin);
	}
	
	@Override
	public Object onMessage(String id, Object data) {
		return implCordova == null ? null : implCordova.onMessage(id, data);
	}
	
	@Override
	public ExecutorService getThreadPool() {
		return implCordova.getThreadPool();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back and other key-ups go only to implCordova; the activity's own onKeyUp is not called.
		return implCordova.onKeyUp(keyCode, event);
	}
	
	@Override
	public BTFragment getBTFragment() {
		return implCordova.getBtFragment();
	}
	
	@Override
	public ImplCordova getImplCordova() {
		return implCordova;
	}
	
	@Override
	public void refreshSSOToken() {
		implCordova.refreshSSOToken();
	}
}
