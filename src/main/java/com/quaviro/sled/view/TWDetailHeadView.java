/*
 * Header of a teamwork process detail: title, starter name, start time, status and a read-only
 * form. setModel() fills the text views and starts loading the form definition for the process's
 * business type and revision. When the form reports that it has loaded, the listener fills it with
 * the model's form data and makes it read-only. The model is stored before the load starts, so it
 * is available when the load finishes.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quaviro.link.model.LastApproveModel;
import com.quaviro.link.model.TWProcInstModel;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.teamwork.R;
import com.quaviro.sled.util.TeamWorkUtil;

public class TWDetailHeadView extends FrameLayout {
	protected TextView titleView, starterNameView, startTimeView, statusView;
	protected TWRemoteFormView remoteFormView;
	protected LayoutInflater layoutInflater;
	protected LastApproveModel model;
	
	public TWDetailHeadView(Context context) {
		super(context);
		initialize();
	}
	
	public TWDetailHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	public TWDetailHeadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	protected void initialize(){
		// The context is cast to Activity to get its inflater, so this view can only be built with
		// an Activity context.
		layoutInflater = ((Activity)getContext()).getLayoutInflater();
		layoutInflater.inflate(R.layout.tw_detail_head, this);
		titleView = (TextView)findViewById(R.id.title_view);
		starterNameView = (TextView)findViewById(R.id.starter_name_view);
		startTimeView = (TextView)findViewById(R.id.start_time_view);
		statusView = (TextView)findViewById(R.id.status_view);
		remoteFormView = (TWRemoteFormView)findViewById(R.id.remote_form_view);
		remoteFormView.setListener(new TWFormView.TWFormViewListener() {
			@Override
			public void onLoadError() {
				
			}
			
			@Override
			public void onLoaded() {
				// Reads the model field that setModel() stored before calling load(), so values
				// are applied only after the form structure exists.
				remoteFormView.setValues(model.getFormData(), model.getFormRefData());
				remoteFormView.readOnly();
			}
		});
	}
	
	public void setModel(LastApproveModel lastApproveModel){
		this.model = lastApproveModel;
		// Any exception, such as a missing process instance, is printed. The views keep whatever
		// they held before the failing step.
		try {
			TWProcInstModel procInstModel = model.getProcInstModel();
			titleView.setText(makeTitleString());
			starterNameView.setText(procInstModel.getStarterName());
			startTimeView.setText(AppGlobal.sdf1.format(procInstModel.getStartTime()));
			TeamWorkUtil.setApproveStatusView(statusView, procInstModel.getStatus());
			remoteFormView.load(procInstModel.getBusinessType(), procInstModel.getRevision());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected String makeTitleString() throws Exception{
		// A finished process gives a fixed "process has ended" title. Otherwise the title is
		// "waiting for" plus the pending candidates plus "countersign" or "handle": with
		// candidates "X" and countersign true, the result is 等待X会签.
		int status = model.getProcInstModel().getStatus();
		if(status == TeamWorkUtil.STATUS_FINISH){
			//已经结束
			return "流程已结束";
		}
		else{
			//根据待审人们列表，显示处理情况
			//显示待审人名称
			return "等待" + model.getLastCandidates() + (model.isCountersign() ? "会签" : "处理");
		}
	}
}
