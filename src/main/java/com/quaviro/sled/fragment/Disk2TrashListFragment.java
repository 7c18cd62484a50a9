/*
 * Lists the trash of the directory passed in the "directory" intent extra, page by page, and lets
 * the user restore or delete single entries or clear the whole trash. onViewCreated reads the
 * directory and then builds the list, whose loader asks DiskSdkClient for pages of 15 starting at
 * the running offset rowIndex. After each page, the admin flag of the first page is stamped onto
 * every row and decides whether the clear control shows. Restore, delete and clear each call
 * Disk2Util and, in its completion callback, drop rows from the list's data and refresh the
 * adapter.
 */
package com.quaviro.sled.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quaviro.sled.disk.Disk2Util;
import com.quaviro.sled.disk2.R;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.view.Disk2TrashItemView;
import com.quaviro.sled.view.PageRefreshListView;
import com.quaviro.sled.view.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class Disk2TrashListFragment extends CMBaseFragment {
    protected View backView;
    /**
     * Starts INVISIBLE and is shown only after a loaded page marks the user as admin; it goes back
     * to INVISIBLE whenever the list becomes empty.
     */
    protected View clearView;
    protected PageRefreshListView listView;
    protected ViewGroup listLayout;

    /**
     * Offset of the next trash page; loadData resets it to 0 and each non-empty page advances it
     * by its row count.
     */
    protected int rowIndex = 1;
    protected String currentDirectory;
    /**
     * Admin flag read from the first row of the first page and reused for later pages.
     */
    protected boolean isAdmin;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.disk2_trash_list_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The directory must be read before initListView, because the loader passes it to every
        // trash request.
        currentDirectory = getIntent().getStringExtra("directory");

        initListView();
    }

    @Override
    protected void initViews() {
        super.initViews();

        backView = findViewById(R.id.back_view);
        clearView = findViewById(R.id.clear_view);
        listLayout = (ViewGroup)findViewById(R.id.list_layout);

        // INVISIBLE keeps the control's space while hidden; non-admins later get GONE instead.
        clearView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clear request runs only after confirmation; the dialog closes as soon as the
                // request is started, while the list is emptied only in the completion callback.
                new AlertDialog.Builder(getActivity())
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Disk2Util.clearTrash(getActivity(), currentDirectory, new Method.Action() {
                                    @Override
                                    public void invoke() {
                                        listView.getDataList().clear();
                                        listView.getAdapter().notifyDataSetChanged();
                                        clearView.setVisibility(View.INVISIBLE);
                                    }
                                });
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setTitle("提示")
                        .setMessage("确定清空回收站？")
                        .create()
                        .show();
            }
        });
    }

    protected void initListView(){
        listView = new PageRefreshListView(getActivity()){
            @Override
            public void loadData() {
                super.loadData();
                // A full reload restarts paging from the first row.
                rowIndex = 0;
            }

            @Override
            protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception {
                List<Object> data = new ArrayList<>();
                // Asks for pageSize rows starting at rowIndex; with the page size of 15 set below,
                // the second request starts at 15 when the first page came back full.
                data.addAll(DiskSdkClient.getInstance().getListTrash(currentDirectory, rowIndex, pageSize));
                return data;
            }

            @Override
            protected void loadDataAfter(List<Object> data, Exception ex, OObject<Object> extraObject) {
                super.loadDataAfter(data, ex, extraObject);

                // An empty or failed page leaves the offset, the admin flag and the clear control
                // as they were.
                if(data != null && data.size() > 0){
                    // The admin flag of the first page applies to all rows
                    if(rowIndex == 0){
                        DiskModel diskModel = (DiskModel) data.get(0);
                        isAdmin = diskModel.isAdmin();
                    }
                    // Later pages may carry their own flags; overwriting them keeps every row in
                    // line with the first page.
                    for(Object obj : data){
                        DiskModel diskModel = (DiskModel) obj;
                        diskModel.setAdmin(isAdmin);
                    }

                    DiskModel diskModel = (DiskModel) data.get(0);
                    // Since every row now carries the same flag, the first row decides: admins see
                    // the clear control, others have it removed from the layout.
                    clearView.setVisibility(diskModel.isAdmin() ? View.VISIBLE : View.GONE);

                    // A first page of 15 rows and a second of 7 move rowIndex from 0 to 15 and
                    // then to 22.
                    rowIndex += data.size();
                }
            }
        };

        listView.setAdapter(listView.new BaseAdapter(){
            @Override
            public View getView2(int position, View convertView, ViewGroup parent) {
                // A non-null view from the base adapter is returned as is; only a null result
                // falls through to build a trash row.
                View view = super.getView2(position, convertView, parent);
                if(view != null)
                    return view;

                if(convertView == null)
                    convertView = new Disk2TrashItemView(getActivity()){
                        @Override
                        public void showOptionBarLayout() {
                            // Before opening this row's option bar, any other visible bar among
                            // the list's trash rows is closed, so at most one bar is open at once.
                            for(Disk2TrashItemView tmpView : ViewUtil.findViewsByType(listView, Disk2TrashItemView.class)){
                                if(tmpView != this && tmpView.optionBarLayout.getVisibility() == View.VISIBLE)
                                    tmpView.hideOptionBarLayout();
                            }
                            super.showOptionBarLayout();
                        }
                    };

                final Disk2TrashItemView itemView = (Disk2TrashItemView)convertView;
                final DiskModel model = (DiskModel) getItem(position);

                // Rows are recycled, so the model and both click listeners are rebound on every
                // call to point at the entry now at this position.
                itemView.setModel(model);
                itemView.restoreOptionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        restoreTrash(itemView, model);
                    }
                });
                itemView.deleteOptionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteTrash(itemView, model);
                    }
                });

                view = convertView;
                return view;
            }
        });

        // The page size is set before the first load so that the first request already asks for 15
        // rows.
        listView.setPageSize(15);
        listView.loadData();
        listLayout.addView(listView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Restores a single entry; once Disk2Util reports success, ViewUtil.deleteRow takes the row
     * out and its callback updates the data.
     */
    protected void restoreTrash(final Disk2TrashItemView itemView, final DiskModel model){
        Disk2Util.restoreTrash(getActivity(), new DiskModel[]{model}, new Method.Action() {
            @Override
            public void invoke() {
                ViewUtil.deleteRow(itemView, new Method.Action() {
                    @Override
                    public void invoke() {
                        // The option bar is hidden because this view is recycled for other
                        // entries; the model is then removed, the adapter refreshed, and the clear
                        // control hidden when nothing is left.
                        itemView.optionBarLayout.setVisibility(View.GONE);
                        listView.getDataList().remove(model);
                        listView.getAdapter().notifyDataSetChanged();
                        if(listView.getDataList().size() == 0)
                            clearView.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Same flow as restoreTrash, but the entry is passed to Disk2Util.deleteTrash instead.
     */
    protected void deleteTrash(final Disk2TrashItemView itemView, final DiskModel model){
        Disk2Util.deleteTrash(getActivity(), new DiskModel[]{model}, new Method.Action() {
            @Override
            public void invoke() {
                ViewUtil.deleteRow(itemView, new Method.Action() {
                    @Override
                    public void invoke() {
                        itemView.optionBarLayout.setVisibility(View.GONE);
                        listView.getDataList().remove(model);
                        listView.getAdapter().notifyDataSetChanged();
                        if(listView.getDataList().size() == 0)
                            clearView.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
    }
}
