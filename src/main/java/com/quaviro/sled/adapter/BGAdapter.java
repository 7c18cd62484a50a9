package com.quaviro.sled.adapter;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * Base of the app's list adapters. Subclasses draw rows in getView2; getView also gives the list
 * its row separator, a one-pixel line that starts getPaddingLeftDip() dp from the left edge (so
 * it lines up with the row text rather than the avatar).
 */
public abstract class BGAdapter extends BaseAdapter {

	public static final int SPLIT_LINE_COLOR = Color.rgb(0xe0, 0xe0, 0xe0);

	protected ListView styledListView;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (parent instanceof ListView && parent != styledListView) {
			styledListView = (ListView) parent;
			int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getPaddingLeftDip(),
					parent.getResources().getDisplayMetrics());
			styledListView.setDivider(new InsetDrawable(new ColorDrawable(SPLIT_LINE_COLOR), left, 0, 0, 0));
			styledListView.setDividerHeight(1);
		}
		return getView2(position, convertView, parent);
	}

	public abstract View getView2(int position, View convertView, ViewGroup parent);

	/** Left inset of the row separator, in dp. */
	protected int getPaddingLeftDip() {
		return 0;
	}
}
