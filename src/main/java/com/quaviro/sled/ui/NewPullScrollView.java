/*
 * Chat-style scroll view that holds a vertical list of cells in itemContainer, its single child.
 * When the container grows while the view is near the bottom, it scrolls to the end by itself.
 * Callers can also ask whether a new cell should be scrolled into view or should raise a
 * new-message tip; both answers depend on how much content lies below the viewport. Scroll changes
 * go to optional listeners, reaching the top fires its own callback, and flings are halved.
 */
package com.quaviro.sled.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class NewPullScrollView extends ScrollView
{
	public static final int SIZE_CHANGED_STATE_INIT = 0;
	public static final int SIZE_CHANGED_STATE_LOAD = 1;
	public static final int SIZE_CHANGED_STATE_ADD = 2;
	public static final int SIZE_CHANGED_STATE_DEL = 3;
	
	private NewRefreshScrollView refreshView;
	private boolean loadCellStart = true;
	private boolean isNeedScrollBottom = false;
	private int sizeChangedState = SIZE_CHANGED_STATE_INIT;
	public LinearLayout itemContainer;

	public NewPullScrollView(Context context, NewRefreshScrollView v)
	{
		super(context);
		this.refreshView = v;

		this.itemContainer = new LinearLayout(context)
		{
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh)
			{
				super.onSizeChanged(w, h, oldw, oldh);
				// The content left below the viewport decides. For example, a height of 2000,
				// scrollY of 1200 and a view height of 600 leave 200 px, which is under 300, so
				// the view scrolls to the end. This local flag is separate from the field of the
				// same name, and the scroll is posted so that it runs after the new layout.
				boolean isNeedScrollBottom = (itemContainer.getHeight() - (NewPullScrollView.this.getScrollY() + NewPullScrollView.this.getHeight()) < 300);
				if (isNeedScrollBottom)
				{
					NewPullScrollView.this.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							fullScroll(ScrollView.FOCUS_DOWN);
						}
					}, 0);
				}
			}
		};
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;

		itemContainer.setOrientation(LinearLayout.VERTICAL);
		itemContainer.setPadding(5, 0, 5, 0);
		addView(itemContainer, lp);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// Any pending scroll decision is cleared when the scroll view itself is resized.
		isNeedScrollBottom = false;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public void clearAllCell()
	{
		itemContainer.removeAllViews();
	}

	/**
	 * Inserts at index i and marks the state as LOAD; addCell(View) appends and marks it as ADD.
	 */
	public void addCell(View v, int i)
	{
		sizeChangedState = SIZE_CHANGED_STATE_LOAD;
		
		itemContainer.addView(v, i);
	}

	public void addCell(View v)
	{
		sizeChangedState = SIZE_CHANGED_STATE_ADD;
		
		itemContainer.addView(v);
	}

	public void removeCellAt(int index)
	{
		itemContainer.removeViewAt(index);
	}
	
	/**
	 * Returns true when the list is empty. Otherwise it returns true when the content below the
	 * viewport, minus cellOtherSpace, is less than the last cell's height. For example, container
	 * 2000, scrollY 1000 and height 800 leave 200; minus 50 that is 150, which is under a 180 px
	 * cell, so the result is true.
	 */
	public boolean checkNeedScrollToBottom(int cellOtherSpace)
	{

		boolean needScrollToBottom = true;
		int childCount = itemContainer.getChildCount();
		if(childCount == 0)
		{
			isNeedScrollBottom = true;
		}
		else
		{
			View lastItemView = itemContainer.getChildAt(itemContainer.getChildCount() - 1);
			// The cell is measured without constraints, so this is its natural height rather than
			// its laid-out height.
			lastItemView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			int lastItemHeight = lastItemView.getMeasuredHeight();
			boolean need = (itemContainer.getHeight() - (getScrollY() + getHeight()) - cellOtherSpace < lastItemHeight);
			if(need)
			{
				isNeedScrollBottom = true;
			}
			else
			{
				isNeedScrollBottom = false;
				needScrollToBottom = false;
			}
		}
		
		return needScrollToBottom;
	}

	/**
	 * The opposite test: true only when cells exist, the viewport does not reach past the content,
	 * and at least one last-cell height of content stays hidden below after cellOtherSpace is
	 * subtracted.
	 */
	public boolean needShowNewMsgTip(int cellOtherSpace)
	{
		boolean needShow = false;
		int childCount = itemContainer.getChildCount();
		if(childCount != 0 && itemContainer.getHeight() >= getScrollY() + getHeight())
		{
			View lastItemView = itemContainer.getChildAt(itemContainer.getChildCount() - 1);
			lastItemView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			int lastItemHeight = lastItemView.getMeasuredHeight();
			boolean need = (itemContainer.getHeight() - (getScrollY() + getHeight()) - cellOtherSpace >= lastItemHeight);
			if(need)
			{
				needShow = true;
			}
		}

		return needShow;
	}

	protected OnScrollChangedListener scrollChangedListener;

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		//l= x  ; t =y  ;oldl =oldx ;oldt = oldy;
		if (scrollChangedListener != null)
			scrollChangedListener.onScrollChanged(l, t, oldl, oldt);

		// The top callback fires when the view arrives at 0 while moving up, not while it rests
		// there.
		initialPosition = t;
		if (t == 0 && t < oldt && scrollToTopListener != null)
			scrollToTopListener.onScrollToTop();
		
		// Each change starts a check that compares positions 100 ms apart and keeps repeating
		// until the position stops changing.
		postDelayed(scrollerTask, 100);
	}
	
	public void loadCellStart()
	{
		loadCellStart = true;
	}
	public void loadCellEnd()
	{
		loadCellStart = false;
	}

	private OnScrollToTopListener scrollToTopListener;

	public void setOnScrollToTopListener(OnScrollToTopListener l)
	{
		this.scrollToTopListener = l;
	}

	public void setOnScrollChangedListener(OnScrollChangedListener l)
	{
		this.scrollChangedListener = l;
	}

	public interface OnScrollToTopListener
	{
		void onScrollToTop();
	}

	public interface OnScrollChangedListener
	{
		void onScrollChanged(int l, int t, int oldl, int oldt);
	}

	@Override
	public void requestChildFocus(View child, View focused)
	{
		// Skipping the default behaviour here stops the scroll view from jumping to a WebView that
		// takes focus.
		if ((focused instanceof WebView) == false)
			super.requestChildFocus(child, focused);
	}

	private int initialPosition = 0;

	Runnable scrollerTask = new Runnable()
	{
		@Override
		public void run()
		{
			int newPosition = getScrollY();
			// 仍在滚动时继续检测
			if (initialPosition - newPosition != 0)
			{
				initialPosition = getScrollY();
				NewPullScrollView.this.postDelayed(scrollerTask, 100);
			}
		}
	};
	
	@Override
	public void fling(int velocityY)
	{
		// Halving the velocity makes every fling shorter.
		super.fling(velocityY / 2);
	}
}
