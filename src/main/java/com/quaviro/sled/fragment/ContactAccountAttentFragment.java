/*
 * Shows a searchable list of accounts whose full data is loaded once, cached in allData, and
 * filtered by the search text on every later reload. The list is built in initViews and loads at
 * once; each edit to the search box reruns the load through searchData. The search bar is laid
 * over the list, and scrollSearchView moves it to follow the list's invisible first header as the
 * list scrolls or is pulled.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.quaviro.sled.contact.R;
import com.quaviro.sled.listview.AccountAttentListView;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.SimpleTextWatcher;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.PageRefreshListView;
import com.quaviro.sled.view.SearchBarView;

import java.util.ArrayList;
import java.util.List;

public class ContactAccountAttentFragment extends CMBaseFragment {

    protected View backView;
    protected ViewGroup listLayout;
    protected View searchBarLayout;
    protected SearchBarView searchBarView;
    protected AccountAttentListView refreshListView;

    /**
     * Holds the unfiltered result of the first load; filtering builds a new list, so this one
     * stays complete for every later search.
     */
    protected List<Object> allData;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_account_attent_activity, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected void initViews(){
        super.initViews();

        backView = findViewById(R.id.back_view);
        listLayout = (ViewGroup) findViewById(R.id.list_layout);
        searchBarLayout = findViewById(R.id.search_bar_layout);
        searchBarView = (SearchBarView) findViewById(R.id.search_bar_view);
        searchBarView.setHint("按名称、描述搜索");

        refreshListView = new AccountAttentListView(getActivity()){

            @Override
            protected void initialize() {
                super.initialize();
            }

            @Override
            public void setAdapter(PageRefreshListView.BaseAdapter adapter) {
                // An invisible header the same type as the search bar keeps its height, so the
                // first row starts below the overlaid bar.
                SearchBarView tmpView = new SearchBarView(ContactAccountAttentFragment.this.getActivity());
                tmpView.setVisibility(View.INVISIBLE);
                listView.addHeaderView(tmpView);

                super.setAdapter(adapter);
            }

            @Override
            protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception {
                List<Object> data;
                // Only the first load fetches; later loads reuse the cache. If the fetch returns
                // null, allData stays null, so the next load fetches again.
                if(allData == null) {
                    allData = super.loadDataing(extraObject);
                    data = allData;
                } else
                    data = allData;

                if(data != null) {
                    // Name and description are lowercased before matching, but both pinyin fields
                    // are compared as stored. For example, "ab" matches the name "ABC".
                    String searchValue = searchBarView.getText().toString().toLowerCase();
                    if (!TextUtils.isEmpty(searchValue)) {
                        List<Object> tmpData = new ArrayList<>();
                        for (Object modelObj : data) {
                            // Each cached item is cast to DAccountModel, so any other type throws
                            // here during the load.
                            DAccountModel model = (DAccountModel) modelObj;
                            if ((model.getName() != null && model.getName().toLowerCase().contains(searchValue))
                                    || (model.getNamePinYin() != null && model.getNamePinYin().contains(searchValue))
                                    || (model.getNamePY() != null && model.getNamePY().contains(searchValue))
                                    || (model.getDescription() != null && model.getDescription().toLowerCase().contains(searchValue))
                                    ) {
                                tmpData.add(model);
                            }
                        }
                        data = tmpData;
                    }
                }
                return data;
            }

            @Override
            protected void loadDataAfter(List<Object> data, Exception e, OObject<Object> extraObject) {
                super.loadDataAfter(data, e, extraObject);

                // Runs after the base handling, replacing its empty state with a message quoting
                // the search text, but only when a non-empty query matched nothing.
                if((data == null || data.isEmpty()) && !TextUtils.isEmpty(searchBarView.getText().toString())) {
                    loader.setStatus(LoaderView.Status.EMPTY, String.format("没有与\"%s\"相关的服务号", searchBarView.getText().toString()));
                }
            }

            @Override
            protected boolean move(float deltay, boolean isPointerUpOrCancel) {
                // A pull moves the list without a scroll event, so the bar is realigned here as
                // well.
                boolean result = super.move(deltay, isPointerUpOrCancel);

                scrollSearchView();
                return result;
            }
        };
        // Index 0 puts the list behind any children already in listLayout.
        listLayout.addView(refreshListView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        refreshListView.loadData();
    }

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
                // Each text change reloads, which filters the cached data again.
                searchData();
            }
        });

        refreshListView.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                scrollSearchView();
            }
        });
    }

    protected void scrollSearchView() {
        // While the header row is visible, the bar follows it. If the list top is 0 and the first
        // child's top is -30, scrollTo(0, 30) lifts the bar 30 pixels; when the list is pulled
        // down and the top is 50, scrollTo(0, -50) lowers it 50.
        if(refreshListView.getListView().getFirstVisiblePosition() == 0) {
            if (refreshListView.getListView().getChildCount() > 0) {
                searchBarLayout.scrollTo(0, -refreshListView.getListView().getTop() - refreshListView.getListView().getChildAt(0).getTop());
            }
        } else {
            // Once the header has scrolled away, the bar is shifted up by its full height, out of
            // view.
            searchBarLayout.scrollTo(0, searchBarView.getHeight());
        }
    }

    protected void searchData(){
        // Edits made before the first load has cached data are ignored.
        if(allData != null) {
            refreshListView.setVisibility(View.VISIBLE);
            refreshListView.loadData();
        }
    }
}
