/*
 * Shows the user's pending to-do tasks ten per page and marks rows whose task id is in an unread
 * list supplied from outside. Each page is requested after the start time of the last task already
 * loaded. loadData clears that cursor so a reload starts from the first page, and on that page the
 * unread ids are checked against the fetched tasks.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.quaviro.link.business.TeamWorkBusiness;
import com.quaviro.link.model.TWTodoTaskModel;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.listitem.TWTodoItemView;
import com.quaviro.sled.util.OObject;

import java.util.List;

public class TWTodoListView extends PageRefreshListView {

    /**
     * Start time in milliseconds of the last task loaded; null means the next request is for the
     * first page.
     */
    protected Long lastCreatedTime;
    /**
     * Ids of unread tasks; null or empty turns off both the unread marker and the first-page
     * check.
     */
    protected List<String> unReadTaskIdList;

    public TWTodoListView(Context context) {
        super(context);
    }

    public TWTodoListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TWTodoListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initialize() {
        super.initialize();
        setPageSize(10);
        setAdapter(new BaseAdapter(){

            @Override
            protected int getPaddingLeftDip() {
                return 8;
            }

            @Override
            public View getView2(int position, View convertView, ViewGroup parent) {
                View view;
                // Type 0 is a task row; other types go to the base adapter.
                if(getItemViewType(position) == 0){
                    TWTodoTaskModel flowTaskModel = (TWTodoTaskModel)dataList.get(position);
                    TWTodoItemView flowTaskItemView = TWTodoItemView.getView(
                            getContext(),
                            convertView,
                            flowTaskModel);
                    view = flowTaskItemView;
                    // INVISIBLE rather than GONE, so read and unread rows keep the same layout.
                    if(unReadTaskIdList != null && unReadTaskIdList.contains(flowTaskModel.getId()))
                        flowTaskItemView.unReadView.setVisibility(VISIBLE);
                    else
                        flowTaskItemView.unReadView.setVisibility(INVISIBLE);
                } else
                    view = super.getView2(position, convertView, parent);

                return view;
            }
        });
    }

    public void setUnReadTaskIdList(List<String> unReadTaskIdList) {
        this.unReadTaskIdList = unReadTaskIdList;
    }

    @Override
    public void loadData() {
        // Cleared before the base load so that its next loadDataing call is treated as the first
        // page.
        lastCreatedTime = null;
        super.loadData();
    }

    @Override
    protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception {
        List<Object> data = TeamWorkBusiness.getWaitTodoList(10, lastCreatedTime);
        // on the first page, warn when none of the unread tasks is still pending
        if(lastCreatedTime == null && unReadTaskIdList != null && unReadTaskIdList.size() > 0) {
            // Example: with unread ids {x} and a first page holding tasks y and z, finded stays
            // false and the toast appears.
            boolean finded = false;
            for (Object obj : data) {
                TWTodoTaskModel flowTaskModel = (TWTodoTaskModel)obj;
                if(unReadTaskIdList.contains(flowTaskModel.getId())){
                    finded = true;
                    break;
                }
            }
            if(!finded) {
                CMBaseApplication.Instance.postToast("待办单可能从其他设备上处理了！", Toast.LENGTH_LONG);
            }
        }
        // An empty page leaves the cursor unchanged.
        if(data.size() > 0) {
            TWTodoTaskModel flowTaskModel = (TWTodoTaskModel)data.get(data.size() - 1);
            lastCreatedTime = flowTaskModel.getStartTime().getTime();
        }
        return data;
    }
}
