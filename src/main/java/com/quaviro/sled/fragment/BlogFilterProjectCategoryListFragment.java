/*
 * Shows a pick-list of blog project categories and returns the tapped one to the caller. The
 * current selection comes in through the "value" intent extra. The first load is posted shortly
 * after the view is created, and pull-to-refresh repeats it. Each load asks BlogService on an io
 * thread and rebuilds the list on the main thread, with BlogProjectCategoryModel.ALL always first.
 * Tapping a row that is not already checked sends the chosen model back under the same "value" key
 * with RESULT_OK and finishes. The pending request is cancelled before every new load and when the
 * view is destroyed.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.link.model.BlogProjectCategoryModel;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.BlogService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.view.BlogFilterProjectCategorySelectListItemView;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;
import com.quaviro.sled.view.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BlogFilterProjectCategoryListFragment extends CMBaseFragment {

    protected View                                                      backView;

    protected SwipeRefreshLayout                                        swipeRefreshLayout;
    protected RecyclerView                                              recyclerView;
    protected RecyclerView.Adapter                                      adapter;
    protected LinearLayoutManager                                       layoutManager;

    /**
     * Backs the adapter. It is cleared and refilled in onNext, so after a load it always starts
     * with BlogProjectCategoryModel.ALL.
     */
    protected List<BlogProjectCategoryModel>                            dataList = new ArrayList<BlogProjectCategoryModel>();
    /**
     * Starts as the caller's "value" extra and may be null. Rows are checked by comparing against
     * it with equals.
     */
    protected BlogProjectCategoryModel                                  selectedModel;
    /**
     * Holds the in-flight request, so a newer load or onDestroyView can cancel it.
     */
    private Subscription                                                loadSubscription;

    @Nullable
    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.blog_filter_project_category_list_fragment, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reads the caller's current choice. The same "value" key is used for the result in the
        // row click handler.
        selectedModel = (BlogProjectCategoryModel)getIntent().getSerializableExtra("value");

        // Posting on rootView runs the first load on the main thread 100 ms after this method
        // returns, not inside it.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        }, 100);
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);

        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
        ViewUtil.initSwipeRefreshLayoutStyle(swipeRefreshLayout);

        recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        // This must come after recyclerView is assigned, because initListView sets its layout
        // manager and adapter.
        initListView();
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
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh runs the same load as the first one, which cancels any request
                // still pending.
                loadData();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Cancelling here stops a late result from touching swipeRefreshLayout and the adapter
        // after the view is gone.
        if (loadSubscription != null) loadSubscription.unsubscribe();
        super.onDestroyView();
    }

    protected void initListView(){
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(getActivity()));
        setAdapter();
    }

    protected void setAdapter(){
        recyclerView.setAdapter(adapter = new RecyclerView.Adapter() {

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder viewHolder = null;
                switch (viewType) {
                    case 0:
                        final BlogFilterProjectCategorySelectListItemView itemView =
                                new BlogFilterProjectCategorySelectListItemView(getContext());
                        // The body is empty because RecyclerView.ViewHolder is abstract. The item
                        // view itself holds the model.
                        viewHolder = new RecyclerView.ViewHolder(itemView) {

                        };

                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tapping the checked row does nothing. Any other row becomes the
                                // selection, the list is redrawn, the model is returned under
                                // "value" and the screen closes.
                                if (!itemView.isChecked()) {
                                    selectedModel = itemView.getModel();
                                    adapter.notifyDataSetChanged();
                                    Intent data = new Intent();
                                    data.putExtra("value",selectedModel);
                                    setResult(Activity.RESULT_OK,data);
                                    finish();
                                }
                            }
                        });
                        break;
                }

                if (viewHolder.itemView.getLayoutParams() == null) {
                    // Full-width rows that size to their content.
                    viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                }
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                switch (holder.getItemViewType()) {
                    case 0:
                        // Adapter positions map straight into dataList, so after a load position 0
                        // is ALL.
                        BlogProjectCategoryModel blogProjectCategoryModel = dataList.get(position);

                        BlogFilterProjectCategorySelectListItemView itemView =
                                (BlogFilterProjectCategorySelectListItemView)holder.itemView;
                        itemView.setModel(blogProjectCategoryModel);

                        setItemViewCheckedUI(itemView);
                        break;
                }
            }

            protected void setItemViewCheckedUI(BlogFilterProjectCategorySelectListItemView itemView){
                BlogProjectCategoryModel blogProjectCategoryModel = itemView.getModel();
                itemView.setModel(blogProjectCategoryModel);

                // A row without a model is checked only when nothing is selected. Otherwise the
                // row is checked when its model equals selectedModel.
                if(blogProjectCategoryModel == null){
                    itemView.setCheckedUI(selectedModel == null);
                } else
                    itemView.setCheckedUI(blogProjectCategoryModel.equals(selectedModel));
            }

            @Override
            public int getItemCount() {
                return dataList.size();
            }

            @Override
            public int getItemViewType(int position) {
                // Every row uses type 0, the only case handled in onCreateViewHolder and
                // onBindViewHolder.
                return 0;
            }
        });
        recyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(adapter, 15));
    }

    protected void loadData(){
        // Turns the spinner on for both the first load and a swipe. onCompleted or onError turns
        // it off.
        swipeRefreshLayout.setRefreshing(true);
        // Dropping the earlier request means only the latest response can refill the list.
        if (loadSubscription != null) loadSubscription.unsubscribe();
        // The request runs on the io scheduler. Results come back on the main thread because every
        // callback touches views.
        loadSubscription = BlogService.Instance.getProjectCategorys()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataResult<List<BlogProjectCategoryModel>>>() {
                    @Override
                    public void onCompleted() {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        swipeRefreshLayout.setRefreshing(false);
                        // On failure the list keeps its previous contents. The toast shows the
                        // exception's message, or the given fallback text.
                        BaseApplication.Instance.postToast(CustomException.formatMessage(e, "获取数据失败！"), 1);
                    }

                    @Override
                    public void onNext(DataResult<List<BlogProjectCategoryModel>> dataResult) {
                        // The list is rebuilt from scratch. For example, 3 categories from the
                        // server give 4 rows: ALL, then the 3 in server order.
                        dataList.clear();
                        dataList.add(BlogProjectCategoryModel.ALL);
                        dataList.addAll(dataResult.getR());
                        adapter.notifyDataSetChanged();
                    }
                });
    }
}
