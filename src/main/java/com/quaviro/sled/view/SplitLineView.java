package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * One-pixel separator line under a row. It starts paddingLeft (px) from the left edge, so it can
 * line up with the row's text; setPaddingLeft(0) makes it full width (the last row of a group).
 */
public class SplitLineView extends View {
	protected final Paint paint = new Paint();
	protected int paddingLeftPx;

	public SplitLineView(Context context) {
		super(context);
		paint.setColor(Color.rgb(0xe0, 0xe0, 0xe0));
	}

	public SplitLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.rgb(0xe0, 0xe0, 0xe0));
		paddingLeftPx = getPaddingLeft();
	}

	/** Left inset in pixels; null means none. */
	public void setPaddingLeft(Integer px) {
		paddingLeftPx = px == null ? 0 : px.intValue();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(1, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(paddingLeftPx, 0, getWidth(), getHeight(), paint);
	}
}
