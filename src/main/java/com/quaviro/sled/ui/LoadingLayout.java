/*
 * A horizontal row, centred, holding a small spinner and a grey label. It is built in code by both
 * constructors, so no layout file is needed; setText replaces the default label.
 */
package com.quaviro.sled.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Header of a pull-to-load scroll view: a small spinner and "正在加载...".
 */
public class LoadingLayout extends LinearLayout {

	protected TextView textView;

	public LoadingLayout(Context context) {
		super(context);
		initialize();
	}

	public LoadingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	protected void initialize() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		// 12dp turned into pixels: at density 2 that is 24px above and below, with 12px between
		// the spinner and the text.
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		setPadding(0, pad, 0, pad);
		addView(new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall));
		textView = new TextView(getContext());
		textView.setText("正在加载...");
		textView.setTextColor(Color.GRAY);
		textView.setPadding(pad / 2, 0, 0, 0);
		addView(textView);
	}

	public void setText(String text) {
		textView.setText(text);
	}
}
