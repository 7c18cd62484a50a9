/*
 * TextView whose extended top and bottom padding getters catch any Throwable from the framework
 * computation, print its stack trace, and report 0 padding so the error does not propagate.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class SafeTextView extends TextView {

	public SafeTextView(Context context) {
		super(context);
	}

	public SafeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SafeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	public int getExtendedPaddingTop() {
		int result = 0;
		try {
			result = super.getExtendedPaddingTop();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	public int getExtendedPaddingBottom() {
		int result = 0;
		try {
			result = super.getExtendedPaddingBottom();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

}
