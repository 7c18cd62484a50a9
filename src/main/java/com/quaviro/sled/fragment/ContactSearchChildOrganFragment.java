/*
 * Shows department search results as a paged list in a RecyclerView. The shared loaderView sits as
 * the last row of dataList, and binding that row is what starts the next page load. loadData
 * resets the search state and leaves only the loader in the list. When the loader row is bound in
 * NORMAL status, loadMore runs the queries on the computation scheduler and delivers one
 * DataResult to the main thread, which appends rows and puts the loader back at the end. The user
 * query is given a condition that matches no rows, so real results come from the organization
 * query filtered by where. Only one load subscription is kept: a new load or onDestroyView
 * unsubscribes the previous one.
 */
package com.quaviro.sled.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.contact.view.viewholder.DOrganViewHolder;
import com.quaviro.contact.view.viewholder.DUserViewHolder;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.db.DModelPager;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;
import com.quaviro.sled.view.LoaderView;
import com.raizlabs.android.dbflow.sql.language.StringCondition;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ContactSearchChildOrganFragment extends CMBaseFragment {
    protected LoaderView loaderView;
    protected RecyclerView recyclerView;
    /**
     * Holds DUserModel rows, DOrganizationModel rows and the loaderView object itself. The loader
     * is kept as the final element while more pages may exist, and getItemViewType finds it by
     * identity.
     */
    protected List<Object> dataList = new ArrayList<Object>();
    protected RecyclerView.Adapter adapter;

    /**
     * The in-flight page load. It is unsubscribed before each new load, on reset and when the view
     * is destroyed.
     */
    protected Subscription subscription;

    protected DOrganizationModel orgModel;

    /**
     * Search text used to build the organization query. It also appears in the empty-result
     * message.
     */
    protected String where;

    /**
     * Both pagers are null after a reset. A null user pager tells the next loadMore to build fresh
     * queries.
     */
    protected DModelPager<DUserModel> userModelPager;
    protected DModelPager<DOrganizationModel> orgModelPager;


    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This view is not returned as content. It is inserted into dataList and shown as a list
        // row, with extra top padding.
        loaderView = new LoaderView(getContext());
        loaderView.setPadding(
                UnitConverter.dip2px(getContext(), 5),
                UnitConverter.dip2px(getContext(), 28),
                UnitConverter.dip2px(getContext(), 5),
                UnitConverter.dip2px(getContext(), 5));
        recyclerView = new RecyclerView(getContext());
        recyclerView.setBackgroundColor(Color.WHITE);
        return recyclerView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is kept in a field because loadData and onNext call notifyDataSetChanged on
        // it.
        recyclerView.setAdapter(adapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder holder = null;
                switch (viewType) {
                    case 0:
                        // Every type-0 holder wraps the same loaderView instance. This works
                        // because dataList holds the loader at most once: it is removed before it
                        // is re-added.
                        holder = new RecyclerView.ViewHolder(ContactSearchChildOrganFragment.this.loaderView) {
                        };
                        break;
                    case 1:
                        holder = new DUserViewHolder(getContext());
                        break;
                    case 2:
                        holder = new DOrganViewHolder(getContext());
                        break;
                }
                return holder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                switch (getItemViewType(position)) {
                    case 0:
                        // Paging is driven from here. When the loader row scrolls into view in
                        // NORMAL status, the next page is fetched. LOADING stops a second bind
                        // from starting a parallel load, and COMPLETE, EMPTY and RELOAD stop
                        // paging.
                        if (loaderView.getStatus() == LoaderView.Status.NORMAL) {
                            loadMore();
                        }
                        break;
                    case 1:
                        final DUserModel userModel = (DUserModel) dataList.get(position);
                        DUserViewHolder userViewHolder = (DUserViewHolder) holder;
                        userViewHolder.setModel(userModel);
                        // A click on the row and a click on the avatar take the same path.
                        // onAvatarClickListener is asked first, and the user card opens only if it
                        // returns false.
                        userViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!onAvatarClickListener(userModel)) {
                                    onUserClick(userModel);
                                }
                            }
                        });
                        userViewHolder.itemView.findViewById(R.id.photo_view).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (!onAvatarClickListener(userModel)) {
                                    onUserClick(userModel);
                                }
                            }
                        });
                        break;
                    case 2:
                        final DOrganizationModel organizationModel = (DOrganizationModel) dataList.get(position);
                        final DOrganViewHolder organViewHolder = (DOrganViewHolder) holder;
                        organViewHolder.setModel(organizationModel);
                        // For organizations, only the avatar goes through onAvatarClickListener. A
                        // tap elsewhere on the row always opens the organization card.
                        organViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onOrganClick(organizationModel);
                            }
                        });
                        organViewHolder.itemView.findViewById(R.id.photo_view).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!onAvatarClickListener(organizationModel)) {
                                    onOrganClick(organizationModel);
                                }
                            }
                        });
                        break;
                }
            }

            @Override
            public int getItemCount() {
                return dataList.size();
            }

            @Override
            public int getItemViewType(int position) {
                Object model = dataList.get(position);
                int viewType = 0;

                // Compared by reference, not equality. For example, [org, org, loaderView] gives
                // view types 2, 2, 0.
                if (model == loaderView) {
                    viewType = 0;
                } else if (model instanceof DUserModel) {
                    viewType = 1;
                } else if (model instanceof DOrganizationModel) {
                    viewType = 2;
                } else {
                    viewType = super.getItemViewType(position);
                }
                return viewType;
            }
        });

        recyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(adapter, 53));
        // Nothing is fetched here. The list is reset to the loader row, and the first bind of that
        // row starts the query.
        loadData(orgModel, where);
    }

    protected void loadData(DOrganizationModel orgModel, String where) {
        // Shares the fragment lock with the worker in loadMore. Pagers built for an old search
        // therefore cannot be stored after this reset clears them.
        synchronized (this) {
            if (subscription != null && !subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
            this.orgModel = orgModel;
            this.where = where;
            dataList.clear();
            dataList.add(loaderView);
            userModelPager = null;
            orgModelPager = null;
        }
        // Before the fragment is attached there is no view to refresh. onViewCreated calls
        // loadData again with the stored orgModel and where.
        if (isAdded()) {
            loaderView.setStatus(LoaderView.Status.NORMAL);
            adapter.notifyDataSetChanged();
        }
    }

    protected void loadMore() {
        // Cancels the earlier request so only one page load runs at a time. A cancelled run drops
        // its result through its isUnsubscribed checks.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        loaderView.setStatus(LoaderView.Status.LOADING);
        subscription = Observable.create(new Observable.OnSubscribe<DataResult>() {
            @Override
            public void call(Subscriber<? super DataResult> subscriber) {
                try {
                    if (subscriber.isUnsubscribed())
                        return;
                    // Copies the fields into locals so one run works on a consistent set, even if
                    // loadData replaces them on the main thread meanwhile.
                    DModelPager<DUserModel> userModelPager = ContactSearchChildOrganFragment.this.userModelPager;
                    DModelPager<DOrganizationModel> orgModelPager = ContactSearchChildOrganFragment.this.orgModelPager;
                    DOrganizationModel orgModel = ContactSearchChildOrganFragment.this.orgModel;
                    String where = ContactSearchChildOrganFragment.this.where;

                    if (userModelPager == null) {
                        //只用组织数据进行查找
                        Where<DUserModel> userQuery = DUserModel.getDefaultQuery(null)
                                .and(new StringCondition("1=0"));
                        Where<DOrganizationModel> orgQuery = DOrganizationModel.getDefaultQuery(where);
                        userModelPager = new DModelPager<>(userQuery);
                        orgModelPager = new DModelPager<>(orgQuery);
                        // Pagers are published only if this run is still subscribed. A loadData
                        // call in between would have unsubscribed it, and the reset's null pagers
                        // must not be overwritten.
                        synchronized (ContactSearchChildOrganFragment.this) {
                            if (subscriber.isUnsubscribed())
                                return;
                            ContactSearchChildOrganFragment.this.userModelPager = userModelPager;
                            ContactSearchChildOrganFragment.this.orgModelPager = orgModelPager;
                        }
                    }
                    if (subscriber.isUnsubscribed())
                        return;
                    List<Object> data = new ArrayList<Object>();
                    // Each run takes up to 10 rows from at most one pager: the user pager until it
                    // completes, then the organization pager. Because the user query matches no
                    // rows, a run on it returns an empty list. If the organization pager is not
                    // complete, the loader goes back in NORMAL status and its next bind continues.
                    if (!userModelPager.isCompleted()) {
                        data.addAll(userModelPager.load(10));
                    } else if (!orgModelPager.isCompleted()) {
                        data.addAll(orgModelPager.load(10));
                    }
                    if (subscriber.isUnsubscribed())
                        return;
                    DataResult dataResult = new DataResult();
                    // Completion follows only the organization pager, since it is the last one
                    // paged.
                    dataResult.isComplete = orgModelPager.isCompleted();
                    dataResult.data = data;
                    subscriber.onNext(dataResult);
                } catch (Throwable e) {
                    e.printStackTrace();
                    // Any failure, including a query error, reaches onError on the main thread.
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<DataResult>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // The loader row stays in the list, showing a retry prompt. Tapping the
                        // reload view calls loadMore with the same pagers, so paging resumes where
                        // it stopped.
                        loaderView.setStatus(LoaderView.Status.RELOAD, "点击重新加载");
                        loaderView.reloadView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadMore();
                            }
                        });
                    }

                    @Override
                    public void onNext(DataResult dataResult) {
                        // The loader is removed before the new rows are appended and re-added
                        // afterwards, so it always stays the last row.
                        dataList.remove(loaderView);
                        dataList.addAll(dataResult.data);
                        if (dataResult.isComplete) {
                            // The size is checked after the loader has been removed, so it counts
                            // only result rows from all pages. Any rows mean COMPLETE with no
                            // loader row. Zero rows mean the EMPTY message, with the loader as the
                            // only row.
                            if (dataList.size() > 0) {
                                loaderView.setStatus(LoaderView.Status.COMPLETE);
                            } else {
                                loaderView.setStatus(LoaderView.Status.EMPTY, String.format("没有与\"%s\"相关的部门", where));
                                dataList.add(loaderView);
                            }
                        } else {
                            loaderView.setStatus(LoaderView.Status.NORMAL);
                            dataList.add(loaderView);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    public void onDestroyView() {
        // Stops a pending load so that onNext cannot touch the adapter or loader after the view is
        // gone.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        super.onDestroyView();
    }

    protected void onUserClick(DUserModel userModel) {
        ModuleApiManager.getContactApi().startContactUserCardActivity(getContext(), userModel.getUserId());
    }

    protected void onOrganClick(DOrganizationModel organizationModel) {
        ModuleApiManager.getContactApi().startContactOrganizationCardActivity(getContext(), organizationModel.getOrgId());
    }

    //重写此方法返回true将仅仅只处理点击头像事件，单击人员的其他区域将不再处理
    protected boolean onAvatarClickListener(BaseModel model) {
        // The default of false means every click falls through to onUserClick or onOrganClick.
        return false;
    }


    /**
     * Carries one page from the worker thread to the main thread: the new rows, and whether the
     * organization pager has finished.
     */
    protected class DataResult {
        List<Object> data;
        boolean isComplete;
    }
}
