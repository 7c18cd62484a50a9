package com.quaviro.sled.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.quaviro.sled.activity.Disk2SearchListActivity;

/**
 * Search bar at the top of a disk file list. It takes no typing itself: a tap opens the disk's
 * full-text search screen.
 */
public class Disk2SearchBarView extends SearchBarView {

	public Disk2SearchBarView(Context context) {
		super(context);
		initSearch();
	}

	public Disk2SearchBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSearch();
	}

	protected void initSearch() {
		setHint("搜索文件");
		ViewUtil.makeReadOnlyTextView(getTextboxView());
		getTextboxView().setFocusable(false);
		OnClickListener open = new OnClickListener() {
			@Override
			public void onClick(View v) {
				getContext().startActivity(new Intent(getContext(), Disk2SearchListActivity.class));
			}
		};
		setOnClickListener(open);
		getTextboxView().setOnClickListener(open);
	}
}
