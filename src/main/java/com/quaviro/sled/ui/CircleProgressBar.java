/*
 * A ring-shaped progress view: a faint grey full circle, a white arc for the part done starting at
 * twelve o'clock, and the whole-number percentage centred inside. It draws in the top-left square
 * whose side is the smaller of width and height.
 */
package com.quaviro.sled.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Round progress over a picture or voice message being sent: a grey ring, a white arc for the
 * done part and the percentage in the middle.
 */
public class CircleProgressBar extends View {

	protected int max = 100;
	protected int progress;
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected final RectF oval = new RectF();

	public CircleProgressBar(Context context) {
		super(context);
	}

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMax(int max) {
		// max is kept at 1 or more, so the divisions by max in onDraw never divide by zero.
		this.max = Math.max(1, max);
		invalidate();
	}

	public int getMax() {
		return max;
	}

	public void setProgress(int progress) {
		// progress is clamped to 0..max; postInvalidate lets this be called from a thread other
		// than the UI thread.
		this.progress = Math.max(0, Math.min(max, progress));
		postInvalidate();
	}

	public int getProgress() {
		return progress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float stroke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
		float size = Math.min(getWidth(), getHeight());
		// The oval is inset by one stroke width so the ring stays inside the view.
		oval.set(stroke, stroke, size - stroke, size - stroke);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(Color.argb(0x80, 0x80, 0x80, 0x80));
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(Color.WHITE);
		// Example: progress 30 of max 200 sweeps 360 * 30 / 200 = 54 degrees clockwise from -90.
		canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(size / 4);
		// Integer division: 30 * 100 / 200 shows "15%". The baseline is moved by half of descent +
		// ascent so the text is centred vertically.
		canvas.drawText(progress * 100 / max + "%", size / 2, size / 2 - (paint.descent() + paint.ascent()) / 2, paint);
	}
}
