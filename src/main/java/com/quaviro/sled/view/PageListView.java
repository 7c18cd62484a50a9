/*
 * Fills a ListView page by page, keeping a loader view as the last row of dataList. loadData
 * resets the list to only the loader. Each time the adapter renders the loader while its status is
 * NORMAL, loadDataMore runs the subclass's loadDataing on a new thread and posts the result back
 * to the UI thread. loadDataAfter inserts the page and sets the loader to NORMAL, END or EMPTY;
 * failures set RELOAD, and tapping the loader then retries.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quaviro.sled.adapter.BGAdapter;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.view.LoaderView.Status;

import java.util.ArrayList;
import java.util.List;

public abstract class PageListView extends ListView{
	protected BaseAdapter adapter;
	protected OnPageRefreshListListener listener;
	protected ArrayList<Object> dataList;
	protected LogoLoaderView loader;
	/**
	 * Bumped by every loadData and loadDataMore so only the latest load applies its result; e.g. a
	 * page load takes id 3, a refresh makes it 4, and the late page result is ignored.
	 */
	protected int loadCount = 0;
	public PageListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	public PageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	public PageListView(Context context) {
		super(context);
		initialize();
	}
	
	protected void initialize(){
		
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Throws ClassCastException unless given this view's inner BaseAdapter; reset needs it set
		// before it runs.
		this.adapter = (BaseAdapter) adapter;
	}
	
	
	public void reset(){
		dataList = new ArrayList<Object>();
		loader = generateLoader();
		loader.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a failed load can be retried by a tap.
				if(loader.getStatus() == Status.RELOAD)
					loadDataMore();
			}
		});
		dataList.add(loader);
		adapter.notifyDataSetChanged();
	}
	
	protected void onRefresh(boolean isManual){
		loadData();
	}
	
	protected LogoLoaderView generateLoader(){
		LogoLoaderView loader = new LogoLoaderView(getContext());
		loader.loadingView.setVisibility(View.INVISIBLE);
		loader.logoView.setVisibility(View.GONE);
		return loader;
	}
	
	
	public void loadData(){
		loadCount++;
		reset();
		if(listener != null)
			listener.onLoadData();
	}
	
	public void loadDataMore() {
		loadCount++;
		loader.setStatus(Status.LOADING);
		loadDataBefore();
		final int loadId = loadCount;
		new Thread(){
			private Exception ex = null;
			public void run() {
				List<Object> data = null;
				final OObject<Boolean> isEndObject = new OObject<Boolean>(false);
				final OObject<Object> extraObject = new OObject<Object>();
				try{
					data = loadDataing(isEndObject, extraObject);
					// A null page is turned into an exception so it takes the same failure path as
					// a thrown one.
					if(data == null){
						throw new Exception("data is null!");
					}
				}catch (Exception e) {
					ex = e;
					e.printStackTrace();
				}
				final List<Object> finalData = data;
				post(new Runnable() {
					@Override
					public void run() {
						// results of a superseded load are dropped
						if(loadId == loadCount){
							if(ex == null){
								loadDataAfter(finalData, isEndObject.get(), extraObject);
							}else{
								loadDataAfterFail(ex);
							}
						}
					}
				});
			}
		}.start();
	}

	protected abstract List<Object> loadDataing(OObject<Boolean> isEndObject, OObject<Object> extraObject) throws Exception;

	protected void loadDataBefore() {
		
	}


	protected void loadDataAfter(List<Object> data, boolean isEnd, OObject<Object> extraObject) {
		// The loader is the last row while present, so new items go just before it: [a, b, loader]
		// plus [c, d] gives [a, b, c, d, loader].
		if(dataList.contains(loader))
			dataList.addAll(dataList.size() - 1, data);
		else
			dataList.addAll(data);
		if(isEnd){
			// With only the loader left the list has no data, so the loader stays to show EMPTY;
			// otherwise the finished list drops its loader row.
			if(dataList.size() == 0 || (dataList.size() == 1 && dataList.get(0).equals(loader))){
				loader.setStatus(Status.EMPTY);
			}else{
				loader.setStatus(Status.END);
				dataList.remove(loader);
				adapter.notifyDataSetChanged();
			}
		}else{
			// NORMAL lets the next render of the loader row fetch the following page.
			loader.setStatus(Status.NORMAL);
			adapter.notifyDataSetChanged();
		}
		if(listener != null){
			listener.onLoadDataAfter(data);
		}
	}

	protected void loadDataAfterFail(Exception e) {
		loader.setStatus(Status.RELOAD, CustomException.formatMessage(e, "加载失败，点击重新加载！"));
	}
	
	public ArrayList<Object> getDataList(){
		return dataList;
	}
	
	public BaseAdapter getAdapter(){
		return adapter;
	}
	
	/**
	 * Throws NullPointerException before reset has created the loader.
	 */
	public Status getStatus(){
		return loader.getStatus();
	}
	
	public void setOnPageRefreshListListener(OnPageRefreshListListener listener){
		this.listener = listener;
	}
	
	public interface OnPageRefreshListListener{
		void onLoadData();
		void onLoadDataAfter(List<Object> newData);
	}
	
	
	
	public class BaseAdapter extends BGAdapter{

		@Override
		protected int getPaddingLeftDip() {
			return 63;
		}
		
		@Override
		public View getView2(int position, View convertView, ViewGroup parent) {
			View rowView = null;
			switch (getItemViewType(position)) {
			case 0:
				rowView = loader;
				// loadDataMore switches the status to LOADING at once, so repeated renders of this
				// row start only one load.
				if(loader.getStatus() == Status.NORMAL){
					loadDataMore();
				}
				break;
			default:
				break;
			}
			return rowView;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public int getCount() {
			return dataList == null ? 0 : dataList.size();
		}
		
		@Override
		public int getViewTypeCount() {
			return 1;
		}
		
		@Override
		public int getItemViewType(int position) {
			Object obj = dataList.get(position);
			if(obj == loader)
				return 0;
			return -1;
		}
	}
	
	
	
}
