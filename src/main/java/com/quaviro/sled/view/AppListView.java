/*
 * An abstract paged app list. Subclasses fetch one page with loadRemoteData(top, skip), and this
 * class shows the results in a ListView that ends with a LoaderView row. Showing that row while
 * its status is NORMAL requests the next page on a background thread. The result sets the loader
 * to RELOAD, EMPTY, COMPLETE or NORMAL, and the items are inserted before the loader on the UI
 * thread. bindListView resets paging and must run before any load; its rank variant numbers rows
 * from 1.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quaviro.sled.adapter.BGAdapter;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.util.UnitConverter;

import java.util.ArrayList;
import java.util.List;

public abstract class AppListView extends RelativeLayout {
	protected ListView listView;
	protected BGAdapter adapter;
	protected List<Object> dataList;
	protected LayoutInflater inflater;
	protected LoaderView moreLoaderView;
	/**
	 * Sent as top; skip is pageSize * pageIndex, so the third page of 10 skips 20.
	 */
	protected int pageSize = 10;
	/**
	 * Number of pages loaded successfully; it is incremented on the worker thread and read in the
	 * posted runnable.
	 */
	protected int pageIndex = 0;
	
	public AppListView(Context context) {
		super(context);
		initialize();
	}
	
	public AppListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	protected void initialize(){
		inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listView = new ListView(getContext());
		LayoutParams rlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(listView, rlp);
		ViewUtil.initListViewStyle(listView);

		initLoader();
	}
	
	protected void initLoader(){
		// 12 dip of vertical padding, converted to pixels for the loader row.
		int padding = (int)UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 12);
		
		moreLoaderView = new LoaderView(getContext());
		moreLoaderView.setBackgroundColor(0xffffffff);
		moreLoaderView.setPadding(0, padding, 0, padding);
		moreLoaderView.reloadView.setText("加载出错，点击重新加载！");
		
		moreLoaderView.reloadView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				loadData();
			}
		});
	}
	
	public void bindListView(){
		bindListView(false);
	}
	
	public void bindListView(final boolean isRank){
		// Resets paging so a rebind starts again at skip 0 with a new list that holds only the
		// loader.
		pageIndex = 0;
		moreLoaderView.setStatus(LoaderView.Status.NORMAL);
		dataList = new ArrayList<Object>();
		dataList.add(moreLoaderView);
		
		listView.setAdapter(adapter = new BGAdapter(){
			@Override
			protected int getPaddingLeftDip() {
				return isRank ? 108 : 83;
			}
			
			@Override
			public View getView2(int position, View convertView, ViewGroup parent) {
				switch(getItemViewType(position)){
				case 0:
					if(convertView == null){
						convertView = moreLoaderView;
					}
					// Reaching the loader row with NORMAL status is what pulls the next page;
					// LOADING blocks repeat requests while one is in flight.
					if(moreLoaderView.getStatus().equals(LoaderView.Status.NORMAL))
						loadData();
					break;
				case 1:
					AppModel model = (AppModel)dataList.get(position);
					if(isRank)
						convertView = AppListItemView.getView((Activity)AppListView.this.getContext(), inflater,convertView, model, position + 1);
					else
						convertView = AppListItemView.getView((Activity)AppListView.this.getContext(), inflater,convertView, model);
					break;
				}
				return convertView;
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public Object getItem(int position) {
				return dataList.get(position);
			}
			
			@Override
			public int getCount() {
				return dataList.size();
			}
			
			@Override
			public int getViewTypeCount() {
				return 2;
			}
			
			@Override
			public int getItemViewType(int position) {
				return moreLoaderView.equals(dataList.get(position)) ? 0 : 1;
			}
		});
	}
	
	protected void loadData() {
		moreLoaderView.setStatus(LoaderView.Status.LOADING);
		new Thread(){
			public void run(){
				final int top = pageSize;
				final int skip = pageSize * pageIndex;
				final List<AppModel> data = loadRemoteData(top, skip);
				// On failure the status is RELOAD and pageIndex stays unchanged, so a retry
				// fetches the same page; on success it defaults to NORMAL so the loader can
				// request another page.
				LoaderView.Status newStatus = data == null ? LoaderView.Status.RELOAD :LoaderView.Status.NORMAL;
				if(data != null){
					if(pageIndex == 0)
					{
						// With pageSize 10: a first page of 0 items is EMPTY and one of 7 is
						// COMPLETE; a later page of 7 is COMPLETE, while a full page of 10 stays
						// NORMAL.
						if(data.size() == 0)
							newStatus = LoaderView.Status.EMPTY;
						else if(data.size() < pageSize)
							newStatus = LoaderView.Status.COMPLETE;
					}
					else{
						if(data.size() < pageSize)
							newStatus = LoaderView.Status.COMPLETE;
					}
					
					pageIndex ++;
				}
				final LoaderView.Status finalNewStatus = newStatus; 
				
				post(new Runnable(){
					@Override
					public void run() {
						moreLoaderView.setStatus(finalNewStatus);
						// Only a first page that is already complete drops the loader row; a later
						// short page keeps it to show COMPLETE at the end.
						if(pageIndex == 1 && finalNewStatus == LoaderView.Status.COMPLETE)
							dataList.remove(moreLoaderView);
						
						if(data != null){
							// Keep the loader as the last item while more pages may follow
							if(dataList.contains(moreLoaderView))
								dataList.addAll(dataList.size() - 1, data);
							else
								dataList.addAll(data);

							adapter.notifyDataSetChanged();
						}
					}
				});
			}
		}.start();
	}
	
	/**
	 * Runs on the worker thread; returning null marks a failure and becomes RELOAD.
	 */
	protected abstract List<AppModel> loadRemoteData(int top, int skip);
	
	public ListView getActualListView() {
		return listView;
	}
}
