/*
 * Base for a paged blog list: subclasses supply the first and later pages, and this class runs
 * each load on a background thread and applies the result on the UI thread. The list holds an
 * optional header view, the loaded BlogModel rows and a trailing BlogLoaderView. The loader's
 * status (LOADING, NORMAL, RELOAD, END, EMPTY) drives paging, and binding the loader while it is
 * NORMAL fetches the next page. Each load is numbered so that only the newest result is applied.
 * refresh and loadData reset the paging state before fetching the first page.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.adapter.BGAdapter;
import com.quaviro.sled.listitem.BlogListItemView;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogModel;
import com.quaviro.sled.module.IMicroblogApi;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.view.BlogLoaderView;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.RefreshListView;
import com.quaviro.sled.view.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class BlogListFragmentOld extends IMicroblogApi.ABlogListFragment {
	protected RefreshListView rootView;
	protected ListView listView;
	/**
	 * Set when loadData is called before an activity is attached; onCreateView then runs that
	 * deferred load once.
	 */
	protected boolean autoLoad=false;
	protected static final int LIST_PAGE_SIZE = 25;
	/**
	 * 25/5 = 5: a page with fewer than 5 new rows ends paging.
	 */
	protected static final int END_MIN_LIST_PAGE_SIZE = LIST_PAGE_SIZE/5;

	protected BaseAdapter adapter;
	protected List<Object> dataList;
	protected List<BlogModel> blogList;
	protected View headView;
	/**
	 * Publish time of the last loaded blog. It is updated after each non-empty page and reset to
	 * null before first-page loads, so subclasses can read it as a paging cursor.
	 */
	protected Long lastPublishTime;
	protected BlogLoaderView bottomLoader;
	/**
	 * Sequence number of the newest load; results from older loads are discarded.
	 */
	protected int loadCount=0;
	public BlogListFragmentOld(){
		// Inflated in the constructor from the application context, so the list exists before
		// attachment and onCreateView returns it as is.
		LayoutInflater inflater=LayoutInflater.from(CMBaseApplication.Instance);

		rootView=(RefreshListView)inflater.inflate(R.layout.blog_list_fragment_old, null);
		listView=(ListView)rootView.findViewById(R.id.list_view);

		rootView.setOnRefreshListioner2(new RefreshListView.OnRefreshListioner2() {
			@Override
			public void onRefresh(boolean isManual) {
				BlogListFragmentOld.this.refresh(isManual);
				// Hides the bottom loader's loading indicator while a pull refresh runs.
				bottomLoader.loadingView.setVisibility(View.INVISIBLE);
			}
		});
		ViewUtil.initListViewStyle(listView);
		
	}
	@Override
	public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
		if(autoLoad) {
			autoLoad = false;
			loadData();
		}
		return rootView;
	}

	protected void initListView() {
		listView.setDividerHeight(0);
		listView.setFadingEdgeLength(0);
		loadData();
	}

	public void addHeaderView(View v,Object data,boolean isSelectable) {
		// Only the view is kept; it enters the list at the next reinitListviewData.
		headView=v;
	}

	public void refresh(final boolean isManual){
		load(new Method.FuncE<LoadHandlerResult>() {
			
			@Override
			public LoadHandlerResult invoke() throws Exception{
				// The old cursor and list are kept so that a throwing first-page load restores
				// them, leaving the shown paging state intact.
				final Long oldPublishTime = lastPublishTime;
				final List<BlogModel> oldBlogList = blogList;
				try {
					// Clearing these before onLoadFirstData makes the subclass fetch from the top.
					lastPublishTime = null;
					blogList = new ArrayList<BlogModel>();
					LoadHandlerResult context = new LoadHandlerResult();
					context.isManual = isManual;
					// Makes the UI thread rebuild the adapter before appending, so the refreshed
					// page replaces the old rows instead of following them.
					context.reinitListviewData = true;
					context.data = onLoadFirstData(context);
					return context;
				} catch (Exception e) {
					e.printStackTrace();
					lastPublishTime = oldPublishTime;
					blogList = oldBlogList;
					throw e;
				}finally{
					// Runs on the load thread whether the load succeeded or failed, so the pull
					// indicator always completes.
					if(getActivity()!=null){
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								rootView.onRefreshComplete();
							}
						});
					}
				}
			}
		});
	}
	
	@Override
	public void loadData() {
		if(getActivity() == null){
			autoLoad = true;
			return;
		}
		// Unlike refresh, this resets state and rebuilds the adapter right away on the UI thread,
		// so the list empties before the fetch.
		lastPublishTime=null;
		rootView.onRefreshComplete();
		reinitListviewData();

		load(new Method.FuncE<LoadHandlerResult>() {
			@Override
			public LoadHandlerResult invoke() throws Exception {
				LoadHandlerResult context = new LoadHandlerResult();
				context.data = onLoadFirstData(context);
				return context;
			}
		});
	}
	
	protected BlogListItemView createItemView(){
		BlogListItemView itemView=new BlogListItemView(getActivity());
		itemView.setTag(this);
		return itemView;
	}
	
	protected void setItemView(BlogListItemView listItemView,BlogModel model){
		listItemView.setModel(model);
	}

	protected void loadMore() {
		load(new Method.FuncE<LoadHandlerResult>() {
			@Override
			public LoadHandlerResult invoke() throws Exception {
				LoadHandlerResult context = new LoadHandlerResult();
				context.data = onLoadMoreData(context);
				return context;
			}
		});
	}

	protected void reinitListviewData() {
		blogList=new ArrayList<BlogModel>();
		dataList=new ArrayList<Object>();
		
		// Each rebuild creates a new loader and adapter; clicking the loader retries loadMore only
		// from RELOAD.
		bottomLoader=new BlogLoaderView(getActivity());
		bottomLoader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(bottomLoader.getStatus()==LoaderView.Status.RELOAD){
					loadMore();
				}
			}
		});
		if(headView!=null)
			dataList.add(headView);
		dataList.addAll(blogList);
		dataList.add(bottomLoader);
		// The adapter is bound to this list instance, and load mutates it in place. Only a later
		// rebuild swaps in a new list, and it always comes with a new adapter.
		final List<Object> finalDataList=dataList;
		listView.setAdapter(adapter=new BGAdapter() {
			
			@Override
			public long getItemId(int position) {
				return 0;
			}
			
			@Override
			public Object getItem(int position) {
				return null;
			}
			
			@Override
			public int getCount() {
				return finalDataList.size();
			}
			
			@Override
			public int getViewTypeCount() {
				return 3;
			}

			@Override
			public int getItemViewType(int position) {
				// Rows are matched by identity: 2 is the header, 1 the loader and 0 a blog row,
				// matching the 3 view types.
				Object object=finalDataList.get(position);
				if(object==headView)
					return 2;
				else if(object==bottomLoader){
					return 1;
				}
				return 0;
			}

			@Override
			public View getView2(int position, View convertView, ViewGroup parent) {
				View view=null;
				switch (getItemViewType(position)) {
					case 0:{
						if(convertView==null){
							convertView=createItemView();
						}
						BlogModel model=(BlogModel)finalDataList.get(position);
						setItemView((BlogListItemView) convertView,model);
						view=convertView;
					}
					break;
					case 1:
						// Infinite scroll: binding the loader while NORMAL starts the next page.
						// load sets LOADING at once, so rebinding cannot start a second one.
						if(bottomLoader.getStatus()==LoaderView.Status.NORMAL){
							loadMore();
						}
						view=bottomLoader;
						break;
					case 2:
						view=headView;
						break;
				}
				return view;
			}
		});
	}

	protected void load(final Method.FuncE<LoadHandlerResult> loadHandler) {
		bottomLoader.setStatus(LoaderView.Status.LOADING);
		// Example: loadMore takes number 4, then a refresh takes 5 before 4 finishes. Result 4 is
		// then dropped, both before posting and again in the runnable, since the counter can
		// change in between.
		loadCount++;
		final int iNow=loadCount;
		new Thread(){
			public void run() {
				final OObject<LoadHandlerResult> moreData = new OObject<LoadHandlerResult>();
				try {
					moreData.set(loadHandler.invoke());
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(getActivity()!=null && iNow==loadCount){
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							if(getActivity()!=null && iNow==loadCount){
								LoadHandlerResult context =moreData.get();
								
								// A null result means the handler threw. The loader offers RELOAD,
								// and the toast appears only while this fragment's activity is the
								// current one.
								if(context == null) {
									bottomLoader.setStatus(LoaderView.Status.RELOAD);
									if(CMBaseActivity.currentActivity==getActivity()){
										CMBaseApplication.Instance.postToast("网络不给力，请稍后再刷新！",Toast.LENGTH_LONG);
									}
								}else{
									List<BlogModel> newData=context.data;
									if(context.reinitListviewData){
										reinitListviewData();
									}
									// An empty page shows EMPTY if nothing is loaded yet;
									// otherwise it marks END and removes the loader row.
									if(newData.size()==0){
										if(blogList.size()==0){
											bottomLoader.setStatus(LoaderView.Status.EMPTY);
										}else{
											bottomLoader.setStatus(LoaderView.Status.END);
											dataList.remove(bottomLoader);
											adapter.notifyDataSetChanged();
										}
									}
									else{
										
										bottomLoader.logoView.setVisibility(View.GONE);
										// The page is appended and dataList is rebuilt as header
										// plus blogs. The loader is re-added only for pages of 5
										// or more rows: 25 rows stays NORMAL, while 3 rows marks
										// END with no loader row.
										blogList.addAll(newData);
										dataList.clear();
										if(headView!=null)
											dataList.add(headView);
										dataList.addAll(blogList);
										if(newData.size()<END_MIN_LIST_PAGE_SIZE){
											bottomLoader.setStatus(LoaderView.Status.END);
										}else{
											dataList.add(bottomLoader);
											bottomLoader.setStatus(LoaderView.Status.NORMAL);
										}
										adapter.notifyDataSetChanged();
										lastPublishTime=blogList.get(blogList.size()-1).getPublishTime();
									}
									// Called after every non-null result, empty pages included;
									// the default does nothing.
									loadComplete(context);
								}
							}
						}
					});
				}
				
			};
		}.start();
	}
	
	protected void loadComplete(LoadHandlerResult context) {
	}

	protected List<BlogModel> onLoadFirstData(LoadHandlerResult context) throws Exception {
		// Runs on the load thread; the listener is told before the subclass fetches.
		if(listener!=null)listener.onLoadFirstData();
		return loadFirstData(context);
	}

	protected List<BlogModel> onLoadMoreData(LoadHandlerResult context) throws Exception {
		if(listener!=null)listener.onLoadMoreData();
		return loadMoreData(context);
	}
	
	protected abstract List<BlogModel> loadFirstData(LoadHandlerResult context) throws Exception;
	protected abstract List<BlogModel> loadMoreData(LoadHandlerResult context) throws Exception;

	/**
	 * Carries a load's outcome from the load thread to the UI thread. isManual is set only by
	 * refresh, and extra is free for subclasses to read in loadComplete.
	 */
	public static class LoadHandlerResult{
		public boolean isManual;
		public List<BlogModel> data;
		public boolean reinitListviewData;
		public Object extra;
	}
}
