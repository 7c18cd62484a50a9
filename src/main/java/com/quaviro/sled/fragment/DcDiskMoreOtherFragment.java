/*
 * Reuses the disk search screen for the OTHER type: after the base setup it switches the list type
 * and reloads.
 */
package com.quaviro.sled.fragment;

import com.quaviro.sled.listview.DcDiskSearchListView;

public class DcDiskMoreOtherFragment extends DcDiskSearchFragment{

    @Override
    protected void initViews() {
        super.initViews();
        titleView.setText("其他");
        refreshListView.setSearchType(DcDiskSearchListView.SearchType.OTHER);

        searchView.stopSearch();
        refreshListView.loadData();
    }
}
