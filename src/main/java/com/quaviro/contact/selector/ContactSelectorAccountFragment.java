/*
 * Lists service accounts from the local DBFlow database for the contact selector, filtered by the
 * search bar's text. Each loadData call cancels the previous query, clears the shared dataList and
 * runs a new query on a computation thread. Results come back on the main thread one at a time,
 * and the adapter refreshes once at the end. Tapping a row toggles its checked state and passes it
 * to the inherited choose. In multi-select mode, accounts on the fixed-selected list show as
 * checked and can't be toggled. The query subscription is cancelled when the view is destroyed.
 */
package com.quaviro.contact.selector;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.quaviro.sled.contact.R;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DAccountModel_Table;
import com.quaviro.sled.view.AccountSelectorListItemView;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;
import com.quaviro.sled.view.SearchBarView;
import com.raizlabs.android.dbflow.sql.language.Where;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public class ContactSelectorAccountFragment extends ContactSelectorBaseContentFragment {
    protected RecyclerView recyclerView;
    protected RecyclerView.Adapter adapter;
    protected LinearLayoutManager layoutManager;
    protected SearchBarView searchBarView;
    /**
     * Holds the running query so that a new keyword or onDestroyView can cancel it.
     */
    protected Subscription subscription;

    @Override
    void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        // Cancelling here stops query results from reaching the adapter after its views are gone.
        if (subscription != null && !subscription.isUnsubscribed())
            subscription.unsubscribe();
        super.onDestroyView();
    }

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_selector_account_fragment, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setAdapter must come before loadData, which calls adapter.notifyDataSetChanged straight
        // away. A null keyword loads the unfiltered list.
        setAdapter();
        loadData(null);
    }

    @Override
    protected void initViews() {
        super.initViews();

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        searchBarView = (SearchBarView) findViewById(R.id.search_bar_view);

        setSearchBarView();
        initListView();
    }

    protected void setSearchBarView() {
        searchBarView.setHint("搜索服务号");
        searchBarView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-queries, and each new query cancels the one started by the
                // previous keystroke.
                loadData(s.toString());
            }
        });
    }
    protected void initListView() {
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(getActivity()));
    }
    protected void setAdapter() {
        recyclerView.setAdapter(adapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder viewHolder = null;

                // Only view type 0, used for DAccountModel rows, builds a row here.
                switch (viewType) {
                    case Integer.MIN_VALUE :
                        break;
                    case 0:
                        final AccountSelectorListItemView accountSelectorListItemView = new AccountSelectorListItemView(getContext());
                        final CheckedTextView checkedView = accountSelectorListItemView.checkedView;
                       viewHolder = new RecyclerView.ViewHolder(accountSelectorListItemView) {};

                        // Whether the checkbox shows is fixed when the holder is created, from the
                        // selection mode at that moment.
                        if(isMulitSelectMode()) {
                            checkedView.setVisibility(View.VISIBLE);
                        }else{
                            checkedView.setVisibility(View.GONE);
                        }
                        accountSelectorListItemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A disabled box marks a fixed-selected account, so taps on it are
                                // ignored.
                                if (!checkedView.isEnabled())
                                    return;
                                // Flips both the box and the model's flag, then passes choose a
                                // new SelectorModel wrapping the same account.
                                boolean isChecked = !checkedView.isChecked();
                                checkedView.setChecked(isChecked);
                                accountSelectorListItemView.getModel().setChecked(isChecked);
                                choose(new SelectorModel(accountSelectorListItemView.getModel()));
                            }
                        });
                        break;
                }

                if (viewHolder.itemView.getLayoutParams() == null)
                    viewHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                switch (holder.getItemViewType()) {
                    case Integer.MIN_VALUE :
                        break;
                    case 0:
                        DAccountModel accountModel = (DAccountModel)dataList.get(position);
                        AccountSelectorListItemView accountSelectorListItemView = (AccountSelectorListItemView)holder.itemView;
                        accountSelectorListItemView.setModel(accountModel);
                        if(isMulitSelectMode()) {
                            CheckedTextView checkedView = accountSelectorListItemView.checkedView;
                            // Fixed-selected accounts are shown checked and locked. Other accounts
                            // are only re-enabled, and their checked state is not set here.
                            if (getAccountFixSelectedList().contains(accountModel.getAccountId())) {
                                checkedView.setEnabled(false);
                                checkedView.setChecked(true);
                            } else
                                checkedView.setEnabled(true);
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
                Object d = dataList.get(position);
                if (d instanceof DAccountModel)
                    return 0;
                else
                    return Integer.MIN_VALUE;
            }
        });

        // Dividers start 53 units from the left edge rather than spanning the full row.
        recyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(adapter, 53));
    }

    protected void loadData(final String keyword) {
        // Cancelling first stops rows from an older keyword being appended after the clear below.
        if (subscription != null && !subscription.isUnsubscribed())
            subscription.unsubscribe();

        dataList.clear();
        adapter.notifyDataSetChanged();
        // Returns to the top so the new results start in view.
        recyclerView.scrollToPosition(0);

        // defer builds and runs the query only at subscription, so the database work happens on
        // the computation thread, not on the caller.
        subscription = Observable.defer(new Func0<Observable<DAccountModel>>() {
            @Override
            public Observable<DAccountModel> call() {
                Where<DAccountModel> where = DAccountModel.getDefaultQuery(keyword);

                // The NOT IN filter is added only when the ignore list is non-empty.
                if (getAccountIgnoreList().size() > 0)
                    where.and(DAccountModel_Table.accountId.notIn(ContactSelectorAccountFragment.this.getAccountIgnoreList()));

                return Observable.from(where.queryList());
            }
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<DAccountModel>() {
                    @Override
                    public void onCompleted() {
                        adapter.notifyDataSetChanged();

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed query is only logged; the list stays as cleared, with no
                        // message to the user.
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(DAccountModel accountModel) {
                        // Rows are appended without notifying. For example, 5 matches give 5
                        // onNext calls and a single refresh in onCompleted.
                        dataList.add(accountModel);
                        setDataListChecked(accountModel);
                    }
                });
    }
}
