package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * On/off switch drawn as a rounded track (green when on, grey when off) with a white knob and
 * the word 开 or 关. A click flips it and tells the listener the new value, unless
 * setAutoForPerformClick(false) leaves the flipping to the caller's click listener.
 */
public class SwitchView1 extends View {

	public interface OnCheckedChangedListener {
		void onChanged(View buttonView, boolean isChecked);
	}

	protected static final int ON_COLOR = Color.rgb(0x4c, 0xd9, 0x64);
	protected static final int OFF_COLOR = Color.rgb(0xc8, 0xc8, 0xc8);

	protected boolean isChecked;
	protected boolean autoForPerformClick = true;
	protected OnCheckedChangedListener onCheckedChangedListener;
	/** Knob position, 0 at the off end and 1 at the on end. */
	protected float position;
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected final RectF rect = new RectF();

	public SwitchView1(Context context) {
		super(context);
		initialize();
	}

	public SwitchView1(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public SwitchView1(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	protected void initialize() {
		setClickable(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(dp(12));
	}

	protected float dp(float v) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize((int) dp(52), widthMeasureSpec), resolveSize((int) dp(30), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight(), r = h / 2;
		paint.setColor(isChecked ? ON_COLOR : OFF_COLOR);
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, r, r, paint);
		float inset = dp(2);
		float knobX = inset + r - inset + position * (w - 2 * r);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(knobX, r, r - inset, paint);
		paint.setColor(isChecked ? ON_COLOR : Color.DKGRAY);
		canvas.drawText(isChecked ? "开" : "关", knobX, r - (paint.descent() + paint.ascent()) / 2, paint);
	}

	@Override
	public boolean performClick() {
		if (autoForPerformClick) {
			setChecked(!isChecked, true);
			if (onCheckedChangedListener != null)
				onCheckedChangedListener.onChanged(this, isChecked);
		}
		return super.performClick();
	}

	/** With false a click only runs the click listener; the caller flips the switch itself. */
	public void setAutoForPerformClick(boolean autoForPerformClick) {
		this.autoForPerformClick = autoForPerformClick;
	}

	public void setChecked(boolean value) {
		setChecked(value, false);
	}

	public void setChecked(Boolean value) {
		setChecked(value != null && value.booleanValue(), false);
	}

	/** Sets the value without calling the listener; the knob slides when needAnimate is true. */
	public void setChecked(boolean value, boolean needAnimate) {
		isChecked = value;
		final float target = value ? 1 : 0;
		if (!needAnimate || getWindowToken() == null) {
			position = target;
			invalidate();
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (target != (isChecked ? 1 : 0))
					return;
				float step = target > position ? 0.2f : -0.2f;
				position += step;
				if ((step > 0 && position >= target) || (step < 0 && position <= target)) {
					position = target;
				} else {
					postDelayed(this, 16);
				}
				invalidate();
			}
		});
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setOnCheckedChangedListener(OnCheckedChangedListener l) {
		onCheckedChangedListener = l;
	}
}
