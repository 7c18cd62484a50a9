/*
 * A ViewPager that asks its parent not to intercept touches on down and move, so the parent does
 * not take over the user's drag.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.quaviro.sled.util.LogPrint;

public class FaceViewPager extends ViewPager {
	public FaceViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		LogPrint.debug("FaceViewPager:"+ev.getAction());
		if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		
		return super.dispatchTouchEvent(ev);
	}
}
