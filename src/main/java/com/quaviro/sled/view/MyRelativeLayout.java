/*
 * Reports vertical finger travel since the last touch-down to a listener, while leaving the
 * intercept decision to RelativeLayout.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class MyRelativeLayout extends RelativeLayout {
	int downY;

	private OnScrollListener mScrollListener;

	public interface OnScrollListener {
		void setBackground(int alpha);
	}

	public void setOnScrollListener(OnScrollListener l) {
		this.mScrollListener = l;
	}

	public MyRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Stays 0 for down, up and any other action, so the listener also receives 0 on those
		// events.
		int distance = 0;
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = (int) ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			int moveY = (int) ev.getY();
			distance = moveY - downY;
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
		}

		// Raw, unclamped pixel offset. A down at y=100 then a move to 160 reports 60; a move to 40
		// reports -60.
		if (mScrollListener != null) {
			mScrollListener.setBackground(distance);
		}
		return super.onInterceptTouchEvent(ev);
	}
}
