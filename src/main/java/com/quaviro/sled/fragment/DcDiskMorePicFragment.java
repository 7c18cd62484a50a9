/*
 * Shows a full-page list of disk images with a back control that closes the screen.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.discovery.R;
import com.quaviro.sled.listview.DcDiskImageListView;

public class DcDiskMorePicFragment extends CMBaseFragment{
    protected View backView;
    protected DcDiskImageListView imageListView;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dc_disk_more_pic_activity, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        imageListView = (DcDiskImageListView)findViewById(R.id.image_list_view);

        // The load starts during view setup, so the list fetches its data without any user action.
        imageListView.loadData();
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the hosting screen through the base class rather than just popping this
                // fragment.
                finish();
            }
        });
    }

}
