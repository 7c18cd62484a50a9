// Stand-in for the MuPDF demo's ReaderView (com.artifex.mupdfdemo), written from the app's calls
// (view/PDFView). See README.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * Shows one page of its adapter at a time, filling the view. A horizontal fling turns the page;
 * onMoveToChild tells of each page shown; of a new adapter's first page at the next layout.
 */
public abstract class ReaderView extends AdapterView<Adapter> {
	private Adapter adapter;
	private int current;
	private View currentView;
	private boolean firstPagePending;
	private final GestureDetector gestureDetector;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			show(current);
		}
	};

	public ReaderView(Context context) {
		super(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				onTapMainDocArea();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				if (Math.abs(vx) <= Math.abs(vy))
					return false;
				// This stub turns one whole page per horizontal fling and has no dragging or pinch
				// zoom, unlike MuPDF's ReaderView, which scrolls pages under the finger and scales
				// them.
				setDisplayedViewIndex(current + (vx < 0 ? 1 : -1));
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				onDocMotion();
				return false;
			}
		});
	}

	protected void onTapMainDocArea() {
	}

	protected void onDocMotion() {
	}

	protected void onMoveToChild(int i) {
	}

	@Override
	public Adapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if (adapter != null)
			adapter.registerDataSetObserver(observer);
		current = 0;
		firstPagePending = true;
		show(0);
	}

	@Override
	public View getSelectedView() {
		return currentView;
	}

	@Override
	public void setSelection(int position) {
		setDisplayedViewIndex(position);
	}

	public View getDisplayedView() {
		return currentView;
	}

	public int getDisplayedViewIndex() {
		return current;
	}

	public void setDisplayedViewIndex(int i) {
		if (adapter == null || i < 0 || i >= adapter.getCount())
			return;
		show(i);
	}

	/**
	 * This stub keeps only the shown page as a child, while MuPDF's ReaderView also lays out the
	 * pages on either side of it for scrolling.
	 */
	private void show(int i) {
		if (adapter == null || adapter.getCount() == 0)
			return;
		current = Math.max(0, Math.min(i, adapter.getCount() - 1));
		View old = currentView;
		currentView = adapter.getView(current, old, this);
		if (currentView != old) {
			removeAllViewsInLayout();
			addViewInLayout(currentView, 0, generateDefaultLayoutParams(), true);
		}
		requestLayout();
		invalidate();
		if (!firstPagePending)
			onMoveToChild(current);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (currentView != null)
			currentView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (currentView != null)
			currentView.layout(0, 0, right - left, bottom - top);
		if (firstPagePending && currentView != null) {
			firstPagePending = false;
			onMoveToChild(current);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}
}
