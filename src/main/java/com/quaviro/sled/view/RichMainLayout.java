package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root of the rich editor. When it shrinks by more than a quarter of its height the soft keyboard
 * has opened, and the listener is told.
 */
public class RichMainLayout extends LinearLayout {

	public interface OnSoftkeyboardShowListener {
		void keyboardShow();
	}

	protected OnSoftkeyboardShowListener onSoftkeyboardShowListener;

	public RichMainLayout(Context context) {
		super(context);
	}

	public RichMainLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSoftkeyboardShowListener(OnSoftkeyboardShowListener l) {
		onSoftkeyboardShowListener = l;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (oldh > 0 && oldh - h > oldh / 4 && onSoftkeyboardShowListener != null)
			onSoftkeyboardShowListener.keyboardShow();
	}
}
