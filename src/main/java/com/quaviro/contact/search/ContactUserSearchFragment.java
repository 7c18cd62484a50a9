/*
 * Runs a paged contact search and shows the results in a list whose last row is a loader footer.
 * Submitting from the search bar, tapping the error text and pull-to-refresh all go through
 * initLoad. initLoad hands the keyword to the presenter and leaves the loader as the only row.
 * Binding that row while its status is NORMAL calls loadData, which asks the presenter for the
 * next page. The presenter answers through onDataLoaded, onDataLoadError or pleaseInputSearchKey,
 * and these rebuild dataList from the presenter's data. dataList is shared by the adapter and
 * these callbacks, and it holds user models plus the loaderView instance itself as a sentinel.
 */
package com.quaviro.contact.search;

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
import android.widget.Toast;

import com.quaviro.contact.presenter.ContactUserSearchPresenter;
import com.quaviro.contact.presenter.ContactUserSearchPresenterDefault;
import com.quaviro.contact.view.viewholder.DUserViewHolder;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.SearchBarView;
import com.quaviro.sled.view.ViewUtil;
import com.hannesdorfmann.mosby.mvp.MvpFragment;

import java.util.ArrayList;
import java.util.List;

public class ContactUserSearchFragment extends MvpFragment<ContactUserSearchView, ContactUserSearchPresenter> implements ContactUserSearchView, SwipeRefreshLayout.OnRefreshListener {
    protected View backView;
    protected SearchBarView searchBarView;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected RecyclerView recyclerView;
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    protected TextView errorView;

    protected LoaderView loaderView;
    /**
     * Mixes DUserModel rows with the loaderView object used as the footer row; getItemViewType
     * tells them apart by reference identity.
     */
    protected List<Object>      dataList;
    protected String searchValue;
    /**
     * Shown both as a toast and in the error view when the presenter reports that no keyword was
     * entered.
     */
    protected String noSearchWork="请输入搜索关键字";
    /**
     * Replaces the exception's message in onDataLoadError whenever NetworkUtil reports no
     * connection.
     */
    protected String noNetMessage = "当前网络不给力，请检查网络后重试";
    public ContactUserSearchFragment()
    {
        dataList = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.contact_user_search_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        backView = view.findViewById(R.id.back_view);
        swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipeRefreshLayout);
        ViewUtil.initSwipeRefreshLayoutStyle(swipeRefreshLayout);
        swipeRefreshLayout.setEnabled(true);
        recyclerView =  (RecyclerView) view.findViewById(R.id.recyclerView);
        errorView = (TextView)view.findViewById(R.id.errorView);
        searchBarView = (SearchBarView)view.findViewById(R.id.search_bar_view);

        initRecyclerView();
        // One LoaderView is built per view creation and reused as the itemView of the footer row,
        // so the list shows at most one loading footer.
        loaderView = new LoaderView(getContext());
        loaderView.reloadView.setText("点击重新加载");
        loaderView.reloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries only the next page through the presenter; the keyword and the rows
                // already loaded are kept.
                loadData();
            }
        });
        swipeRefreshLayout.setOnRefreshListener(this);

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        searchBarView.setHint("请输入关键字");
        searchBarView.setOnSearchListener(new SearchBarView.OnSearchListener() {
            @Override
            public boolean onSearch(String searchWord) {
                // searchValue feeds the empty-result message, while initLoad reads the keyword
                // from the bar's text.
                searchValue = searchWord;
                initLoad();
                return true;
            }
        });
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initLoad();
            }
        });

        // A non-empty "searchValue" intent extra is typed into the bar and searched at once; with
        // no extra, pull-to-refresh stays off until a search result arrives.
        searchValue = getActivity().getIntent().getStringExtra("searchValue");
        if (!TextUtils.isEmpty(searchValue)) {
            ViewUtil.insertText(searchBarView.getTextboxView(), searchValue);
            initLoad();
            swipeRefreshLayout.setEnabled(true);
        }else
        {
            swipeRefreshLayout.setEnabled(false);
        }
    }
    protected void initRecyclerView() {
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>()
        {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder viewHolder = null;

                switch (viewType) {
                    case 1:
                        // Wraps the shared loaderView in an anonymous holder for view type 1.
                        viewHolder = new RecyclerView.ViewHolder(loaderView) {};
                        break;
                    default:
                        viewHolder = onCreateUserViewHolder(parent);
                        break;
                }

                // Gives rows without layout params full width, so tiles built in code don't
                // collapse to their content width.
                if (viewHolder.itemView.getLayoutParams() == null){
                    viewHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Binding the footer is what fetches the next page. The NORMAL check stops repeat
                // requests while a page is LOADING, after COMPLETE, or in RELOAD, where the user
                // must tap to retry.
                if (holder.getItemViewType() == 1) {
                    if (loaderView.getStatus() == LoaderView.Status.NORMAL)
                        loadData();
                } else {
                    // The cast holds because every non-loader row is filled from
                    // presenter.getData().
                    DUserModel userModel = (DUserModel)dataList.get(position);
                    DUserViewHolder dUserViewHolder = (DUserViewHolder)holder;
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
                // Compared by reference, so only the shared loaderView instance gets type 1.
                if (obj == loaderView)
                    return 1;
                else
                    return 0;
            }
        };

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(newState == RecyclerView.SCROLL_STATE_IDLE){
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
                    int totalItemCount = layoutManager.getItemCount();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }
        });
        // A left padding of 0 makes the dividers span the full row width.
        recyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(adapter, 0));
    }

    @Override
    public ContactUserSearchPresenter createPresenter() {
        return new ContactUserSearchPresenterDefault();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh restarts the search from the first page rather than fetching the next
        // one.
        initLoad();
    }
    /**
     * Doesn't fetch by itself: it resets the presenter with the bar's text and leaves the loader
     * as the only row in NORMAL status. notifyDataSetChanged then binds that row, and the bind
     * calls loadData.
     */
    protected void initLoad() {
        loaderView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        presenter.initSearch(searchBarView.getText().toString());
        dataList.clear();
        dataList.add(loaderView);
        loaderView.setStatus(LoaderView.Status.NORMAL);
        adapter.notifyDataSetChanged();
    }
    protected void loadData() {
        loaderView.setVisibility(View.VISIBLE);
        // LOADING makes onBindViewHolder skip the footer, so scrolling while a request is in
        // flight can't start a second request.
        loaderView.setStatus(LoaderView.Status.LOADING);
        presenter.loadData();
        if (errorView.getVisibility() == View.VISIBLE)
            errorView.setVisibility(View.GONE);
        // Hides the keyboard so the results aren't covered after a search.
        InputMethodManager.hideSoftInputFromWindow();
    }

    @Override
    public void onDataLoaded(boolean isEnd) {
        // Rebuilds the whole list from presenter.getData() instead of appending the latest page,
        // so the rows always mirror the presenter's data.
        dataList.clear();
        dataList.addAll(presenter.getData());
        swipeRefreshLayout.setEnabled(true);
        // Example: 20 users with isEnd false gives 21 rows, the last being the NORMAL loader, and
        // binding it fetches more. With isEnd true and no users, the error text names the keyword
        // and pull-to-refresh is turned off.
        if (isEnd) {
            loaderView.setStatus(LoaderView.Status.COMPLETE);
            if (dataList.isEmpty()) {
                swipeRefreshLayout.setEnabled(false);
                errorView.setVisibility(View.VISIBLE);
                if(! TextUtils.isEmpty(searchValue)){
                    errorView.setText("没有与“"+searchValue+"”相关的联系人");
                }
                else{
                    errorView.setText("没有相关的联系人");

                }
                loaderView.setVisibility(View.GONE);
            }
        } else {
            loaderView.setStatus(LoaderView.Status.NORMAL);
            dataList.add(loaderView);
        }

        onLoadComplete();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDataLoadError(Throwable e) {
        onLoadComplete();
        // The fallback text is used when the exception gives no message of its own.
        String errorMsg = CustomException.formatMessage(e, "加载失败,请点击重试！");
        if(!NetworkUtil.checkNetwork(getActivity()))
        {
            errorMsg = noNetMessage;
        }
        // With no rows yet, the error replaces the list. Otherwise the footer switches to RELOAD,
        // so the loaded rows stay visible and the next page waits for a tap.
        if (presenter.getData().size() == 0) {
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(errorMsg);
            loaderView.setVisibility(View.GONE);
        } else
            loaderView.setStatus(LoaderView.Status.RELOAD);
    }
    protected void onLoadComplete() {
        // Stops the pull-to-refresh spinner after every outcome, success or failure.
        if (swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);
    }
    @Override
    public void pleaseInputSearchKey() {
         BaseApplication.Instance.postToast(noSearchWork,Toast.LENGTH_SHORT);
        // && binds tighter than ||, so the inline message appears only when the bar is empty and
        // the list is either empty or holds just the loader row.
        if (TextUtils.isEmpty(searchBarView.getText().toString())
                && (dataList.isEmpty() || dataList.size() == 1 && dataList.get(0) instanceof View)) {
            loaderView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(noSearchWork);
        }

        onLoadComplete();
    }
    protected RecyclerView.ViewHolder onCreateUserViewHolder(ViewGroup parent) {
        // The click handler reads the holder's current model at click time, so a recycled row
        // opens the user it now shows.
        final DUserViewHolder userViewHolder = new DUserViewHolder(getContext());
        userViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DUserModel userModel = userViewHolder.getModel();

                // Friends and same-company users open a chat; other users open their contact card.
                if (!userModel.isFriend()) {
                    ModuleApiManager.getAuthApi().getLoginInfo();
                    if (!LoginInfo.isSameCompany(userModel.getECode()))
                        ModuleApiManager.getContactApi().startContactUserCardActivity(getContext(), userModel.getUserId());
                    else
                        ModuleApiManager.getMsgCenterApi().goToActivityChat(getActivity(), null, userModel.getUserId(), userModel.getName(), 1);
                } else {
                    ModuleApiManager.getMsgCenterApi().goToActivityChat(getActivity(), null, userModel.getUserId(), userModel.getName(), 1);
                }
            }
        });
        
        return userViewHolder;
    }
}
