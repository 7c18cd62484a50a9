/*
 * setProgress clamps its value into 0-100 and asks for a redraw with postInvalidate. onDraw fills
 * the whole track, then paints the first progress percent of the width in blue.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Thin horizontal progress bar (0-100) of a loading light app: a blue part over a light track.
 */
public class BGProgressView extends View {

	protected int progress;
	protected final Paint paint = new Paint();

	public BGProgressView(Context context) {
		super(context);
	}

	public BGProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(100, progress));
		postInvalidate();
	}

	public int getProgress() {
		return progress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setColor(Color.rgb(0xe8, 0xe8, 0xe8));
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		paint.setColor(Color.rgb(0x3d, 0x8b, 0xe8));
		// With a width of 400 and a progress of 25, the blue part ends at x = 100.
		canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
	}
}
