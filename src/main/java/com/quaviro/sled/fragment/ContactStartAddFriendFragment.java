/*
 * Runs a paged search for users to add as friends and shows the results in a RecyclerView. A
 * search starts only from the search key or a pull-to-refresh: initLoad resets the page and puts
 * loaderView alone in dataList. When the adapter binds that loader row in NORMAL state it calls
 * loadData. Each full page of results puts the loader back at the end, so scrolling it into view
 * fetches the next page. A short page ends the list with an invite row, and subscription holds the
 * one in-flight request, which is cancelled when a new one starts or the view is destroyed.
 */
package com.quaviro.sled.fragment;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
import android.widget.TextView;

import com.quaviro.contact.view.viewholder.DUserViewHolder;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.rx.DataResultFlatMapJust;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.SearchBarView;
import com.quaviro.sled.view.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ContactStartAddFriendFragment extends CMBaseFragment implements SwipeRefreshLayout.OnRefreshListener{
    /**
     * A page with fewer rows than this is treated as the last one. Loading then stops and the
     * invite row is appended.
     */
    protected final static int PAGE_SIZE = 10;

    protected View backView;
    protected TextView emptyView;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected LoaderView loaderView;

    protected RecyclerView recyclerView;
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    protected SearchBarView searchBarView;
    /**
     * 1-based number of the next page to request. It is set to 1 by initLoad and advanced only
     * when a page arrives, so a failed page is requested again on reload.
     */
    protected int page;
    /**
     * Mixed rows: DUserModel results plus the loaderView and inviteObject sentinels.
     * getItemViewType tells the sentinels apart by identity.
     */
    protected List<Object> dataList = new ArrayList<>();
    protected Subscription subscription;
    /**
     * The last search that was actually submitted, not the live text box content. The text watcher
     * and refresh depend on that difference.
     */
    protected String searchValue;

    @Nullable
    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_start_add_friend_fragment, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The 200 ms delay gives the search box time to be laid out and focusable before the soft
        // keyboard is requested.
        searchBarView.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager.showSoftInput(searchBarView.getTextboxView());
            }
        },200);

    }

    @Override
    public void onDestroyView() {
        // Cancels a pending search so its onNext cannot touch views or the adapter after they are
        // torn down.
        if(this.subscription != null && !this.subscription.isUnsubscribed())
            this.subscription.unsubscribe();
        super.onDestroyView();
    }


    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        emptyView = (TextView ) findViewById(R.id.empty_view);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        ViewUtil.initSwipeRefreshLayoutStyle(swipeRefreshLayout);
        // Pull-to-refresh stays off until a search has set searchValue, because refreshing reruns
        // that value.
        swipeRefreshLayout.setEnabled(false);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        searchBarView = (SearchBarView) findViewById(R.id.search_bar_view);

        initRecyclerView();
        loaderView = new LoaderView(getContext());
        loaderView.reloadView.setText("点击重新加载");
        emptyView.setVisibility(View.GONE);
        searchBarView.setHint(String.format("按姓名、手机号搜索并添加好友"));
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

        searchBarView.setOnKeySearch(new Method.Func<Boolean>() {
            @Override
            public Boolean invoke() {
                // An empty box with a previous search reruns that search. Non-empty text starts a
                // new search, and an empty box with no history does nothing except hide the
                // keyboard. Returning true marks the key as handled.
                if(TextUtils.isEmpty(searchBarView.getText().toString()) && !TextUtils.isEmpty(searchValue))
                {
                    initLoad(searchValue);
                } else if(!TextUtils.isEmpty(searchBarView.getText().toString()))
                    initLoad(searchBarView.getText().toString());
                InputMethodManager.hideSoftInputFromWindow();
                return true;
            }
        });
        searchBarView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Refresh is allowed once any search has run, whatever the box now holds.
                if(TextUtils.isEmpty(searchValue))
                    swipeRefreshLayout.setEnabled(false);
                else
                    swipeRefreshLayout.setEnabled(true);
                // Before the first search, typing shows a grey hint telling the user to press
                // search, and clearing the box hides it again. After a search, the hint is never
                // shown.
                if(TextUtils.isEmpty(searchValue) && !TextUtils.isEmpty(s)) {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setTextColor(Color.parseColor("#808080"));
                    emptyView.setText("请点击 “搜索” 按键查询");
                }
                else
                    emptyView.setVisibility(View.GONE);
                if(dataList.isEmpty() && TextUtils.isEmpty(s))
                {
                }
            }
        });
    }

    protected void initRecyclerView() {
        // View types: 1 is the loader row, 2 the invite row, 3 a user row, and 0 any other object.
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder viewHolder = null;
                switch (viewType)
                {
                    case 1:
                        // loaderView is one shared view, so only one loader row can exist in
                        // dataList at a time.
                        viewHolder = new RecyclerView.ViewHolder(loaderView){};
                        break;
                    case 2:
                        viewHolder = new RecyclerView.ViewHolder(inflater.inflate(R.layout.contact_invite_item_view, null)){};
                        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The invite row opens ContactInviteFragment in a
                                // NormalFragmentActivity.
                                Intent intent =  NormalFragmentActivity.makeIntent(getContext(), ContactInviteFragment.class);
                                startActivity(intent);
                            }
                        });
                        break;
                    default:
                        // Types 3 and 0 both get a DUserViewHolder. Only type 3 is given a model
                        // in onBindViewHolder.
                        viewHolder = new DUserViewHolder(getContext());
                        break;
                }
                // Rows without layout params are made full width and as tall as their content.
                if(viewHolder.itemView.getLayoutParams() == null)
                    viewHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                if(holder.getItemViewType() == 1)
                {
                    // Binding the loader is the paging trigger. The NORMAL check stops a rebind
                    // during LOADING, COMPLETE or RELOAD from starting another request.
                    if(loaderView.getStatus() == LoaderView.Status.NORMAL)
                    {
                        loadData();
                    }
                }
                else if(holder.getItemViewType() == 3)
                {
                    // Safe to cast because type 3 is returned only for DUserModel entries.
                    DUserModel userModel = (DUserModel) dataList.get(position);
                    DUserViewHolder dUserViewHolder = (DUserViewHolder) holder;
                    dUserViewHolder.setModel(userModel);
                }
            }

            @Override
            public int getItemCount() {
                return dataList.size();
            }

            @Override
            public int getItemViewType(int position) {
                Object obj = dataList.get(position);
                // Reference comparison: only the fragment's own loaderView and inviteObject
                // instances count as sentinels.
                if(obj == loaderView)
                    return 1;
                else if(obj == inviteObject)
                    return 2;
                if(obj instanceof DUserModel)
                    return 3;
                return 0;
            }
        };

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    final int last = manager.findLastCompletelyVisibleItemPosition();
                    if(last > manager.getItemCount() - 10 - 2)
                    {
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        recyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(adapter, 10) {
            Paint writePaint = new Paint();
            {
                writePaint.setColor(Color.WHITE);
            }

            protected void drawLine(Canvas c, int left, int top, int right, int bottom, Paint paint, int position)
            {
                // Fills the divider's vertical span in white from the left edge x=0 before the
                // parent draws its line. The area left of the line's padding therefore shows
                // white.
                c.drawRect(0, top, right, bottom, writePaint);
                super.drawLine(c, left, top, right, bottom, paint, position);
            }
        });
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reruns the last submitted search from page 1. It ignores any unsubmitted
        // text in the box.
        initLoad(this.searchValue);
    }


    protected void initLoad(String searchValue)
    {
        // Drops any older request so its results cannot be appended to the freshly cleared list.
        if(this.subscription != null && !this.subscription.isUnsubscribed())
            this.subscription.unsubscribe();

        swipeRefreshLayout.setEnabled(true);
        this.searchValue = searchValue;
        this.page = 1;
        // The list becomes just the loader row in NORMAL state. Binding it after
        // notifyDataSetChanged fires loadData for page 1.
        this.dataList.clear();
        this.dataList.add(loaderView);
        this.loaderView.setStatus(LoaderView.Status.NORMAL);
        this.adapter.notifyDataSetChanged();
        emptyView.setVisibility(View.GONE);
    }

    protected void loadData()
    {
        // Keeps at most one page request in flight.
        if(this.subscription != null && !this.subscription.isUnsubscribed())
            this.subscription.unsubscribe();

        // LOADING keeps onBindViewHolder from starting a duplicate request while this one runs.
        loaderView.setStatus(LoaderView.Status.LOADING);
        // The request runs on the io scheduler, and results come back on the main thread before
        // they touch dataList or views. DataResultFlatMapJust unwraps the service result into the
        // user list.
        this.subscription =
                ContactService.Instance
                        .searchUsers(searchValue,page, PAGE_SIZE, 1)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .flatMap(new DataResultFlatMapJust<List<DUserModel>>())
                        .subscribe(new Subscriber<List<DUserModel>>() {

                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                // RELOAD lets the user tap the loader to call loadData again with
                                // the same page number. The refresh spinner is stopped either way.
                                loaderView.setStatus(LoaderView.Status.RELOAD);
                                swipeRefreshLayout.setRefreshing(false);
                            }

                            @Override
                            public void onNext(List<DUserModel> listDataResult) {
                                // Example: page 1 returns 10 users, so the list is 10 users plus
                                // the loader and page becomes 2. If page 2 returns 3 users, the
                                // list is 13 users plus the invite row and loading ends.
                                page ++;
                                // The loader is removed before adding results so it always stays
                                // the last row.
                                dataList.remove(loaderView);
                                dataList.addAll(listDataResult);
                                if(listDataResult.size() < PAGE_SIZE) {
                                    loaderView.setStatus(LoaderView.Status.COMPLETE);
                                    // dataList is empty here only if the first page of this search
                                    // returned nothing. The black message then names the searched
                                    // text.
                                    if(dataList.size() == 0)
                                    {
                                        emptyView.setTextColor(Color.BLACK);
                                        emptyView.setText(String.format("没有与\"%s\"相关的联系人", searchValue));
                                        emptyView.setVisibility(View.VISIBLE);
                                    }
                                    else
                                        emptyView.setVisibility(View.GONE);
                                    // Appended even when there are no results, so the invite row
                                    // is always offered at the end of a finished search.
                                    dataList.add(inviteObject);
                                }
                                else {
                                    loaderView.setStatus(LoaderView.Status.NORMAL);
                                    // Re-adding the loader at the end arms the next page load for
                                    // when it is scrolled into view.
                                    dataList.add(loaderView);

                                }
                                adapter.notifyDataSetChanged();
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        });
    }

    /**
     * Identity sentinel for the invite row. Its content is never read.
     */
    protected Object inviteObject = new Object();
}
