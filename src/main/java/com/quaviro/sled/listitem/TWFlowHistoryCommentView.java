/*
 * Shows one comment entry in a process's flow history: the acting user's photo, name, end time and
 * comment, plus an optional title that starts hidden. The constructor passes both models to
 * TWBaseHistoryItemView, inflates the layout into itself and looks up the views. It then calls
 * initViews to fill them from the inherited history and process-instance models. getUserId and
 * getUserName choose which user is shown and opened on a photo tap, picking the process end user
 * or the assignee by the history's end reason.
 */
package com.quaviro.sled.listitem;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.link.model.TWFlowHistoryModel;
import com.quaviro.link.model.TWProcInstModel;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.teamwork.R;

public class TWFlowHistoryCommentView extends TWBaseHistoryItemView {

    public TWFlowHistoryCommentView(Context context, TWProcInstModel procInstModel, TWFlowHistoryModel historyModel) {
        super(context, procInstModel, historyModel);
        
        // Inflating with this as root attaches the layout directly, so the view lookups below find
        // its children.
        LayoutInflater.from(context).inflate(R.layout.tw_flow_history_comment_view, this);
        
        titleView = (TextView)findViewById(R.id.title_view);
        photoView = (ImageView)findViewById(R.id.photo_view);
        nameView = (TextView)findViewById(R.id.name_view);
        endTimeView = (TextView)findViewById(R.id.end_time_view);
        userCommentView = (TextView)findViewById(R.id.user_comment_view);
        
        // An empty title hides the title view until a caller sets a non-empty one.
        setTitle("");

        photoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ModuleApiManager.getContactApi().startContactUserCardActivity(getContext(), getUserId());
            }
        });
        
        initViews();
    }
    
    protected TextView titleView;
    protected ImageView photoView;
    protected TextView nameView;
    protected TextView endTimeView;
    protected TextView userCommentView;
    
    public void initViews() {
        ModuleApiManager.getContactApi().setUserPhoto(photoView, getUserId());
        nameView.setText(getUserName());
        endTimeView.setText(AppGlobal.sdf1.format(historyModel.getEndTime()));
        // An empty or null comment shows the fixed text "（已处理）" instead of a blank line.
        if(TextUtils.isEmpty(historyModel.getUserComment()))
            userCommentView.setText("（已处理）");
        else
            userCommentView.setText(historyModel.getUserComment());
    }
    
    public void setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }
    
    protected String getUserId() {
        // End reason 8 takes the process instance's end user; any other value takes this step's
        // assignee. getUserName applies the same test, so the shown name always matches the id.
        return historyModel.getEndReason() == 8 ? procInstModel.getEndUserId() : historyModel.getAssigneeId();
    }
    
    protected String getUserName() {
        return historyModel.getEndReason() == 8 ? procInstModel.getEndUserName() : historyModel.getAssigneeName();
    }
}
