package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The video grid (a GridView; the screen adds no header or footer rows).
 */
public class GridViewWithHeaderAndFooter extends GridView {

	public GridViewWithHeaderAndFooter(Context context) {
		super(context);
	}

	public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
