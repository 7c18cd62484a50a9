/*
 * A ListView subclass that adds no behaviour; its two constructors pass straight to ListView, so
 * it can be built in code or inflated from XML.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The app's plain list (styled by ViewUtil.initListViewStyle).
 */
public class CommonListView extends ListView {

	public CommonListView(Context context) {
		super(context);
	}

	public CommonListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
