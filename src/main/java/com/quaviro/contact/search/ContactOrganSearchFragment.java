/*
 * Shows a searchable, paged list of organizations, opened directly or from the more row of the
 * department search section. Each edit of the search box runs loadData, which builds a DModelPager
 * over DOrganizationModel.getDefaultQuery and resets dataList to the loader row alone. Binding
 * that row while its status is NORMAL calls loadMore, which loads one page on the io scheduler. On
 * the main thread, loadMore replaces the loader row with the page and re-adds it only while the
 * pager is not completed. dataList, modelPager and subscription are shared by the adapter and the
 * load methods. Tapping an organization opens ContactOrganizationMainFragment with its model.
 */
package com.quaviro.contact.search;

import android.content.Intent;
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

import com.quaviro.contact.view.viewholder.DOrganViewHolder;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.db.DModelPager;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.fragment.ContactOrganizationMainFragment;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;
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

public class ContactOrganSearchFragment extends CMBaseFragment {

    protected View backView;

    protected LoaderView loaderView;

    /**
     * Rebuilt on each loadData call; loadMore always pages through the query for the latest
     * keyword.
     */
    protected DModelPager modelPager;

    protected RecyclerView recyclerView;
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    protected SearchBarView searchBarView;

    /**
     * Organization models followed by at most one loaderView entry, which is compared by reference
     * to choose the row type.
     */
    protected List<Object> dataList = new ArrayList<>();

    /**
     * The only page load that may be in flight; it is cancelled before each new query or page and
     * on destroy.
     */
    protected Subscription subscription;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_organ_search_fragment, container, false);
    }

    @Override
    protected void initViews() {
        super.initViews();

        backView = findViewById(R.id.back_view);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        searchBarView = (SearchBarView) findViewById(R.id.search_bar_view);

        // Created in code because the same instance is the loader row's view and the marker kept
        // in dataList.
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

        // Must run before the text is set below, since the resulting loadData call uses the
        // adapter.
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
                // Runs on every change, including deletions, so each keystroke starts a fresh
                // paged query and discards earlier results.
                loadData(s.toString());
            }
        });
        searchBarView.getTextboxView().requestFocus();
        // Setting the "searchValue" extra passed by the department search section fires the
        // watcher above and starts the first search. If the extra is empty, the list stays empty
        // until the user types.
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
                // Type 1 comes from getItemViewType only for the loaderView entry; every other
                // position gets an organization row.
                switch (viewType) {
                    case 1:
                        viewHolder = new RecyclerView.ViewHolder(loaderView) {
                        };
                        break;
                    default:
                        DOrganViewHolder organViewHolder = new DOrganViewHolder(getContext());
                        viewHolder = organViewHolder;
                        organViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The model is taken from the holder at click time, so recycling
                                // does not leave a stale organization attached to the listener.
                                Intent intent = NormalFragmentActivity.makeIntent(organViewHolder.itemView.getContext(), ContactOrganizationMainFragment.class);
                                intent.putExtra("model", organViewHolder.getModel());
                                organViewHolder.itemView.getContext().startActivity(intent);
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
                        ContactOrganSearchFragment.this.loadMore();
                    }
                }else if(holder instanceof DOrganViewHolder){
                    DOrganViewHolder organViewHolder = (DOrganViewHolder) holder;
                    DOrganizationModel organModel = (DOrganizationModel) dataList.get(position);
                    organViewHolder.setModel(organModel);
                }
            }

            @Override
            public int getItemCount() {
                return dataList.size();
            }

            @Override
            public int getItemViewType(int position) {
                Object obj = dataList.get(position);
                // For [org1, org2, loaderView], positions 0 and 1 give type 0 and position 2 gives
                // type 1.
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

        // The divider decoration is added after the adapter is set and is given the adapter
        // itself.
        recyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(adapter, 0));
    }

    public void loadData(String keyword) {
        // Cancelling first keeps a late page from the previous keyword from being appended after
        // the list is cleared below.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }

        modelPager = new DModelPager<DOrganizationModel>(DOrganizationModel.getDefaultQuery(keyword));
        loaderView.setStatus(LoaderView.Status.NORMAL);
        dataList.clear();
        // With the loader row as the only item, RecyclerView binds it, and that bind requests the
        // first page through loadMore.
        dataList.add(loaderView);
        adapter.notifyDataSetChanged();
    }

    public void loadMore() {
        // Marking LOADING before the subscription starts makes any bind of the loader row during
        // the request a no-op.
        loaderView.setStatus(LoaderView.Status.LOADING);

        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        // defer runs modelPager.load only when subscribed, which is on the io thread. toList
        // gathers the page so onNext fires once per page.
        subscription = Observable
                .defer(new Func0<Observable<DOrganizationModel>>() {
                    @Override
                    public Observable<DOrganizationModel> call() {
                        List<DOrganizationModel> data = modelPager.load();
                        return Observable.from(data);
                    }
                })
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<DOrganizationModel>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // onNext did not run, so the loader row is still in the list. Resetting to
                        // NORMAL lets the next bind of that row retry the same page.
                        loaderView.setStatus(LoaderView.Status.NORMAL);
                    }

                    @Override
                    public void onNext(List<DOrganizationModel> orgList) {
                        // Removing the loader row before adding the page keeps new rows after the
                        // existing ones and the loader row last.
                        dataList.remove(loaderView);
                        dataList.addAll(orgList);

                        // If the pager reports completion, the loader row is left out and no more
                        // pages are requested. Otherwise it goes back at the end to trigger the
                        // next page when scrolled into view.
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
        // Cancelling on destroy prevents a late page from updating the list and adapter of a
        // destroyed fragment.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }
}
