package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.form.view.BaseFormItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * One group of a teamwork form: grey description lines (the group's name above, its notes below)
 * and the field rows, styled as one block. It hides itself when every field row is hidden.
 */
public class TWFormGroupView extends LinearLayout {

	protected final List<View> itemViews = new ArrayList<View>();

	public TWFormGroupView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public TWFormGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void addDescriptView(String text) {
		TextView view = new TextView(getContext());
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		view.setPadding(pad + pad / 2, pad / 2, pad, pad / 2);
		view.setTextColor(Color.GRAY);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		view.setText(text);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void addItemView(BaseFormItemView itemView) {
		itemViews.add(itemView);
		addView(itemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/** Gives the field rows their grouped backgrounds (first, middle, last). */
	public void setItemStyle() {
		ViewUtil.setItemStyle(itemViews.toArray(new View[itemViews.size()]), ViewUtil.BG_RES2, true);
	}

	/** Visible only while at least one field row is. */
	public void visibleByChilds() {
		boolean any = false;
		for (View v : itemViews)
			any |= v.getVisibility() != GONE;
		setVisibility(any ? VISIBLE : GONE);
		if (any)
			setItemStyle();
	}
}
