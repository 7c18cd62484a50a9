/*
 * Lists the user's groups in a RecyclerView for a contact selector, filtered by the text in a
 * search bar. onViewCreated installs the adapter and then runs a first load with no keyword, and
 * each edit in the search bar starts a new load with the typed text. loadData cancels any running
 * query, clears the inherited dataList, and runs the database query on a computation thread. It
 * appends each group to dataList on the main thread and refreshes the list when the query
 * completes. The adapter reads dataList for its count, view types and bindings, so every change to
 * that list must be followed by a notify call.
 */
package com.quaviro.contact.selector;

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
import android.widget.CheckedTextView;

import com.quaviro.sled.contact.R;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DGroupModel_Table;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.GroupSelectorListItemView;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.SearchBarView;
import com.raizlabs.android.dbflow.sql.language.NameAlias;
import com.raizlabs.android.dbflow.sql.language.Where;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public class ContactSelectorGroupFragment extends ContactSelectorBaseContentFragment {
    protected RecyclerView recyclerView;
    protected RecyclerView.Adapter adapter;
    protected SearchBarView searchBarView;
    protected LoaderView loaderView;
    /**
     * Holds the current load. It is replaced by each loadData call and cancelled before the next
     * load starts and when the view is destroyed.
     */
    protected Subscription subscription;
    protected LinearLayoutManager layoutManager;

    @Override
    void notifyDataSetChanged() {
        // Refreshes every row at once, because the adapter has no copy of its own and reads
        // dataList directly.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        // Cancels a pending query so its callbacks cannot touch dataList or the adapter after the
        // views are gone.
        if(subscription != null && !subscription.isUnsubscribed())
            subscription.unsubscribe();
        super.onDestroyView();
    }

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_selector_group_fragment, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setAdapter must run first, because loadData calls adapter.notifyDataSetChanged and would
        // fail on a null adapter.
        setAdapter();
        loadData(null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        searchBarView = (SearchBarView) findViewById(R.id.search_bar_view);

        // A single LoaderView is created here and reused as the only row of view type 1. Its 28 dp
        // top padding is converted to pixels for the current screen.
        loaderView = new LoaderView(getActivity());
        loaderView.setTopPadding(UnitConverter.dip2px(getContext(), 28));
        setSearchBarView();
        initListView();
    }

    protected  void setSearchBarView() {
        searchBarView.setHint("搜索群组");
        searchBarView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit triggers a full reload. An emptied field passes "", which onCompleted
                // treats the same as the initial null keyword.
                loadData(s.toString());
            }
        });
    }

    protected void initListView() {
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(getActivity()));
    }

    protected void setAdapter() {
        recyclerView.setAdapter(adapter = new RecyclerView.Adapter() {
            // View type 0: group item, 1: loader view
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder viewHolder = null;
                switch (viewType) {
                    case 0:
                        GroupSelectorListItemView itemView = new GroupSelectorListItemView(getContext());
                        CheckedTextView checkedTextView = itemView.checkedView;
                        viewHolder = new RecyclerView.ViewHolder(itemView) {};
                        // The check mark is shown only in multi-select mode. Row clicks still
                        // toggle the model in either mode.
                        if (isMulitSelectMode())
                            checkedTextView.setVisibility(View.VISIBLE);
                        else
                            checkedTextView.setVisibility(View.GONE);

                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                                public void onClick(View v) {
                                // A disabled check marks a fixed selection locked by
                                // onBindViewHolder, so clicks on it are ignored.
                                if (!checkedTextView.isEnabled())
                                    return;
                                // Flips the visible check and the model's flag together, then
                                // hands a SelectorModel wrapping the same model to choose.
                                boolean checked = !checkedTextView.isChecked();
                                checkedTextView.setChecked(checked);
                                itemView.getModel().setChecked(checked);
                                choose(new SelectorModel(itemView.getModel()));
                            }
                        });
                        break;

                    case 1:
                        viewHolder = new RecyclerView.ViewHolder(loaderView) {};
                        break;
                }
                // Item views are built in code without a parent, so any view lacking layout params
                // is given full width and content height.
                if(viewHolder.itemView.getLayoutParams() == null)
                    viewHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                return viewHolder;

            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                switch (holder.getItemViewType()) {
                    case 0:
                        DGroupModel model = (DGroupModel) dataList.get(position);
                        GroupSelectorListItemView groupSelectorListItemView = (GroupSelectorListItemView) holder.itemView;
                        groupSelectorListItemView.setModel(model);
                        if (isMulitSelectMode()) {
                            CheckedTextView checkedView = groupSelectorListItemView.checkedView;
                            // Groups in the fixed-selected list are shown checked and locked.
                            // Other groups are re-enabled because a recycled holder may have been
                            // locked before.
                            if (getGroupFixSelectedList().contains(model.getGroupId())) {
                                checkedView.setEnabled(false);
                                checkedView.setChecked(true);
                            } else {
                                checkedView.setEnabled(true);
                            }
                        }
                        break;
                }
            }

            @Override
            public int getItemCount() {
                return dataList.size();
            }

            @Override
            public int getItemViewType(int position) {
                Object item = dataList.get(position);
                // Maps a DGroupModel to type 0 and the loader view to type 1, matching the cases
                // in onCreateViewHolder.
                return item instanceof DGroupModel ? 0 : item instanceof View ? 1 : Integer.MIN_VALUE;
            }
        });
        recyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(adapter,
                53));
    }

    protected void loadData(final String keyword) {
        // Stops an older, slower query so it cannot append its rows after the clear below.
        if(subscription != null && !subscription.isUnsubscribed())
            subscription.unsubscribe();
        // The clear is reported at once; rows added in onNext are reported in onCompleted.
        dataList.clear();
        adapter.notifyDataSetChanged();
        // Returns to the top so the new results start in view.
        recyclerView.scrollToPosition(0);

        // defer delays building and running the query until subscription, so the query runs on the
        // computation thread chosen by subscribeOn rather than on the caller's thread.
        subscription = Observable.defer(new Func0<Observable<DGroupModel>>() {
            @Override
            public Observable<DGroupModel> call() {
                // The same aliases are passed to getMyGroupQuery and reused below, so the ignore
                // filter refers to the group table under alias A.
                NameAlias groupAlias = new NameAlias("A");
                NameAlias groupUserRelaAlias = new NameAlias("B");
                Where<DGroupModel> query = DGroupModel.getMyGroupQuery(keyword, groupAlias, groupUserRelaAlias);
                // The NOT IN clause is added only when there are groups to ignore.
                if (getGroupIgnoreList().size() > 0)
                    query.and(DGroupModel_Table.groupId.withTable(groupAlias).notIn(getGroupIgnoreList()));
                // queryList reads every matching row at once, and from emits them one by one to
                // onNext.
                return Observable.from(query.queryList());
            }
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<DGroupModel>() {
                    @Override
                    public void onCompleted() {
                        // Takes the loader row out of the list if it is there, before deciding
                        // whether to show it again.
                        dataList.remove(loaderView);
                        // The empty message appears only for a non-blank keyword. For example, the
                        // keyword "abc" with no matches adds the loader row with a message naming
                        // "abc", while a blank search with no groups leaves the list empty.
                        if(dataList.isEmpty() && !TextUtils.isEmpty(keyword)) {
                            loaderView.setStatus(LoaderView.Status.EMPTY, String.format("没有与\"%s\"相关的群组", keyword));
                            dataList.add(loaderView);
                        } else
                            loaderView.setStatus(LoaderView.Status.COMPLETE);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are only logged. The list stays cleared and no loader status is
                        // set.
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(DGroupModel model) {
                        // Rows are added without notifying the adapter, so they appear together
                        // when onCompleted refreshes the list. setDataListChecked is then applied
                        // to each model.
                        dataList.add(model);
                        setDataListChecked(model);
                    }
                });
    }
}
