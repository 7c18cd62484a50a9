/*
 * Shows a searchable, paged list of the user's groups. Each edit of the search box calls loadData,
 * which builds a new DModelPager from DGroupModel.getMyGroupQuery and resets the list to the
 * loader row alone. When RecyclerView binds that loader row while its status is NORMAL, loadMore
 * runs the pager's load on the io scheduler. Back on the main thread it swaps the loader row for
 * the loaded groups, and re-appends the loader row only while the pager is not completed. dataList
 * is shared by the adapter and both load methods, and subscription holds the one in-flight page
 * load. Tapping a group opens a chat for it.
 */
package com.quaviro.contact.search;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.contact.view.viewholder.DGroupViewHolder;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.db.DModelPager;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.SearchBarView;
import com.raizlabs.android.dbflow.sql.language.NameAlias;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public class ContactGroupSearchFragment extends CMBaseFragment {

	protected View backView;

	protected LoaderView loaderView;

	/**
	 * Raw-typed pager, replaced on every loadData call, so paging always continues the query for
	 * the latest keyword only.
	 */
	protected DModelPager modelPager;

	protected RecyclerView recyclerView;
	protected RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

	protected SearchBarView searchBarView;

	/**
	 * Holds DGroupModel items plus, at most, one trailing loaderView entry that is recognised by
	 * identity, not by type.
	 */
	protected List<Object> dataList = new ArrayList<>();

	/**
	 * The single pending page load; it is cancelled before any new query or page, and in
	 * onDestroy, so a stale result cannot append to the list.
	 */
	protected Subscription subscription;

	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.contact_group_search_fragment, container, false);
	}

	@Override
	protected void initViews() {
		super.initViews();

		backView = findViewById(R.id.back_view);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		searchBarView = (SearchBarView) findViewById(R.id.search_bar_view);

		// The loader view is built in code because it is both a list row and the sentinel object
		// stored in dataList.
		loaderView = new LoaderView(getContext());
	}

	@Override
	protected void initListeners() {
		super.initListeners();

		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The adapter must exist before the search text is set below, because that triggers
		// loadData, which calls adapter.notifyDataSetChanged.
		initRecyclerView();
		searchBarView.setHint("请输入关键字");
		searchBarView.getTextboxView().addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				loadData(s.toString());
			}
		});
		// Setting the text from the "searchValue" extra fires the watcher registered above and
		// starts the first search. With no extra, dataList stays empty and nothing loads until the
		// user types.
		searchBarView.getTextboxView().requestFocus();
		String searchValue = getIntent().getStringExtra("searchValue");
		if(!TextUtils.isEmpty(searchValue)){
			searchBarView.setText(searchValue);
		}
	}

	protected void initRecyclerView() {

		adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {

			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				RecyclerView.ViewHolder viewHolder = null;
				// Type 1 is returned by getItemViewType only for the loaderView entry, so the one
				// shared loader view is wrapped in a plain holder.
				switch (viewType) {
					case 1:
						viewHolder = new RecyclerView.ViewHolder(loaderView) {
						};
						break;
					default:
						DGroupViewHolder groupViewHolder = new DGroupViewHolder(getContext());
						viewHolder = groupViewHolder;
						groupViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The model is read at click time, so a recycled holder opens the
								// chat for whatever group it is currently bound to.
								DGroupModel groupModel = groupViewHolder.getModel();
								ModuleApiManager.getMsgCenterApi().goToActivityChat(getActivity(),
										null, groupModel.getGroupId(), groupModel.getName(), 2);
							}
						});
						break;
				}
				return viewHolder;
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				if (holder.itemView == loaderView) {
					// Binding the loader row triggers loading of the next page
					if (loaderView.getStatus() == LoaderView.Status.NORMAL) {
						ContactGroupSearchFragment.this.loadMore();
					}
				}else if(holder instanceof DGroupViewHolder){
					DGroupViewHolder groupViewHolder = (DGroupViewHolder) holder;
					DGroupModel groupModel = (DGroupModel) dataList.get(position);
					groupViewHolder.setModel(groupModel);
				}
			}

			@Override
			public int getItemCount() {
				return dataList.size();
			}

			@Override
			public int getItemViewType(int position) {
				Object obj = dataList.get(position);
				// For dataList [groupA, groupB, loaderView], positions 0 and 1 give type 0 and
				// position 2 gives type 1.
				return obj == loaderView ? 1 : 0;
			}
		};
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setAdapter(adapter);

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);

				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
					int pos = manager.findLastCompletelyVisibleItemPosition();
					int count = manager.getItemCount();
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

			}
		});

	}

	public void loadData(String keyword) {
		// Cancel any page still loading for the previous keyword so its onNext cannot add stale
		// groups to the list that is about to be cleared.
		if (subscription != null && !subscription.isUnsubscribed()) {
			subscription.unsubscribe();
		}

		NameAlias groupAlias = new NameAlias("A");
		NameAlias groupUserRelaAlias = new NameAlias("B");
		// The two aliases are passed to the query builder, which uses them to name the tables in
		// the query.
		modelPager = new DModelPager<DGroupModel>(DGroupModel.getMyGroupQuery(keyword, groupAlias, groupUserRelaAlias));
		loaderView.setStatus(LoaderView.Status.NORMAL);
		dataList.clear();
		// Leaving only the loader row makes RecyclerView bind it, and onBindViewHolder then calls
		// loadMore for the first page.
		dataList.add(loaderView);
		adapter.notifyDataSetChanged();
	}

	public void loadMore() {
		// LOADING is set before subscribing, so any bind of the loader row while the page is in
		// flight is ignored.
		loaderView.setStatus(LoaderView.Status.LOADING);

		if (subscription != null && !subscription.isUnsubscribed()) {
			subscription.unsubscribe();
		}
		// defer postpones modelPager.load until subscription, so the query runs on the io thread.
		// toList then delivers the whole page in one onNext call.
		subscription = Observable
				.defer(new Func0<Observable<DGroupModel>>() {
					@Override
					public Observable<DGroupModel> call() {
						List<DGroupModel> data = modelPager.load();
						return Observable.from(data);
					}
				})
				.toList()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<List<DGroupModel>>() {
					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {
						e.printStackTrace();
						// Return the loader to its idle state so a later bind of the loader row can
						// request the page again.
						loaderView.setStatus(LoaderView.Status.NORMAL);
					}

					@Override
					public void onNext(List<DGroupModel> groupList) {
						// The loader row is removed first so new groups go after the existing
						// ones, not after the loader.
						dataList.remove(loaderView);
						dataList.addAll(groupList);

						// For example, a page of 20 groups with more rows left gives [20 groups,
						// loader]. Scrolling to the loader binds it and fetches the next page.
						// Once the pager is completed the loader row stays out and no further
						// loads start.
						if (modelPager.isCompleted()) {
							loaderView.setStatus(LoaderView.Status.COMPLETE);
						}else{
							loaderView.setStatus(LoaderView.Status.NORMAL);
							dataList.add(loaderView);
						}
						adapter.notifyDataSetChanged();
					}
				});

	}

	@Override
	public void onDestroy() {
		// Cancelling here stops a page that finishes after destruction from touching the views and
		// adapter.
		if (subscription != null && !subscription.isUnsubscribed()) {
			subscription.unsubscribe();
		}
		super.onDestroy();
	}
}
