/*
 * Contract for BingoTouch helpers: starting an activity whose result reaches a three-argument
 * callback, opening the developer intro page, and updating a tab badge from a count string.
 */
package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.util.Method;

public interface IBingoTouchApi {
	
	/**
	 * 当有需要调用startActivityForResult（）方法时可调用此方法
	 * @param buildIntent 待执行的activity 意图
	 * @param resultAction 回调方法
	 */
	public void startActivityForResult(Context context, Intent buildIntent,Method.Action3<Integer,Integer,Intent> resultAction);
	
	
	/**
	 * 跳转到应用开发简介页面
	 */
	public void startBTDevelopActivity(Context context);

	/**
	 * 更新 tabBadge
	 */
	boolean updateTabBadge(Activity activity, String count);
}
