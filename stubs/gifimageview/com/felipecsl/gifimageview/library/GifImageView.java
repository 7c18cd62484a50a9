// Stand-in for GifImageView (com.felipecsl.gifimageview.library), written from the app's calls
// (Disk2DetailFragment, FileBrowseFragment). The library is not served; this one plays GIFs with
// the platform's android.graphics.Movie. See README.
package com.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/** ImageView that shows GIF bytes, animated once startAnimation() is called. */
public class GifImageView extends ImageView {
	private Movie movie;
	private boolean animating;
	private long start;

	public GifImageView(Context context) {
		super(context);
	}

	public GifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBytes(byte[] bytes) {
		movie = bytes == null ? null : Movie.decodeByteArray(bytes, 0, bytes.length);
		start = 0;
		requestLayout();
		invalidate();
	}

	public void startAnimation() {
		animating = true;
		start = 0;
		invalidate();
	}

	public void stopAnimation() {
		animating = false;
	}

	public boolean isAnimating() {
		return animating;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (movie != null && movie.width() > 0)
			setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec), resolveSize(movie.height(), heightMeasureSpec));
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null || movie.width() <= 0) {
			super.onDraw(canvas);
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (start == 0)
			start = now;
		int duration = movie.duration() > 0 ? movie.duration() : 1000;
		// Once animation stops, the next redraw shows the first frame, because the time is set to
		// 0 here; the library's view keeps the frame it had reached.
		movie.setTime(animating ? (int) ((now - start) % duration) : 0);
		float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
		canvas.save();
		canvas.translate((getWidth() - movie.width() * scale) / 2, (getHeight() - movie.height() * scale) / 2);
		canvas.scale(scale, scale);
		movie.draw(canvas, 0, 0);
		canvas.restore();
		if (animating)
			postInvalidateOnAnimation();
	}
}
