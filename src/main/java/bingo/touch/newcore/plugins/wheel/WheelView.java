/*
 * Draws a vertical picker from an AbstractWheelTextAdapter and turns vertical drags into item
 * changes. Touch moves feed scrollRows, which adds up scrollingOffset and steps currentItem
 * through changeItem; changeItem notifies every registered OnWheelChangedListener. onDraw then
 * paints the rows around currentItem, shifted by scrollingOffset. Row height is measured once from
 * item 0 and cached until a new adapter resets it. Lifting the finger or calling setCurrentItem
 * sets the offset back to zero, so the current row sits between the two lines.
 */
package bingo.touch.newcore.plugins.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker: visibleItems rows of the adapter with the current item in the middle between two
 * lines. Dragging moves the rows; on release the nearest row snaps to the middle. A cyclic wheel wraps
 * around at both ends.
 */
public class WheelView extends View {
	private AbstractWheelTextAdapter viewAdapter;
	private int currentItem;
	private int visibleItems = 5;
	private boolean cyclic;
	/**
	 * Called in the order added; a listener added twice is called twice.
	 */
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	/**
	 * 0 means not measured yet; getItemHeight fills it lazily and setViewAdapter clears it.
	 */
	private int itemHeight;
	/** How far the rows are dragged from their rest position, in pixels (positive = down). */
	private int scrollingOffset;
	private float lastTouchY;
	/**
	 * Row views indexed by draw slot, handed back to the adapter as convertView so onDraw reuses
	 * them from frame to frame.
	 */
	private List<View> rowViews = new ArrayList<View>();
	private Paint linePaint = new Paint();

	public WheelView(Context context) {
		super(context);
		initialize();
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	protected void initialize() {
		linePaint.setColor(0xFF2A7FD4);
		linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		// A new adapter's rows may differ in type and height, so the reuse cache and cached height
		// are dropped; requestLayout reruns onMeasure for the new widths.
		rowViews.clear();
		itemHeight = 0;
		scrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	public AbstractWheelTextAdapter getViewAdapter() {
		return viewAdapter;
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * Moves to index at once (animated is accepted but not animated). An index out of range wraps on a
	 * cyclic wheel and is ignored otherwise.
	 */
	public void setCurrentItem(int index, boolean animated) {
		int count = getItemsCount();
		if (count == 0)
			return;
		if (index < 0 || index >= count) {
			if (!cyclic)
				return;
			// Wraps into range, e.g. count 7: -1 gives (-1 + 7) % 7 = 6, and 9 gives (2 + 7) % 7 =
			// 2.
			index = (index % count + count) % count;
		}
		scrollingOffset = 0;
		changeItem(index);
		invalidate();
	}

	protected int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	private void changeItem(int index) {
		// The same index fires no listener; old is read before the write so listeners get both
		// values.
		if (index == currentItem)
			return;
		int old = currentItem;
		currentItem = index;
		for (OnWheelChangedListener listener : changingListeners)
			listener.onChanged(this, old, index);
	}

	private int getItemHeight() {
		// Measures item 0 with no size limits; when there are no items or the row measures 0,
		// falls back to 40 dp (80 px at density 2.0).
		if (itemHeight == 0 && getItemsCount() > 0) {
			View row = viewAdapter.getItem(0, null, null);
			row.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			itemHeight = row.getMeasuredHeight();
		}
		if (itemHeight <= 0)
			itemHeight = (int) (40 * getResources().getDisplayMetrics().density);
		return itemHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		// Width is the widest row; every item is built through the adapter on each measure.
		for (int i = 0; i < getItemsCount(); i++) {
			View row = viewAdapter.getItem(i, null, null);
			row.measure(unspecified, unspecified);
			width = Math.max(width, row.getMeasuredWidth());
		}
		// Height asks for visibleItems rows, e.g. 5 × 80 = 400 px, which resolveSize fits to the
		// parent's spec.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(getItemHeight() * visibleItems, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		if (count == 0)
			return;
		int rowHeight = getItemHeight();
		int width = getWidth();
		// Top of the middle row, e.g. (400 - 80) / 2 = 160.
		int centerTop = (getHeight() - rowHeight) / 2;
		// One spare row above and below the visible ones, so rows sliding in during a drag are
		// already painted: visibleItems 5 gives half 3, i from -3 to 3, seven rows.
		int half = visibleItems / 2 + 1;
		int slot = 0;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			// Off-end indices on a non-cyclic wheel leave blank space and use no slot.
			if (cyclic)
				index = (index % count + count) % count;
			else if (index < 0 || index >= count)
				continue;
			View row = viewAdapter.getItem(index, slot < rowViews.size() ? rowViews.get(slot) : null, null);
			if (slot < rowViews.size())
				rowViews.set(slot, row);
			else
				rowViews.add(row);
			slot++;
			// Each row is forced to the view's width and one row height and laid out at the
			// origin; the translate below moves it into place.
			row.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
			row.layout(0, 0, width, rowHeight);
			canvas.save();
			// E.g. centerTop 160, i = -1, rowHeight 80, offset 20 puts the row at y = 100.
			canvas.translate(0, centerTop + i * rowHeight + scrollingOffset);
			row.draw(canvas);
			canvas.restore();
		}
		canvas.drawLine(0, centerTop, width, centerTop, linePaint);
		canvas.drawLine(0, centerTop + rowHeight, width, centerTop + rowHeight, linePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0)
			return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = event.getY();
			ViewParent parent = getParent();
			// Keeps a scrolling parent from taking over the vertical drag.
			if (parent != null)
				parent.requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// Passes only the movement since the last event; lastTouchY is updated afterwards so
			// no distance is counted twice.
			scrollRows((int) (event.getY() - lastTouchY));
			lastTouchY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The item already changed during the drag, so release only snaps the offset back; no
			// listener fires here.
			scrollingOffset = 0;
			invalidate();
			break;
		}
		return true;
	}

	/** Drags the rows by dy pixels; each half row passed makes the next row the current one. */
	private void scrollRows(int dy) {
		int count = getItemsCount();
		int rowHeight = getItemHeight();
		scrollingOffset += dy;
		// Dragging down past half a row brings the previous item to the middle: rowHeight 80 and
		// offset 50 become offset -30 and currentItem - 1. On a cyclic wheel, item 0 wraps to (0 -
		// 1 + 7) % 7 = 6.
		while (scrollingOffset > rowHeight / 2) {
			if (!cyclic && currentItem == 0) {
				// At the first item of a non-cyclic wheel, the offset is held at half a row, so
				// the drag stops there.
				scrollingOffset = rowHeight / 2;
				break;
			}
			scrollingOffset -= rowHeight;
			changeItem((currentItem - 1 + count) % count);
		}
		while (scrollingOffset < -rowHeight / 2) {
			// The same limit at the last item when dragging up.
			if (!cyclic && currentItem == count - 1) {
				scrollingOffset = -rowHeight / 2;
				break;
			}
			scrollingOffset += rowHeight;
			changeItem((currentItem + 1) % count);
		}
		invalidate();
	}
}
