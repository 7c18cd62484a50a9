package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Vertical index of letters beside a contact list. Touching or sliding over it picks the letter
 * under the finger: the listener hears each new letter and the letter is shown big in the given
 * TextView until the finger lifts.
 */
public class AlphabetBar extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	protected String[] letters = new String[0];
	protected int choose = -1;
	protected TextView textView;
	protected OnTouchingLetterChangedListener listener;
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AlphabetBar(Context context) {
		super(context);
		initialize();
	}

	public AlphabetBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	protected void initialize() {
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
	}

	public void setAlphabetBarData(String[] letters) {
		this.letters = letters == null ? new String[0] : letters;
		choose = -1;
		invalidate();
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener l) {
		listener = l;
	}

	/** Clears the touched state: no letter picked, the big letter hidden. */
	public void resetState() {
		choose = -1;
		setBackgroundColor(Color.TRANSPARENT);
		if (textView != null)
			textView.setVisibility(View.INVISIBLE);
		invalidate();
	}

	/** Index of the letter at height y, clamped to the bar. */
	public int letterIndexAt(float y) {
		if (letters.length == 0 || getHeight() == 0)
			return -1;
		int index = (int) (y / getHeight() * letters.length);
		return Math.max(0, Math.min(letters.length - 1, index));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (letters.length == 0)
			return;
		float single = (float) getHeight() / letters.length;
		for (int i = 0; i < letters.length; i++) {
			paint.setColor(i == choose ? Color.rgb(0x3d, 0x8b, 0xe8) : Color.DKGRAY);
			paint.setFakeBoldText(i == choose);
			canvas.drawText(letters[i], getWidth() / 2f, single * i + single / 2 - (paint.descent() + paint.ascent()) / 2, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			resetState();
			return true;
		default:
			setBackgroundColor(Color.argb(0x30, 0, 0, 0));
			int index = letterIndexAt(event.getY());
			if (index >= 0 && index != choose) {
				choose = index;
				if (listener != null)
					listener.onTouchingLetterChanged(letters[index]);
				if (textView != null) {
					textView.setText(letters[index]);
					textView.setVisibility(View.VISIBLE);
				}
				invalidate();
			}
			return true;
		}
	}
}
