/*
 * Wraps one scrolling child and turns a downward drag, started while that child is at its top,
 * into callbacks. onInterceptTouchEvent() takes over the gesture once the finger is more than
 * MIN_MOVE_DISTANCE below its down point. onTouchEvent() then reports the drag distance on each
 * move and a release when the finger lifts. Distances are in raw screen pixels, measured from the
 * ACTION_DOWN position.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;

public class ScrollTopRefreshView extends FrameLayout{
	protected int downY;
	protected static final float MIN_MOVE_DISTANCE = 5;
	protected OnScrollTopRefreshListener listener;
	
	public ScrollTopRefreshView(Context context) {
		super(context);
	}

	public ScrollTopRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int rawY = (int) event.getRawY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			downY = rawY;
			break;
		case MotionEvent.ACTION_UP:
			if(listener != null)
				listener.onRelease();
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive while the finger is below where it went down: a down at 400 and a move to
			// 830 reports 430.
			if(listener != null)
				listener.onScrollTop(rawY - downY);
			break;
		}
		// Returning true keeps the later events of the gesture coming to this view.
		return true;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		int rawY = (int) ev.getRawY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			downY = rawY;
			break;
		case MotionEvent.ACTION_MOVE:
			int movedDistance = rawY - downY;
			// For example, a down at raw y 400 and a move to 407 gives 7, which is more than 5, so
			// the gesture is taken if the child is at its top; upward moves are never taken.
			if(movedDistance > MIN_MOVE_DISTANCE){
				if(canScroll())
					return true;
			}
			break;
		}
		return false;
	}

	private boolean isEmpty = false;
	public void setEmpty(boolean isEmpty) {
		this.isEmpty = isEmpty;
	}
	/**
	 * Only a first child that is a ListView or ScrollView can allow the pull; any other child, no
	 * child, or setEmpty(true) blocks it.
	 */
	protected boolean canScroll()
	{
		if(isEmpty)
			return false;
		if(getChildCount() > 0){
			View childView = getChildAt(0);
			if(childView instanceof ListView){
				if(((ListView) childView).getChildCount() == 0)
					return false;
				int top = ((ListView) childView).getChildAt(0).getTop();
				int pad=((ListView) childView).getListPaddingTop();
				// The first row's top may sit up to 2 px from the list padding and still count as
				// at the top.
				return Math.abs(top-pad) < 3 && ((ListView) childView).getFirstVisiblePosition() == 0;
			}
			else if(childView instanceof ScrollView){
				return ((ScrollView) childView).getScrollY() == 0;
			}
		}
		return false;
	}
	
	public void setListener(OnScrollTopRefreshListener listener) {
		this.listener = listener;
	}

	public interface OnScrollTopRefreshListener{
		public void onScrollTop(int distance);
		public void onRelease();
	}
}
