/*
 * Extends the base menu row by building the base views, then appending a gray 22sp arrow TextView
 * after them.
 */
package com.quaviro.sled.view.extend.itemview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Menu row that opens another screen: icon, title and a "›" at the right edge.
 */
public class GotoItemView extends BaseItemView {
	protected TextView arrowView;

	public GotoItemView(Context context) {
		super(context);
	}

	public GotoItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initView() {
		super.initView();
		arrowView = new TextView(getContext());
		arrowView.setText("\u203a");
		arrowView.setTextColor(Color.GRAY);
		arrowView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		// Added last, so it is the final child. NotifyItemView relies on this when it inserts its
		// badge just before it.
		addView(arrowView);
	}
}
