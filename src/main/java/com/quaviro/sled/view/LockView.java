package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Gesture lock: a 3x3 grid of points (0-8, row by row) joined by dragging a finger over them.
 * When the finger lifts, the listener gets the points in order. With connectCrossingPoint a point
 * lying halfway between two joined points is joined too. showCorrect colours the path (blue for
 * right, red for wrong); refreshPath shows the path again, clearPath empties it.
 */
public class LockView extends View {

	protected PointPathListener listener;
	protected boolean connectCrossingPoint;
	protected final LinkedList<Integer> path = new LinkedList<Integer>();
	protected boolean correct = true;
	protected boolean showPath = true;
	protected float fingerX, fingerY;
	protected boolean tracking;
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LockView(Context context) {
		super(context);
	}

	public LockView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initial(PointPathListener listener) {
		this.listener = listener;
	}

	public void setConnectCrossingPoint(boolean connectCrossingPoint) {
		this.connectCrossingPoint = connectCrossingPoint;
	}

	public void clearPath() {
		path.clear();
		correct = true;
		invalidate();
	}

	public void refreshPath() {
		showPath = true;
		invalidate();
	}

	public void showCorrect(boolean correct) {
		this.correct = correct;
		invalidate();
	}

	protected float cell() {
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	protected float pointX(int index) {
		return (getWidth() - cell() * 3) / 2 + cell() * (index % 3) + cell() / 2;
	}

	protected float pointY(int index) {
		return (getHeight() - cell() * 3) / 2 + cell() * (index / 3) + cell() / 2;
	}

	/** The point within reach of (x, y), or -1. */
	public int pointAt(float x, float y) {
		float reach = cell() / 3;
		for (int i = 0; i < 9; i++) {
			float dx = x - pointX(i), dy = y - pointY(i);
			if (dx * dx + dy * dy <= reach * reach)
				return i;
		}
		return -1;
	}

	/** Adds a point to the path, with the point between it and the last one when that is unused. */
	public void addPoint(int index) {
		if (index < 0 || path.contains(index))
			return;
		if (connectCrossingPoint && !path.isEmpty()) {
			int last = path.getLast();
			if ((last % 3 + index % 3) % 2 == 0 && (last / 3 + index / 3) % 2 == 0) {
				int middle = (last + index) / 2;
				if (!path.contains(middle))
					path.add(middle);
			}
		}
		path.add(index);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			clearPath();
			tracking = true;
		case MotionEvent.ACTION_MOVE:
			fingerX = event.getX();
			fingerY = event.getY();
			addPoint(pointAt(fingerX, fingerY));
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			tracking = false;
			invalidate();
			if (!path.isEmpty() && listener != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
				Queue<Integer> value = new LinkedList<Integer>(path);
				if (!listener.onPathSelected(value))
					clearPath();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int color = correct ? Color.rgb(0x3d, 0x8b, 0xe8) : Color.rgb(0xf0, 0x3c, 0x3c);
		float r = cell() / 6;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(r / 4);
		for (int i = 0; i < 9; i++) {
			paint.setColor(path.contains(i) && showPath ? color : Color.LTGRAY);
			canvas.drawCircle(pointX(i), pointY(i), r, paint);
		}
		if (!showPath || path.isEmpty())
			return;
		paint.setColor(color);
		Integer prev = null;
		for (Integer i : path) {
			if (prev != null)
				canvas.drawLine(pointX(prev), pointY(prev), pointX(i), pointY(i), paint);
			prev = i;
		}
		if (tracking)
			canvas.drawLine(pointX(prev), pointY(prev), fingerX, fingerY, paint);
		paint.setStyle(Paint.Style.FILL);
		for (Integer i : path)
			canvas.drawCircle(pointX(i), pointY(i), r / 3, paint);
	}
}
