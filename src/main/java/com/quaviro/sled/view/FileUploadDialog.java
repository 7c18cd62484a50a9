package com.quaviro.sled.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Modal dialog showing an upload's progress (a FileUploadView) with a 取消 button; the caller
 * gives the button its action and updates the progress. Callers build, show and hide it on their
 * upload thread: that thread gets a looper for it, and its window is shown and hidden on the main
 * thread, where the progress is posted.
 */
public class FileUploadDialog extends Dialog {

	protected FileUploadView fileUploadView;
	protected Button cancelView;

	protected final Handler mainHandler = new Handler(Looper.getMainLooper());

	public FileUploadDialog(Context context) {
		super(withLooper(context));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		fileUploadView = new FileUploadView(context);
		layout.addView(fileUploadView);
		cancelView = new Button(context);
		cancelView.setText("取消");
		layout.addView(cancelView);
		setContentView(layout);
	}

	private static Context withLooper(Context context) {
		if (Looper.myLooper() == null)
			Looper.prepare();
		return context;
	}

	@Override
	public void show() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				FileUploadDialog.super.show();
			}
		});
	}

	@Override
	public void hide() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				FileUploadDialog.super.hide();
			}
		});
	}

	public FileUploadView getFileUploadView() {
		return fileUploadView;
	}

	public View getCancelView() {
		return cancelView;
	}
}
