package com.quaviro.sled.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

/**
 * ViewPager of the guide screens. The adapter registers each page view by position
 * (setObjectForPosition) when it instantiates it, so it can find it again to remove it.
 */
public class GuideViewPager extends ViewPager {

	protected final HashMap<Integer, View> objects = new HashMap<Integer, View>();

	public GuideViewPager(Context context) {
		super(context);
	}

	public GuideViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setObjectForPosition(View view, int position) {
		objects.put(Integer.valueOf(position), view);
	}

	public View findViewFromObject(int position) {
		return objects.get(Integer.valueOf(position));
	}
}
