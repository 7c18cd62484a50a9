/*
 * Forwards each scroll position change of a ScrollView to one optional listener, after the base
 * class has handled it.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that tells a listener of each scroll change.
 */
public class MyScrollView extends ScrollView {

	public interface OnScrollChangedListener {
		void onchange(int l, int t, int oldl, int oldt);
	}

	protected OnScrollChangedListener onScrollChangedListener;

	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollChangedListener(OnScrollChangedListener l) {
		onScrollChangedListener = l;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The base class runs first, so the listener sees the view already at its new offsets l
		// and t.
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollChangedListener != null)
			onScrollChangedListener.onchange(l, t, oldl, oldt);
	}
}
