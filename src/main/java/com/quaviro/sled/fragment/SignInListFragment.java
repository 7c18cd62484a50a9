/*
 * Abstract paged list of check-ins with a search bar header; subclasses supply the pages through
 * loadFirstData and loadMoreData. Each load runs its handler on a new background thread and
 * applies the result on the UI thread. There the adapter list is rebuilt from an optional
 * headView, the accumulated signinList and a trailing bottomLoader row. loadCount works as a
 * generation counter: loadData and pull-to-refresh bump it, and results from loads started under
 * an older value are dropped.
 */
package com.quaviro.sled.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.adapter.BGAdapter;
import com.quaviro.sled.analytic.Event;
import com.quaviro.sled.analytic.EventLogHelper;
import com.quaviro.sled.model.DSignInModel;
import com.quaviro.sled.signin.R;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.RefreshListView;
import com.quaviro.sled.view.SearchBarView;
import com.quaviro.sled.view.SignInItemView;
import com.quaviro.sled.view.SignInLoaderView;
import com.quaviro.sled.view.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class SignInListFragment extends Fragment{
	protected static final int LIST_PAGE_SIZE = 25;
	/**
	 * A page with fewer items than this is treated as the last one.
	 */
	protected static final int END_MIN_LIST_PAGE_SIZE = 5;
	protected RefreshListView rootView;
	protected ListView listView;
	protected SignInLoaderView bottomLoader;
	protected SearchBarView searchBarView;
	protected View searchButtonView;
	protected List<Object> dataList;
	protected List<DSignInModel> signinList;
	/**
	 * Set to the check-in time, in milliseconds, of the last loaded item after each non-empty
	 * page; cleared by loadData and refresh.
	 */
	protected Long lastCheckinTime;
	protected BGAdapter adapter;
	protected View headView;
	/**
	 * Set when loadData is called before the fragment has an activity; onCreateView then runs the
	 * deferred load once.
	 */
	protected boolean autoLoad = false;
	protected int loadCount = 0;
	
	/**
	 * Views are inflated here from the application context, so rootView exists before onCreateView
	 * and is returned as is. The search header goes straight onto the ListView and is separate
	 * from the headView field used as an adapter row.
	 */
	public SignInListFragment()
	{
		LayoutInflater layoutInflater = LayoutInflater.from(CMBaseApplication.Instance);
    	rootView = (RefreshListView)layoutInflater.inflate(
    			R.layout.signin_list_fragment, null);
		listView = (ListView)rootView.findViewById(R.id.list_view);
		
		View headView = layoutInflater.inflate(R.layout.search_bar_with_button_view, null);
		searchBarView = (SearchBarView)headView.findViewById(R.id.search_bar_view);
		searchButtonView = headView.findViewById(R.id.search_button_view);
		listView.addHeaderView(headView);
		searchBarView.setHint("按用户名、地址搜索");

		rootView.setOnRefreshListioner(new RefreshListView.OnRefreshListioner() {
			@Override
			public void onRefresh() {
				// The reset happens on the UI thread; the adapter itself is
				// rebuilt on the UI thread through reinitListviewData.
				lastCheckinTime = null;
				signinList = new ArrayList<DSignInModel>();
				loadCount++;
				load(new Method.FuncE<LoadHandlerResult>() {
					// reinitListviewData=true makes the UI step rebuild the adapter before adding
					// the new page. onRefreshComplete is posted in finally, so the pull indicator
					// stops whether loading succeeds or throws; a thrown error leaves a null
					// result, and the loader shows RELOAD.
					@Override
					public LoadHandlerResult invoke() throws Exception {
						LoadHandlerResult loadHandlerResult;
						try {
							loadHandlerResult = new LoadHandlerResult();
							loadHandlerResult.reinitListviewData = true;
							loadHandlerResult.data = onLoadFirstData();
						} catch (Exception e) {
							e.printStackTrace();
							throw e;
						} finally {
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										rootView.onRefreshComplete();
									}
								});
							}
						}
						return loadHandlerResult;
					}
				});
				// bottomLoader is created only by reinitListviewData, so loadData must have run
				// before a refresh.
				bottomLoader.loadingView.setVisibility(View.INVISIBLE);
			}
		});
		
		ViewUtil.initListViewStyle(listView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(autoLoad) {
			autoLoad = false;
			loadData();
		}
		return rootView;
	}

	public void addHeaderView(View v, Object data, boolean isSelectable) {
		headView = v;
	}

	public void loadData() {
		if(getActivity() == null)
			autoLoad = true;
		else {
			lastCheckinTime = null;
			loadCount++;

			// Stops any running pull indicator. The adapter is replaced before the first page is
			// requested, whereas refresh keeps the old rows until its data arrives.
			rootView.onRefreshComplete();

			reinitListviewData();
			load(new Method.FuncE<LoadHandlerResult>() {
				@Override
				public LoadHandlerResult invoke() throws Exception {
					LoadHandlerResult loadHandlerResult = new LoadHandlerResult();
					loadHandlerResult.data = onLoadFirstData();
					return loadHandlerResult;
				}
			});
		}
	}

	protected SignInItemView createItemView() {
		SignInItemView itemView = new SignInItemView(getActivity());
		itemView.setTag(this);
		return itemView;
	}
	
	protected void setItemView(final SignInItemView listItemView, final DSignInModel model) {
		listItemView.setModel(model);
		
		listItemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = NormalFragmentActivity.makeIntent(getActivity(), SignInDetailFragment.class);
				// The detail screen reads the model back from this "model" extra.
				intent.putExtra("model", model);
				startActivity(intent);

				EventLogHelper.onEvent(Event.ModuleCategory.SignIn, "签到", "查看签到", "签到列表", model.getCheckinInfoId(), model.getAddress());
			}
		});
	}
	
	protected void loadMore() {
		// Does not bump loadCount, so its result is dropped if loadData or refresh starts before
		// it finishes.
		load(new Method.FuncE<LoadHandlerResult>() {
			@Override
			public LoadHandlerResult invoke() throws Exception {
				LoadHandlerResult loadHandlerResult = new LoadHandlerResult();
				loadHandlerResult.data=onLoadMoreData();
				return loadHandlerResult;
			}
		});
	}
	
	protected void reinitListviewData() {
		signinList = new ArrayList<>();
		dataList = new ArrayList<Object>();
		bottomLoader = new SignInLoaderView(getActivity());
		bottomLoader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(bottomLoader.getStatus() == LoaderView.Status.RELOAD) {
					loadMore();
				}
			}
		});

		// Row order is headView (if any), then items, then the loader; getItemViewType identifies
		// rows by comparing against these exact objects.
		if(headView != null){
			dataList.add(headView);
		}
		dataList.addAll(signinList);
		dataList.add(bottomLoader);

		// load later mutates this same list in place through the dataList field and calls
		// notifyDataSetChanged.
		final List<Object> finalDataList = dataList;
		listView.setAdapter(adapter = new BGAdapter() {
			@Override
			public int getCount() {
				return finalDataList.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int i) {
				return 0;
			}

			@Override
			public View getView2(int position, View convertView, ViewGroup parent) {
				View view = null;
				switch (getItemViewType(position)) {
				case 0: {
					SignInItemView itemView = (SignInItemView)(convertView == null ? createItemView() : convertView);
					final DSignInModel model = (DSignInModel)finalDataList.get(position);
					setItemView(itemView, model);
					view = itemView;
					}
					break;
				case 1: {
						// Drawing the loader row in NORMAL status fetches the next page; load sets
						// LOADING first, so redraws during the fetch start no extra loads.
						if(bottomLoader.getStatus() == LoaderView.Status.NORMAL) {
							loadMore();
						}
						view = bottomLoader;
					}
					break;
				case 2: {
					view = headView;
				}
				}
				return view;
			}
			
			/**
			 * 0: list item
			 * 1: loader
			 * 2: head
			 */
			@Override
			public int getViewTypeCount() {
				return 3;
			}
			
			@Override
			public int getItemViewType(int position) {
				int viewType = 0;
				Object obj = finalDataList.get(position);
				if( obj == headView)
					viewType = 2;
				else if(obj == bottomLoader)
					viewType = 1;
				else
					viewType = 0;
				return viewType;
			}
		});
	}
	
	protected abstract List<DSignInModel> loadFirstData() throws Exception;
	protected abstract List<DSignInModel> loadMoreData() throws Exception;
	
	protected List<DSignInModel> onLoadFirstData() throws Exception {
		return loadFirstData();
	}
	
	protected List<DSignInModel> onLoadMoreData() throws Exception {
		return loadMoreData();
	}
	
	protected class LoadHandlerResult {
		List<DSignInModel> data;
		boolean reinitListviewData;
	}
	
	protected void load(Method.FuncE<LoadHandlerResult> loadHandler) {
		bottomLoader.setStatus(LoaderView.Status.LOADING);
		final Method.FuncE<LoadHandlerResult> finalLoadHandler = loadHandler;
		// loadData and refresh bump loadCount, so earlier results are dropped when one of them
		// starts in the meantime.
		final int iNow = loadCount;
		new Thread() {
			public void run() {
				final OObject<LoadHandlerResult> moreData = new OObject<LoadHandlerResult>();
				try {
					moreData.set(finalLoadHandler.invoke());
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Results of an outdated load (loadCount changed meanwhile) are dropped
				if(getActivity() != null && iNow == loadCount) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							LoadHandlerResult result = moreData.get();
							// A null result means the handler threw; tapping the loader in RELOAD
							// status retries through loadMore.
							if(result == null) {
								bottomLoader.setStatus(LoaderView.Status.RELOAD);
							} else {
								List<DSignInModel> d = result.data;
								if(result.reinitListviewData){
									reinitListviewData();
								}
								// An empty page shows EMPTY when nothing is loaded yet; otherwise
								// it shows END and removes the loader row.
								if(d.size() == 0) {
									if(signinList.size() == 0)
										bottomLoader.setStatus(LoaderView.Status.EMPTY);
									else {
										bottomLoader.setStatus(LoaderView.Status.END);
										dataList.remove(bottomLoader);
										adapter.notifyDataSetChanged();
									}
								} else {
									bottomLoader.logoView.setVisibility(View.GONE);
									signinList.addAll(d);
									// dataList is rebuilt from signinList, keeping the header,
									// items, loader order. A page of 25 keeps the loader in
									// NORMAL, while a page of 3 (below 5) marks END and leaves the
									// loader out.
									dataList.clear();
									if(headView != null){
										dataList.add(headView);
									}
									dataList.addAll(signinList);
									if(d.size() < END_MIN_LIST_PAGE_SIZE) {
										bottomLoader.setStatus(LoaderView.Status.END);
									} else {
										dataList.add(bottomLoader);
										bottomLoader.setStatus(LoaderView.Status.NORMAL);
									}
									adapter.notifyDataSetChanged();
									lastCheckinTime = signinList.get(signinList.size() - 1).getCheckinTime().getTime();
								}
							}
						}
					});
					
				}
			}
		}.start();
	}
}
