package com.quaviro.sled.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's open activities, in the order they were created. Base activities add themselves in
 * onCreate and remove themselves in onDestroy; logout and exit finish every activity listed here.
 */
public class ActivityManager {

	protected static final List<Activity> activities = new ArrayList<Activity>();

	public static void add(Activity activity) {
		activities.add(activity);
	}

	public static void remove(Activity activity) {
		activities.remove(activity);
	}

	public static void clear() {
		activities.clear();
	}

	/**
	 * The live list itself: finishing an activity removes it later, in its onDestroy, so callers
	 * may finish activities while they walk the list.
	 */
	public static List<Activity> getActivities() {
		return activities;
	}
}
