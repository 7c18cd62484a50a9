package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;

import com.quaviro.sled.activity.Disk2SearchListActivity;
import com.quaviro.sled.activity.SearchActivity;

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
		SearchActivity.initStartCustomSearchActivity(Disk2SearchListActivity.class, this);
	}
}
