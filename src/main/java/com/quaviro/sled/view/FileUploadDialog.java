package com.quaviro.sled.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Modal dialog showing an upload's progress (a FileUploadView) with a 取消 button; the caller
 * gives the button its action and updates the progress.
 */
public class FileUploadDialog extends Dialog {

	protected FileUploadView fileUploadView;
	protected Button cancelView;

	public FileUploadDialog(Context context) {
		super(context);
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

	public FileUploadView getFileUploadView() {
		return fileUploadView;
	}

	public View getCancelView() {
		return cancelView;
	}
}
