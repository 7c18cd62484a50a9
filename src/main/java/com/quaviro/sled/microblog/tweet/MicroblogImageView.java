/*
 * Grid cell of the picture picker that keeps the local path it shows and a selection flag. The
 * adapter sets the path, clears the old bitmap and sets the flag; onDraw then paints the picture
 * and lays the matching mark over it.
 */
package com.quaviro.sled.microblog.tweet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.quaviro.sled.microblog.R;

/**
 * One cell of the picture picker's grids: a local picture (its path) with a selection mark drawn
 * in its top right corner.
 */
public class MicroblogImageView extends ImageView {

	/**
	 * Compared by the grid's async loader with the path of a finished load, so a recycled cell
	 * ignores a bitmap meant for its earlier picture.
	 */
	private String path;
	private boolean isSel;
	private final Drawable selMark;
	private final Drawable unselMark;

	public MicroblogImageView(Context context) {
		super(context);
		setScaleType(ScaleType.CENTER_CROP);
		selMark = getResources().getDrawable(R.drawable._check_box_p);
		unselMark = getResources().getDrawable(R.drawable._check_box_n);
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isSel() {
		return isSel;
	}

	public void setSel(boolean isSel) {
		this.isSel = isSel;
		// Forces a redraw so the mark switches at once.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Drawable mark = isSel ? selMark : unselMark;
		// The mark's side is a quarter of the cell width, at least 1 px. For a 200 px cell, size
		// is 50 and margin 12, giving bounds (138, 12, 188, 62).
		int size = Math.max(getWidth() / 4, 1);
		int margin = size / 4;
		mark.setBounds(getWidth() - size - margin, margin, getWidth() - margin, margin + size);
		mark.draw(canvas);
	}
}
