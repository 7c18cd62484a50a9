/*
 * Provides disk file search. A search view overlays a list built in code. Tapping the name or user
 * option closes the search panel, applies the typed text as a filter of that kind and reloads the
 * list. The list loads once on setup, and its empty-state message names the active filter. Back
 * closes an open search panel before it leaves the screen.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quaviro.sled.discovery.R;
import com.quaviro.sled.listview.DcDiskSearchListView;
import com.quaviro.sled.view.DcDiskSearchView;
import com.quaviro.sled.view.LogoLoaderView;
import com.quaviro.sled.view.PageRefreshListView;
import com.quaviro.sled.view.SearchBarView;

public class DcDiskSearchFragment extends CMBaseFragment{
    protected View backView;
    protected ViewGroup listLayout;
    protected DcDiskSearchView searchView;
    protected TextView titleView;
    protected DcDiskSearchListView refreshListView;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dc_disk_search_activity, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        titleView = (TextView)findViewById(R.id.head_bar_title_view);
        this.listLayout = (ViewGroup)findViewById(R.id.list_layout);
        this.searchView = (DcDiskSearchView)findViewById(R.id.search_view);

        searchView.searchBarView.setHint("搜索");
        refreshListView = new DcDiskSearchListView(getActivity()){
            @Override
            public void setAdapter(PageRefreshListView.BaseAdapter adapter) {
                SearchBarView tmpView = new SearchBarView(DcDiskSearchFragment.this.getActivity());
                tmpView.setVisibility(View.INVISIBLE);
                // An invisible search bar is added as a header to reserve space under the overlaid
                // search view. It is added before super.setAdapter, since older ListView versions
                // reject headers added after an adapter is set.
                listView.addHeaderView(tmpView);
                super.setAdapter(adapter);
            }

            @Override
            protected LogoLoaderView generateLoader() {
                LogoLoaderView loader = super.generateLoader();
                String emptyString;
                // Picks the empty-list message: a generic one when there is no filter. Otherwise
                // FILE_NAME uses the title label and any other type the user label. For example,
                // USER_NAME with filter abc quotes abc after the user label.
                if(refreshListView.getFilterType() == DcDiskSearchListView.FilterType.NONE){
                    emptyString = "没有搜索到相关的文件";
                }else {
                    String filterTypeString = "用户";
                    if (refreshListView.getFilterType() == DcDiskSearchListView.FilterType.FILE_NAME) {
                        filterTypeString = "标题";
                    }
                    emptyString = String.format("没有搜索到%s“%s”相关的文件", filterTypeString, refreshListView.getFilter());
                }
                loader.emptyView.setText(emptyString);
                return loader;
            }
        };
        // Inserted at index 0 of listLayout so the search view stays drawn above the list.
        this.listLayout.addView(refreshListView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Starts with the search panel closed, then runs an initial load with whatever filter the
        // list currently holds.
        searchView.stopSearch();
        refreshListView.loadData();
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

        searchView.searchNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.stopSearch();
                refreshListView.setFilterType(DcDiskSearchListView.FilterType.FILE_NAME);
                // The filter text is read at tap time, so it is the current search bar contents.
                refreshListView.setFilter(searchView.searchBarView.getText().toString());
                refreshListView.loadData();
            }
        });
        searchView.searchUserLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.stopSearch();
                refreshListView.setFilterType(DcDiskSearchListView.FilterType.USER_NAME);
                refreshListView.setFilter(searchView.searchBarView.getText().toString());
                refreshListView.loadData();
            }
        });
    }

    @Override
    public void onBackPressed(){
        // While the search panel is open, back only closes it.
        if(searchView.searchLayout.getVisibility() == View.VISIBLE){
            searchView.stopSearch();
        }else{
            super.onBackPressed();
        }
    }

}
