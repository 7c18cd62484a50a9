/*
 * Lists the files of a single share. The share is read from the hosting intent's "model" extra
 * into shareModel before the inherited setup runs. loadDataing fetches the full file list in one
 * call with no offset. The page size is set to Integer.MAX_VALUE, so the whole list fits in one
 * page, and the search bar is turned off.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.disk2.R;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.DiskShareModel;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.util.OObject;

import java.util.ArrayList;
import java.util.List;

public class Disk2SharedFileListFragment extends Disk2FileListFragment {

    protected View backView;

    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
    }

    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.disk2_shared_file_list_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Assigned before super.onViewCreated so shareModel is set before any load; a missing
        // extra leaves it null, and that null is passed to getShareFileList.
        shareModel = (DiskShareModel) getIntent().getSerializableExtra("model");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void initList() {
        hasSearchBar = false;
        super.initList();
        // listView is used only after super.initList; the huge page size keeps the list from
        // asking for a second page.
        listView.setPageSize(Integer.MAX_VALUE);
    }

    @Override
    protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception {
        List<Object> data = new ArrayList<>();
        // No offset is passed, so each load, including a refresh, returns the share's complete
        // list.
        List<DiskModel> fileList = DiskSdkClient.getInstance().getShareFileList(shareModel);
        data.addAll(fileList);
        return data;
    }
}
