package com.quaviro.sled.adapter;

import android.view.View;

/**
 * Adapter of a GroupListView: rows belong to groups, and the list pins the header of the group
 * at its top.
 */
public abstract class GroupAdatper extends BGAdapter {

	/** The key of the group the row at position belongs to (null or empty: none). */
	public abstract String getGroupKey(int position);

	/** A header view for the group (pinned at the top of the list while it scrolls). */
	public abstract View getGroupView(String groupKey);
}
