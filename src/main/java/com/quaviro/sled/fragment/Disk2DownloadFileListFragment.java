/*
 * Shows the download tasks whose parent is the task passed in the hosting intent's "model" extra,
 * as a one-level list of file and folder rows. initViews builds the list inside list_layout.
 * onViewCreated then reads the parent, sets the title, installs the adapter and starts the first
 * load, which queries the children by the parent's id. A local broadcast receiver, live from
 * onAttach to onDetach, redraws the rows when a start or complete event names one of the parent's
 * children. Deleting a row through its context menu reloads the whole list.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.disk.Disk2Util;
import com.quaviro.sled.disk2.R;
import com.quaviro.sled.model.DownloadDiskModel;
import com.quaviro.sled.model.DownloadDiskTaskModel;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.view.Disk2DownloadDirItemView;
import com.quaviro.sled.view.Disk2DownloadFileItemView;
import com.quaviro.sled.view.PageRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class Disk2DownloadFileListFragment extends CMBaseFragment{
    protected View backView;
    protected ViewGroup listLayout;
    protected PageRefreshListView listView;
    /**
     * Kept as a field so the broadcast receiver can redraw the rows without reloading them;
     * assigned in onViewCreated.
     */
    protected PageRefreshListView.BaseAdapter adapter;

    /**
     * Parent task read from the intent: its id selects which tasks the list shows, and its
     * children ids decide which broadcasts cause a redraw.
     */
    protected DownloadDiskTaskModel parentModel;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.disk2_download_file_list_fragment, null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Start and complete events share one receiver. Registering here and unregistering in
        // onDetach means events arrive only while the fragment is attached.
        IntentFilter intentFilter = new IntentFilter("DISK_SDK_DOWNLOAD_START_ACTION");
        intentFilter.addAction("DISK_SDK_DOWNLOAD_COMPLETE_ACTION");
        LocalBroadcastManager.getInstance(BaseApplication.Instance)
                .registerReceiver(notifyDataSetChangedReceiver, intentFilter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(BaseApplication.Instance)
                .unregisterReceiver(notifyDataSetChangedReceiver);
    }

    @Override
    protected void initViews() {
        super.initViews();

        backView = findViewById(R.id.back_view);

        listLayout = (ViewGroup)findViewById(R.id.list_layout);

        initListView();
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
    }

    protected BroadcastReceiver notifyDataSetChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Reads parentModel, which onViewCreated fills from the intent. If the parent has no
            // children ids, every event is ignored. Otherwise the ids are searched as text, so any
            // event whose model id occurs in that string triggers a redraw. notifyDataSetChanged
            // only rebinds the rows already loaded, so a task added under or removed from this
            // parent is not picked up by this path.
            if(!TextUtils.isEmpty(parentModel.getChildrenIds())) {
                DownloadDiskModel model = (DownloadDiskModel) intent.getSerializableExtra("model");
                if (parentModel.getChildrenIds().contains(model.getId())) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Needs listLayout to be found first, which initViews does just before calling this.
     */
    protected void initListView(){
        listView = new PageRefreshListView(getActivity()){

            @Override
            protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception {
                // The task list is copied into a List<Object> because the loader must return that
                // type.
                List<Object> datas = new ArrayList<>();
                datas.addAll(DownloadDiskTaskModel.getTaskListByParentId(parentModel.getId()));
                return datas;
            }
        };
        // A page size of Integer.MAX_VALUE lets one page hold every child task of the parent.
        listView.setPageSize(Integer.MAX_VALUE);

        listLayout.addView(listView);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The hosting intent must carry the parent task under "model"; its name becomes the head
        // bar title.
        parentModel = (DownloadDiskTaskModel) getIntent().getSerializableExtra("model");
        headBarTitleView.setText(parentModel.getName());

        listView.setAdapter(adapter = listView.new BaseAdapter(){
            @Override
            protected int getPaddingLeftDip() {
                return 65;
            }


            @Override
            public View getView2(int position, View convertView, ViewGroup parent) {
                // When the base adapter renders a row itself it returns a non-null view, which is
                // passed back unchanged. Only a null result is built here, with the case chosen by
                // getItemViewType.
                View view = super.getView2(position, convertView, parent);
                if(view == null){
                    Object obj = getItem(position);
                    switch (getItemViewType(position)){
                        case 0: {

                            // Type 0 means a task whose type is "F", shown with the file item
                            // view.
                            final DownloadDiskTaskModel downloadDiskFileModel = (DownloadDiskTaskModel) obj;
                            if (convertView == null) {
                                convertView = new Disk2DownloadFileItemView(getActivity());
                            }
                            Disk2DownloadFileItemView fileItemView = (Disk2DownloadFileItemView)convertView;

                            // The context menu listener is set on every bind, not only when the
                            // view is created. This way a recycled view deletes the task it now
                            // shows rather than the one it showed before.
                            fileItemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                                @Override
                                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                                    menu.add("删除").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {

                                            // Deletes the task by its own id and its parent id.
                                            // The callback then reloads the list from storage, so
                                            // the deleted row disappears.
                                            Disk2Util.deleteDownloadTask(getActivity(),
                                                    downloadDiskFileModel.getId(),
                                                    downloadDiskFileModel.getParentId(),
                                                    new Method.Action() {
                                                @Override
                                                public void invoke() {
                                                    listView.loadData();
                                                }
                                            });
                                            return true;
                                        }
                                    });
                                }
                            });

                            fileItemView.setModel(downloadDiskFileModel);

                            view = convertView;
                            break;
                        }

                        // Any task whose type is not "F" lands here and gets a directory row with
                        // the same delete menu.
                        case 3: {

                            final DownloadDiskTaskModel downloadDiskDirModel = (DownloadDiskTaskModel)obj;

                            if(convertView == null){
                                convertView = new Disk2DownloadDirItemView(getActivity());
                            }
                            Disk2DownloadDirItemView dirItemView = (Disk2DownloadDirItemView)convertView;

                            dirItemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                                @Override
                                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                                    menu.add("删除").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {

                                            Disk2Util.deleteDownloadTask(getActivity(),
                                                    downloadDiskDirModel.getId(),
                                                    downloadDiskDirModel.getParentId(),
                                                    new Method.Action() {
                                                @Override
                                                public void invoke() {
                                                    listView.loadData();
                                                }
                                            });
                                            return true;
                                        }
                                    });
                                }
                            });

                            dirItemView.setModel(downloadDiskDirModel);
                            view = convertView;
                            break;
                        }

                        // Other types for which the base adapter returned null get the recycled
                        // view back as it is.
                        default:
                            view = convertView;
                            break;
                    }
                }
                return view;
            }

            // A task of type "F" maps to 0 and every other task maps to 3. Objects that are not
            // tasks keep the base adapter's type.
            @Override
            public int getItemViewType(int position) {
                Object obj = getItem(position);
                if(obj instanceof DownloadDiskTaskModel){
                    if("F".equals(((DownloadDiskTaskModel)obj).getType())){
                        return 0;
                    }else{
                        return 3;
                    }
                }
                return super.getItemViewType(position);
            }

            @Override
            public int getViewTypeCount() {
                // Adds one slot to the base adapter's view-type count for the task rows mapped
                // above.
                return super.getViewTypeCount() + 1;
            }
        });

        // The first load runs only after the adapter is set, so the loaded rows have an adapter to
        // render them.
        listView.loadData();
    }
}
