/*
 * Shows the locally stored friend-request records page by page in a RecyclerView, with deletion by
 * long press. dataList mixes three kinds of entry: an 8dp spacer view at the top,
 * ApplyFriendUserModel rows, and a LoaderView at the end while more pages remain; getItemViewType
 * tells them apart by identity. loadData only resets the pager and the list. The fetch starts when
 * the adapter binds the loader row while its status is NORMAL and calls loadMore, which reads the
 * next page on an IO thread and appends it. The single subscription field is cancelled before each
 * new load and when the view is destroyed.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.contact.view.viewholder.ApplyFriendUserViewHolder;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.db.DModelPager;
import com.quaviro.sled.model.ApplyFriendUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.CommonPopupWindow;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;
import com.quaviro.sled.view.LoaderView;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public class ContactApplyFriendListFragment extends CMBaseFragment{

    protected View backView;
    protected View addFriendView;
    protected RecyclerView recyclerView;
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    protected LoaderView loaderView;
    protected DModelPager<ApplyFriendUserModel> modelPager;
    /**
     * Backing list for the adapter; the spacer is always first, and the loader, when present, is
     * always last.
     */
    protected List<Object> dataList = new ArrayList<>();
    /**
     * The page load in flight, if any; only one is kept, so a new load or view destruction cancels
     * the previous one.
     */
    protected Subscription subscription;
    protected View holdSpaceHeadView;
    protected CommonPopupWindow popupWindow;

    @Nullable
    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_apply_friend_list_fragment,container,false);
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        addFriendView = findViewById(R.id.add_friend_view);
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        holdSpaceHeadView = new View(getActivity());
        // 8dp is converted to pixels so the top gap has the same physical size on every screen
        // density.
        holdSpaceHeadView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UnitConverter.dip2px(getActivity(),8)));
        loaderView = new LoaderView(getContext());
        popupWindow = new CommonPopupWindow(getContext());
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
        addFriendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModuleApiManager.getContactApi().startAddFriend(getActivity());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the foreground resets the list, so records changed on other screens are
        // read again from the first page.
        loadData();
    }

    @Override
    public void onDestroyView() {
        // Cancelling here keeps a late page result from touching the adapter after the views are
        // gone.
        if(subscription != null && !subscription.isUnsubscribed())
            subscription.unsubscribe();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initRecyclerView();
        loadData();
    }

    protected void initRecyclerView(){
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder viewHolder;
                // Type 1 is the spacer, 2 the loader, and anything else a request row, matching
                // getItemViewType below.
                switch (viewType){
                    case 1:{
                        // The spacer and loader are single shared views wrapped in anonymous
                        // holders, which works because each appears at most once in dataList.
                        viewHolder = new RecyclerView.ViewHolder(holdSpaceHeadView) {};
                    }break;
                    case 2:{
                        viewHolder = new RecyclerView.ViewHolder(loaderView) {};
                    }break;
                    default:{
                        final ApplyFriendUserViewHolder applyFriendUserViewHolder = new ApplyFriendUserViewHolder(getContext());
                        viewHolder = applyFriendUserViewHolder;
                        // The listener is attached once per holder, but it reads the holder's
                        // current model at click time, so it follows whatever row the holder was
                        // last bound to.
                        applyFriendUserViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                final String[] items = {"删除"};
                                popupWindow.showPopupWindow(v, null, items, new CommonPopupWindow.PopupWindowItemClickListener(){
                                    @Override
                                    public void itemClick(int index) {
                                        if(items[index].equals("删除")){
                                            ApplyFriendUserModel model = applyFriendUserViewHolder.getModel();
                                            // The record is deleted from storage, then the same
                                            // instance is removed from dataList and the whole list
                                            // is redrawn.
                                            model.delete();
                                            dataList.remove(model);
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                                return true;
                            }
                        });
                    }break;
                }
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Binding the loader row is what loads the next page. The NORMAL check stops
                // rebinding during LOADING or after COMPLETE from starting another load.
                if(holder.itemView == loaderView){
                    if(loaderView.getStatus() == LoaderView.Status.NORMAL){
                        loadMore();
                    }
                }else if(holder instanceof ApplyFriendUserViewHolder){
                    ApplyFriendUserViewHolder applyFriendUserViewHolder = (ApplyFriendUserViewHolder)holder;
                    // Positions that are neither the spacer nor the loader hold models, so the
                    // cast holds.
                    com.quaviro.sled.model.ApplyFriendUserModel applyFriendUserModel = (com.quaviro.sled.model.ApplyFriendUserModel) dataList.get(position);
                    applyFriendUserViewHolder.setModel(applyFriendUserModel);
                }
            }

            @Override
            public int getItemCount() {
                return dataList.size();
            }

            @Override
            public int getItemViewType(int position) {
                Object obj = dataList.get(position);
                // Compared by reference, since the spacer and loader are stored in dataList as the
                // view objects themselves.
                return obj == holdSpaceHeadView ? 1 :
                        obj == loaderView ? 2 : 0;
            }
        };
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(adapter,0));
    }

    public void loadData(){
        if(subscription != null && !subscription.isUnsubscribed())
            subscription.unsubscribe();
        // A fresh pager over the default query restarts paging from the first page.
        modelPager = new DModelPager<>(ApplyFriendUserModel.getDefaultQuery());
        // NORMAL lets the next bind of the loader row start loading.
        loaderView.setStatus(LoaderView.Status.NORMAL);
        dataList.clear();
        // The list becomes [spacer, loader]; the refresh binds the loader, which calls loadMore
        // for the first page.
        dataList.add(holdSpaceHeadView);
        dataList.add(loaderView);
        adapter.notifyDataSetChanged();
    }

    public void loadMore(){
        loaderView.setStatus(LoaderView.Status.LOADING);
        if(subscription != null && !subscription.isUnsubscribed())
            subscription.unsubscribe();
        // defer makes modelPager.load run when the chain is subscribed, on the IO thread, instead
        // of on the main thread while the chain is being built.
        subscription = Observable.defer(new Func0<Observable<com.quaviro.sled.model.ApplyFriendUserModel>>() {
            @Override
            public Observable<com.quaviro.sled.model.ApplyFriendUserModel> call() {
                List<com.quaviro.sled.model.ApplyFriendUserModel> data = modelPager.load();
                return Observable.from(data);
            }
        }).toList().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<ApplyFriendUserModel>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // The error is only printed; the loader stays in LOADING, so binding it
                        // starts no retry until loadData resets it to NORMAL.
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(List<com.quaviro.sled.model.ApplyFriendUserModel> applyFriendUserModelList) {
                        // For example, [spacer, loader] plus 20 records with more pending becomes
                        // [spacer, 20 records, loader]. When the pager reports completion, the
                        // loader is left out and marked COMPLETE.
                        dataList.remove(loaderView);
                        dataList.addAll(applyFriendUserModelList);
                        if(modelPager.isCompleted()){
                            loaderView.setStatus(LoaderView.Status.COMPLETE);
                        }else {
                            loaderView.setStatus(LoaderView.Status.NORMAL);
                            dataList.add(loaderView);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
    }
}
