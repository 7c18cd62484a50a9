/*
 * Lists the root download tasks in two groups, unfinished and then finished, each led by a header
 * row that shows the group's count. onCreateView2 builds the list view together with the loader
 * that assembles the rows. onViewCreated attaches an adapter that turns each row into a header,
 * file or folder view, then starts the first load. Download start and complete broadcasts received
 * between onAttach and onDetach reload the whole list when the event's id matches a stored task.
 * Deleting a row from its context menu also reloads the list.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

public class Disk2DownloadListFragment extends CMBaseFragment {

    protected PageRefreshListView listView;
    protected PageRefreshListView.BaseAdapter adapter;
    // Distinct instances used as identity markers for the group header rows
    protected String unFinishedHeadObject = new String();
    protected String finishedHeadObject = new String();
    /**
     * Set to the last task of the unfinished group on each load. It keeps its previous value when
     * that group is empty.
     */
    protected DownloadDiskTaskModel lastUnFinishedDiskModel;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list view is the fragment's entire content view.
        listView = new PageRefreshListView(getActivity()){

            @Override
            protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception {
                List<Object> datas = new ArrayList<>();

                List<DownloadDiskTaskModel> unFinishedList = DownloadDiskTaskModel.getRootUnFinishedList();
                // A group and its header are added only when the group has tasks. Example: two
                // unfinished and three finished tasks give seven rows: the unfinished header, two
                // tasks, the finished header, then three tasks. With no unfinished tasks, the list
                // starts at the finished header.
                if(unFinishedList.size() > 0){
                    datas.add(unFinishedHeadObject);
                    datas.addAll(unFinishedList);
                    lastUnFinishedDiskModel = unFinishedList.get(unFinishedList.size() - 1);
                }

                List<DownloadDiskTaskModel> finishedList = DownloadDiskTaskModel.getRootFinishedList();
                if(finishedList.size() > 0){
                    datas.add(finishedHeadObject);
                    datas.addAll(finishedList);
                }

                return datas;
            }
        };
        // A page size of Integer.MAX_VALUE lets one page hold both groups in full.
        listView.setPageSize(Integer.MAX_VALUE);

        return listView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Start and complete events share one receiver. Registering here and unregistering in
        // onDetach means events arrive only while the fragment is attached.
        IntentFilter intentFilter = new IntentFilter("DISK_SDK_DOWNLOAD_START_ACTION");
        intentFilter.addAction("DISK_SDK_DOWNLOAD_COMPLETE_ACTION");
        LocalBroadcastManager.getInstance(BaseApplication.Instance)
                .registerReceiver(reloadReceiver, intentFilter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(BaseApplication.Instance)
                .unregisterReceiver(reloadReceiver);
    }

    protected BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The event's model id is looked up with a null parent id, and the list reloads only
            // if a task with that id exists, so events for unknown downloads are ignored. Because
            // the rows are reloaded from storage rather than just redrawn, a task that completes
            // moves from the unfinished group to the finished one.
            DownloadDiskModel model = (DownloadDiskModel) intent.getSerializableExtra("model");
            DownloadDiskTaskModel taskModel = DownloadDiskTaskModel.getTask(model.getId(), null);

            if(taskModel != null) {
                listView.loadData();
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView.setAdapter(adapter = listView.new BaseAdapter(){
            @Override
            protected int getPaddingLeftDip() {
                return 65;
            }

            @Override
            public int getItemViewType(int position) {
                // A task of type "F" maps to 3 and any other model maps to 4. The header marker
                // strings are not models, so the base adapter chooses their type.
                Object obj = getItem(position);
                if(obj instanceof DownloadDiskModel){
                    if("F".equals(((DownloadDiskModel)obj).getType())){
                        return 3;
                    }
                    return 4;
                }
                return super.getItemViewType(position);
            }

            @Override
            public int getViewTypeCount() {
                // Adds two slots to the base adapter's view-type count, for the file and folder
                // types mapped above.
                return super.getViewTypeCount() + 2;
            }

            @Override
            public View getView2(int position, View convertView, ViewGroup parent) {
                // When the base adapter renders a row itself it returns a non-null view, which is
                // passed back unchanged. Only a null result is built here.
                View view = super.getView2(position, convertView, parent);
                if(view == null) {
                    Object obj = getItem(position);
                    int type = getItemViewType(position);
                    switch (type) {
                        case 0: {
                            if (convertView == null) {
                                convertView = inflater.inflate(R.layout.disk2_transport_group_head_view, null);
                            }

                            TextView textView = (TextView) convertView.findViewById(R.id.text_view);

                            // The two markers have equal content, so headers are told apart by
                            // reference rather than by equals. The counts come from fresh queries,
                            // not from the rows just loaded.
                            if (obj == unFinishedHeadObject) {
                                int c = DownloadDiskTaskModel.getRootUnFinishedCount();
                                textView.setText(String.format("正在下载 (%s)", c));
                            } else if (obj == finishedHeadObject) {
                                int c = DownloadDiskTaskModel.getRootFinishedCount();
                                textView.setText(String.format("已经下载 (%s)", c));
                            }

                            view = convertView;
                            break;
                        }

                        case 3: {
                            // File rows are bound to the model through the file item view.
                            final DownloadDiskModel downloadDiskFileModel = (DownloadDiskModel)obj;
                            if(convertView == null){
                                convertView = new Disk2DownloadFileItemView(getActivity());
                            }
                            Disk2DownloadFileItemView fileItemView = (Disk2DownloadFileItemView)convertView;

                            // The context menu listener is set on every bind, so a recycled view
                            // deletes the task it currently shows rather than the one it showed
                            // before.
                            fileItemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                                @Override
                                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                                    menu.add("删除").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            // Root rows pass a null parent id to the delete call.
                                            // The list reloads once the delete's callback runs.
                                            Disk2Util.deleteDownloadTask(getActivity(),
                                                    downloadDiskFileModel.getId(),
                                                    null, new Method.Action() {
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

                        case 4: {
                            // Folder rows are cast to the task model because the folder item view
                            // takes that type.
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
                                                    null, new Method.Action() {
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

                            // Binding happens after the listener is set, whether the view is new
                            // or recycled.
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
        });

        // The first load runs only after the adapter is set, so the loaded rows have an adapter to
        // render them.
        listView.loadData();
    }
}
