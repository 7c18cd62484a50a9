/*
 * A ListView that pins the header of the group at the top of the list in a FrameLayout it adds to
 * its own parent. On each scroll it asks the GroupAdatper for the group key of the first visible
 * row. When the key changes it swaps in that group's header view and tells the
 * GroupListViewListener. When the next group's row reaches the bottom of the header, a negative
 * top margin pushes the header up. The view keeps itself as the real scroll listener and forwards
 * events to any listener set from outside.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quaviro.sled.adapter.GroupAdatper;
import com.quaviro.sled.util.StringUtil;

public class GroupListView extends ListView implements AbsListView.OnScrollListener {
	protected ViewGroup parentLayout;
	protected FrameLayout indicatorGroup;
	/**
	 * Header view from the adapter that is shown now. It is only added when it has no parent.
	 */
	protected View FixGroupView = null;
	
	protected GroupAdatper adapter;
	protected String indicatorGroupKey;
	/**
	 * First visible position already handled. -1 after setAdapter forces the next scroll to
	 * recompute the group.
	 */
	protected int lastScrollIndex;
	protected GroupListViewListener listener;
	
	public GroupListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	public GroupListView(Context context) {
		super(context);
		initialize();
	}

	public GroupListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		indicatorGroupKey = null;
		lastScrollIndex = -1;
		// The cast needs a GroupAdatper. Any other ListAdapter throws ClassCastException here.
		this.adapter = (GroupAdatper)adapter;
		super.setAdapter(adapter);
	}
	
	protected void initialize() {
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself, so the indicator frame is added to the parent only
				// once, after the first layout.
				GroupListView.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
				parentLayout = (ViewGroup)GroupListView.this.getParent();
				indicatorGroup = new FrameLayout(GroupListView.this.getContext());
				parentLayout.addView(indicatorGroup, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
		});
		// The view registers itself as the scroll listener. setOnScrollListener is overridden to
		// store the outside listener rather than replace this one.
		super.setOnScrollListener(this);
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Until the first layout has created indicatorGroup, no scroll work is done and the
		// outside onScroll listener is not called.
		if(indicatorGroup != null) {
			
			int pos = view.pointToPosition(0, 0);
			// No row at the top-left corner, for example while the list is empty, skips the header
			// update but still forwards the event.
			if(pos == -1)
			{
				if (mOnScrollListener != null) {
					mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
				return;
			}
			if(firstVisibleItem != lastScrollIndex) {
				
				lastScrollIndex = firstVisibleItem; 
				
				String groupKey = adapter.getGroupKey(firstVisibleItem);
				if(!StringUtil.isEqualsNoCaseEmptyOrNull(groupKey, indicatorGroupKey)) {
					groupChanged(indicatorGroupKey, groupKey);
					
					indicatorGroupKey = groupKey;
					
					indicatorGroup.removeAllViews();	
					if(!TextUtils.isEmpty(indicatorGroupKey)) {
						FixGroupView = adapter.getGroupView(indicatorGroupKey);
						
						if(FixGroupView.getParent() ==null)
							indicatorGroup.addView(FixGroupView, new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
					}
				}
			}
			
			// The header is shown at full height unless a row from another group lies under its
			// bottom edge.
			int showHeight = indicatorGroup.getHeight();
			
			// 下一个分组到达指示器位置时，将指示器向上推出
			int nEndPos = pointToPosition(0,indicatorGroup.getHeight());
			if( nEndPos != AdapterView.INVALID_POSITION ){
				String strGroup = adapter.getGroupKey(nEndPos);
				if( !StringUtil.isEqualsNoCaseEmptyOrNull(strGroup, indicatorGroupKey)){
					// Child index counts from the first visible row. For example, first visible 10
					// and nEndPos 12 gives child 2, whose top is how much of the header stays
					// visible.
					showHeight = getChildAt(nEndPos - firstVisibleItem).getTop();
				}
			}
			
			ViewGroup.LayoutParams vlparams = indicatorGroup.getLayoutParams();
			if(vlparams != null && vlparams instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)vlparams;
				
				// For example, a 40-pixel header with the next group's row top at 25 gives a top
				// margin of -15, moving it up 15 pixels.
				layoutParams.topMargin = -(indicatorGroup.getHeight()- showHeight);
				indicatorGroup.setLayoutParams(layoutParams);
			}
			
			if (mOnScrollListener != null) {
				mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}
	}
	
	protected void groupChanged(String oldGroupKey, String newGroupKey) {
		if(listener != null) {
			listener.onGroupChanged(oldGroupKey, newGroupKey);
		}
	}
	
	protected OnScrollListener mOnScrollListener = null;
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}
	@Override
	public void setOnScrollListener(OnScrollListener onScrollListener) {
		mOnScrollListener = onScrollListener;
	}
	
	public void setListener(GroupListViewListener listener) {
		this.listener = listener;
	}
	
	public interface GroupListViewListener {
		void onGroupChanged(String oldGroupKey, String newGroupKey);
	}
}
