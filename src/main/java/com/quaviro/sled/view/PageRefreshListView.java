/*
 * Pages a list inside a pull-to-refresh container. initialize creates and adds the inner ListView
 * and routes the container's refresh callback to onRefresh, which by default calls loadData to
 * reset dataList to a single loader row. Rendering the loader in NORMAL starts loadDataMore, which
 * runs loadDataing on a new thread and posts the page back. loadDataAfter ends the refresh
 * indicator, then treats null as a failure, an empty page as the end and a page shorter than
 * pageSize as the last page.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quaviro.sled.adapter.BGAdapter;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.view.LoaderView.Status;

import java.util.ArrayList;
import java.util.List;

public abstract class PageRefreshListView extends RefreshListView{
	protected static final int LIST_PAGE_SIZE = 10;
	protected BaseAdapter adapter;
	protected OnPageRefreshListListener listener;
	protected ArrayList<Object> dataList;
	protected View headView;
	protected LogoLoaderView loader;
	protected int pageSize;
	/**
	 * Bumped by loadData and loadDataMore; a posted result is applied only if its captured loadId
	 * still matches, so a refresh drops any page in flight.
	 */
	protected int loadCount = 0;
	public PageRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public PageRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public PageRefreshListView(Context context) {
		super(context);
	}

	@Override
	protected void initialize(){
		super.initialize();
		pageSize = LIST_PAGE_SIZE;
		listView = new ListView(getContext());
		addView(listView);
		addmarginView();
		ViewUtil.initListViewStyle(listView);
		
		setOnRefreshListioner2(new OnRefreshListioner2() {
			@Override
			public void onRefresh(boolean isManual) {
				PageRefreshListView.this.onRefresh(isManual);
			}
		});
	}
	
	public void setPageSize(int pageSize){
		this.pageSize = pageSize;
	}
	
	public void setAdapter(BaseAdapter adapter){
		this.adapter = adapter;
		// The adapter goes on the inner ListView created in initialize, not on this container.
		listView.setAdapter(adapter);
	}
	
	protected void onRefresh(boolean isManual){
		loadData();
	}

	public void reset(){
		dataList = new ArrayList<Object>();
		loader = generateLoader();
		loader.logoView.setVisibility(View.GONE);
		loader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(loader.getStatus() == Status.RELOAD)
					loadDataMore();
			}
		});
		dataList.add(loader);
		adapter.notifyDataSetChanged();
	}
	
	protected LogoLoaderView generateLoader(){
		LogoLoaderView loader = new LogoLoaderView(getContext());
		loader.loadingView.setVisibility(View.INVISIBLE);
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
		// The spinner inside the loader stays hidden when the inherited state equals 1, otherwise
		// it shows.
		loader.loadingView.setVisibility(state == 1 ? View.INVISIBLE : View.VISIBLE);
		loadDataBefore();
		final int loadId = loadCount;
		new Thread(){
			public void run() {
				List<Object> data = null;
				// Exceptions travel to the UI thread in exObject; a null page without an exception
				// is also treated as a failure in loadDataAfter.
				final OObject<Exception> exObject = new OObject<Exception>();
				final OObject<Object> extraObject = new OObject<Object>();
				try{
					data = loadDataing(extraObject);
				}catch (Exception e) {
					exObject.set(e);
					e.printStackTrace();
				}
				final List<Object> finalData = data;
				post(new Runnable() {
					@Override
					public void run() {
						// results of a superseded load are dropped
						if(loadId == loadCount)
							loadDataAfter(finalData, exObject.get(), extraObject);
						
					}
				});
			}
		}.start();
	}

	protected abstract List<Object> loadDataing(OObject<Object> result) throws Exception;
	protected void loadDataBefore() {
		
	}


	protected void loadDataAfter(List<Object> data, Exception e, OObject<Object> extraObject) {
		// Ends the refresh indicator whatever the outcome of this load.
		onRefreshComplete();
		if(data == null){
			String errorMessage = "加载失败，点击重新加载！";
			// Only a CustomException supplies its own message; any other failure shows the default
			// prompt.
			if(e instanceof CustomException)
				errorMessage = e.getMessage();
			loader.setStatus(Status.RELOAD, errorMessage);
		}else if(data.size() == 0){
			// An empty page with only the loader left means no data at all (EMPTY, loader kept);
			// after earlier pages it means the end, so the loader is removed.
			if(dataList.size() == 0 || (dataList.size() == 1 && dataList.get(0).equals(loader))){
				loader.setStatus(Status.EMPTY);
			}else{
				loader.setStatus(Status.END);
				dataList.remove(loader);
				adapter.notifyDataSetChanged();
			}
		}else{
			loader.logoView.setVisibility(View.GONE);
			// A short page is the last one: with pageSize 10, 4 items remove the loader and are
			// appended at the end with status END, while 10 items go in just before the loader
			// with status NORMAL so the next render loads more.
			if(data.size() < pageSize){
				if(dataList.contains(loader))
					dataList.remove(loader);
				loader.setStatus(Status.END);
			}else{
				loader.setStatus(Status.NORMAL);
			}
			if(dataList.contains(loader))
				dataList.addAll(dataList.size() - 1, data);
			else
				dataList.addAll(data);
			adapter.notifyDataSetChanged();
		}
		if(listener != null){
			listener.onLoadDataAfter(data);
		}
	}
	
	public ArrayList<Object> getDataList(){
		return dataList;
	}
	
	public BaseAdapter getAdapter(){
		return adapter;
	}
	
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
	
	
	
	/**
	 * Row types are 0 for data, 1 for the loader and 2 for headView, matching getViewTypeCount of
	 * 3.
	 */
	public class BaseAdapter extends BGAdapter{

		@Override
		protected int getPaddingLeftDip() {
			return 8;
		}
		
		@Override
		public View getView2(int position, View convertView, ViewGroup parent) {
			View rowView = null;
			switch (getItemViewType(position)) {
			case 1:
				rowView = loader;
				if(loader.getStatus() == Status.NORMAL){
					loadDataMore();
				}
				break;
			case 2:
				rowView = headView;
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
			return 3;
		}
		
		@Override
		public int getItemViewType(int position) {
			Object obj = dataList.get(position);
			// headView gets its own type only when that exact object is in dataList; reset does
			// not add it.
			return obj == headView ? 2 : (obj == loader ? 1 : 0);
		}
	}
	
	
	
}
