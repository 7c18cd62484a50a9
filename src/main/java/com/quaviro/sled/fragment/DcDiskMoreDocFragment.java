/*
 * Reuses the disk search screen as a document list: after the base setup it switches the list to
 * the DOC type and reloads.
 */
package com.quaviro.sled.fragment;

import com.quaviro.sled.listview.DcDiskSearchListView;

public class DcDiskMoreDocFragment extends DcDiskSearchFragment{

    @Override
    protected void initViews() {
        super.initViews();
        titleView.setText("文档");
        refreshListView.setSearchType(DcDiskSearchListView.SearchType.DOC);

        searchView.stopSearch();
        refreshListView.loadData();
    }
}
