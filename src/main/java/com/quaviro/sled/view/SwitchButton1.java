package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Toggle switch (drawn like SwitchView1) with the toggle API of the post editor: a click flips
 * it and tells the OnToggleChanged listener; setToggleOn/Off change it quietly.
 */
public class SwitchButton1 extends SwitchView1 {

	public interface OnToggleChanged {
		void onToggle(boolean on);
	}

	protected OnToggleChanged onToggleChanged;

	public SwitchButton1(Context context) {
		super(context);
		bridge();
	}

	public SwitchButton1(Context context, AttributeSet attrs) {
		super(context, attrs);
		bridge();
	}

	protected void bridge() {
		setOnCheckedChangedListener(new OnCheckedChangedListener() {
			@Override
			public void onChanged(View buttonView, boolean isChecked) {
				if (onToggleChanged != null)
					onToggleChanged.onToggle(isChecked);
			}
		});
	}

	public void setOnToggleChanged(OnToggleChanged l) {
		onToggleChanged = l;
	}

	public boolean isToggleOn() {
		return isChecked();
	}

	public void setToggleOn() {
		setChecked(true, true);
	}

	public void setToggleOff() {
		setChecked(false, true);
	}
}
