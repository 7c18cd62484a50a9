/*
 * Holds broadcast action names and status codes for approval items, and sends local broadcasts
 * that carry an item id. It also fills TextViews with a label for a status or to-do type, and for
 * some types a background and text colour too.
 */
package com.quaviro.sled.util;

import android.content.Intent;
import android.widget.TextView;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.teamwork.R;

public class TeamWorkUtil {
	
	/**
	 * Each action string is prefixed with the app package name, and the SAVE and DELETE strings
	 * differ from their constant names. Receivers should therefore register with these constants
	 * rather than typed literals.
	 */
	public static final String CREATE_ACTION = AppGlobal.packageName + ".action.TeamWorkUtil_CREATE_ACTION";
	public static final String SAVE_DRAFT_ACTION = AppGlobal.packageName + ".action.TeamWorkUtil_SAVE_ACTION";
	public static final String DELETE_DRAFT_ACTION = AppGlobal.packageName + ".action.TeamWorkUtil_DELETE_DRAVT_ACTION";
	public static final String SUBMIT_NEXT_ACTION = AppGlobal.packageName + ".action.TeamWorkUtil_SUBMIT_NEXT_ACTION";
	public static final String READED_ACTION = AppGlobal.packageName + ".action.TeamWorkUtil_READED_ACTION";
	
	public static void sendDataChangedBroadcast(String action, String approveId) {
		Intent intent = new Intent(action);
		// The item id travels under the "id" extra.
		intent.putExtra("id", approveId);
		CMBaseApplication.Instance.sendLocalBroadcast(intent);
	}
	
	public static final int TODO_TYPE_APPROVE = 1;
	public static final int TODO_TYPE_READ = 2;
	public static final int STATUS_PROCESSING = 2; // 审批流状态码
	public static final int STATUS_FINISH = 10; // 审批流状态码
	
	/**
	 * Any status other than 2 or 10 shows "未知" (unknown) on the processing background.
	 */
	public static void setApproveStatusView(TextView statusView, int status) {
		if(status == STATUS_PROCESSING) {
			statusView.setBackgroundResource(R.drawable.tw_self_sended_process_text_bg);
			statusView.setText("审批中");
		} else if(status == STATUS_FINISH) {
			statusView.setBackgroundResource(R.drawable.tw_self_sended_finish_text_bg);
			statusView.setText("已结束");
		} else {
			statusView.setBackgroundResource(R.drawable.tw_self_sended_process_text_bg);
			statusView.setText("未知");
		}
	}
	
	public static void setApproveStatusViewWithoutBg(TextView statusView, int status) {
		if(status == STATUS_PROCESSING) {
			statusView.setText("审批中");
		} else if(status == STATUS_FINISH) {
			statusView.setText("已结束");
		} else {
			statusView.setText("未知");
		}
	}
	
	public static void setTodoTypeView(TextView todoTypeView, int todoType) {
		if(todoType == TODO_TYPE_READ) {
			todoTypeView.setBackgroundResource(R.drawable.tw_todo_type_read_text_bg);
			todoTypeView.setTextColor(0xff5c9bbc);
			todoTypeView.setText("阅");
		} else {
			todoTypeView.setBackgroundResource(R.drawable.tw_todo_type_approve_text_bg);
			todoTypeView.setTextColor(0xff9bab6a);
			todoTypeView.setText("审");
		}
	}
}
