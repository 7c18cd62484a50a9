/*
 * Shows a paged, searchable list of groups fetched from ContactService, ten per request. A call to
 * loadData does not fetch anything itself. It resets the paging state and leaves one footer
 * LoaderView as the only list item. When the RecyclerView binds that footer, loadMore requests the
 * next page. loadMore then appends the results and puts the footer back while more pages may
 * exist. Only one request is kept in the shared subscription, and starting a new one cancels the
 * previous one.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.SearchBarView;
import com.quaviro.sled.view.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ContactGroupJoinFragment extends CMBaseFragment {

    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    /**
     * Holds DGroupModel rows and, while more pages may exist, the loaderView object itself as the
     * last element; the adapter finds the footer by identity, so it must be the same instance that
     * is used as the footer view.
     */
    protected List<Object> dataList = new ArrayList<>();
    /**
     * Full-screen empty-state panel from the layout, shown in place of the list when a search
     * finds nothing.
     */
    protected LoaderView mLoaderView;
    /**
     * Footer shown at the end of the list; its status decides whether binding it triggers another
     * page load.
     */
    protected LoaderView loaderView;
    /**
     * Next page number to request; loadData resets it to 1 and it only advances after a successful
     * response.
     */
    protected int page;
    /**
     * Search text for the current paging sequence, fixed by loadData so later pages use the same
     * filter.
     */
    protected String keyword;
    protected View backView;
    protected Subscription subscription;
    protected SearchBarView searchBarView;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_group_join_activity, container, false);
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        mLoaderView = (LoaderView) findViewById(R.id.loader_conatct_group_join);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        ViewUtil.initSwipeRefreshLayoutStyle(swipeRefreshLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        searchBarView = (SearchBarView) findViewById(R.id.search_bar_view);
        // Created in code rather than found in the layout, so the same instance can serve both as
        // a list element and as the footer item view.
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
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Restarts from page 1 with the current search text; the spinner is stopped by the
                // doOnTerminate step in loadMore.
                loadData(searchBarView.getText().toString());
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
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
                // Every edit restarts paging, and loadData cancels any request still running, so
                // results for older text are dropped.
                loadData(s.toString());
            }
        });
        searchBarView.getTextboxView().requestFocus();

        // Setting the text fires the watcher above, which calls loadData; without the else branch
        // nothing would load when no value is passed.
        String searchValue = getIntent().getStringExtra("searchValue");
        if (!TextUtils.isEmpty(searchValue))
            searchBarView.setText(searchValue);
        else
            loadData(null);
    }

    @Override
    public void onDestroyView() {
        // Cancels the request so its callbacks do not touch views after they are destroyed.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        super.onDestroyView();
    }

    protected void initRecyclerView() {
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder viewHolder;
                switch (viewType) {
                    case 1:
                        viewHolder = new RecyclerView.ViewHolder(loaderView) {
                        };
                        break;
                    case 0:
                    default:
                        DGroupViewHolder groupViewHolder = new DGroupViewHolder(getContext());
                        viewHolder = groupViewHolder;
                        break;
                }
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                if (holder.itemView == loaderView) {
                    // Binding the trailing loader item requests the next page.
                    if (loaderView.getStatus() == LoaderView.Status.NORMAL)
                        loadMore();
                } else if (holder instanceof DGroupViewHolder) {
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
                // Compares by identity, so only the shared footer instance gets type 1 and every
                // other element is treated as a group row.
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
                    manager.findLastCompletelyVisibleItemPosition();
                    manager.getItemCount();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * For example, loadData("abc") sets page to 1, makes dataList [loaderView] and notifies the
     * adapter; the footer is then bound with status NORMAL, which calls loadMore for page 1 of
     * "abc".
     */
    public void loadData(String keyword) {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        mLoaderView.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.VISIBLE);

        this.keyword = keyword;
        page = 1;
        loaderView.setStatus(LoaderView.Status.NORMAL);
        dataList.clear();
        dataList.add(loaderView);
        adapter.notifyDataSetChanged();
    }

    public void loadMore() {
        // Set before the request so that rebinding the footer while it runs does not call loadMore
        // again, because onBindViewHolder only loads when the status is NORMAL.
        loaderView.setStatus(LoaderView.Status.LOADING);
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        // Requests 10 items per page, the same size that onNext compares against to decide whether
        // another page may exist.
        subscription = ContactService.Instance.getContextAccessGroups(page, 10, keyword)
                .map(new Func1<DataResult<List<DGroupModel>>, List<DGroupModel>>() {
                    @Override
                    public List<DGroupModel> call(DataResult<List<DGroupModel>> listDataResult) {
                        return listDataResult.getR();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(new Action0() {
                    @Override
                    public void call() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                })
                .subscribe(new Subscriber<List<DGroupModel>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // The footer stays in the list with status NORMAL and page is not
                        // advanced, so the next time the footer is bound it retries the same page.
                        loaderView.setStatus(LoaderView.Status.NORMAL);
                    }

                    @Override
                    public void onNext(List<DGroupModel> groupList) {
                        page++;
                        dataList.remove(loaderView);
                        dataList.addAll(groupList);

                        // The list can only be empty here when the first page came back empty; the
                        // empty-state panel is used only for a non-empty search, otherwise an
                        // empty list stays visible.
                        if (dataList.size() <= 0 && !TextUtils.isEmpty(searchBarView.getText().toString())) {
                            mLoaderView.setVisibility(View.VISIBLE);
                            mLoaderView.setStatus(LoaderView.Status.EMPTY, String.format("没有与\"%s\"相关的群组", searchBarView.getText().toString()));
                            swipeRefreshLayout.setVisibility(View.GONE);
                        } else {
                            mLoaderView.setVisibility(View.GONE);
                            swipeRefreshLayout.setVisibility(View.VISIBLE);
                        }

                        // A page shorter than the requested size means there is nothing more to load.
                        if (groupList.size() < 10) {
                            // For example, a full page of 10 re-adds the footer, so page 2 is
                            // requested when it is bound again; a page of 7 sets COMPLETE and
                            // leaves the footer out, which ends paging.
                            loaderView.setStatus(LoaderView.Status.COMPLETE);
                        } else {
                            loaderView.setStatus(LoaderView.Status.NORMAL);
                            dataList.add(loaderView);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
    }

}
