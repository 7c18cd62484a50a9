/*
 * Keeps one ItemMeta per adapter position in metaList, rebuilt whenever the adapter reports a
 * change. Each item is placed by its index field rather than its list position, so reordering is
 * just renumbering indexes and re-sorting. The grid intercepts every touch. A GestureDetector
 * turns touches into taps and long presses, while onTouchEvent moves the dragged view, renumbers
 * items as it passes over them, or scrolls sideways between pages and snaps to one on release.
 * Pages sit side by side, each one view width wide, and the current page is shown by scrolling.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the adapter's items, pageRowCount rows by pageColCount columns a page, paged sideways
 * (or, without paging support, one page as tall as needed). A tap on an item calls the listener's
 * click; a long press starts dragging it (unless ignoreItem says no): it follows the finger, the
 * others make room for it, and on release the listener's dragEnd gets it at its new index.
 */
public class DragGridView extends ViewGroup {

	/** One item of the grid: its view, its adapter object and its place in the order. */
	public static class ItemMeta {
		public View itemView;
		public Object data;
		public int index;
	}

	/** What the grid tells its owner. */
	public static abstract class DragGridViewListener {
		protected DragGridView gridView;

		protected void click(ItemMeta clickMeta) {
		}

		/** True keeps the item out of dragging (it can still be clicked). */
		protected boolean ignoreItem(ItemMeta itemMeta) {
			return false;
		}

		protected void pageChanged(int oldIndex, int newIndex) {
		}

		/** Every touch event on an item, before the grid reacts (for pressed looks). */
		protected void onItemTouch(View v, MotionEvent event) {
		}

		protected void dragBegin(ItemMeta selectedMeta) {
		}

		protected void drag(ItemMeta selectedMeta, MotionEvent event) {
		}

		/** The dragged item was dropped; returning true means the owner took it away. */
		protected boolean dragEnd(ItemMeta selectedMeta) {
			return false;
		}

		protected List<ItemMeta> getMetaList() {
			return gridView == null ? new ArrayList<ItemMeta>() : gridView.getMetaList();
		}
	}

	protected ListAdapter adapter;
	/**
	 * Ordered by ItemMeta.index: rebuild fills it in adapter order, and sortMetas re-sorts it
	 * after each drag step, so list order and index agree.
	 */
	protected final List<ItemMeta> metaList = new ArrayList<ItemMeta>();
	protected DragGridViewListener listener;
	protected int pageRowCount = 2;
	protected int pageColCount = 4;
	protected boolean supportPage = true;
	protected int innerTopPadding;
	protected int currentPage;
	protected int cellWidth, cellHeight;

	protected GestureDetector gestureDetector;
	/**
	 * The item under the ACTION_DOWN of the current gesture, so later events of that gesture reach
	 * its onItemTouch even after the finger leaves it; cleared on up or cancel.
	 */
	protected ItemMeta touchMeta;
	/**
	 * Non-null only from a long press to the next up or cancel; onLayout skips this item so the
	 * position set from the finger is not overwritten.
	 */
	protected ItemMeta dragMeta;
	/**
	 * Finger offset inside the dragged cell at the long press, in content coordinates, so the item
	 * keeps the same grip point under the finger while it moves.
	 */
	protected float dragDx, dragDy;
	protected float downX, lastX;
	/**
	 * Set once a sideways move passes touchSlop, and kept for the rest of the gesture so small
	 * later moves still scroll.
	 */
	protected boolean paging;
	protected int touchSlop;

	/**
	 * Any change or invalidation rebuilds every item view.
	 */
	protected final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}

		@Override
		public void onInvalidated() {
			rebuild();
		}
	};

	public DragGridView(Context context) {
		super(context);
		initialize();
	}

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	protected void initialize() {
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				ItemMeta meta = metaAt(e.getX(), e.getY());
				if (meta != null && listener != null)
					listener.click(meta);
				return meta != null;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				ItemMeta meta = metaAt(e.getX(), e.getY());
				if (meta != null && (listener == null || !listener.ignoreItem(meta)))
					startDrag(meta, e);
			}
		});
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if (adapter != null)
			adapter.registerDataSetObserver(observer);
		rebuild();
	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	protected void rebuild() {
		removeAllViews();
		// The previous views are kept so the adapter can get the view at the same position back as
		// convertView.
		List<ItemMeta> old = new ArrayList<ItemMeta>(metaList);
		metaList.clear();
		if (adapter == null)
			return;
		for (int i = 0; i < adapter.getCount(); i++) {
			ItemMeta meta = new ItemMeta();
			meta.index = i;
			meta.data = adapter.getItem(i);
			meta.itemView = adapter.getView(i, i < old.size() ? old.get(i).itemView : null, this);
			metaList.add(meta);
			addView(meta.itemView);
		}
		// Pulls currentPage back when the list shrinks; getPageCount is at least 1, so the result
		// stays at 0 or more. For example, with 8 per page, page 1 of 9 items becomes page 0 when
		// the count drops to 5; the layout requested next scrolls there.
		currentPage = Math.min(currentPage, getPageCount() - 1);
		requestLayout();
	}

	public List<ItemMeta> getMetaList() {
		return metaList;
	}

	public ItemMeta getMetaByData(Object data) {
		// Matches by identity or equals, so a null argument finds an item whose data is null.
		for (ItemMeta meta : metaList)
			if (meta.data == data || (meta.data != null && meta.data.equals(data)))
				return meta;
		return null;
	}

	public void setOnDragGridViewListener(DragGridViewListener listener) {
		this.listener = listener;
		if (listener != null)
			listener.gridView = this;
	}

	public void setPageRowCount(int pageRowCount) {
		this.pageRowCount = Math.max(1, pageRowCount);
		requestLayout();
	}

	public int getPageRowCount() {
		return pageRowCount;
	}

	public void setPageColCount(int pageColCount) {
		this.pageColCount = Math.max(1, pageColCount);
		requestLayout();
	}

	public int getPageColCount() {
		return pageColCount;
	}

	public void setSupportPage(boolean supportPage) {
		this.supportPage = supportPage;
		requestLayout();
	}

	public void setInnerTopPadding(int innerTopPadding) {
		this.innerTopPadding = innerTopPadding;
		requestLayout();
	}

	protected int perPage() {
		return pageRowCount * pageColCount;
	}

	public int getPageCount() {
		if (!supportPage)
			return 1;
		// Ceiling division: 9 items at 2×4 per page give (9+7)/8 = 2 pages; an empty grid still
		// counts as one page.
		return Math.max(1, (metaList.size() + perPage() - 1) / perPage());
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int page) {
		page = Math.max(0, Math.min(page, getPageCount() - 1));
		int old = currentPage;
		currentPage = page;
		// Each page is exactly one view width, so page n starts at n × getWidth().
		scrollTo(page * getWidth(), 0);
		if (old != page && listener != null)
			listener.pageChanged(old, page);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Integer division: a width of 1078 with 4 columns gives 269-pixel cells and leaves 2
		// pixels unused at the right.
		cellWidth = width / pageColCount;
		cellHeight = 0;
		for (ItemMeta meta : metaList) {
			meta.itemView.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			cellHeight = Math.max(cellHeight, meta.itemView.getMeasuredHeight());
		}
		// Every cell takes the tallest item's height; with no items the cell falls back to a
		// square.
		if (cellHeight == 0)
			cellHeight = cellWidth;
		// With paging, the height covers at least one row and at most pageRowCount rows (5 items
		// in 4 columns give 2 rows). Without paging it covers every row, and zero items give zero
		// height plus innerTopPadding.
		int rows = supportPage ? Math.min(pageRowCount, Math.max(1, (metaList.size() + pageColCount - 1) / pageColCount))
				: (metaList.size() + pageColCount - 1) / pageColCount;
		setMeasuredDimension(width, resolveSize(innerTopPadding + rows * cellHeight, heightMeasureSpec));
	}

	protected int cellLeft(int index) {
		int page = supportPage ? index / perPage() : 0;
		int inPage = supportPage ? index % perPage() : index;
		// Without paging, every item sits on page 0 and the index runs straight through the rows.
		// With 2×4 paging and 270-pixel cells on a 1080-wide grid, index 10 is page 1, slot 2, so
		// left = 1080 + 2×270 = 1620.
		return page * getWidth() + (inPage % pageColCount) * cellWidth;
	}

	protected int cellTop(int index) {
		int inPage = supportPage ? index % perPage() : index;
		return innerTopPadding + (inPage / pageColCount) * cellHeight;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (ItemMeta meta : metaList) {
			if (meta == dragMeta)
				continue;
			int left = cellLeft(meta.index), top = cellTop(meta.index);
			meta.itemView.layout(left, top, left + cellWidth, top + cellHeight);
		}
		// Re-applies the scroll after layout so the current page stays aligned if the width
		// changed.
		if (supportPage)
			scrollTo(currentPage * getWidth(), 0);
	}

	/** The item whose cell holds the point (view coordinates), or null. */
	protected ItemMeta metaAt(float x, float y) {
		// Adding getScrollX turns a view-space touch into content space, where cellLeft works.
		float gx = x + getScrollX();
		for (ItemMeta meta : metaList) {
			int left = cellLeft(meta.index), top = cellTop(meta.index);
			if (gx >= left && gx < left + cellWidth && y >= top && y < top + cellHeight)
				return meta;
		}
		return null;
	}

	protected void startDrag(ItemMeta meta, MotionEvent e) {
		dragMeta = meta;
		dragDx = e.getX() + getScrollX() - cellLeft(meta.index);
		dragDy = e.getY() - cellTop(meta.index);
		// Raises the dragged view in drawing order so it passes over the other items.
		meta.itemView.bringToFront();
		// Stops parent views from taking over the gesture while an item is being dragged.
		getParent().requestDisallowInterceptTouchEvent(true);
		if (listener != null)
			listener.dragBegin(meta);
	}

	/** Moves the dragged item to the index under the finger, shifting the ones between. */
	protected void moveDragTo(float x, float y) {
		ItemMeta over = metaAt(x, y);
		// Ignored items are never displaced, so hovering over one changes nothing.
		if (over == null || over == dragMeta || (listener != null && listener.ignoreItem(over)))
			return;
		int from = dragMeta.index, to = over.index;
		for (ItemMeta meta : metaList) {
			if (meta == dragMeta)
				continue;
			// Example: dragging index 1 onto index 3 turns items 2 and 3 into 1 and 2 and the
			// dragged item into 3; dragging 3 onto 1 turns items 1 and 2 into 2 and 3.
			if (from < to && meta.index > from && meta.index <= to)
				meta.index--;
			else if (from > to && meta.index >= to && meta.index < from)
				meta.index++;
		}
		dragMeta.index = to;
		sortMetas();
		requestLayout();
	}

	protected void sortMetas() {
		java.util.Collections.sort(metaList, new java.util.Comparator<ItemMeta>() {
			@Override
			public int compare(ItemMeta a, ItemMeta b) {
				return a.index - b.index;
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		ItemMeta meta = ev.getActionMasked() == MotionEvent.ACTION_DOWN ? metaAt(ev.getX(), ev.getY()) : touchMeta;
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			touchMeta = meta;
		if (meta != null && listener != null)
			listener.onItemTouch(meta.itemView, ev);
		// Always intercepts, so child views never receive touches directly; they see them only
		// through onItemTouch.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// ACTION_DOWN was already reported from onInterceptTouchEvent, so it is skipped here to
		// avoid a second report.
		if (touchMeta != null && listener != null && ev.getActionMasked() != MotionEvent.ACTION_DOWN)
			listener.onItemTouch(touchMeta.itemView, ev);
		// The detector sees every event, including the down, so a tap or long press can fire
		// within the same gesture handled below.
		gestureDetector.onTouchEvent(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			paging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (dragMeta != null) {
				// Places the dragged view under the finger directly, since onLayout skips it.
				int left = (int) (ev.getX() + getScrollX() - dragDx), top = (int) (ev.getY() - dragDy);
				dragMeta.itemView.layout(left, top, left + cellWidth, top + cellHeight);
				moveDragTo(ev.getX(), ev.getY());
				if (listener != null)
					listener.drag(dragMeta, ev);
			} else if (supportPage && getPageCount() > 1 && (paging || Math.abs(ev.getX() - downX) > touchSlop)) {
				paging = true;
				int max = (getPageCount() - 1) * getWidth();
				// Moves the content opposite to the finger, clamped between the first page and the
				// start of the last one.
				scrollTo((int) Math.max(0, Math.min(max, getScrollX() + lastX - ev.getX())), 0);
			}
			lastX = ev.getX();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragMeta != null) {
				ItemMeta dropped = dragMeta;
				dragMeta = null;
				// When the listener reports that it removed the item, no layout is requested here,
				// so the view stays where it was dropped.
				boolean removed = listener != null && listener.dragEnd(dropped);
				if (!removed)
					requestLayout();
			} else if (paging) {
				float moved = ev.getX() - downX;
				int page = currentPage;
				// Turns the page only past a quarter of the width. On a 1080-wide grid, a
				// 300-pixel leftward swipe goes forward one page, while 200 pixels returns to the
				// current page; setCurrentPage clamps the result.
				if (moved < -getWidth() / 4f)
					page++;
				else if (moved > getWidth() / 4f)
					page--;
				setCurrentPage(page);
			}
			paging = false;
			touchMeta = null;
			return true;
		}
		return true;
	}
}
