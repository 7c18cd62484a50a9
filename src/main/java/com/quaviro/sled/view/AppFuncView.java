/*
 * A single action control for one app. Depending on the app's download and install state, it shows
 * a button that opens, updates or downloads the app, a circular progress view during a download,
 * or a spinning image near the end of a download. updateStatus makes that decision by looking up
 * the download by the app's file URL and the stored app by its code and version. setAppModel, the
 * clicks and both broadcast receivers all go through updateStatus. The receivers are registered on
 * attach and unregistered on detach, so DownloadManager updates reach the view only while it is in
 * a window.
 */
package com.quaviro.sled.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.app.AppUtil;
import com.quaviro.sled.app.DownloadContext;
import com.quaviro.sled.app.DownloadManager;
import com.quaviro.sled.appmarket.R;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.AppModel;

public class AppFuncView extends LinearLayout {

	protected Button button;
	protected ImageView imageView;
	protected CircleProcessView processView;
	protected LayoutInflater inflater;
	protected AppModel appModel;
	/**
	 * Whether updateStatus last found an active download; the download receiver calls updateStatus
	 * first when a broadcast arrives while this is false.
	 */
	protected boolean isDownloading;
	
	public AppFuncView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public AppFuncView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	public AppFuncView(Context context){
		super(context);
		initialize();
	}
	
	protected void initialize(){
		inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates into this view, so the layout must contain the button, process_view and img
		// ids; subclasses can supply another layout through getLayoutId.
		inflater.inflate(getLayoutId(), this);
		button = (Button)findViewById(R.id.button);
		processView = (CircleProcessView)findViewById(R.id.process_view);
		imageView = (ImageView)findViewById(R.id.img);
	}
	
	protected int getLayoutId(){
		return R.layout.app_func_view;
	}

	public AppModel getAppModel() {
		return appModel;
	}

	public void setAppModel(AppModel appModel) {
		this.appModel = appModel;
		
		updateStatus();
	}
	
	public void updateStatus(){
		if(appModel != null)
		{
			DownloadContext downloadContext = DownloadManager.getInstance().getDownloadContext(HttpRequestClient.getFileUrl(appModel.getDownloadPath()));
			// A missing or cancelled download context counts as not downloading, so one of the
			// button states is shown.
			if(downloadContext == null || downloadContext.cancel)
			{
				isDownloading = false;
				
				// Compares the stored model for the same app code with the one shown: equal
				// version codes make the button start the app, a different version offers the
				// download listener, and a missing or absent app offers download.
				final AppModel model = AppModel.getByCode(appModel.getAppCode());
				if(model != null && AppUtil.isExistsApp(getContext(), model))
				{
					if(model.getVersionCode().equals(appModel.getVersionCode()))
					{
						// Every button branch stops the spin animation and hides the image that
						// installView may have shown.
						imageView.clearAnimation();
						imageView.setVisibility(View.GONE);
						SwitchView(isDownloading);
						button.setText("打开");
						button.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								AppUtil.startApp(getContext(), appModel);
							}
						});
					}
					else
					{
						imageView.clearAnimation();
						imageView.setVisibility(View.GONE);
						SwitchView(isDownloading);
						button.setText("更新");
						button.setOnClickListener(downloadOnClickListener);
					}
				}
				else
				{
					imageView.clearAnimation();
					imageView.setVisibility(View.GONE);
					SwitchView(isDownloading);
					button.setText("下载");
					button.setOnClickListener(downloadOnClickListener);
				}
			}
			else
			{
				isDownloading = true;
				SwitchView(isDownloading);
				// During a download, tapping the progress view cancels it, shows a toast and runs
				// updateStatus again to redraw from the new download state.
				processView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						DownloadManager.getInstance().cancel(HttpRequestClient.getFileUrl(appModel.getDownloadPath()));
						Toast.makeText(getContext(), "下载已取消！", Toast.LENGTH_LONG).show();
						
						updateStatus();
					}
				});
			}
		}
	}
	
	protected OnClickListener downloadOnClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// The view's context must be a CMBaseActivity for this cast to succeed.
			AppUtil.downloadApp((CMBaseActivity)getContext(), appModel);
			updateStatus();
		}
	};
	
	protected BroadcastReceiver appDownloadBroadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("url");
			int type = intent.getIntExtra("type", -1);
			// Broadcasts for other URLs are ignored; equals is called on the url extra, so
			// broadcasts must include it.
			if(appModel != null && url.equals(HttpRequestClient.getFileUrl(appModel.getDownloadPath())))
			{
				if(!isDownloading)
					updateStatus();
				// Type 0 shows the progress view at 0, type 1 sets progress from the extra and
				// switches to the spinning image at 100, and type 2 redraws through updateStatus
				// and then clears isDownloading; other types do nothing more.
				switch(type)
				{
				case 0:
					SwitchView(true);
					processView.setProcess(0);
					break;
				case 1:
					Integer progress = intent.getIntExtra("progress", 0);
					if(progress == 100)
						installView();
					else
						processView.setProcess(progress);
					break;
				case 2:
					updateStatus();
					isDownloading = false;
					break;
				}
			}
		}
	};
	
	protected BroadcastReceiver appChangedBroadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			updateStatus();
		}
	};
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DownloadManager.DOWNLOAD_BROADCAST);
		// Each receiver is registered through the application's local broadcast registration for
		// its own action.
		CMBaseApplication.Instance.registerLocalBroadcastReceiver(appDownloadBroadcastReceiver, intentFilter);
		
		intentFilter = new IntentFilter();
		intentFilter.addAction(DownloadManager.APP_CHANGED_BROADCAST);
		CMBaseApplication.Instance.registerLocalBroadcastReceiver(appChangedBroadcastReceiver, intentFilter);
	}

	@Override
	protected void onDetachedFromWindow() {
		CMBaseApplication.Instance.unregisterLocalBroadcastReceiver(appDownloadBroadcastReceiver);
		CMBaseApplication.Instance.unregisterLocalBroadcastReceiver(appChangedBroadcastReceiver);
		
		super.onDetachedFromWindow();
	}

	protected void SwitchView(boolean isDowning){
		if(isDowning){
			button.setVisibility(View.GONE);
			processView.setVisibility(View.VISIBLE);
		}else{
			button.setVisibility(View.VISIBLE);
			processView.setVisibility(View.GONE);
		}
	}
	
	protected void installView(){
		button.setVisibility(View.GONE);
		processView.setVisibility(View.GONE);
		imageView.setVisibility(View.VISIBLE);
		// Ten full turns (0 to 3600 degrees) about the image centre over 30000 ms, one turn every
		// 3 seconds; updateStatus clears it when it next shows the button.
		RotateAnimation ra = new RotateAnimation(0f,3600f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        ra.setDuration(30000);
        imageView.startAnimation(ra);
	}
}
