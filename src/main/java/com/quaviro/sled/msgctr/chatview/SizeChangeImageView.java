package com.quaviro.sled.msgctr.chatview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Picture of an own picture cell: its size follows the image shown, keeping the image's aspect
 * ratio within the view's maxWidth and maxHeight, so the bubble around it resizes with each new
 * image.
 */
public class SizeChangeImageView extends ImageView {

	public SizeChangeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAdjustViewBounds(true);
	}
}
