/*
 * Holds a checked flag that clicks change according to checkMode and that onCreateDrawableState
 * exposes as state_checked. setChecked is the single place the flag changes; it refreshes the
 * drawable state and notifies the listener only when the value differs.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * RelativeLayout with a checked state, shown through state_checked of its background. The check
 * mode says what a click does: CHECK_MODE_SELECT (default) checks it, CHECK_MODE_TOGGLE flips it,
 * CHECK_MODE_NONE (-1) leaves the state to the code. The listener hears every change.
 */
public class CheckedRelativeLayout extends RelativeLayout implements Checkable {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(CheckedRelativeLayout view, boolean isChecked);
	}

	public static final int CHECK_MODE_NONE = -1;
	public static final int CHECK_MODE_SELECT = 0;
	public static final int CHECK_MODE_TOGGLE = 1;
	protected static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	protected boolean checked;
	protected int checkMode = CHECK_MODE_SELECT;
	protected OnCheckedChangeListener onCheckedChangeListener;

	public CheckedRelativeLayout(Context context) {
		super(context);
		setClickable(true);
	}

	public CheckedRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setCheckMode(int checkMode) {
		// Values other than SELECT and TOGGLE make clicks leave the state alone, like
		// CHECK_MODE_NONE.
		this.checkMode = checkMode;
	}

	@Override
	public boolean performClick() {
		if (checkMode == CHECK_MODE_SELECT)
			setChecked(true);
		else if (checkMode == CHECK_MODE_TOGGLE)
			toggle();
		// The state changes before the regular click listener runs, so that listener sees the new
		// value.
		return super.performClick();
	}

	@Override
	public void setChecked(boolean checked) {
		if (this.checked == checked)
			return;
		this.checked = checked;
		refreshDrawableState();
		if (onCheckedChangeListener != null)
			onCheckedChangeListener.onCheckedChanged(this, checked);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener l) {
		onCheckedChangeListener = l;
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved for the merged state_checked.
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (checked)
			mergeDrawableStates(state, CHECKED_STATE_SET);
		return state;
	}
}
