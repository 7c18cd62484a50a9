/*
 * Runs a paged keyword search over disk files and shows the results as a file list. search stores
 * the key and asks the list view to load. Each loadDataing call fetches up to 10 results starting
 * at rowIndex and moves rowIndex forward by the number returned. Auto-loading and the search bar
 * are off, so results appear only after search is called.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.util.OObject;

import java.util.ArrayList;
import java.util.List;

public class Disk2SearchFragment extends Disk2FileListFragment {

    protected String key;

    public void search(String key) {
        this.key = key;
        listView.loadData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void initList() {
        autoLoadData = false;
        hasSearchBar = false;
        super.initList();
    }

    @Override
    protected void loadData() {
        // Any fresh load restarts paging at offset 0, so a new key never continues from the old
        // key's position.
        rowIndex = 0;
        super.loadData();
    }

    @Override
    protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception {
        List<Object> data = new ArrayList<>();
        if (TextUtils.isEmpty(key)) {
            // A null or empty key raises CustomException and no request is sent.
            throw new CustomException("请输入搜索关键字");
        }
        data.addAll(DiskSdkClient.getInstance().searchFile(key, rowIndex, 10));
        // Example: a full page moves rowIndex from 0 to 10, so the next page is requested from 10;
        // a later page of 4 leaves it at 14.
        rowIndex += data.size();
        return data;
    }
}
