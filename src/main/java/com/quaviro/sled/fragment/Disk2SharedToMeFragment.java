/*
 * Lists the shares other users sent to the current user, in pages of 15, using a
 * PageRefreshListView built in code. rowIndex is the paging offset shared by the list's hooks:
 * loadData sets it to 0, loadDataing requests pageSize shares starting at rowIndex, and
 * loadDataAfter adds the size of each non-empty page. The adapter binds each share to a
 * Disk2SharedToMeItemView, reusing recycled rows. The list is created and its first load started
 * from initViews.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quaviro.sled.disk2.R;
import com.quaviro.sled.model.DiskShareModel;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.view.Disk2SharedToMeItemView;
import com.quaviro.sled.view.PageRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 分享到我
 */
public class Disk2SharedToMeFragment extends CMBaseFragment {
    protected View backView;
    /**
     * The starting value of 1 is overwritten with 0 whenever loadData runs.
     */
    protected int rowIndex = 1;
    protected PageRefreshListView listView;
    protected ViewGroup listLayout;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.disk2_shared_to_me_fragment, null);
    }

    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        listLayout = (ViewGroup) findViewById(R.id.list_layout);
        initListView();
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

    protected void initListView() {
        listView = new PageRefreshListView(getActivity()) {
            @Override
            public void loadData() {
                super.loadData();
                // Runs after super.loadData returns, setting the offset back to 0 so the next
                // request starts from the first share.
                Disk2SharedToMeFragment.this.rowIndex = 0;
            }
            @Override
            protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception {
                List<Object> data = new ArrayList<>();
                // pageSize is the list's page size, set to 15 below.
                data.addAll(DiskSdkClient.getInstance().getShareList(Disk2SharedToMeFragment.this.rowIndex, pageSize));
                return data;
            }

            @Override
            protected void loadDataAfter(List<Object> data, Exception e, OObject<Object> extraObject) {
                super.loadDataAfter(data, e, extraObject);
                // Only non-empty pages advance the offset; example: pages of 15, 15 and 7 take
                // rowIndex from 0 to 37, and an empty or failed page leaves it unchanged.
                if(data != null && data.size() > 0) {
                    Disk2SharedToMeFragment.this.rowIndex += data.size();
                }
            }
        };
        // requireNonNull only asserts that listView exists; the inner BaseAdapter instance is
        // created on that list view.
        listView.setAdapter(Objects.requireNonNull(listView).new BaseAdapter() {
            @Override
            public View getView2(int position, View convertView, ViewGroup parent) {
                View view = super.getView2(position, convertView, parent);
                // A non-null view from super is returned as is; only otherwise is a share row
                // built.
                if(view == null) {
                    // A recycled convertView is reused and cast to Disk2SharedToMeItemView, so
                    // every recycled row must be of that type.
                    if(convertView == null) {
                        convertView = new Disk2SharedToMeItemView(Disk2SharedToMeFragment.this.getActivity());
                    }
                    Disk2SharedToMeItemView itemView = (Disk2SharedToMeItemView) convertView;
                    DiskShareModel model = (DiskShareModel) getItem(position);
                    itemView.setModel(model);
                    view = convertView;
                }
                return view;
            }
        });

        // The page size is set before the first loadData so the first request asks for 15.
        listView.setPageSize(15);
        listView.loadData();

        // The list fills the container at match_parent in both directions.
        listLayout.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
