/*
 * Keeps one selected index over the children. bindChildren gives each child a click listener that
 * calls setIndex with the child's position, and select marks only that child selected and
 * unselects the rest.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Segmented control: each child (from the layout) is one segment. Tapping a segment, or
 * setIndex, selects it (setSelected on the child, the others unselected) and tells the listener
 * when the index changes.
 */
public class SegmentView extends LinearLayout {

	public interface OnIndexChangedListener {
		void onChanged(SegmentView view, int index);
	}

	/**
	 * -1 means nothing is selected yet; inflating the view with children moves it to 0.
	 */
	protected int index = -1;
	protected OnIndexChangedListener onIndexChangedListener;

	public SegmentView(Context context) {
		super(context);
	}

	public SegmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		bindChildren();
		// The first segment is chosen without notify, so the listener hears only later changes.
		if (getChildCount() > 0 && index < 0)
			select(0, false);
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		// All children are rebound on every add, so each one keeps a click listener for its
		// current position.
		bindChildren();
	}

	protected void bindChildren() {
		for (int i = 0; i < getChildCount(); i++) {
			final int position = i;
			getChildAt(i).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setIndex(position);
				}
			});
		}
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		select(index, true);
	}

	protected void select(int newIndex, boolean notify) {
		// An index outside the children is ignored; for example, 3 with three segments changes
		// nothing.
		if (newIndex < 0 || newIndex >= getChildCount())
			return;
		// Reselecting the same index refreshes the selected states but calls no listener.
		boolean changed = newIndex != index;
		index = newIndex;
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setSelected(i == newIndex);
		if (changed && notify && onIndexChangedListener != null)
			onIndexChangedListener.onChanged(this, newIndex);
	}

	public void setOnIndexChangedListener(OnIndexChangedListener l) {
		onIndexChangedListener = l;
	}
}
