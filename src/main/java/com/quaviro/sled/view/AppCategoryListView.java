/*
 * Shows app categories in a ListView whose only row at first is a LoaderView. Rendering that row
 * while its status is NORMAL triggers loadData. loadData fetches all categories in one request on
 * a background thread and parses the JSON results into AppCategoryModel objects. It then posts
 * back to set the loader status and replace the loader row with the results. bindListView must run
 * before any load, because loadData uses the dataList and adapter that it creates.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quaviro.link.moel.AppCategoryModel;
import com.quaviro.sled.adapter.BGAdapter;
import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.httpclient.HttpRequestClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppCategoryListView extends RelativeLayout {
	protected ListView listView;
	protected BGAdapter adapter;
	/**
	 * Mixed list: the LoaderView instance sits in it as a row beside AppCategoryModel items, and
	 * getItemViewType tells them apart by comparing with moreLoaderView.
	 */
	protected List<Object> dataList;
	protected LayoutInflater inflater;
	protected LoaderView moreLoaderView;
	
	public AppCategoryListView(Context context) {
		super(context);
		initialize();
	}
	
	public AppCategoryListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	protected void initialize(){
		inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listView = new ListView(getContext());
		LayoutParams rlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(listView, rlp);
		ViewUtil.initListViewStyle(listView);
		
		moreLoaderView = new LoaderView(getContext());
		// Tapping the reload view runs the whole fetch again, which first sets the status to
		// LOADING.
		moreLoaderView.reloadView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				loadData();
			}
			
		});
	}
	
	public void bindListView(){
		dataList = new ArrayList<Object>();
		dataList.add(moreLoaderView);
		
		listView.setAdapter(adapter = new BGAdapter(){
			@Override
			protected int getPaddingLeftDip() {
				return 75;
			}
			
			@Override
			public View getView2(int position, View convertView, ViewGroup parent) {
				switch(getItemViewType(position)){
				case 0:
					if(convertView == null){
						// The loader instance itself becomes the row; a recycled convertView of
						// type 0 is returned as given.
						convertView = moreLoaderView;
					}
					// Only NORMAL starts a fetch; LOADING, RELOAD, EMPTY and COMPLETE do not, so
					// redrawing the row during a load does not start a second thread.
					if(moreLoaderView.getStatus().equals(LoaderView.Status.NORMAL))
						loadData();
					break;
				case 1:
					AppCategoryModel model = (AppCategoryModel)dataList.get(position);
					convertView = AppCategoryListItemView.getView((Activity)AppCategoryListView.this.getContext(), inflater,convertView, model);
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
				return moreLoaderView.equals(dataList.get(position))? 0 : 1;
			}
		});
	}
	
	protected void loadData() {
		moreLoaderView.setStatus(LoaderView.Status.LOADING);
		new Thread(){
			public void run(){
				final List<AppCategoryModel> data = loadRemoteData();
				// A null result from a failed request becomes RELOAD, an empty list EMPTY, and
				// anything else COMPLETE.
				final LoaderView.Status newStatus = data == null ? LoaderView.Status.RELOAD :
										data.size() == 0? LoaderView.Status.EMPTY:
										LoaderView.Status.COMPLETE;
				
				// List and adapter changes are posted so they run on the view's UI thread rather
				// than the worker thread.
				post(new Runnable(){
					
					@Override
					public void run() {
						moreLoaderView.setStatus(newStatus);
						
						// With items, the loader row is removed; on an empty result it stays to
						// show EMPTY, and on failure it stays showing RELOAD with its retry click.
						if(data != null && data.size() != 0) {
							dataList.remove(moreLoaderView);
						}
						if(data != null){
							dataList.addAll(data);
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
		}.start();
	}
	
	protected List<AppCategoryModel> loadRemoteData(){
		try{
			List<AppCategoryModel> list = new ArrayList<AppCategoryModel>();
			// Any exception from the request, a missing results array or filling a model is
			// caught, and the method returns null.
			JSONObject jresult = HttpRequestClient.doRequest("odata/$query?q=market.getAppCategorys&$inlinecount=allpages&x$verbose=1&supportPlat=2");
			
			JSONArray results = jresult.getJSONArray("results");
			int len = results.length();
			for (int i = 0; i < len; i++) {
				JSONObject jsonObject = results.getJSONObject(i);
				AppCategoryModel model = new AppCategoryModel();
				ModelHelper.fill(model, jsonObject);
				
				list.add(model);
			}
			
			return list;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
}
