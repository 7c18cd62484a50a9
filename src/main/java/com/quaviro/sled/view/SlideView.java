/*
 * Lays the visible children side by side from x 0 and shows one of them by scrolling the group
 * itself. pageOffset turns an index into a scroll offset clamped to the row. setCurrentItem
 * records the index and either jumps there or starts the Scroller, which computeScroll advances
 * each frame. Interception and onTouchEvent share downX, lastX and dragging, and on release the
 * view snaps to the page whose offset is closest.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal row of pages, its children, shown one at a time. A child whose width is MATCH_PARENT
 * takes the whole width; others keep their own width, so a narrow last page (a delete button) is
 * revealed beside the first one. Pages are reached by setCurrentItem or, if dragging is allowed,
 * by a sideways drag that snaps to the nearest page. The listener hears every change of page.
 */
public class SlideView extends ViewGroup {

	public static abstract class OnSlideListener {
		protected void onIndexChanged(int currentIndex, int previousIndex) {
		}
	}

	public static final int DEFAULT_DURATION = 250;

	protected Scroller scroller;
	/**
	 * Index of the page being shown or slid to; it changes as soon as setCurrentItem runs, before
	 * the slide ends.
	 */
	protected int current;
	protected boolean canDrag = true;
	protected OnSlideListener listener;
	protected int touchSlop;
	protected float downX, lastX;
	protected boolean dragging;

	public SlideView(Context context) {
		super(context);
		initialize();
	}

	public SlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	protected void initialize() {
		scroller = new Scroller(getContext());
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			LayoutParams lp = child.getLayoutParams();
			// MATCH_PARENT and fixed widths are exact; WRAP_CONTENT may use up to the row's full
			// width.
			int cw = lp.width == LayoutParams.MATCH_PARENT ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
					: lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
			int ch = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
					: getChildMeasureSpec(heightMeasureSpec, 0, lp.height);
			child.measure(cw, ch);
			height = Math.max(height, child.getMeasuredHeight());
		}
		// An exact height from the parent wins over the tallest child.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
			height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		// children asked to match the height get it now that it is known
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE && child.getLayoutParams().height == LayoutParams.MATCH_PARENT
					&& child.getMeasuredHeight() != height)
				child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
		// The offset is reapplied only while no slide runs, so a new size keeps the current page
		// in view without cutting an animation short.
		if (scroller.isFinished())
			scrollTo(pageOffset(current), 0);
	}

	/** Scroll offset that shows page index: its left edge, but never past the end of the row. */
	protected int pageOffset(int index) {
		int left = 0, total = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			if (i < index)
				left += child.getMeasuredWidth();
			total += child.getMeasuredWidth();
		}
		// Example: pages 400 and 100 px wide in a 400 px view give page 1 an offset of min(400,
		// 100) = 100, which reveals just the narrow page; a row narrower than the view gives 0.
		return Math.max(0, Math.min(left, total - getWidth()));
	}

	public int getCurrent() {
		return current;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, DEFAULT_DURATION);
	}

	public void setCurrentItem(int index, Integer duration) {
		setCurrentItem(index, duration == null ? DEFAULT_DURATION : duration.intValue());
	}

	public void setCurrentItem(int index, int duration) {
		// The index is clamped to the children; with no children it becomes 0.
		index = Math.max(0, Math.min(index, getChildCount() - 1));
		int prev = current;
		current = index;
		// The distance is measured from the present scroll, so an interrupted slide carries on
		// from where it stopped.
		int dx = pageOffset(index) - getScrollX();
		if (!scroller.isFinished())
			scroller.abortAnimation();
		// Before layout the width is 0, so the offset is set at once.
		if (duration <= 0 || getWidth() == 0) {
			scrollTo(pageOffset(index), 0);
		} else {
			scroller.startScroll(getScrollX(), 0, dx, 0, duration);
			invalidate();
		}
		// The listener is told right away, not when the slide finishes.
		if (prev != index && listener != null)
			listener.onIndexChanged(index, prev);
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	public void setCanDrag(boolean canDrag) {
		this.canDrag = canDrag;
	}

	public void setListener(OnSlideListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!canDrag)
			return false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag starts only when the finger moves sideways more than the touch slop; from
			// then on the parent may not take the gesture, and returning true takes it from the
			// children.
			if (Math.abs(ev.getX() - downX) > touchSlop) {
				dragging = true;
				lastX = ev.getX();
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!canDrag)
			return super.onTouchEvent(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			return true;
		case MotionEvent.ACTION_MOVE:
			int max = pageOffset(getChildCount() - 1);
			// Moving the finger left raises the scroll, which stays between 0 and the last page's
			// offset.
			int x = (int) Math.max(0, Math.min(max, getScrollX() + lastX - ev.getX()));
			scrollTo(x, 0);
			lastX = ev.getX();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			int best = current, bestDist = Integer.MAX_VALUE;
			for (int i = 0; i < getChildCount(); i++) {
				// Example: offsets of 0 and 100 with the scroll at 60 snap to page 1; a tie keeps
				// the lower index.
				int d = Math.abs(pageOffset(i) - getScrollX());
				if (d < bestDist) {
					bestDist = d;
					best = i;
				}
			}
			setCurrentItem(best);
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
