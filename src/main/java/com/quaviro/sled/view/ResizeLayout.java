/*
 * Forwards each size change of this LinearLayout to at most one listener, with the new and old
 * width and height in pixels; the code that sets the listener decides what the change means.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root layout that reports size changes (the soft keyboard opening or closing resizes it).
 */
public class ResizeLayout extends LinearLayout {

	public interface OnResizeListener {
		void OnResize(int w, int h, int oldw, int oldh);
	}

	protected OnResizeListener onResizeListener;

	public ResizeLayout(Context context) {
		super(context);
	}

	public ResizeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnResizeListener(OnResizeListener l) {
		onResizeListener = l;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The base class runs first, and a change that happens while no listener is set goes
		// unreported.
		super.onSizeChanged(w, h, oldw, oldh);
		if (onResizeListener != null)
			onResizeListener.OnResize(w, h, oldw, oldh);
	}
}
