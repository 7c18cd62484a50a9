/*
 * Renders a bitmap scaled and panned by a ZoomState, observing that state so each notification
 * redraws. onDraw turns zoom and pan into a source rectangle in bitmap pixels and a destination
 * rectangle in view pixels, trimming both together where the window runs past the bitmap.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * Draws a bitmap zoomed and panned as its ZoomState says, and redraws when the state notifies.
 */
public class ImageZoomView extends View implements Observer {

	protected Bitmap bitmap;
	protected ZoomState zoomState;
	protected final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	protected final Rect src = new Rect();
	protected final Rect dst = new Rect();

	public ImageZoomView(Context context) {
		super(context);
	}

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(Bitmap bitmap) {
		this.bitmap = bitmap;
		invalidate();
	}

	public void setZoomState(ZoomState state) {
		if (zoomState != null)
			zoomState.deleteObserver(this);
		zoomState = state;
		if (zoomState != null)
			zoomState.addObserver(this);
		invalidate();
	}

	@Override
	public void update(Observable observable, Object data) {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap == null || zoomState == null || getWidth() == 0 || getHeight() == 0)
			return;
		int bw = bitmap.getWidth(), bh = bitmap.getHeight();
		int vw = getWidth(), vh = getHeight();
		// Bitmap aspect over view aspect: a 200x100 bitmap in a 100x100 view gives 2 / 1 = 2, from
		// which the state derives separate x and y zoom.
		float aspectQuotient = ((float) bw / bh) / ((float) vw / vh);
		float zoomX = zoomState.getZoomX(aspectQuotient) * vw / bw;
		float zoomY = zoomState.getZoomY(aspectQuotient) * vh / bh;
		float panX = zoomState.getPanX(), panY = zoomState.getPanY();

		// The window is centred on the pan point, given as fractions of the bitmap, and spans the
		// view size divided by zoom: panX 0.5, bw 200, vw 100 and zoomX 1 give left 100 - 50 = 50
		// and right 150.
		src.left = (int) (panX * bw - vw / (zoomX * 2));
		src.top = (int) (panY * bh - vh / (zoomY * 2));
		src.right = (int) (src.left + vw / zoomX);
		src.bottom = (int) (src.top + vh / zoomY);
		dst.set(getPaddingLeft(), getPaddingTop(), vw - getPaddingRight(), vh - getPaddingBottom());
		// keep the source inside the bitmap, shrinking the destination to match
		if (src.left < 0) {
			dst.left += -src.left * zoomX;
			src.left = 0;
		}
		if (src.right > bw) {
			dst.right -= (src.right - bw) * zoomX;
			src.right = bw;
		}
		if (src.top < 0) {
			dst.top += -src.top * zoomY;
			src.top = 0;
		}
		if (src.bottom > bh) {
			dst.bottom -= (src.bottom - bh) * zoomY;
			src.bottom = bh;
		}
		canvas.drawBitmap(bitmap, src, dst, paint);
	}
}
