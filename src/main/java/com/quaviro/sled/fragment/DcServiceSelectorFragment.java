/*
 * Lets the user pick a service from a searchable list and hands the chosen model to a callback. A
 * caller pushes a callback onto the static stack before opening the screen. onCreateView2 pops it,
 * and tapping an item passes the current activity and the model to it. The full list is fetched
 * once and cached in allData; each later load filters that cache by the search text, so typing
 * refilters without another fetch. The search bar scrolls in step with an invisible header row, so
 * it appears to scroll with the list.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.discovery.R;
import com.quaviro.sled.listitem.DcServiceListItemView;
import com.quaviro.sled.listview.DcServiceListView;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.SimpleTextWatcher;
import com.quaviro.sled.view.SearchBarView;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class DcServiceSelectorFragment extends CMBaseFragment {
    /**
     * Shared across instances. Each screen takes the most recently pushed callback, so pushes and
     * screen openings must pair up in order. With an empty stack no callback is set.
     */
    public static Stack<Method.Action2<BaseActivity, ServiceModel>> onSelectedListenerStack = new Stack<>();
    protected View backView;
    protected TextView titleView;
    protected ViewGroup listLayout;
    protected View searchBarLayout;
    protected SearchBarView searchBarView;
    protected DcServiceListView refreshListView;
    /**
     * Cached result of the first successful fetch. It stays null until then, which also stops
     * searchData from reloading.
     */
    protected List<Object> allData;
    protected Method.Action2<BaseActivity, ServiceModel> onSelectedListener;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(onSelectedListenerStack.size() > 0)
            onSelectedListener = onSelectedListenerStack.pop();
        return inflater.inflate(R.layout.dc_server_list_activity, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        setViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        this.backView = findViewById(R.id.back_view);
        this.titleView = (TextView) findViewById(R.id.head_bar_title_view);
        this.listLayout = (ViewGroup) findViewById(R.id.list_layout);
        this.searchBarLayout = findViewById(R.id.search_bar_layout);
        this.searchBarView  = (SearchBarView) findViewById(R.id.search_bar_view);

        searchBarView.setHint("按名称进行搜索");
        refreshListView = new DcServiceListView(getActivity()){
            @Override
            protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception {
                // Fetches only while allData is null. A null result leaves it null, so the next
                // load fetches again.
                List<Object> datas = allData == null ? (allData = super.loadDataing(extraObject)) : allData;
                if(datas != null) {
                    String searchValue = searchBarView.getText().toString();
                    // Empty search text returns the whole cached list. Otherwise it keeps names
                    // that contain the text as a case-sensitive substring: with names Alpha and
                    // Beta, the text ta keeps only Beta.
                    if (!TextUtils.isEmpty(searchValue)) {
                        List<Object> matchedDatas = new ArrayList<>();
                        for (Object modelObj : datas) {
                            ServiceModel model = (ServiceModel) modelObj;
                            if (model.getName().contains(searchValue)) {
                                matchedDatas.add(model);
                            }
                        }
                        datas = matchedDatas;
                    }
                }
                return datas;
            }

            @Override
            protected boolean move(float deltaY, boolean auto) {
                // Repositions the search bar on each drag step, so the bar follows the list during
                // pull-to-refresh and not only on scroll.
                boolean b = super.move(deltaY, auto);
                scrollSearchView();
                return b;
            }
        };
        listLayout.addView(refreshListView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        searchBarView.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void realChanged(String s) {
                // Every text change refilters the cached list through loadData.
                searchData();
            }
        });
        this.refreshListView.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                scrollSearchView();
            }
        });
    }

    protected void setViews(){
        // Runs from onViewCreated and relies on initViews having already set titleView and
        // refreshListView. The layout's own title stays when the title extra is missing or empty.
        String title = getIntent().getStringExtra("title");
        if(!TextUtils.isEmpty(title)) {
            this.titleView.setText(title);
        }

        SearchBarView tmpView = new SearchBarView(getActivity());
        tmpView.setVisibility(View.INVISIBLE);
        // A hidden search-bar-sized header sits under the overlaid bar. It is added before
        // setAdapter, as older ListView versions require.
        refreshListView.getListView().addHeaderView(tmpView);

        refreshListView.setAdapter(refreshListView.new BaseAdapter() {
            @Override
            protected int getPaddingLeftDip() {
                // Left padding value, in dip, handed to the base adapter.
                return 70;
            }

            @Override
            public View getView2(int position, View contentView, ViewGroup viewGroup) {
                View view = null;
                // Type 0 rows are services; other row types are left to the base adapter.
                if(getItemViewType(position) == 0){
                    final ServiceModel model = (ServiceModel) refreshListView.getDataList().get(position);
                    DcServiceListItemView itemView = null;
                    if(contentView == null){
                        view = itemView = new DcServiceListItemView(getActivity());
                        // Hidden only when the row is built; recycled type 0 rows were built here,
                        // so they stay hidden.
                        itemView.favoriteView.setVisibility(View.GONE);
                    }else{
                        view = itemView = (DcServiceListItemView)contentView;
                    }
                    itemView.setModel(model);
                    // The listener is replaced on every bind, so a recycled row selects the model
                    // it now shows.
                    itemView.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selected(model);
                        }
                    });
                    // Gives subclasses a chance to adjust each service row; the hook is empty
                    // here.
                    DcServiceSelectorFragment.this.getView(itemView);
                }else{
                    view = super.getView2(position, contentView, viewGroup);
                }
                return view;
            }
        });
        refreshListView.loadData();
    }

    protected void getView(DcServiceListItemView itemView){

    }

    protected void selected(ServiceModel model){
        // Without a callback from the stack, a selection does nothing.
        if(onSelectedListener != null) onSelectedListener.invoke(getBaseActivity(), model);
    }

    protected void scrollSearchView(){
        // While the header row is the first visible row, the bar is scrolled by the header's
        // offset from the list top. For example, list top 0 and first child top -30 scroll the bar
        // up 30 px, keeping it over the header.
        if(refreshListView.getListView().getFirstVisiblePosition() == 0){
            if(refreshListView.getListView().getChildCount() > 0)
                searchBarLayout.scrollTo(0, -refreshListView.getListView().getTop() - refreshListView.getListView().getChildAt(0).getTop());
        }else{
            // Once the header has scrolled away, the bar is pushed up by its full height, out of
            // view.
            this.searchBarLayout.scrollTo(0, this.searchBarView.getHeight());
        }
    }

    protected void searchData(){
        // Text changes made before the first fetch fills allData do not start a load.
        if(allData != null) {
            refreshListView.loadData();
        }
    }
}
