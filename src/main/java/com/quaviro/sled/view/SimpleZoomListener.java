/*
 * Turns touch events into changes of a shared ZoomState, which must be given through setZoomState
 * first. Pan values move in fractions of the view's size, zoom is a factor, and observers are
 * notified after each move.
 */
package com.quaviro.sled.view;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch handler of an ImageZoomView: one finger pans, two fingers pinch-zoom (between 1x and
 * 8x). It writes the ZoomState and notifies its observers.
 */
public class SimpleZoomListener implements View.OnTouchListener {

	protected ZoomState zoomState;
	protected float lastX, lastY;
	protected float startDistance, startZoom;

	public void setZoomState(ZoomState zoomState) {
		this.zoomState = zoomState;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false lets the touch pass on; the pan step below also divides by the view's
		// size.
		if (zoomState == null || v.getWidth() == 0 || v.getHeight() == 0)
			return false;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			startDistance = distance(event);
			startZoom = zoomState.getZoom();
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() >= 2 && startDistance > 0) {
				// The zoom scales with the finger spread: 2x at 100 px apart, spread to 200 px,
				// gives 4x, and the result is then held between 1x and 8x.
				float zoom = startZoom * distance(event) / startDistance;
				zoomState.setZoom(Math.max(1f, Math.min(8f, zoom)));
			} else {
				// Example: a 100 px drag on a 500 px wide view at 2x lowers panX by 0.1.
				float dx = (event.getX() - lastX) / v.getWidth();
				float dy = (event.getY() - lastY) / v.getHeight();
				float zoom = zoomState.getZoom();
				zoomState.setPanX(zoomState.getPanX() - dx / zoom);
				zoomState.setPanY(zoomState.getPanY() - dy / zoom);
			}
			lastX = event.getX();
			lastY = event.getY();
			zoomState.notifyObservers();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			startDistance = 0;
			// The finger that stays down becomes the pan anchor, so lifting one of two fingers
			// causes no jump.
			int keep = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(keep);
			lastY = event.getY(keep);
			break;
		}
		return true;
	}

	protected float distance(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}
