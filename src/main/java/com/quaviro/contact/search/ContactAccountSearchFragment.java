/*
 * Full-screen account search over local DAccountModel rows, with paging driven by binding a loader
 * row. Each text change calls loadData, which builds a new DModelPager for the keyword and leaves
 * only loaderView in dataList. When the RecyclerView binds that row while its status is NORMAL,
 * loadMore runs the pager's load on the io thread. It then swaps the loader for the returned
 * accounts and puts the loader back at the end unless the pager reports it is complete. loadData,
 * loadMore and onDestroy share the subscription field and cancel its pending work.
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

import com.quaviro.contact.view.viewholder.DAccountViewHolder;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.db.DModelPager;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.SearchBarView;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public class ContactAccountSearchFragment extends CMBaseFragment {

    /**
     * Replaced on every keyword change. loadMore reads whichever pager is current when its
     * deferred block runs.
     */
    protected DModelPager modelPager;
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    protected Subscription subscription;
    /**
     * Holds DAccountModel items plus, while more pages may remain, the loaderView as the last
     * element.
     */
    protected List<Object> dataList = new ArrayList<>();

    protected LoaderView loaderView;
    protected View backView;
    protected RecyclerView recyclerView;
    protected SearchBarView searchBarView;

    @Nullable
    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_account_search_fragment, container, false);
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        searchBarView = (SearchBarView) findViewById(R.id.search_bar_view);
        // Created in code because the same instance serves both as a row view and as the marker
        // object inside dataList.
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
        // Must run before the intent keyword is applied, because setText fires afterTextChanged →
        // loadData, which needs the adapter and loaderView.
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
                // Every text change restarts the search from its first page.
                loadData(s.toString());
            }
        });
        searchBarView.getTextboxView().requestFocus();
        // The keyword is passed by the "more" row of ContactAccountSearchAdapter, so the search
        // opens already filled in and loaded.
        String searchValue = getIntent().getStringExtra("searchValue");
        if(!TextUtils.isEmpty(searchValue)) {
            searchBarView.setText(searchValue);
        }
    }

    protected void initRecyclerView() {
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder viewHolder;
                switch (viewType) {
                    case 1: // loaderview
                        // At most one loader row is ever in the list, so it is safe to wrap the
                        // single loaderView instance as an item view.
                        viewHolder = new RecyclerView.ViewHolder(loaderView) {
                        };
                        break;
                    default :
                        DAccountViewHolder accountViewHolder = new DAccountViewHolder(getContext());
                        viewHolder = accountViewHolder;
                        accountViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The listener reads the holder's current model at click time, so
                                // it stays correct after the holder is recycled.
                                DAccountModel accountModel = accountViewHolder.getModel();
                                ModuleApiManager.getMsgCenterApi().goToActivityChat(getActivity(),
                                        null, accountModel.getAccountId(), accountModel.getName(),
                                        5);
                            }
                        });
                        break;
                }
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Binding the loader row is the paging trigger. LOADING blocks a second request
                // while one is pending. Once the pager completes, the loader is no longer in the
                // list, so it never binds again.
                if(holder.itemView == loaderView) {
                    if(loaderView.getStatus() == LoaderView.Status.NORMAL)
                        loadMore();
                    return;
                }

                if(holder instanceof DAccountViewHolder) {
                    DAccountViewHolder accountViewHolder = (DAccountViewHolder) holder;
                    DAccountModel accountModel = (DAccountModel) dataList.get(position);
                    accountViewHolder.setModel(accountModel);
                }
            }

            @Override
            public int getItemCount() {
                return dataList.size();
            }

            @Override
            public int getItemViewType(int position) {
                Object data = dataList.get(position);
                // Compared by reference. Every other element is an account and gets type 0.
                return data == loaderView ? 1 : 0;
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
                    int lastVisibleItemPosition = manager.findLastCompletelyVisibleItemPosition();
                    int cnt = manager.getItemCount();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    public void loadData(String keyword) {
        // Cancelling here keeps a page requested for the old keyword from landing in the new list.
        if(subscription != null && !subscription.isUnsubscribed())
            subscription.unsubscribe();
        modelPager = new DModelPager<DAccountModel>(DAccountModel.getDefaultQuery(keyword));
        // NORMAL together with a list holding only the loader makes the next bind start the first
        // page.
        loaderView.setStatus(LoaderView.Status.NORMAL);
        dataList.clear();
        dataList.add(loaderView);
        adapter.notifyDataSetChanged();
    }

    public void loadMore() {
        // Set before the request so that a rebind during loading does not start another one.
        loaderView.setStatus(LoaderView.Status.LOADING);
        if(subscription != null && !subscription.isUnsubscribed())
            subscription.unsubscribe();
        // defer postpones modelPager.load() until subscription, so it runs on the io scheduler.
        // toList collects the page into a single emission.
        subscription = Observable.defer(new Func0<Observable<DAccountModel>>() {
            @Override
            public Observable<DAccountModel> call() {
                List<DAccountModel> data = modelPager.load();
                return Observable.from(data);
            }
        }).toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<DAccountModel>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // Resetting to NORMAL while the loader stays in the list lets the next
                        // bind of that row retry the load.
                        loaderView.setStatus(LoaderView.Status.NORMAL);
                    }

                    @Override
                    public void onNext(List<DAccountModel> accountList) {

                        // Example: 10 accounts plus the loader, then a page of 10 arrives → the
                        // loader is removed, 20 accounts follow, and the loader is re-added if the
                        // pager is not complete (21 items). If it is complete, only the 20
                        // accounts remain.
                        dataList.remove(loaderView);
                        dataList.addAll(accountList);
                        if(modelPager.isCompleted()) {
                            loaderView.setStatus(LoaderView.Status.COMPLETE);
                        } else {
                            loaderView.setStatus(LoaderView.Status.NORMAL);
                            dataList.add(loaderView);
                        }

                        adapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    public void onDestroy() {
        // Cancelling here keeps a pending page from updating views after the fragment is
        // destroyed.
        if(subscription != null && !subscription.isUnsubscribed())
            subscription.unsubscribe();
        super.onDestroy();
    }
}
