/*
 * Shows a picture through a drawing matrix that has two layers. One layer fits the picture to the
 * view, and the other holds the user's zoom and pan on top of it. Pinch, drag and double-tap
 * gestures change only the user layer, and each change ends in apply(). apply() pulls the picture
 * back so it stays centred or fills the view on each axis. A new drawable or a new frame refits
 * the picture and drops the zoom.
 */
package com.quaviro.sled.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its picture and lets the user zoom it: pinch (1x to 4x), double tap (fit /
 * 2x) and drag while zoomed. reset() goes back to the fitted picture.
 */
public class PhotoView extends ImageView {

	protected static final float MAX_SCALE = 4f;

	/**
	 * baseMatrix is the fit, suppMatrix the user's zoom and pan, and drawMatrix is base followed
	 * by supp, handed to setImageMatrix.
	 */
	protected final Matrix baseMatrix = new Matrix();
	protected final Matrix suppMatrix = new Matrix();
	protected final Matrix drawMatrix = new Matrix();
	protected ScaleGestureDetector scaleDetector;
	protected GestureDetector gestureDetector;

	public PhotoView(Context context) {
		super(context);
		initialize();
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	protected void initialize() {
		super.setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the zoom that would result, then scales by the ratio; for example, at
				// scale 3 a factor of 1.5 would give 4.5, which is clamped to 4, so suppMatrix is
				// scaled by 4/3 about the pinch focus.
				float scale = getScale();
				float factor = detector.getScaleFactor();
				float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
				suppMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
				apply();
				return true;
			}
		});
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (getScale() <= 1f)
					return false;
				// The scroll distances are the previous position minus the current one, so they
				// are negated to move the picture with the finger.
				suppMatrix.postTranslate(-dx, -dy);
				apply();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (getScale() > 1f) {
					reset();
				} else {
					suppMatrix.postScale(2f, 2f, e.getX(), e.getY());
					apply();
				}
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}
		});
	}

	/** Current zoom relative to the fitted picture. */
	public float getScale() {
		// Reads only the x scale of suppMatrix; because the zoom is always uniform, this is the
		// zoom over the fitted size, for example 2 after a double tap.
		float[] values = new float[9];
		suppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	public void reset() {
		suppMatrix.reset();
		apply();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Can be reached from the ImageView constructor before this class's field initializers
		// have run, when baseMatrix is still null.
		if (baseMatrix != null)
			updateBaseMatrix();
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean changed = super.setFrame(l, t, r, b);
		if (changed)
			updateBaseMatrix();
		return changed;
	}

	protected void updateBaseMatrix() {
		Drawable d = getDrawable();
		baseMatrix.reset();
		// Leaves baseMatrix as identity when there is no drawable, no width yet, or no intrinsic
		// size; for example, a 1000x500 picture in a 400x400 view is scaled by 0.4 to 400x200 and
		// placed 100 down.
		if (d != null && getWidth() > 0 && d.getIntrinsicWidth() > 0) {
			RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			RectF dst = new RectF(0, 0, getWidth(), getHeight());
			baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		}
		suppMatrix.reset();
		apply();
	}

	protected void apply() {
		Drawable d = getDrawable();
		if (d != null) {
			// keep the picture centred or covering the view where it can
			drawMatrix.set(baseMatrix);
			drawMatrix.postConcat(suppMatrix);
			RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			drawMatrix.mapRect(rect);
			float dx = 0, dy = 0;
			// For example, with a 400-wide view, a picture narrower than 400 is centred, while one
			// that is 800 wide with its left edge at 50 gets dx = -50.
			if (rect.width() <= getWidth())
				dx = (getWidth() - rect.width()) / 2 - rect.left;
			else if (rect.left > 0)
				dx = -rect.left;
			else if (rect.right < getWidth())
				dx = getWidth() - rect.right;
			if (rect.height() <= getHeight())
				dy = (getHeight() - rect.height()) / 2 - rect.top;
			else if (rect.top > 0)
				dy = -rect.top;
			else if (rect.bottom < getHeight())
				dy = getHeight() - rect.bottom;
			suppMatrix.postTranslate(dx, dy);
		}
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		setImageMatrix(drawMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = scaleDetector.onTouchEvent(event);
		handled |= gestureDetector.onTouchEvent(event);
		// While zoomed, asks the ancestors not to take the touch stream, so drags pan the picture.
		if (getScale() > 1f && getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(true);
		return handled || super.onTouchEvent(event);
	}
}
