package com.quaviro.sled.module;

import android.content.Context;

import java.util.ArrayList;

/**
 * Teamwork (workflow forms) module.
 */
public interface ITeamWorkApi {
	/**
	 * 发起流程表单
	 * @param title 标题
	 * @param procId 流程id
	 */
	void startForm(Context context, String title, String procId);

	/**
	 * 我的工作
	 */
	void startMySelfWork(Context context);

	/**
	 * 我的工作
	 * @param unReadTaskIdList 未读的待办id
	 */
	void startMySelfWork(Context context, String title, ArrayList<String> unReadTaskIdList);

	/**
	 * 待办列表
	 */
	void startTodoListActivity(Context context);
}
