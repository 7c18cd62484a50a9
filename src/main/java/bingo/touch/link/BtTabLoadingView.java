/*
 * Shows the progress of fetching, downloading and installing an app, inside a frame view. It
 * inflates a layout that holds a text view and a progress bar. load looks up the app model on a
 * background thread and then posts back to the UI thread to call download. download hands a
 * TaskObject to BTInstallTask, whose listener updates the text and progress and invokes the
 * success action when the result is ok. If a step fails, the view becomes tappable and retries
 * that step.
 */
package bingo.touch.link;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quaviro.sled.app.DownloadAppNotification;
import com.quaviro.sled.common.R;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.BGProgressView;

public class BtTabLoadingView extends FrameLayout {
	protected AppModel appModel;
	protected TextView textView;
	protected BGProgressView progressView;
	protected String appUrl;
	protected Method.Action action;

	public BtTabLoadingView(Context context) {
		super(context);
		initialize();
	}

	public BtTabLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public BtTabLoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	/**
	 * Every constructor calls this, so textView and progressView are set before load or download
	 * can touch them.
	 */
	protected void initialize() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.bt_tab_loading_view, this);
		textView = (TextView) findViewById(R.id.text_view);
		progressView = (BGProgressView) findViewById(R.id.progress_view);
	}

	/**
	 * Once appModel is cached, a later call skips the lookup and goes straight to download. Views
	 * are changed only inside the posted runnable, on the UI thread.
	 */
	public void load(final String appCode, String appUrl) {
		this.appUrl = appUrl;
		new Thread() {
			// Lets the posted runnable see whether the lookup threw.
			Exception ex = null;

			public void run() {
				try {
					if (appModel == null) {
						appModel = ModuleApiManager.getAppApi().getAppModel(getContext(), appCode);
					}
				} catch (Exception e) {
					ex = e;
					e.printStackTrace();
				}
				post(new Runnable() {
					@Override
					public void run() {
						// A null model with no exception is also treated as a failure.
						if (appModel != null && ex == null) {
							download();
						} else {
							textView.setText("加载失败！");
							// The listener clears itself before retrying, so one tap starts one
							// retry.
							setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									setOnClickListener(null);
									load(appCode, appUrl);
								}
							});
						}
					}
				});
			}
		}.start();
	}

	/**
	 * The action runs only after a successful install, and must be set before the task finishes to
	 * be called.
	 */
	public void setDownloadSuccessListener(Method.Action action) {
		this.action = action;
	}

	/**
	 * Needs a non-null appModel. appUrl becomes the start page, and the download URL is built from
	 * the model's download path.
	 */
	protected void download() {
		TaskObject taskObject = new TaskObject();
		taskObject.setAppId(appModel.getAppCode());
		taskObject.setAppName(appModel.getAppName());
		taskObject.setAppVersion(appModel.getVersionName());
		taskObject.setAppVersionCode(appModel.getVersionCode());
		taskObject.setStartPage(appUrl);
		taskObject.setDownloadUrl(HttpRequestClient.getFileUrl(appModel.getDownloadPath()));
		taskObject.setSize(appModel.getSize());
		// Inserts the model only when no record with this app code exists yet. A successful
		// install saves it again.
		if (AppModel.getByCode(appModel.getAppCode()) == null)
			appModel.save();
		new BTInstallTask(getContext(), taskObject, new TaskListener() {
			DownloadAppNotification notification;
			// Starts at 0, so the first progress update always passes the 200 ms throttle.
			long lastTimeMillis;

			@Override
			public void onTaskBegin() {
				textView.setText("正在下载：");
				progressView.setProgress(0);
			}

			@Override
			public void onTaskFinish(CallbackObject obj) {
				boolean isSuccess = false;
				// Calling equals on the literal means a null mode counts as failure rather than
				// throwing.
				if ("ok".equals(obj.getMode())) {
					isSuccess = true;
					textView.setText("安装完毕！");
					appModel.save();
				} else {
					isSuccess = false;
					textView.setText("安装失败！");
					// This retry runs download again with the cached model and does not repeat the
					// lookup.
					setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							setOnClickListener(null);
							download();
						}
					});
				}
				if (isSuccess) {
					if (action != null)
						action.invoke();
				}
			}

			@Override
			public void onTaskProgress(Integer... values) {
				long currentTimeMillis = System.currentTimeMillis();
				// Shows at most one update per 200 ms, but 100 always shows. For example, updates
				// at 1000 ms and 1250 ms are drawn, while one at 1100 ms is dropped.
				if (currentTimeMillis - lastTimeMillis >= 200 || values[0] == 100) {
					lastTimeMillis = currentTimeMillis;
					int percent = values[0];
					if (percent == 100) {
						try {
							textView.setText("正在安装！");
							progressView.setProgress(percent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						progressView.setProgress(percent);
					}
				}
			}
		}).execute();
	}
}
