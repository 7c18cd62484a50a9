/*
 * Tracks one drag at a time in shared fields: the badge's touch listener sets the anchor and
 * finger points and the dragging flag, and onDraw reads them. Positions come from screen
 * coordinates minus the overlay's own on-screen origin, so the drawing lines up with the badge
 * only where the overlay covers the badge's area.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Full-screen overlay that lets unread badges be dragged away. attach(badge, listener) makes a
 * badge draggable: pressing it starts a drag (onStart), the overlay draws a red bubble under the
 * finger joined to the badge's place by a stretching neck, and letting go farther than the break
 * distance clears it (onComplete) while a shorter pull snaps back (onCancel). The overlay itself
 * takes no touches.
 */
public class BezierBadgeView extends View {

	public interface Listener {
		void onStart();

		void onComplete();

		void onCancel();
	}

	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected final Path path = new Path();
	protected boolean dragging;
	protected float anchorX, anchorY, fingerX, fingerY;
	protected float radius;
	protected float breakDistance;
	/**
	 * A scratch array reused by every getLocationOnScreen call.
	 */
	protected final int[] location = new int[2];

	public BezierBadgeView(Context context) {
		super(context);
		initialize();
	}

	public BezierBadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	protected void initialize() {
		paint.setColor(Color.rgb(0xf0, 0x3c, 0x3c));
		radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, getResources().getDisplayMetrics());
		// With the 9 dp radius, the bubble breaks at 72 dp of pull.
		breakDistance = radius * 8;
		setClickable(false);
		setFocusable(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false lets touches pass through to the views below; the drag is driven by the
		// badge's own listener instead.
		return false;
	}

	public void attach(final View badge, final Listener listener) {
		badge.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					getLocationOnScreen(location);
					// The overlay's origin is saved first, because the same array is then
					// overwritten with the badge's origin.
					int ox = location[0], oy = location[1];
					v.getLocationOnScreen(location);
					// The anchor is the badge's centre: a badge at screen x 300 with width 20,
					// under an overlay at x 0, gives anchorX 310.
					anchorX = location[0] - ox + v.getWidth() / 2f;
					anchorY = location[1] - oy + v.getHeight() / 2f;
					fingerX = event.getRawX() - ox;
					fingerY = event.getRawY() - oy;
					dragging = true;
					// This keeps parent scrollers from taking over the move events in the middle
					// of a drag.
					if (v.getParent() != null)
						v.getParent().requestDisallowInterceptTouchEvent(true);
					listener.onStart();
					invalidate();
					return true;
				case MotionEvent.ACTION_MOVE:
					getLocationOnScreen(location);
					fingerX = event.getRawX() - location[0];
					fingerY = event.getRawY() - location[1];
					invalidate();
					return true;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Only a real lift past the break distance completes; a cancel always snaps
					// back, however far the finger went.
					boolean broke = event.getActionMasked() == MotionEvent.ACTION_UP && distance() > breakDistance;
					// dragging is cleared before the callbacks, so a listener that calls
					// isDragging sees false.
					dragging = false;
					invalidate();
					if (broke)
						listener.onComplete();
					else
						listener.onCancel();
					return true;
				}
				return false;
			}
		});
	}

	protected float distance() {
		float dx = fingerX - anchorX, dy = fingerY - anchorY;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	public boolean isDragging() {
		return dragging;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!dragging)
			return;
		float d = distance();
		// Past the break distance, or at zero distance, only the finger bubble is drawn. Just
		// before the break, the anchor circle shrinks to about 30% of the radius.
		if (d < breakDistance && d > 0) {
			// the neck thins as it stretches
			float anchorRadius = radius * (1f - d / breakDistance * 0.7f);
			// This is the unit normal to the anchor-to-finger line; the d > 0 check above keeps
			// the division defined.
			float nx = -(fingerY - anchorY) / d, ny = (fingerX - anchorX) / d;
			// Both curves bend through the midpoint, which pinches the neck.
			float cx = (anchorX + fingerX) / 2, cy = (anchorY + fingerY) / 2;
			path.reset();
			path.moveTo(anchorX + nx * anchorRadius, anchorY + ny * anchorRadius);
			path.quadTo(cx, cy, fingerX + nx * radius, fingerY + ny * radius);
			path.lineTo(fingerX - nx * radius, fingerY - ny * radius);
			path.quadTo(cx, cy, anchorX - nx * anchorRadius, anchorY - ny * anchorRadius);
			path.close();
			canvas.drawPath(path, paint);
			canvas.drawCircle(anchorX, anchorY, anchorRadius, paint);
		}
		canvas.drawCircle(fingerX, fingerY, radius, paint);
	}
}
