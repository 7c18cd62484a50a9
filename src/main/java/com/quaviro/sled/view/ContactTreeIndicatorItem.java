package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One level of the contact tree path ("公司 › 部门 › …"): a label and a "›". The active (last)
 * level is black, the levels above it blue like links.
 */
public class ContactTreeIndicatorItem extends LinearLayout {

	protected TextView textView;
	protected TextView arrowView;
	protected boolean actived = true;

	public ContactTreeIndicatorItem(Context context) {
		super(context);
		initialize();
	}

	public ContactTreeIndicatorItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	protected void initialize() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		textView = new TextView(getContext());
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		textView.setSingleLine(true);
		addView(textView);
		arrowView = new TextView(getContext());
		arrowView.setText(" \u203a ");
		arrowView.setTextColor(Color.GRAY);
		addView(arrowView);
		setActive(true);
	}

	public void setText(String text) {
		textView.setText(text);
	}

	public String getText() {
		return textView.getText().toString();
	}

	public boolean isActived() {
		return actived;
	}

	public void setActive(boolean active) {
		actived = active;
		textView.setTextColor(active ? Color.BLACK : Color.rgb(0x3d, 0x8b, 0xe8));
		// GONE rather than INVISIBLE frees the separator's width, so the active level leaves no
		// trailing gap.
		arrowView.setVisibility(active ? GONE : VISIBLE);
	}
}
