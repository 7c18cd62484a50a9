package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

/**
 * Dimmed overlay holding a sheet of actions (its children, from the layout). show() makes it
 * visible and slides the sheet up; hide(), or a tap on the dimmed part, hides it again.
 */
public class ActionSheetLayout extends FrameLayout {

	public ActionSheetLayout(Context context) {
		super(context);
		initialize();
	}

	public ActionSheetLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	protected void initialize() {
		setBackgroundColor(Color.argb(0x88, 0, 0, 0));
		setVisibility(GONE);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
	}

	public boolean isShow() {
		return getVisibility() == VISIBLE;
	}

	public void show() {
		setVisibility(VISIBLE);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			TranslateAnimation animation = new TranslateAnimation(0, 0, child.getHeight() > 0 ? child.getHeight() : 300, 0);
			animation.setDuration(200);
			child.startAnimation(animation);
		}
	}

	public void hide() {
		setVisibility(GONE);
	}
}
