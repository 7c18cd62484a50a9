/*
 * Shows the local upload records as one list with two sections, unfinished uploads first and
 * finished ones after, each preceded by a header marker object. The whole list loads in a single
 * page from UploadDiskModel and is reloaded after a delete from the context menu and whenever a
 * local upload-success broadcast arrives; the receiver is registered in onAttach and removed in
 * onDetach. The adapter renders the markers as group heads with counts and the records as
 * Disk2UploadItemView rows. Tapping a finished record fetches its file info on a worker thread and
 * opens the detail screen, dropping the row if that screen reports a deletion.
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
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.disk2.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.UploadDiskModel;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.view.Disk2UploadItemView;
import com.quaviro.sled.view.PageRefreshListView;
import com.quaviro.sled.view.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class Disk2UploadListFragment extends CMBaseFragment {
    /**
     * Created in onCreateView2 and returned as the fragment's whole view; its adapter is attached
     * later, in onViewCreated.
     */
    protected PageRefreshListView listView;
    // Section header markers, recognised by identity
    protected String unFinishedHeadObject = new String();
    protected String finishedHeadObject = new String();
    protected PageRefreshListView.BaseAdapter adapter;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new PageRefreshListView(getActivity()){
            @Override
            protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception {
                List<Object> data = new ArrayList<>();
                // Two unfinished and three finished records give seven items, [unfinished head,
                // u1, u2, finished head, f1, f2, f3], with heads at positions 0 and 3; an empty
                // group adds no head.
                List<UploadDiskModel> list = UploadDiskModel.getUnFinishedList();
                if(list.size() > 0){
                    data.add(unFinishedHeadObject);
                    data.addAll(list);
                    lastUnFinishedDiskModel = list.get(list.size() - 1);
                }
                list = UploadDiskModel.getFinishedList();
                if(list.size() > 0){
                    data.add(finishedHeadObject);
                    data.addAll(list);
                }
                return data;
            }
        };

        // loadDataing ignores paging and returns every record at once, and the maximum page size
        // matches that.
        listView.setPageSize(Integer.MAX_VALUE);
        return listView;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // Registered with the application-wide LocalBroadcastManager so that any upload success
        // reloads the list while this fragment is attached.
        IntentFilter intentFilter = new IntentFilter("DISK_SDK_UPLOAD_SUCCESS_ACTION");
        LocalBroadcastManager.getInstance(BaseApplication.Instance).registerReceiver(uploadSuccessReceiver, intentFilter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onAttach, so no reload reaches a detached fragment.
        LocalBroadcastManager.getInstance(BaseApplication.Instance).unregisterReceiver(uploadSuccessReceiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView.setAdapter(adapter = listView.new BaseAdapter() {
            @Override
            protected int getPaddingLeftDip() {
                // Hands the base adapter a left padding of 65 dip.
                return 65;
            }

            @Override
            public View getView2(int position, View convertView, ViewGroup parent) {
                View view = super.getView2(position, convertView, parent);
                if (view != null)
                    return view;

                Object obj = getItem(position);
                // Type 3 marks a section head; other types come from the base adapter, with type 0
                // used for upload rows.
                switch (getItemViewType(position)) {
                    case 0:
                        final UploadDiskModel uploadDiskModel = (UploadDiskModel) obj;
                        if (convertView == null)
                            convertView = new Disk2UploadItemView(getActivity());

                        final Disk2UploadItemView itemView = (Disk2UploadItemView) convertView;
                        // The menu listener is rebound on each bind so that it refers to the
                        // record now shown by this recycled view.
                        itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                            @Override
                            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                                // A re-upload entry appears only while the record's state equals
                                // 80; the delete entry always appears.
                                if (80 == uploadDiskModel.getState()) {
                                    menu.add("重新上传").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            itemView.upload();
                                            return true;
                                        }
                                    });
                                }
                                menu.add("删除").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        // Deletes the record keyed by its local path and target
                                        // directory, then reloads both sections so that heads and
                                        // counts follow.
                                        UploadDiskModel.delete(uploadDiskModel.getLocalPath(), uploadDiskModel.getTargetDir());
                                        listView.loadData();
                                        return true;
                                    }
                                });
                            }
                        });
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only finished records react to taps; for any other state the
                                // click does nothing.
                                if (uploadDiskModel.getState() == UploadDiskModel.STATE_FINISHED) {
                                    final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                                    progressDialog.setMessage("正在获取文件信息...");
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();

                                    // The file info request runs off the UI thread; its result or
                                    // exception is kept in fields of this thread and read back on
                                    // the UI thread through uiHandler.
                                    new Thread() {
                                        DiskModel diskModel;
                                        Exception ex;

                                        @Override
                                        public void run() {
                                            try {
                                                diskModel = DiskSdkClient.getInstance().getFileInfo(uploadDiskModel.getRefDiskId(), true);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                ex = e;
                                            }

                                            BaseApplication.uiHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // If the fragment was detached while the request
                                                    // ran, the result is dropped.
                                                    if(getActivity() == null)
                                                        return;
                                                    if(ex == null){
                                                        progressDialog.dismiss();
                                                        // The fetched model has its download and delete
                                                        // abilities turned off before it is passed to the
                                                        // detail screen.
                                                        diskModel.setDownloadAble(false);
                                                        diskModel.setDeleteAble(false);
                                                        Intent intent = NormalFragmentActivity.makeIntent(getActivity(), Disk2DetailFragment.class);
                                                        intent.putExtra("diskModel", diskModel);
                                                        BaseActivity activity = (BaseActivity) getActivity();
                                                        activity.startActivityForResult(intent, activity.new ActivityResultAction() {
                                                            @Override
                                                            public void run(Integer requestCode, Integer resultCode, Intent intent) {
                                                                // A deletion removes the upload record and its
                                                                // row in place, without a reload.
                                                                if(resultCode == Disk2DetailFragment.DELETE_SUCCESS){
                                                                    UploadDiskModel.delete(uploadDiskModel.getLocalPath(), uploadDiskModel.getTargetDir());
                                                                    listView.getDataList().remove(uploadDiskModel);
                                                                    listView.getAdapter().notifyDataSetChanged();
                                                                }
                                                            }
                                                        });
                                                    }else{
                                                        // On failure, the progress dialog switches to an
                                                        // error message built from the exception, with a
                                                        // fixed fallback text.
                                                        progressDialog.error(CustomException.formatMessage(ex, "获取失败！"), null);
                                                    }
                                                }
                                            });
                                        }
                                    }.start();
                                }
                            }
                        });
                        itemView.setModel(uploadDiskModel);
                        view = convertView;
                        break;
                    case 3:
                        if(convertView == null)
                            convertView = inflater.inflate(R.layout.disk2_transport_group_head_view, null);

                        TextView textView = (TextView) convertView.findViewById(R.id.text_view);
                        // Identity, not content, picks the label; the counts come from
                        // UploadDiskModel at bind time rather than from the loaded list.
                        if(obj == unFinishedHeadObject) {
                            int count = UploadDiskModel.getUnFinishedCount();
                            textView.setText(String.format("正在上传 (%s)", count));
                        }else if(obj == finishedHeadObject){
                            int count = UploadDiskModel.getFinishedCount();
                            textView.setText(String.format("已经上传 (%s)", count));
                        }
                        view = convertView;
                        break;
                    default:
                        view = convertView;
                        break;
                }
                return view;
            }

            @Override
            public int getViewTypeCount() {
                // Adds one slot for the head type; Android requires every value from
                // getItemViewType to stay below this count.
                return super.getViewTypeCount() + 1;
            }

            @Override
            public int getItemViewType(int position) {
                Object obj = getItem(position);
                // Any String item is treated as a head; the only Strings loadDataing adds are the
                // two marker objects.
                if(obj instanceof String)
                    return 3;
                return super.getItemViewType(position);
            }
        });

        // The first load runs after the adapter is set, so the first rows are drawn with this
        // adapter.
        listView.loadData();
    }

    /**
     * Last unfinished record of the latest load that had any; a load with no unfinished records
     * keeps the earlier value.
     */
    protected UploadDiskModel lastUnFinishedDiskModel;
    protected BroadcastReceiver uploadSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each success broadcast reloads both sections from UploadDiskModel.
            listView.loadData();
        }
    };
}
