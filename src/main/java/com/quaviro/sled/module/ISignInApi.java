package com.quaviro.sled.module;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Sign-in module. Each start* method has a matching make* method that returns the Intent instead
 * of launching it.
 */
public interface ISignInApi {
	/**
	 * 签到（WEB）
	 * @param context
	 * @return
	 */
	Intent makeSignInIntent(Context context);

	/**
	 * 启动签到
	 * @param context
	 */
	void startSignIn(Context context);

	/**
	 * 启动高级签到
	 * @param context
	 * @param topic 签到主题
	 * @param needLocation 是否需要定位
	 * @param checkUsers 需要签到的人员
	 * @param checkDepts 需要签到的部门
	 */
	void startSignIn(Context context, String topic,
			boolean needLocation,
			ArrayList<String> checkUsers,
			ArrayList<String> checkDepts);

	/**
	 * 生成启动签到Intent
	 * @param context
	 * @return
	 */
	Intent makeSignInStartIntent(Context context, String topic,
			boolean needLocation,
			ArrayList<String> checkUsers,
			ArrayList<String> checkDepts);
	
	/**
	 * 启动签到列表
	 */
	void startSignInList(Context context);
	
	/**
	 * 启动签到列表
	 * @param topic 签到主题
	 */
	void startSignInList(Context context, String topic);

	/**
	 * 生成签到列表Intent
	 * @param context
	 * @return
	 */
	Intent makeSignInListIntent(Context context);

	/**
	 * 启动签到详情
	 * @param context
	 * @param signInId 详情id
	 */
	void startSignInDetail(Context context, String signInId);

}
