package com.quaviro.sled.blog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;

/**
 * Remembers whether newer posts exist than the feed last loaded: a blog message pushed to this
 * user marks it, and a feed load clears it. The main feed reloads on resume while it is marked.
 */
public class BlogNewChecker {

	private static BlogNewChecker instance;

	private volatile boolean newest;

	private BlogNewChecker() {
		IntentFilter filter = new IntentFilter(CommonStatic.ACTION_RECEIVE_ONE_BLOG_MSG);
		CMBaseApplication.Instance.registerLocalBroadcastReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				newest = true;
			}
		}, filter);
	}

	public static synchronized BlogNewChecker getInstance() {
		if (instance == null) {
			instance = new BlogNewChecker();
		}
		return instance;
	}

	public boolean hasNewest() {
		return newest;
	}

	public void clearNewest() {
		newest = false;
	}
}
