/*
 * Tab content that runs an installed web app inside a child BingoTouchLinkFragment. After init
 * sets the app code, URL and params, an installed app starts when the view is created. On each
 * resume, the tab registers itself as the last shown tab. A missing app triggers a download shown
 * in a BtTabLoadingView, and the app starts on success. An installed app with a newer version
 * prompts an update dialog. Starts across all instances are spaced at least three seconds apart.
 */
package bingo.touch.link;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.AbstractTabItemInject;
import com.quaviro.sled.activity.TabActivity;
import com.quaviro.sled.app.AppVersionChecker;
import com.quaviro.sled.fragment.TabItemFragment;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.module.IAppApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;

import java.util.HashMap;

public class BingoTouchLinkTabItemFragment extends TabItemFragment{
	/**
	 * Static and shared by every tab instance; it holds the time of the latest started or
	 * scheduled app start.
	 */
	static protected long lastStartTime = 0;
	
	protected String appCode, appUrl;
	protected HashMap<String, String> params;	
	
	protected FrameLayout rootView;
	protected BtTabLoadingView loadingView;
	protected BingoTouchLinkFragment btLinkFragment;
	protected IAppApi appApi = ModuleApiManager.getAppApi();
	protected AppModel appModel;
	
	/**
	 * Must be called before the view is created, since onViewCreated and onFragmentResume read
	 * these fields.
	 */
	public void init(String appCode, String appUrl, HashMap<String, String> params)
	{
		this.appCode = appCode;
		this.appUrl = appUrl;
		this.params = params;
	}

	@Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		rootView = new FrameLayout(getActivity());
		rootView.setBackgroundColor(0xffffffff);
		// The child BingoTouchLinkFragment replaces into this id in startAppCore.
		rootView.setId(android.R.id.content);
		return rootView;
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		appModel = AppModel.getByCode(appCode);
		// A missing or uninstalled app does nothing here; onFragmentResume then starts the
		// download.
		if(appModel == null || !appApi.isExistsApp(getBaseActivity(), appModel))
			return;
        
        startApp();
	}

	@Override
	public boolean canDragInTab() {
		return false;
	}
	
	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		// the tab shown last is the one a page's updateTabBadge marks (BingoTouchApi)
		AbstractTabItemInject.setLastTabItemInject(new AbstractTabItemInject(getActivity()) {
			@Override
			public String getTabKey() {
				return TabActivity.makeTabKey(appCode, appUrl);
			}
		});

		// A non-null loadingView means a download is already running, so neither the check nor the
		// download repeats.
		if(loadingView == null)
		{
			appModel = AppModel.getByCode(appCode);
			if(appModel != null && appApi.isExistsApp(getBaseActivity(), appModel))
			{
				// Update downloads again, Cancel only closes, and Ignore records the app code with
				// the version checker.
				if (AppVersionChecker.getInstance().checkHasNews(appModel)) {
					new AlertDialog.Builder(getActivity()).setPositiveButton("更新", new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							download();
						}
					}).setNeutralButton("取消", new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setNegativeButton("忽略", new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							AppVersionChecker.getInstance().addIngore(appModel.getAppCode());
						}
					}).setTitle("提示").setMessage("检查到有新的版本，是否立即更新？").create().show();
				}
			}
			else
				download();
		}
	}
	/**
	 * Deletes the stored model, replacing any running app view with the loading view. On success,
	 * the model is re-read and the app started; the null check on loadingView also blocks a second
	 * download.
	 */
	protected void download()
	{
		if(loadingView == null)
		{
			if (appModel != null)
				appModel.delete();

			appModel = null;

			rootView.removeAllViews();
			loadingView = new BtTabLoadingView(getBaseActivity());
			rootView.addView(loadingView);
			loadingView.setDownloadSuccessListener(new Method.Action() {				
				@Override
				public void invoke() {
					rootView.removeView(loadingView);
					loadingView = null;
					appModel = AppModel.getByCode(appCode);
					startApp();
				}
			});

			loadingView.load(appCode, appUrl);
		}
	}
	
	protected void startApp()
	{
		// Example: last start at 10000 ms, now 11000: delay is 10000 capped up to 11000, minus
		// 11000, plus 3000, so 2000 ms; last becomes 13000. A call at 11500 waits 13000-11500+3000
		// = 4500 ms.
		final long timeDelay = 3000;
		long timeNow = System.currentTimeMillis();
		if(timeNow - lastStartTime < timeDelay)
		{
			BaseApplication.uiHandler.postDelayed(new Runnable() {				
				@Override
				public void run() {
					startAppCore();
				}
			}, Math.max(timeNow, lastStartTime) - timeNow + timeDelay);
			lastStartTime = Math.max(timeNow, lastStartTime) + timeDelay;
		}
		else
		{
			lastStartTime = timeNow;
			startAppCore();
		}
	}
	
	protected void startAppCore()
	{
		// Checked again when the start actually runs, since a delayed start may come after the
		// model has changed.
		if(appModel == null)
			CMBaseApplication.Instance.postToast("找不到该应用.....", Toast.LENGTH_SHORT);
		else if(!appApi.isExistsApp(getBaseActivity(), appModel))
			CMBaseApplication.Instance.postToast("未安装该应用.....", Toast.LENGTH_SHORT);
		else
		{
			String _appUrl = appUrl;
			// An empty tab URL falls back to the app's own URL before resolving the run path.
			if(TextUtils.isEmpty(appUrl))
				_appUrl = appModel.getAppUrl();
			final String startUrl = BTExecuteTask.getRunPath(getActivity(), appCode, _appUrl);
			// The support library adds only public static fragment classes, so the page is
			// started through onViewCreatedAction rather than an anonymous subclass.
			btLinkFragment = new BingoTouchLinkFragment();
			btLinkFragment.onViewCreatedAction = new Method.Action()
			{
				@Override
				public void invoke() {
					btLinkFragment.btFragment.loadUrl(startUrl, params);
				}
			};
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(android.R.id.content, btLinkFragment);
			ft.commitAllowingStateLoss();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Results are forwarded only after the app has started.
		if(btLinkFragment != null)
			btLinkFragment.onActivityResult(requestCode, resultCode, intent);
	}
}
