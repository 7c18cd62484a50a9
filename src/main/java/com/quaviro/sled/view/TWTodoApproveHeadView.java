/*
 * Header for a to-do approval screen. It inflates its layout, then on setModel fills in a title,
 * the starter's name and the formatted start time, all taken from the process instance of the last
 * approval. makeTitleString builds the title from the process status, whether the form is
 * freestyle, and the countersign state.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quaviro.link.model.LastApproveModel;
import com.quaviro.link.model.TWBusinessDataModel;
import com.quaviro.link.model.TWFormExtraModel;
import com.quaviro.link.model.TWProcInstModel;
import com.quaviro.link.model.TWTodoTaskModel;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.teamwork.R;
import com.quaviro.sled.util.TeamWorkUtil;

public class TWTodoApproveHeadView extends TWTodoHeadView {

    protected TextView titleView;
    protected TextView starterNameView;
    protected TextView startTimeView;
    protected TextView statusView;

    public TWTodoApproveHeadView(Context context) {
        super(context);
    }

    public TWTodoApproveHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TWTodoApproveHeadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Inflates into this view itself, so the findViewById lookups below search this layout.
        layoutInflater.inflate(R.layout.tw_todo_approve_head_view, this);
        titleView = (TextView)findViewById(R.id.title_view);
        starterNameView = (TextView)findViewById(R.id.starter_name_view);
        startTimeView = (TextView)findViewById(R.id.start_time_view);
        statusView = (TextView)findViewById(R.id.status_view);
    }

    @Override
    public void setModel(TWTodoTaskModel todoTaskModel, LastApproveModel lastApproveModel, TWFormExtraModel formExtraModel) throws Exception {
        super.setModel(todoTaskModel, lastApproveModel, formExtraModel);

        TWProcInstModel procInstModel = lastApproveModel.getProcInstModel();
        titleView.setText(makeTitleString());
        starterNameView.setText(procInstModel.getStarterName());
        startTimeView.setText(AppGlobal.sdf1.format(procInstModel.getStartTime()));
    }

    /**
     * There are three cases. A finished process names the user who ended it. A freestyle form
     * either says the countersign is over and to whom the result returns, or says who submitted to
     * whom for countersign or handling. Any other form shows only the next candidates' names.
     */
    protected String makeTitleString() throws Exception {
        String title;
        TWProcInstModel procInstModel = lastApproveModel.getProcInstModel();
        TWBusinessDataModel businessDataModel = procInstModel.getBusinessDataModel();
        if(procInstModel.getStatus() == TeamWorkUtil.STATUS_FINISH)
            title = procInstModel.getEndUserName() + "结束了本次协作";
        else if(formExtraModel.isFreestyle()) {
            if(businessDataModel.isCountersignFinish()){
                String candidates = businessDataModel.getNextCanditatesNames();
                title = "会签结束，结果返回给" + candidates;
            } else {
                StringBuilder builder = new StringBuilder(todoTaskModel.getCreatorName());
                builder.append("提交给");
                builder.append(businessDataModel.getNextCanditatesNames());
                // Example: creator A with countersign on gives A, then 提交给, then the candidate
                // names, then 会签.
                builder.append(lastApproveModel.isCountersign() ? "会签" : "处理");
                title = builder.toString();
            }
        } else
            title = businessDataModel.getNextCanditatesNames();
        return title;
    }
}
