/*
 * Runs one query against every registered search adapter factory and shows all results in a single
 * RecyclerView, loading one section at a time as the trailing loader row is bound. When StringUtil
 * reports that the text changed, loadData creates fresh adapters, queues two tasks per adapter and
 * leaves only the loader row in dataList. Binding that loader row while its status is NORMAL calls
 * loadMore, which runs queued tasks on a computation thread and appends the result on the main
 * thread. The loader row is re-added while tasks remain. dataList mixes loader, title, divider and
 * result entries, which getItemViewType tells apart.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
import android.widget.TextView;

import com.quaviro.sled.activity.TargetScrollToTopActivity;
import com.quaviro.sled.common.R;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.SearchBarView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UnitySearchFragment extends CMBaseFragment implements ITargetScrollToTopFragment {
    protected SearchBarView searchBar;
    protected View cancelSearchView;

    protected RecyclerView recyclerView;
    protected View emptyLayout;

    protected RecyclerView.Adapter adapter;
    protected LinearLayoutManager layoutManager;

    /**
     * Marker compared by identity to mark divider rows in dataList.
     */
    protected Object splitObject = new Object();

    /**
     * The factory list is static, so every instance shares it. It is re-sorted on each add, and
     * that order fixes the order of categories on screen.
     */
    public static void addSearchAdapterFactory(ISearchAdapterFactory searchAdapterFactory) {
        searchAdapterFactoryList.add(searchAdapterFactory);
        Collections.sort(searchAdapterFactoryList);
    }
    public static List<ISearchAdapterFactory> searchAdapterFactoryList = new ArrayList<>();

    /**
     * One result row: the item, the adapter that creates and binds its view, and that adapter's
     * index in searchAdapterList, which is packed into the view type.
     */
    protected class CategoryItem {
        Object obj;
        ISearchAdapter searchAdapter;
        int categoryPosition;
    }

    protected List<ISearchAdapter> searchAdapterList = new ArrayList<>();
    /**
     * A concurrent queue, because tasks are polled on a computation thread while loadData clears
     * and refills it on the main thread.
     */
    protected Queue<Method.Func<List<Object>>> loadDataTaskList = new ConcurrentLinkedQueue<Method.Func<List<Object>>>();
    protected List<Object> dataList = new ArrayList<>();
    protected LoaderView loaderView;

    protected Subscription subscription;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.unity_search_fragment, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The soft keyboard is requested 500 ms after the view is created.
        searchBar.getTextboxView().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager.showSoftInput(searchBar.getTextboxView());
            }
        }, 500);
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter = new RecyclerView.Adapter() {
            // Result view types are packed as 0x100 * (categoryPosition + 1) | adapter type, so an
            // adapter's own types must fit in the low 8 bits. For example, category 1 with adapter
            // type 3 gives 0x200 | 3 = 515, which decodes as (515 >> 8) - 1 = 1 and 515 & 0xff =
            // 3. Packed types are always 256 or more, so they never clash with 0, 1 or 2.
            static final int CATEGORY_MASK = 0x100;

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder viewHolder = null;
                switch (viewType) {
                    case 0:
                        // The single loaderView instance itself becomes the item view.
                        viewHolder = new RecyclerView.ViewHolder(loaderView) {
                        };
                        break;
                    case 1: {
                        View titleView = inflater.inflate(R.layout.unity_search_category_title, null);
                        viewHolder = new RecyclerView.ViewHolder(titleView) {
                        };
                        break;
                    }
                    case 2: {
                        // The divider row is a 6 dp high light-grey strip.
                        View splitView = new View(getContext());
                        splitView.setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                UnitConverter.dip2px(getContext(), 6)));
                        splitView.setBackgroundColor(0xfff2f2f2);
                        viewHolder = new RecyclerView.ViewHolder(splitView) {
                        };
                        break;
                    }
                    default: {
                        int categoryPosition = (viewType >> 8) - 1;
                        int realViewType = viewType & 0xff;
                        ISearchAdapter searchAdapter = searchAdapterList.get(categoryPosition);
                        viewHolder = searchAdapter.onCreateViewHolder(parent, realViewType);
                        break;
                    }
                }
                // Views without layout params get full width and wrapped height.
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
                    // LoaderView
                    case 0:
                        // Binding the loader row starts the next load. The NORMAL check stops
                        // repeat binds from starting another load while the status is LOADING.
                        if (loaderView.getStatus() == LoaderView.Status.NORMAL)
                            UnitySearchFragment.this.loadMore();
                        break;
                    // CategoryTitle
                    case 1: {
                        String title = (String) dataList.get(position);
                        TextView titleView = (TextView) holder.itemView;
                        titleView.setText(title);
                        break;
                    }
                    // Split
                    case 2:
                        break;
                    // Others
                    default: {
                        CategoryItem categoryItem = (CategoryItem) dataList.get(position);
                        categoryItem.searchAdapter.onBindViewHolder(holder, categoryItem.obj);
                        break;
                    }
                }
            }

            @Override
            public int getItemCount() {
                return dataList.size();
            }

            @Override
            public int getItemViewType(int position) {
                Object obj = dataList.get(position);
                int type = -1;
                if (obj == loaderView)
                    type = 0;
                else if (obj instanceof String)
                    type = 1;
                else if (obj == splitObject)
                    type = 2;
                else if (obj instanceof CategoryItem) {
                    CategoryItem categoryItem = (CategoryItem) obj;
                    // The title String and splitObject entries come before this check, so only
                    // CategoryItem entries reach the packed encoding.
                    type = CATEGORY_MASK * (categoryItem.categoryPosition + 1) | categoryItem.searchAdapter.getItemViewType(categoryItem.obj);
                }
                return type;
            }
        });
        // Before each inherited divider line is drawn, a white rectangle is filled from x 0 across
        // the row.
        recyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(adapter, 10) {
            Paint writePaint = new Paint();
            {
                writePaint.setColor(Color.WHITE);
            }
            @Override
            protected void drawLine(Canvas c, int left, int top, int right, int bottom, Paint paint, int position) {
                c.drawRect(0, top, right, bottom, writePaint);
                super.drawLine(c, left, top, right, bottom, paint, position);
            }
        });
    }

    @Override
    protected void initViews() {
        super.initViews();
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        emptyLayout = findViewById(R.id.empty_layout);
        searchBar = (SearchBarView) findViewById(R.id.search_bar_view);
        cancelSearchView = findViewById(R.id.cancel_search_view);

        loaderView = new LoaderView(getContext());
        searchBar.setHint(String.format("搜索"));
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        cancelSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any change in scroll state hides the keyboard.
                InputMethodManager.hideSoftInputFromWindow();
            }
        });
        searchBar.addTextChangedListener(new TextWatcher() {
            String lastValue;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String newValue = s.toString();
                // Empty text shows emptyLayout and hides the list. Non-empty text shows the list
                // and starts a new search.
                if (!StringUtil.isEqualsNoCaseEmptyOrNull(lastValue, newValue)) {
                    lastValue = newValue;
                    if (TextUtils.isEmpty(newValue)) {
                        emptyLayout.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.INVISIBLE);
                    }
                    else {
                        emptyLayout.setVisibility(View.INVISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);
                        loadData(newValue);
                    }
                }
            }
        });
    }

    protected void loadData(String searchValue) {
        // The previous query's subscription is dropped before the lists are reset, so its pending
        // result is not appended to the new list.
        if (subscription != null && !subscription.isUnsubscribed())
            subscription.unsubscribe();
        dataList.clear();
        searchAdapterList.clear();
        // New adapters are created for each query. An adapter's index here follows the sorted
        // factory order and becomes its categoryPosition.
        for (ISearchAdapterFactory searchAdapterFactory : searchAdapterFactoryList) {
            ISearchAdapter searchAdapter = searchAdapterFactory.createSearchAdapter();
            searchAdapter.setSearchValue(searchValue);
            searchAdapterList.add(searchAdapter);
        }

        // All main-result tasks are queued first, in adapter order, then all getDataAtLast tasks.
        // With adapters A and B the queue is A-main, B-main, A-last, B-last, so the "last"
        // sections appear after every main section.
        loadDataTaskList.clear();
        for (final ISearchAdapter searchAdapter : searchAdapterList) {
            loadDataTaskList.add(new Method.Func<List<Object>>() {
                @Override
                public List<Object> invoke() {
                    // Builds the title, then one CategoryItem per result, then a divider. An
                    // adapter with no data yields an empty list.
                    List<Object> result = new ArrayList<Object>();
                    List<Object> data = searchAdapter.getData();
                    if (data != null && data.size() > 0) {
                        result.add(searchAdapter.getTitle());
                        int categoryPosition = searchAdapterList.indexOf(searchAdapter);
                        for (Object obj : searchAdapter.getData()) {
                            CategoryItem categoryItem = new CategoryItem();
                            categoryItem.searchAdapter = searchAdapter;
                            categoryItem.categoryPosition = categoryPosition;
                            categoryItem.obj = obj;
                            result.add(categoryItem);
                        }
                        result.add(splitObject);
                    }
                    return result;
                }
            });
        }

        for (final ISearchAdapter searchAdapter : searchAdapterList) {
            loadDataTaskList.add(new Method.Func<List<Object>>() {
                @Override
                public List<Object> invoke() {
                    // A getDataAtLast section has no title row, only its items and a closing
                    // divider.
                    List<Object> result = new ArrayList<Object>();
                    int categoryPosition = searchAdapterList.indexOf(searchAdapter);
                    List<Object> dataAtLast = searchAdapter.getDataAtLast();
                    if (dataAtLast != null && dataAtLast.size() > 0) {
                        for (Object obj : dataAtLast) {
                            CategoryItem categoryItem = new CategoryItem();
                            categoryItem.searchAdapter = searchAdapter;
                            categoryItem.categoryPosition = categoryPosition;
                            categoryItem.obj = obj;
                            result.add(categoryItem);
                        }
                        result.add(splitObject);
                    }
                    return result;
                }
            });
        }

        // The loader becomes the only row. Its bind in onBindViewHolder triggers the first
        // loadMore.
        loaderView.setStatus(LoaderView.Status.NORMAL);
        dataList.add(loaderView);
        adapter.notifyDataSetChanged();
    }

    protected void loadMore() {
        if (subscription != null && !subscription.isUnsubscribed())
            subscription.unsubscribe();

        // LOADING stops onBindViewHolder from calling loadMore again until onNext resets the
        // status.
        loaderView.setStatus(LoaderView.Status.LOADING);
        subscription = Observable
                .create(new Observable.OnSubscribe<List<Object>>() {
                    @Override
                    public void call(Subscriber<? super List<Object>> subscriber) {
                        // Polls one task at a time until the queue is empty or a result is
                        // emitted. The tasks queued by loadData never return null, so each pass
                        // emits exactly one task's list, even an empty one.
                        while (!subscriber.isUnsubscribed()) {
                            Method.Func<List<Object>> task = loadDataTaskList.poll();
                            if (task == null)
                                break;
                            List<Object> data = task.invoke();
                            if (data != null || loadDataTaskList.size() <= 0) {
                                if (!subscriber.isUnsubscribed())
                                    subscriber.onNext(data);
                                break;
                            }
                        }
                    }
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Object>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error is handled like an empty result: the loader is removed and put
                        // back only if tasks remain.
                        e.printStackTrace();
                        onNext(null);
                    }

                    @Override
                    public void onNext(List<Object> data) {
                        // The loader is removed, the new rows appended, and the loader put back at
                        // the end if tasks remain. An empty result still re-adds the loader, and
                        // its rebind at NORMAL calls loadMore again. This steps past categories
                        // with no data until rows appear or the queue runs out, at which point the
                        // loader vanishes.
                        dataList.remove(loaderView);
                        if (data != null && data.size() > 0)
                            dataList.addAll(data);
                        if (loadDataTaskList.size() > 0) {
                            loaderView.setStatus(LoaderView.Status.NORMAL);
                            dataList.add(loaderView);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    public void onScrollEnd() {
        // The cancel view is measured without constraints, and its width is then animated from 0
        // to that measured width over 300 ms.
        cancelSearchView.measure(0, 0);
        final int width = cancelSearchView.getMeasuredWidth();
        final ViewGroup.LayoutParams cancelSearchLp = cancelSearchView.getLayoutParams();
        ValueAnimator animator = ValueAnimator.ofInt(0, width).setDuration(300);
        animator.start();
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                cancelSearchLp.width = (Integer) valueAnimator.getAnimatedValue();
                cancelSearchView.setLayoutParams(cancelSearchLp);
            }
        });
    }

    /**
     * Opens this fragment through TargetScrollToTopActivity, passing the caller's search bar.
     */
    public static void initStart(Context context, final SearchBarView searchBar) {
        TargetScrollToTopActivity.initWithSearchBar(context, UnitySearchFragment.class, searchBar);
    }
}
