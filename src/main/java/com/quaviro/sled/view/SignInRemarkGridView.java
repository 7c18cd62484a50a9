/*
 * Makes the grid grow to the height of all its rows, and calls an optional callback on each touch
 * event before the normal touch handling.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.quaviro.sled.util.Method;

public class SignInRemarkGridView extends GridView {

	public SignInRemarkGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	Method.Action action;
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The callback runs for every touch event (down, move, up), not once per gesture, and the
		// event is still handled normally afterwards.
		if(action != null ){
			action.invoke();
		}
		return super.onTouchEvent(ev);
	}

	public void setGvTouchListener(Method.Action callback){
		this.action=callback;

	}

	/**
	 * 设置不滚动
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// A very large AT_MOST height lets the grid measure every row. The right shift keeps the
		// number within the size bits of a MeasureSpec.
		int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				View.MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);

	}
}
