/*
 * Shows the user's saved drafts in a paged, refreshable list and keeps that list in step with
 * team-work broadcasts. Save and delete broadcasts reload the list. A create broadcast that
 * carries an id only records that draft in deleteId, and the row is removed when the fragment
 * resumes: animated if the row is on screen, otherwise straight from the data list. The clear
 * button shows only while at least one draft has loaded. Clearing asks for confirmation, runs the
 * business call on a worker thread, then broadcasts a delete that makes this fragment reload.
 */
package com.quaviro.sled.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.link.business.TeamWorkBusiness;
import com.quaviro.link.model.TWSelfDraftModel;
import com.quaviro.sled.listitem.TWSelfDraftItemView;
import com.quaviro.sled.teamwork.R;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.TeamWorkUtil;
import com.quaviro.sled.view.PageRefreshListView;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.sled.view.TWSelfDraftListView;
import com.quaviro.sled.view.ViewUtil;

import java.util.List;

public class TWDraftListFragment extends CMBaseFragment{

    protected View backView;
    protected View clearView;
    protected TWSelfDraftListView refreshListView;

    /**
     * Business id of a draft used to start a submission. The receiver sets it, and onResume
     * consumes it and resets it to null.
     */
    protected String deleteId;
    // 广播
    protected BroadcastReceiver dataChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips broadcasts while the fragment has no view, because the list view is not there
            // to reload.
            if(rootView != null){
                String action = intent.getAction();
                String id = intent.getStringExtra("id");
                // A create broadcast without an id falls through to the else branch and reloads
                // the whole list.
                if(TeamWorkUtil.CREATE_ACTION.equals(action) && !TextUtils.isEmpty(id)) //发起操作
                {
                    // Removal waits for onResume, so it runs when this screen is visible again and
                    // the row animation can be seen.
                    deleteId = id;
                }else //保存/删除草稿操作
                    refreshListView.loadData();
            }
        }
    };

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tw_draft_list_activity, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        IntentFilter filterNormal = new IntentFilter(TeamWorkUtil.CREATE_ACTION);
        filterNormal.addAction(TeamWorkUtil.SAVE_DRAFT_ACTION);
        filterNormal.addAction(TeamWorkUtil.DELETE_DRAFT_ACTION);
        this.registerReceiver(dataChangedReceiver, filterNormal);

        refreshListView.loadData();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Consumed once: deleteId is cleared whether the animated removal or the direct removal
        // was used.
        if (!TextUtils.isEmpty(deleteId)) {
            // removeRowUI returns false when no on-screen row matches, for example when the draft
            // is scrolled out of view, so the data list is edited directly instead.
            if(!removeRowUI(deleteId)) // 删除失败
                removeData(deleteId);
            deleteId = null;
        }
    }

    @Override
    public void onDestroy() {
        this.unregisterReceiver(dataChangedReceiver);
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        clearView = findViewById(R.id.clear_view);
        refreshListView = (TWSelfDraftListView) findViewById(R.id.refresh_list_view);

        // Stays hidden until a load reports at least one draft.
        clearView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               deleteDraft();
            }
        });

        refreshListView.setOnPageRefreshListListener(new PageRefreshListView.OnPageRefreshListListener() {
            // Running total of drafts across all pages of one load; it is reset at the start of
            // every reload.
            int iDataCount;

            @Override
            public void onLoadData() { // 每次重新加载数据
                iDataCount = 0;
            }

            @Override
            public void onLoadDataAfter(List<Object> data) {
                if(data != null)
                    iDataCount += data.size();
                // Example: a first page of 20 followed by an empty page leaves the total at 20, so
                // the button stays visible; a reload that returns nothing brings it to 0 and hides
                // the button.
                clearView.setVisibility((iDataCount == 0) ? View.INVISIBLE : View.VISIBLE);
            }
        });

    }

    /**
     * 提示删除
     */
    protected void deleteDraft(){
        new AlertDialog.Builder(getActivity())
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The clear is started before dismiss and runs asynchronously, so the
                        // dialog closes without waiting for it.
                        sendDeleteDraft();
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setTitle("提示").setMessage("您确定要清空草稿箱吗？").create().show();
    }
    /**
     * 清空草稿箱
     */
    protected void sendDeleteDraft()
    {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("清空中...");
        // Not cancelable, so the user cannot leave the progress view while the clear call is still
        // running on the thread.
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(){
            public void run() {
                try {
                    // Runs off the UI thread. Any exception goes to the catch block, which shows
                    // the failure message instead of the success one.
                    TeamWorkBusiness.clearTeamWorkForm();
                    progressDialog.success("清空成功！", new Method.Action() {
                        @Override
                        public void invoke() {
                            // This fragment's own receiver gets the broadcast, reloads the now
                            // empty list, and so hides the clear button.
                            TeamWorkUtil.sendDataChangedBroadcast(TeamWorkUtil.DELETE_DRAFT_ACTION, null);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    progressDialog.error("清空失败！", null);
                }
            };
        }.start();
    }
    /**
     * 删除ui上的数据
     * @param id
     * @return
     */
    protected boolean removeRowUI(final String id) {
        // Searches only the list's currently attached child views, so rows that are off screen are
        // never found here.
        int len = refreshListView.getListView().getChildCount();
        for(int i = 0; i < len; i++){
            final View childView = refreshListView.getListView().getChildAt(i);
            if(childView instanceof TWSelfDraftItemView) {
                final TWSelfDraftItemView itemView = (TWSelfDraftItemView) childView;
                TWSelfDraftModel model = itemView.getModel();
                if (model.getBusinessId().equals(id)) {
                    // After a 300 ms delay the row animation runs, and when it finishes the model
                    // is removed from the data list. The method returns true at once, before
                    // either of these happens.
                    itemView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ViewUtil.deleteRow(itemView, new Method.Action() {
                                @Override
                                public void invoke() {
                                    removeData(id);
                                }
                            });
                        }
                    }, 300);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 清除数据
     * @param id 流程id
     */
    protected void removeData(String id){
        TWSelfDraftModel model = null;
        // Scans the whole list; if several models share the id, the last one found wins.
        for(Object obj : refreshListView.getDataList()){
            if(obj instanceof  TWSelfDraftModel){
                TWSelfDraftModel m = (TWSelfDraftModel) obj;
                if(m.getBusinessId().equals(id))
                    model = m;
            }
        }
        // If the id is not in the loaded data, the list is reloaded from its source rather than
        // left stale.
        if(model != null){
            refreshListView.getDataList().remove(model);
            refreshListView.getAdapter().notifyDataSetChanged();
        }else
            refreshListView.loadData();
    }

}
