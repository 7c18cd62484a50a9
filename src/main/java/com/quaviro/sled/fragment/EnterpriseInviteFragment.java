/*
 * Shows a paged list of enterprise invitation records fetched from ContactService, with
 * pull-to-refresh and load-more. dataList mixes InviteRecordModel items with a single shared
 * LoaderView sentinel kept at the end, which the adapter maps to view types 2 and 1. initLoad only
 * resets the state; the actual fetch starts when the RecyclerView binds the sentinel while it is
 * NORMAL. Each response appends its records, and a full page re-adds the sentinel for the next
 * fetch, while a short page ends paging. Long-pressing a record offers a delete popup that calls
 * ignoreInvite. Only one load subscription is kept, and it is cancelled before each new load and
 * in onDestroyView.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.contact.view.viewholder.InviteRecordSimpleViewHolder;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.model.InviteRecordModel;
import com.quaviro.sled.rx.DataResultFlatMapJust;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.view.CommonPopupWindow;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.sled.view.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class EnterpriseInviteFragment  extends CMBaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    protected View backView;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected RecyclerView recyclerView;
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    /**
     * Holds records plus the loaderView object itself, which getItemViewType finds by identity;
     * initLoad and onNext always remove it before adding it back, so it appears at most once.
     */
    protected List<Object> dataList = new ArrayList<>();
    protected TextView emptyView;
    protected CommonPopupWindow popupWindow;

    /**
     * The current page request, kept so it can be cancelled.
     */
    protected Subscription subscription;
    /**
     * Next 1-based page to request; set to 1 by initLoad and advanced only when a response
     * arrives.
     */
    protected int page;
    /**
     * A response shorter than this marks the last page.
     */
    protected static final int PAGE_SIZE = 10;
    protected LoaderView loaderView;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.enterprise_invite_fragment, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only resets the list; the first page is requested when the sentinel is bound.
        initLoad();
    }

    @Override
    public void onDestroyView() {
        // Cancels an in-flight page request so its callbacks no longer touch the views being
        // destroyed.
        if(subscription != null && !subscription.isUnsubscribed()){
            subscription.unsubscribe();
        }
        super.onDestroyView();
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        emptyView = (TextView) findViewById(R.id.empty_view);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        ViewUtil.initSwipeRefreshLayoutStyle(swipeRefreshLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        initRecyclerView();
        loaderView = new LoaderView(getContext());
        // Tapping this text calls loadData again (wired in initListeners), which retries the same
        // page because page only advances on success.
        loaderView.reloadView.setText("点击重新加载");
        emptyView.setVisibility(View.GONE);
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        loaderView.reloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    protected void initRecyclerView(){
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>(){
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder viewHolder = null;
                switch(viewType){
                    case 1:
                        // Type 1 wraps the one shared loaderView in a bare holder, so the sentinel
                        // row is always the same view instance.
                        viewHolder = new RecyclerView.ViewHolder(loaderView) {
                        };
                        break;

                    case 2: {
                        viewHolder = new InviteRecordSimpleViewHolder(getContext());
                        break;
                    }
                }
                // Rows without layout params get full width and wrap-content height.
                if(viewHolder.itemView.getLayoutParams() == null)
                    viewHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                // Binding the sentinel means the end of the list came into view. Only NORMAL
                // starts a fetch, so LOADING, COMPLETE and RELOAD rebinds do nothing. Right after
                // initLoad, dataList is just [loaderView], so this bind loads page 1.
                if(holder.getItemViewType() == 1){
                    if(loaderView.getStatus() == LoaderView.Status.NORMAL){
                        loadData();
                    }
                }else if(holder.getItemViewType() == 2){
                    // The position is fixed at bind time and is later handed to ignoreInvite as
                    // the index to remove.
                    final InviteRecordModel inviteRecordModel = (InviteRecordModel) dataList.get(position);
                    InviteRecordSimpleViewHolder inviteRecordSimpleViewHolder = (InviteRecordSimpleViewHolder) holder;
                    inviteRecordSimpleViewHolder.setModel(inviteRecordModel);

                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (popupWindow == null) {
                                popupWindow = new CommonPopupWindow(getBaseActivity());
                            }
                            // The popup has one entry, and itemClick picks the action by comparing
                            // the chosen text.
                            final String[] items = new String[]{"删除"};
                            popupWindow.showPopupWindow(v, null, items, new CommonPopupWindow.PopupWindowItemClickListener() {
                                @Override
                                public void itemClick(int index) {
                                    if (items[index].equals("删除")) {

                                        ignoreInvite(inviteRecordModel, position);
                                    }
                                }
                            });
                            return true;
                        }
                    });
                }
            }

            @Override
            public int getItemCount() {
                return dataList.size();
            }

            @Override
            public int getItemViewType(int position) {
                Object obj = dataList.get(position);
                // Identity check against the shared loader view; records give type 2 and anything
                // else gives 0.
                if(obj == loaderView){
                    return 1;
                }else if(obj instanceof InviteRecordModel){
                    return 2;
                }
                return 0;
            }
        };
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if( newState== RecyclerView.SCROLL_STATE_IDLE){
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    layoutManager.findLastCompletelyVisibleItemPosition();
                    layoutManager.getItemCount();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        recyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(adapter, 53));
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh restarts from page 1; the spinner is stopped by onNext or onError of the
        // page-1 request that the sentinel bind starts.
        initLoad();
    }

    protected void initLoad(){
        if(subscription != null && !subscription.isUnsubscribed()){
            subscription.unsubscribe();
        }
        // The order matters: page reset, list replaced by the sentinel in NORMAL state, then
        // notify, so the rebind fetches page 1 from scratch.
        page = 1;
        dataList.clear();
        dataList.add(loaderView);
        loaderView.setStatus(LoaderView.Status.NORMAL);
        adapter.notifyDataSetChanged();
        // Kept hidden until a response shows whether any record exists.
        emptyView.setVisibility(View.GONE);
    }

    protected void loadData(){
        if(subscription != null && !subscription.isUnsubscribed()){
            subscription.unsubscribe();
        }
        // LOADING keeps further binds of the sentinel from starting a duplicate request.
        loaderView.setStatus(LoaderView.Status.LOADING);
        // The request runs on the IO scheduler and results arrive on the main thread; the flatMap
        // turns the service response into the record list that onNext receives.
        subscription = ContactService.Instance.getEnterpriseInviteRecords(page, PAGE_SIZE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new DataResultFlatMapJust<>())
                .subscribe(new Subscriber<List<InviteRecordModel> >() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // RELOAD shows the retry text on the sentinel; page is unchanged, so a
                        // retry asks for the same page.
                        loaderView.setStatus(LoaderView.Status.RELOAD);
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onNext(List<InviteRecordModel> listDataResult) {
                        // page is advanced before the records are merged, so the next sentinel
                        // bind asks for the following page.
                        page++;
                        // The sentinel comes out first so the new records land after the existing
                        // ones.
                        dataList.remove(loaderView);
                        dataList.addAll(listDataResult);
                        // With PAGE_SIZE 10, a page of 10 re-adds the sentinel as NORMAL and the
                        // next bind loads page+1, while a page of 4 marks COMPLETE and leaves no
                        // sentinel. The empty view appears only if the list is then empty, for
                        // example when page 1 returns nothing.
                        if (listDataResult.size() < PAGE_SIZE) {
                            loaderView.setStatus(LoaderView.Status.COMPLETE);
                            if (dataList.size() == 0) {
                                emptyView.setText("没有邀请记录");
                                emptyView.setVisibility(View.VISIBLE);
                            } else {
                                emptyView.setVisibility(View.GONE);
                            }
                        } else {
                            loaderView.setStatus(LoaderView.Status.NORMAL);
                            dataList.add(loaderView);
                        }

                        adapter.notifyDataSetChanged();

                        // Stops the pull-to-refresh spinner whether this load came from a refresh
                        // or from scrolling.
                        swipeRefreshLayout.setRefreshing(false);
              }
                });
    }

    private void ignoreInvite(final InviteRecordModel model, final int position){
        // Records without an id are ignored and no request is sent.
        if(model!=null && !TextUtils.isEmpty(model.getId())) {
            // Each deletion has its own dialog that cannot be cancelled; it ends with success or
            // error.
            final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("正在删除，请稍候!");
            mProgressDialog.show();
            ContactService.Instance.ignoreInvite(model.getId()).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<DataResult<Object>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            LogPrint.debug("TAG","e:"+e);
                            // The shown text comes from CustomException.formatMessage, with
                            // "删除失败！" as the fallback.
                            mProgressDialog.error(CustomException.formatMessage(e, "删除失败！"), null);
                        }

                        @Override
                        public void onNext(DataResult<Object> objectDataResult) {
                            LogPrint.debug("TAG","objectDataResult:"+objectDataResult);
                            if (objectDataResult != null && objectDataResult.isS()) {
                                if (objectDataResult.isS()) {
                                    // The server message is shown if present, otherwise a default
                                    // success text.
                                    mProgressDialog.success(TextUtils.isEmpty(objectDataResult.getM()) ? "删除成功" : objectDataResult.getM(), null);
                                }
                                // Removes the row at the position captured when it was bound.
                                dataList.remove(position);
                                adapter.notifyDataSetChanged();
                                // When the last row is gone (no records and no sentinel), initLoad
                                // starts over from page 1.
                                if (dataList.size() == 0) {
                                    initLoad();
                                }
                            } else {
                                // The server's message replaces the default failure text when it
                                // is present.
                                String msg = "删除失败";
                                if (objectDataResult != null && !TextUtils.isEmpty(objectDataResult.getM())) {
                                    msg = objectDataResult.getM();
                                }
                                mProgressDialog.error(msg, null);
                            }
                        }
                    });
        }
    }
}
