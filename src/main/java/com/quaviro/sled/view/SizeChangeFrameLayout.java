/*
 * Passes each size change of this FrameLayout, after the base class has handled it, to one
 * optional listener, with the new and old width and height in pixels.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that reports its size changes (a chat bubble sizing its picture to itself).
 */
public class SizeChangeFrameLayout extends FrameLayout {

	public interface OnSizeChangedListener {
		void onSizeChanged(int w, int h, int oldw, int oldh);
	}

	protected OnSizeChangedListener listener;

	public SizeChangeFrameLayout(Context context) {
		super(context);
	}

	public SizeChangeFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(OnSizeChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Changes that happen before setListener are lost; the first layout reports old sizes of
		// 0.
		if (listener != null)
			listener.onSizeChanged(w, h, oldw, oldh);
	}
}
