/*
 * Paged organization search list for subclasses that supply the org row view holder and its
 * binding. loadData resets dataList to a single loader row, and binding that row while its status
 * is NORMAL calls loadMore. loadMore loads the next page on a background scheduler, then appends
 * it followed by the loader row again. The pager is built lazily from the where text, and
 * subscription holds the running load so a new search, a new page or view destruction cancels it.
 */
package com.quaviro.contact.selector;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.db.DModelPager;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;
import com.quaviro.sled.view.LoaderView;
import com.raizlabs.android.dbflow.sql.language.Where;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public abstract class ContactSelectorSearchOrganFragment extends ContactSelectorBaseContentFragment {
    /**
     * Pager for the current search text; it is null from loadData until the next loadMore builds
     * it.
     */
    protected DModelPager<DOrganizationModel> orgModelPager;
    protected RecyclerView.Adapter adapter;
    protected RecyclerView recyclerView;
    /**
     * The search text passed to getDefaultQuery and quoted in the empty-result message.
     */
    protected String where;
    protected LoaderView loaderView;

    @Override
    void notifyDataSetChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected View onCreateView2(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // loaderView is not the view root; it is created here so it can live in dataList as the
        // list's last row.
        loaderView = new LoaderView(getContext());
        loaderView.setTopPadding(UnitConverter.dip2px(getContext(), 28));
        recyclerView = new RecyclerView(getContext());
        recyclerView.setBackgroundColor(Color.WHITE);
        return recyclerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter = new RecyclerView.Adapter() {

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder viewHolder = null;
                switch (viewType) {
                    // View type 0 wraps the shared loaderView; type 1 is built by the subclass.
                    case 0:
                        viewHolder = new RecyclerView.ViewHolder(loaderView) {
                        };
                        break;
                    case 1:
                        viewHolder = onCreateOrganViewHolder(parent);
                        break;
                }
                // Views built in code may have no layout params, so rows get full width and wrap
                // their height.
                if (viewHolder.itemView.getLayoutParams() == null) {
                    viewHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                switch (getItemViewType(position)) {
                    case 0:
                        // Binding the loader row starts the next page only when its status is
                        // NORMAL; LOADING blocks a second load while one runs, and COMPLETE, EMPTY
                        // and RELOAD stop paging.
                        if (loaderView.getStatus() == LoaderView.Status.NORMAL) {
                            loadMore();
                        }
                        break;
                    case 1:
                        DOrganizationModel orgModel = (DOrganizationModel) dataList.get(position);
                        onBindOrganViewHolder(holder, orgModel);
                        break;
                }
            }

            @Override
            public int getItemCount() {
                return dataList.size();
            }

            @Override
            public int getItemViewType(int position) {
                // dataList holds the loaderView object itself next to the org models, so the
                // loader row is found by identity.
                Object obj = dataList.get(position);
                return obj == loaderView ? 0
                        : obj instanceof DOrganizationModel ? 1
                        : super.getItemViewType(position);
            }
        });
        recyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(adapter, 8));
        // Replays the search text that may have been stored before this view existed.
        loadData(where);
    }

    protected Subscription subscription;

    /**
     * Cancels any running load, stores the text and leaves only the loader row. Dropping the pager
     * makes the next loadMore build a new query. Only an added fragment sets NORMAL and refreshes,
     * and rebinding the loader row then fetches the first page.
     */
    protected void loadData(String where) {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        this.where = where;
        dataList.clear();
        dataList.add(loaderView);
        orgModelPager = null;
        if (isAdded()) {
            loaderView.setStatus(LoaderView.Status.NORMAL);
            adapter.notifyDataSetChanged();
        }
    }

    protected void loadMore() {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        loaderView.setStatus(LoaderView.Status.LOADING);
        if (orgModelPager == null) {
            Where<DOrganizationModel> orgQuery = DOrganizationModel.getDefaultQuery(where);
            orgModelPager = new DModelPager<>(orgQuery);
        }
        // The pager is captured here because loadData can null the field while this load runs.
        final DModelPager<DOrganizationModel> tmpOrgModelPager = orgModelPager;
        subscription = Observable.create(new Observable.OnSubscribe<List<DOrganizationModel>>() {

            @Override
            public void call(Subscriber<? super List<DOrganizationModel>> subscriber) {
                try {
                    if (!subscriber.isUnsubscribed()) {
                        // Runs on the computation scheduler, and checked state is set on the page
                        // before it reaches the main thread.
                        List<DOrganizationModel> data = tmpOrgModelPager.load();
                        setDataListChecked(data);
                        subscriber.onNext(data);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }

            }
        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<DOrganizationModel>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // A failed load shows a retry row whose click calls loadMore again on the same
                // pager.
                loaderView.setStatus(LoaderView.Status.RELOAD, "点击重新加载");
                loaderView.reloadView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadMore();
                    }
                });
            }

            @Override
            public void onNext(List<DOrganizationModel> data) {
                // The loader row is removed and re-added so that it always stays last. Example:
                // from [loader], a page of 3 orgs with the pager not complete gives [o1, o2, o3,
                // loader] in NORMAL, so binding the loader fetches the next page. If the pager
                // completes with no rows at all, dataList is empty at this check and the EMPTY
                // message quotes where.
                dataList.remove(loaderView);
                dataList.addAll(data);
                if (tmpOrgModelPager.isCompleted()) {
                    if (dataList.isEmpty()) {
                        loaderView.setStatus(LoaderView.Status.EMPTY, String.format("没有与\"%s\"相关的部门", where));
                    } else {
                        loaderView.setStatus(LoaderView.Status.COMPLETE);
                    }
                } else {
                    loaderView.setStatus(LoaderView.Status.NORMAL);
                }
                dataList.add(loaderView);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Cancelling here stops a pending result from touching the adapter or loaderView after the
        // view is gone.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        super.onDestroyView();
    }

    protected abstract RecyclerView.ViewHolder onCreateOrganViewHolder(ViewGroup parent);

    protected abstract void onBindOrganViewHolder(RecyclerView.ViewHolder holder, DOrganizationModel organModel);
}
