/*
 * Shows adapter items as a paged grid of rowCount by colCount cells, with pages placed side by
 * side horizontally. Horizontal swipes scroll the pages and snap to one with a Scroller. A long
 * press on an item starts a drag that reorders the other items and flips pages near the screen
 * edges. setAdapter must run first: it rebuilds the children and metaList, and the next layout
 * records each slot's rect in positionList. ItemMeta.changeIndex and resetPosition read those
 * rects. DesktopViewListener hears each event and can veto items or keep a dropped item where it
 * lands.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Scroller;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.util.UnitConverter;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

public class DesktopView extends ViewGroup {
	/**
	 * Quintic ease-out, (t-1)^5+1. For example t=0 gives 0, t=0.5 gives 0.96875 and t=1 gives 1,
	 * so page snaps start fast and settle slowly.
	 */
	protected final static Interpolator tnterpolator = new Interpolator() {
		@Override
		public float getInterpolation(float t) {
			t -= 1.0f;
			return t * t * t * t * t + 1;
		}
	};

	protected static final int TOUCH_STATE_REST = 0;
	protected static final int TOUCH_STATE_SCROLLING = 1;
	protected final String TAG = "DesktopView";
	/**
	 * Five rows by four columns gives 20 items per page.
	 */
	protected int rowCount = 5;
	protected int colCount = 4;
	protected int pageCount;
	protected int currentPage;
	/**
	 * Slot rectangles are recorded once, in child order, during the first layout after setAdapter.
	 * Entry i is the home cell of grid slot i.
	 */
	protected List<Rect> positionList = new ArrayList<Rect>();
	/**
	 * Kept in slot order, so metaList.get(i).index == i after every reorder done by changeIndex.
	 */
	protected List<ItemMeta> metaList = new ArrayList<ItemMeta>();
	/**
	 * Set by setAdapter. onLayout places children only while this is true, then clears it.
	 */
	protected boolean firstLayout = false;
	protected BaseAdapter adapter;
	protected Scroller scroller;
	protected int touchSlop;
	protected VelocityTracker velocityTracker;
	protected int touchState = TOUCH_STATE_REST;
	protected GestureDetector gestureDetector;
	protected DesktopViewListener listener;
	protected ImageView selectedBorderView;
	protected int innerPaddingTop;
	/**
	 * Set when an item gets ACTION_DOWN and cleared on up or cancel. A long press promotes it to
	 * selectedMeta, which stays non-null for the whole drag.
	 */
	protected ItemMeta clickMeta;
	protected ItemMeta selectedMeta;
	/**
	 * True while an edge page flip is posted on the UI handler and not yet cancelled.
	 */
	protected boolean isWaitSwitch;
	protected Runnable switchRunnable;
	/**
	 * Measured in raw pixels from either screen edge, with no dip conversion.
	 */
	protected int switchSlop;
	protected int screenWidth;
	
	
	public DesktopView(Context context) {
		super(context);
		// 44 dip converted to pixels keeps the grid below the top area.
		innerPaddingTop = (int)UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 44);
		switchSlop = 50;
		initialize();
	}

	public DesktopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		innerPaddingTop = (int)UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 44);
		switchSlop = 50;
		initialize();
	}

	public DesktopView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		innerPaddingTop = (int)UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 44);
		switchSlop = 50;
		initialize();
	}
	
	public int getInnerPaddingTop() {
		return innerPaddingTop;
	}

	protected void initialize()
	{
		scroller = new Scroller(getContext(), tnterpolator);
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		// A page swipe starts only after five times the system slop. For example, an 8px slop
		// needs more than 40px of horizontal travel, so small moves during a tap or long press do
		// not start paging.
		touchSlop = configuration.getScaledTouchSlop() * 5;
		// The detector is fed by each item's own touch listener, not by this view's touch
		// handling.
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				if(clickMeta != null) {
					// Items the listener ignores cannot be picked up. bringToFront makes the
					// dragged view draw above its neighbours.
					if(listener == null || !listener.ignoreItem(clickMeta)) {
						selectedMeta = clickMeta;
						showSelectedBorder(selectedMeta.index);
						selectedMeta.itemView.bringToFront();
						if(listener != null)
							listener.dragBegin(selectedMeta);
						super.onLongPress(e);
					}
				}
			}
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// The item listener feeds this detector before its switch runs. That means
				// clickMeta is still set here and is only cleared afterwards by the ACTION_UP
				// branch.
				if(listener != null)
					listener.click(clickMeta);
				return super.onSingleTapUp(e);
			}
			
		});
		DisplayMetrics dm = UnitConverter.getDisplayMetrics(getContext());
		screenWidth = dm.widthPixels;
	}
	
	/**
	 * One per adapter item. rect is the item's current home slot, data is the adapter item, and
	 * animator is the running return animation, if any.
	 */
	public class ItemMeta {
		public Rect rect;
		public View itemView;
		public int index;
		public ValueAnimator animator;
		public Object data;
		
		/**
		 * Moves this meta to newIndex in metaList and takes that slot's rect. For example, [A,B,C]
		 * with A.changeIndex(2) becomes [B,C,A]. It does not renumber the other metas, so callers
		 * must shift them.
		 */
		public void changeIndex(int newIndex) {
			index = newIndex;
			rect = positionList.get(newIndex);
			metaList.remove(this);
			metaList.add(newIndex, this);
		}
		
		/**
		 * Animates the view from where it is now to its home rect over 500ms. It cancels any
		 * earlier animation first, so only one runs per item.
		 */
		public void resetPosition() {
			final Rect tarRect = rect;
			final int fromLeft = itemView.getLeft();
			final int fromTop = itemView.getTop();
			ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
			animator.setDuration(500);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					float ratio = (Float)valueAnimator.getAnimatedValue();
					// Linear blend. For example, fromLeft 100, target 300 and ratio 0.5 give x
					// 200.
					int x = (int)(fromLeft + (tarRect.left - fromLeft) * ratio);
					int y = (int)(fromTop + (tarRect.top - fromTop) * ratio);
					itemView.layout(x, y, x + itemView.getWidth(), y + itemView.getHeight());
				}
			});
			if(this.animator != null)
				this.animator.cancel();
			this.animator = animator;
			this.animator.start();
		}
	}
	
	/**
	 * Every callback defaults to a no-op. If dragEnd returns true, the dropped item is not
	 * animated back. If ignoreItem returns true, an item cannot be dragged or used as a drop slot.
	 */
	public class DesktopViewListener {
		protected void dragBegin(final DesktopView.ItemMeta selectedMeta) {}
		protected boolean dragEnd(final DesktopView.ItemMeta selectedMeta) { return false; }
		protected void pageChanged(int oldIndex, int newIndex) {}
		protected void click(final ItemMeta clickMeta) {}
		protected void drag(final DesktopView.ItemMeta selectedMeta, final MotionEvent event) {}
		protected boolean ignoreItem(final DesktopView.ItemMeta itemMeta) { return false; }
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		// Each child is offered one column of the inner width. For example, 720px with no padding
		// gives 180px.
		int childWidth = (getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) / colCount;
		
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, 0, child
					.getLayoutParams().height);
			LayoutParams lp = child.getLayoutParams();
			int childWidthSpec;
			int childHeightSpec2;
			int width = childWidth;
			int height = MeasureSpec.getSize(childHeightSpec);
			// A fixed width or MATCH_PARENT is measured EXACTLY, with MATCH_PARENT meaning the
			// column width. WRAP_CONTENT is measured AT_MOST the column width.
			if(lp.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
				childWidthSpec = MeasureSpec.EXACTLY;
				width = lp.width;
				if(width == ViewGroup.LayoutParams.MATCH_PARENT)
					width = childWidth;
			} else {
				childWidthSpec = MeasureSpec.AT_MOST;
			}

			// Height follows the same rule, but MATCH_PARENT uses the size from the parent-derived
			// child spec.
			if(lp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
				childHeightSpec2 = MeasureSpec.EXACTLY;
				height = lp.height;
				if(height == ViewGroup.LayoutParams.MATCH_PARENT)
					height = MeasureSpec.getSize(childHeightSpec);
			}else {
				childHeightSpec2 = MeasureSpec.AT_MOST;
			}
			int verSpec = MeasureSpec.makeMeasureSpec(width, childWidthSpec);
			int horSpec = MeasureSpec.makeMeasureSpec(height, childHeightSpec2);
			
			child.measure(verSpec, horSpec); // 请求viewchild
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Only the first layout after setAdapter places the children. Later layouts leave them
		// alone because drags and resetPosition move them directly.
		int right = r - l;
		int childLeft = getPaddingLeft();
		int childTop = innerPaddingTop;
		int pageSize = rowCount * colCount;
		int page = 0;
		if(firstLayout) {
			final int count = getChildCount();
			int i = 0;
			while (i < count) {
				View child = getChildAt(i);
				int childWidth = child.getMeasuredWidth();
				int childHeight = child.getMeasuredHeight();
				// The page is updated before the row check. At child 20, which is also a multiple
				// of 4, childLeft therefore jumps to paddingLeft + 1*width, and the top then
				// resets below.
				if (i != 0 && i % pageSize == 0)
					page = i / pageSize;
				// A new row starts every colCount children. The row height is the current child's
				// measured height.
				if(i != 0 && i % colCount == 0) {
					childLeft = getPaddingLeft() + (page * right);
					childTop += childHeight;
				}
				
				if (i != 0 && i % pageSize == 0)
					childTop = innerPaddingTop;
				child.layout(childLeft, childTop, childLeft + childWidth, childTop
						+ childHeight);
				// Relies on metaList having one entry per child in the same order, which
				// setAdapter builds in parallel with addView.
				if(firstLayout) {
					Rect rect = new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
					positionList.add(rect);
					ItemMeta meta = metaList.get(i);
					meta.rect = rect;
				}
				childLeft += childWidth;
				i++;
			}
			firstLayout = false;
		}
	}
	
	float lastMotionX, lastMotionY;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final float x = ev.getX();
		final float y = ev.getY();

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			
			touchState = scroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			lastMotionX = x;
			lastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchState == TOUCH_STATE_REST) {
				final int xDiff = (int) Math.abs(x - lastMotionX);

				if (xDiff > touchSlop) {
					touchState = TOUCH_STATE_SCROLLING;
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final float x = ev.getX();
		final float y = ev.getY();

		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(ev);

		switch (ev.getAction()) {
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (touchState == TOUCH_STATE_SCROLLING) {
				// Velocity is in px per second. A fling over 1000 to the right goes back a page,
				// one over 1000 to the left goes forward, and anything slower picks the nearest
				// page. For example, scrollX 1100 with width 720 rounds 1.53 to page 2.
				velocityTracker.computeCurrentVelocity(1000);
				int velocityX = (int) velocityTracker.getXVelocity();

				int newPage = currentPage;
				if (velocityX > 1000) {
					newPage--;
				} else if (velocityX < -1000) {
					newPage++;
				} else {
					newPage = (int) Math.round(1.0d * getScrollX() / getWidth());
				}

				snapToPage(newPage);
				if (velocityTracker != null) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
				touchState = TOUCH_STATE_REST;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Crossing the slop here only switches state. That event does not scroll, and later
			// moves do.
			if (touchState == TOUCH_STATE_REST) {
				final int xDiff = (int) Math.abs(x - lastMotionX);
				if (xDiff > touchSlop) {
					touchState = TOUCH_STATE_SCROLLING;
					break;
				} 
			}
			if (touchState == TOUCH_STATE_SCROLLING) {
				// A positive deltaX means the finger moved left, so the content scrolls right.
				int deltaX = (int) (lastMotionX - x);
				lastMotionX = x;
				lastMotionY = y;
				
				int currentX = getScrollX();
				// Past the first page or the last page, movement is cut to a third as resistance.
				// For example, deltaX -30 at scrollX 0 scrolls -10.
				if(deltaX < 0) {
					if(currentX > 0)
						scrollBy(deltaX, 0);
					else 
						scrollBy(deltaX / 3, 0);
				} else if(deltaX > 0) {
					// Remaining distance to the last page's start. For example, 3 pages of width
					// 720 at scrollX 1000 gives 2160-1000-720=440, so the move is applied in full.
					int offX = pageCount * getWidth() - currentX - getWidth();
					if(offX > 0)
						scrollBy(deltaX, 0);
					else
						scrollBy(deltaX / 3, 0);
				}
			}
			break;
		default:
			break;
		}
		return true;
	}

	protected void snapToPage(int newPage) {
		// Clamps to 0..pageCount-1, or to 0 when there are no pages. The listener is told even
		// when the page does not change.
		if(newPage < 0)
			newPage = 0;
		else if(newPage >= pageCount) {
			if(pageCount > 0)
				newPage = pageCount - 1;
			else 
				newPage = 0;
		}
		int oldPage = currentPage;
		currentPage = newPage;
		if(listener != null)
			listener.pageChanged(oldPage, newPage);
		
		int interNewPage = currentPage * getWidth();
		int interVal = interNewPage - getScrollX();
		final int ANIMATION_MAX_INTERVAL = 2;
		final int ANIMATION_MAX_DURATION = 1000;
		// 2ms per pixel, capped at one second. For example, 300px takes 600ms and 720px takes
		// 1000ms.
		int duration = Math.abs(interVal) * ANIMATION_MAX_INTERVAL;
		if (duration > ANIMATION_MAX_DURATION)
			duration = ANIMATION_MAX_DURATION;
		
		scroller.startScroll(getScrollX(), getScrollY(), interVal, getScrollY(), duration);
		invalidate();
	}
	
	public List<ItemMeta> getMetaList() {
		return metaList;
	}
	
	public int getColcount() {
		return colCount;
	}
	
	public int getPageCount() {
		return pageCount;
	}
	
	@Override
	public void computeScroll() {
		// Runs each frame while the snap animation is active, and keeps requesting frames until
		// the Scroller finishes.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	/**
	 * Replaces every child and meta with fresh views from the adapter (no view reuse) and clears
	 * the recorded slots. firstLayout makes the next layout record them again.
	 */
	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
		removeAllViews();
		firstLayout = true;
		positionList.clear();
		metaList.clear();
		
		final int len = adapter.getCount();
		for (int i = 0; i < len; i++) {
			final View child = adapter.getView(i, null, this);
			child.setOnTouchListener(new OnTouchListener() {
				float offsetX, offsetY;
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Converts the event into this view's content coordinates, so hit tests match
					// the slot rects even while the item has moved.
					float x = event.getX() + v.getLeft();
					float y = event.getY() + v.getTop();
					// Fed before the switch so the long-press timer starts on ACTION_DOWN and
					// onSingleTapUp still sees clickMeta.
					gestureDetector.onTouchEvent(event);
					
					boolean result = false;
					switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						for (int i = 0; i < metaList.size(); i++) {
							ItemMeta tar = metaList.get(i);
							if(tar.itemView.equals(child)) {
								clickMeta = tar;
								Rect tarRect = tar.rect;
								// Keeps the finger's offset from the item's corner, so a dragged
								// item does not jump under the finger.
								offsetX = tarRect.left - x;
								offsetY = tarRect.top - y;
							}
						}
						result = true;
						break;
					}
					case MotionEvent.ACTION_MOVE: {
						if(selectedMeta != null) {
							// Stops this view from intercepting and page-scrolling while an item
							// is being dragged.
							requestDisallowInterceptTouchEvent(true);
							
							View view = selectedMeta.itemView;
							int left = (int)(offsetX + x);
							int top = (int)(offsetY + y);
							view.layout(left, top, left + view.getWidth(), top + view.getHeight());

							int position = -1;
							for (int i = 0; i < metaList.size(); i++) {
								ItemMeta itemMeta = metaList.get(i);
								// The drop slot is the first home rect under the finger that the
								// listener does not ignore. Hovering over the item's own slot
								// leaves its index unchanged.
								if(itemMeta.rect.contains((int)x, (int)y) && (listener == null || !listener.ignoreItem(itemMeta))) {
									position = itemMeta.index;
									break;
								}
							}
							
							// not over any item: move to the last visible position
							if(position == -1) {
								position = 0;
								for (ItemMeta itemMeta : metaList) {
									// For example, 7 visible items give position 6.
									if(itemMeta.itemView.getVisibility() == View.VISIBLE)
										position++;
								}
								position--;
							}
							
							// After the dragged meta moves, each other meta between the old and
							// new index shifts one slot toward the vacated one. For example,
							// dragging from 2 to 5 renumbers the items at 3, 4 and 5 to 2, 3 and
							// 4, and each animates to its new slot.
							if(position != selectedMeta.index) {
								int tarIndex = selectedMeta.index;
								int newIndex = position;
								selectedMeta.changeIndex(newIndex);
								showSelectedBorder(newIndex);
								for (int i = Math.min(tarIndex, newIndex); i <= Math.max(tarIndex, newIndex); i++) {
									ItemMeta itemMeta = metaList.get(i);
									View itemView = itemMeta.itemView;
									if(itemView.equals(view))
										continue;
									if(tarIndex < newIndex) {
										itemMeta.index -= 1;
										itemMeta.changeIndex(itemMeta.index);
									} else {
										itemMeta.index += 1;
										itemMeta.changeIndex(itemMeta.index);
									}
									itemMeta.resetPosition();
								}
							}
							
							// dragging near the screen edge switches pages after a delay
							int rawX = (int)event.getRawX();
							// The edge band is switchSlop pixels wide on each side. The first flip
							// comes after 1000ms, then the runnable reposts itself every 2000ms
							// while the finger stays in the band. Leaving the band cancels it, and
							// snapToPage clamps at the end pages.
							boolean edge1 = (rawX - switchSlop) < 0;
							boolean edge2 = (rawX + switchSlop) > screenWidth;
							boolean in = !edge1 && !edge2;
							if(!in && !isWaitSwitch) {
								isWaitSwitch = true;
								switchRunnable = new Runnable() {
									@Override
									public void run() {
										if((rawX - switchSlop) < 0)
											snapToPage(currentPage - 1);
										else
											snapToPage(currentPage + 1);
										CMBaseApplication.uiHandler.postDelayed(switchRunnable, 2000);
									}
								};
								CMBaseApplication.uiHandler.postDelayed(switchRunnable, 1000);
							} else if(in && isWaitSwitch) {
								isWaitSwitch = false;
								CMBaseApplication.uiHandler.removeCallbacks(switchRunnable);
							}
							
							if(listener != null)
								listener.drag(selectedMeta, event);
						}
						result = true;
						break;
					}
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL: {
						if(selectedMeta != null) {
							// Pending edge flips are cancelled before the drop is reported, so the
							// page cannot change after release.
							if(isWaitSwitch) {
								CMBaseApplication.uiHandler.removeCallbacks(switchRunnable);
								isWaitSwitch = false;
							}
							boolean needReset = true;
							if(listener != null)
								needReset = !listener.dragEnd(selectedMeta);
							if(needReset)
								selectedMeta.resetPosition();
							selectedMeta = null;
							hideSelectedBorder();
						}
						// Cleared for every release, including a plain tap.
						clickMeta = null;
						break;
					}
					}
					return result;
				}
			});
			
			addView(child);
			
			ItemMeta meta = new ItemMeta();
			meta.index = i;
			meta.itemView = child;
			meta.data = adapter.getItem(i);
			metaList.add(meta);
		}
		// Rounds up. For example, 21 items at 20 per page make 2 pages.
		pageCount = (int) Math.ceil(1.0d * getChildCount() / (rowCount * colCount));
	}

	/**
	 * Creates the highlight lazily with 5 dip padding. It is re-added if setAdapter's
	 * removeAllViews detached it. It is placed only when the slot has been recorded by a layout.
	 */
	protected void showSelectedBorder(int index) {
		if(selectedBorderView == null) {
			selectedBorderView = new ImageView(getContext());
			int padding = (int)UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 5);
			selectedBorderView.setPadding(padding, padding, padding, padding);
			addView(selectedBorderView);
		}
		if(selectedBorderView.getParent() == null)
			addView(selectedBorderView);
		if(index < positionList.size()) {
			Rect rect = positionList.get(index);
			selectedBorderView.setVisibility(View.VISIBLE);
			selectedBorderView.layout(rect.left, rect.top, rect.right, rect.bottom);
		}
	}
	
	public int getCurrentPage() {
		return currentPage;
	}

	/**
	 * Called only at drag end, after a long press has already created the border through
	 * showSelectedBorder.
	 */
	protected void hideSelectedBorder() {
		selectedBorderView.setVisibility(View.INVISIBLE);
	}
	
	public void setOnDesktopViewListener(DesktopViewListener listener) {
		this.listener = listener;
	}

	/**
	 * Linear scan that returns the first meta whose data equals the argument, or null. A null
	 * argument throws NullPointerException because equals is called on it.
	 */
	public ItemMeta getMetaByData(Object data) {
		for (ItemMeta meta : metaList) {
			if(data.equals(meta.data))
				return meta;
		}
		return null;
	}
}
