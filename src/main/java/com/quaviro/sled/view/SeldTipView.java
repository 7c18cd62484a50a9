/*
 * Builds itself in code as a horizontal, centred row on a pale yellow background, holding a small
 * spinner and a text whose default wording setText can replace.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Bar shown while a post is being sent: a small spinner and "正在发送..." (the screen shows and
 * hides it).
 */
public class SeldTipView extends LinearLayout {

	protected TextView textView;

	public SeldTipView(Context context) {
		super(context);
		initialize();
	}

	public SeldTipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	protected void initialize() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(0xff, 0xf6, 0xd5));
		// The small spinner style comes from the theme attribute passed as the third constructor
		// argument.
		ProgressBar progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
		addView(progressBar);
		textView = new TextView(getContext());
		textView.setText("正在发送...");
		textView.setTextColor(Color.DKGRAY);
		// These padding values are raw pixels, not dp.
		textView.setPadding(12, 8, 12, 8);
		addView(textView);
	}

	public void setText(String text) {
		textView.setText(text);
	}
}
