package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * CheckedImageView that shows a disabled state by fading (the play and delete buttons stay
 * greyed out until there is a recording).
 */
public class CheckedImageView2 extends CheckedImageView {

	public CheckedImageView2(Context context) {
		super(context);
	}

	public CheckedImageView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setAlpha(enabled ? 1f : 0.4f);
	}
}
