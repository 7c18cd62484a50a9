/*
 * Header for a to-do item that only needs reading. It fills in the same title, starter and start
 * time as the approval header, and marks the notification read on the server. setModel does this
 * marking on a background thread with no feedback. sendRead does it behind a progress dialog and,
 * on success, puts readView in its done state. Both go through sendReadCore, which URL-encodes the
 * notify id, calls the server and then broadcasts the change.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quaviro.link.business.TeamWorkBusiness;
import com.quaviro.link.model.LastApproveModel;
import com.quaviro.link.model.TWBusinessDataModel;
import com.quaviro.link.model.TWFormExtraModel;
import com.quaviro.link.model.TWProcInstModel;
import com.quaviro.link.model.TWTodoTaskModel;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.teamwork.R;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.TeamWorkUtil;

import java.net.URLEncoder;

public class TWTodoReadHeadView extends TWTodoHeadView {

    protected TextView titleView;
    protected TextView starterNameView;
    protected TextView startTimeView;
    protected TextView readView;

    public TWTodoReadHeadView(Context context) {
        super(context);
    }

    public TWTodoReadHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TWTodoReadHeadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initialize() {
        super.initialize();
        layoutInflater.inflate(R.layout.tw_todo_read_head_view, this);
        titleView = (TextView)findViewById(R.id.title_view);
        starterNameView = (TextView)findViewById(R.id.starter_name_view);
        startTimeView = (TextView)findViewById(R.id.start_time_view);
        readView = (TextView)findViewById(R.id.read_view);
    }

    @Override
    public void setModel(TWTodoTaskModel todoTaskModel, LastApproveModel lastApproveModel, TWFormExtraModel formExtraModel) throws Exception {
        // Must come before makeTitleString and sendReadCore, which read the inherited model fields
        // rather than the parameters.
        super.setModel(todoTaskModel, lastApproveModel, formExtraModel);

        TWProcInstModel procInstModel = lastApproveModel.getProcInstModel();
        titleView.setText(makeTitleString());
        starterNameView.setText(procInstModel.getStarterName());
        startTimeView.setText(AppGlobal.sdf1.format(procInstModel.getStartTime()));
        // The network call stays off the calling thread; a failure is only printed, and the header
        // is still shown.
        new Thread(){
            @Override
            public void run() {
                try {
                    sendReadCore();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Builds the title from the process status, the freestyle flag and the countersign state. For
     * example, a finished process gives the end user's name followed by 结束了本次协作.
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
                builder.append(lastApproveModel.isCountersign() ? "会签" : "处理");
                title = builder.toString();
            }
        } else
            title = businessDataModel.getNextCanditatesNames();
        return title;
    }

    protected void sendRead(){
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("提交中...");
        // Not cancelable, so the user cannot dismiss it while the request runs.
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(){

            @Override
            public void run() {
                try {
                    sendReadCore();
                    // The action passed to success relabels readView and drops its click listener,
                    // so the item cannot be sent again from here.
                    progressDialog.success("提交成功！", new Method.Action() {
                        @Override
                        public void invoke() {
                            readView.setText("已阅");
                            readView.setOnClickListener(null);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // No action is passed on failure, so readView keeps its listener and the user
                    // can retry.
                    progressDialog.error("提交失败！", null);
                }
            }
        }.start();
    }

    protected void sendReadCore() throws Exception {
        // The notify id is URL-encoded before it goes to setRead. The broadcast runs only if
        // setRead returns without throwing, and it carries the task id, not the notify id.
        String encNotifyId = URLEncoder.encode(todoTaskModel.getNotifyId());
        TeamWorkBusiness.setRead(encNotifyId);
        TeamWorkUtil.sendDataChangedBroadcast(TeamWorkUtil.READED_ACTION, todoTaskModel.getId());
    }
}
