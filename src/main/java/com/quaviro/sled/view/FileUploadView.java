/*
 * Stacks three children vertically inside 16dp padding: a black status line starting as 正在上传..., a
 * horizontal ProgressBar ranging from 0 to 100, and a grey percentage label starting at 0%. change
 * updates the bar and label together and replaces the status line when given text.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Upload progress: what is being sent and a bar with the percentage.
 */
public class FileUploadView extends LinearLayout {

	protected TextView textView;
	protected ProgressBar progressBar;
	protected TextView percentView;

	public FileUploadView(Context context) {
		super(context);
		initialize();
	}

	public FileUploadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	protected void initialize() {
		setOrientation(VERTICAL);
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		setPadding(pad, pad, pad, pad);
		textView = new TextView(getContext());
		textView.setTextColor(Color.BLACK);
		textView.setText("正在上传...");
		addView(textView);
		progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setMax(100);
		addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		percentView = new TextView(getContext());
		percentView.setTextColor(Color.GRAY);
		percentView.setText("0%");
		addView(percentView);
	}

	/** Shows percent (0-100) done and the text. */
	public void change(int percent, String text) {
		// Clamping keeps the bar and label in agreement. change(130, null) shows 100% and keeps
		// the current text; change(-5, "x") shows 0% and the text x.
		int p = Math.max(0, Math.min(100, percent));
		progressBar.setProgress(p);
		percentView.setText(p + "%");
		if (text != null)
			textView.setText(text);
	}
}
