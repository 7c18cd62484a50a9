/*
 * Draws a read-only 3 by 3 grid of circles, filling those whose index from 0 to 8 appears in the
 * list passed to setValues and outlining the rest; isSelected answers from the same parsed set.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * Small 3x3 preview of a gesture: the points named in the value ("0,4,8,") are filled.
 */
public class LockThumbView extends View {

	protected final Set<Integer> points = new HashSet<Integer>();
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LockThumbView(Context context) {
		super(context);
	}

	public LockThumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Comma-separated point indexes; null or empty clears the preview. */
	public void setValues(String values) {
		points.clear();
		if (values != null) {
			// Blank pieces, as in "1,,2", are skipped; a non-numeric piece makes Integer.valueOf
			// throw NumberFormatException.
			for (String s : values.split(",")) {
				s = s.trim();
				if (s.length() > 0)
					points.add(Integer.valueOf(s));
			}
		}
		invalidate();
	}

	public boolean isSelected(int index) {
		return points.contains(index);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cell = Math.min(getWidth(), getHeight()) / 3f;
		float r = cell / 4;
		for (int i = 0; i < 9; i++) {
			boolean on = points.contains(i);
			paint.setStyle(on ? Paint.Style.FILL : Paint.Style.STROKE);
			paint.setColor(on ? Color.rgb(0x3d, 0x8b, 0xe8) : Color.GRAY);
			// Index i sits in column i % 3 and row i / 3, centred in its cell: i = 5 is column 2,
			// row 1.
			canvas.drawCircle(cell * (i % 3) + cell / 2, cell * (i / 3) + cell / 2, r, paint);
		}
	}
}
