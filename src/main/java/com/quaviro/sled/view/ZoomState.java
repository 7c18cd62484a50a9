package com.quaviro.sled.view;

import java.util.Observable;

/**
 * Zoom and pan of an ImageZoomView. Pan is the point of the image shown at the view's centre, as
 * a fraction of the image size (0.5, 0.5 is the middle); zoom 1 fits the image. Setters mark the
 * state changed; notifyObservers then redraws the views watching it.
 */
public class ZoomState extends Observable {
	protected float zoom = 1f;
	protected float panX = 0.5f;
	protected float panY = 0.5f;

	public float getZoom() {
		return zoom;
	}

	public void setZoom(float zoom) {
		if (zoom != this.zoom) {
			this.zoom = zoom;
			setChanged();
		}
	}

	public float getPanX() {
		return panX;
	}

	public void setPanX(float panX) {
		if (panX != this.panX) {
			this.panX = panX;
			setChanged();
		}
	}

	public float getPanY() {
		return panY;
	}

	public void setPanY(float panY) {
		if (panY != this.panY) {
			this.panY = panY;
			setChanged();
		}
	}

	/** Zoom relative to the fitted size along x, for an image and view of the given aspects. */
	public float getZoomX(float aspectQuotient) {
		return Math.min(zoom, zoom * aspectQuotient);
	}

	public float getZoomY(float aspectQuotient) {
		return Math.min(zoom, zoom / aspectQuotient);
	}
}
