/*
 * A click runs toggle before the normal click handling, setChecked repaints and notifies only on a
 * real change, and onCreateDrawableState is where the flag becomes visible to the image and
 * background.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * ImageView with a checked state (state_checked of its image and background). A click toggles
 * it; the listener hears every change.
 */
public class CheckedImageView extends ImageView implements Checkable {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(CheckedImageView checkedImgeView, boolean isChecked);
	}

	protected static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	protected boolean checked;
	protected OnCheckedChangeListener onCheckedChangeListener;

	public CheckedImageView(Context context) {
		super(context);
		setClickable(true);
	}

	public CheckedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	@Override
	public boolean performClick() {
		// Toggles first, so an OnClickListener already sees the new state.
		toggle();
		return super.performClick();
	}

	@Override
	public void setChecked(boolean checked) {
		// Setting the same value again does nothing and fires no callback.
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
	public int[] onCreateDrawableState(int extraSpace) {
		// Asks for one extra slot so state_checked can be merged into the array.
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (checked)
			mergeDrawableStates(state, CHECKED_STATE_SET);
		return state;
	}
}
